/*
 * Checks MessageCache.enqueue on a Robolectric application: a new message id returns false, a
 * repeat of the same id returns true, and the static queue is capped at 200 entries.
 */
package cn.jpush.android.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.jpush.android.data.PushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageCacheTest {

    // enqueue takes a new message (false), knows a repeat (true), and keeps the latest 200 in memory
    @Test
    public void enqueueDropsRepeatsAndKeepsLatest200() {
        Application app = RuntimeEnvironment.getApplication();
        // The queue is static, so resetting it keeps earlier tests in the same JVM from changing
        // what the first enqueue sees.
        MessageCache.queue = null;
        assertFalse(MessageCache.enqueue(app, new PushMessage("m0")));
        assertTrue(MessageCache.enqueue(app, new PushMessage("m0")));
        for (int i = 1; i <= 200; i++) {
            MessageCache.enqueue(app, new PushMessage("m" + i));
        }
        assertEquals(200, MessageCache.queue.size());
        // m0 through m200 are 201 distinct messages against a limit of 200, so m0, the oldest, is
        // the one dropped.
        assertFalse(MessageCache.queue.contains(new PushMessage("m0")));
        assertTrue(MessageCache.queue.contains(new PushMessage("m200")));
        // A null context still gives false for a message not yet seen.
        assertFalse(MessageCache.enqueue(null, new PushMessage("m201")));
    }
}
