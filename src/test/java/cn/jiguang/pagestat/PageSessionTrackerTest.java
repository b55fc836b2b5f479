package cn.jiguang.pagestat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import cn.jiguang.analytics.store.PreferenceStore;
import cn.jiguang.config.SharedPrefs;
import cn.jiguang.core.SdkConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageSessionTrackerTest {
    private final PageSessionTracker tracker = PageSessionTracker.getInstance();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SdkConstants.appContext = app;
        // CoreConfig is ready once registered (a uid is kept)
        SharedPrefs.putLong(app, "core_uid", 7L);
    }

    // An activity's start and stop open a session, record the page and save the session
    @Test
    public void startAndStopRecordPageAndSaveSession() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Clears pendingJson so the polling loop waits for this run's result, and sets firstRun so
        // the first-run path is taken.
        tracker.pendingJson = null;
        tracker.firstRun = true;
        tracker.onStart(activity);
        tracker.onStop(activity);
        // Polls up to 100 × 50 ms = 5 s, since the session is saved off the test thread.
        for (int i = 0; i < 100 && tracker.pendingJson == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(tracker.pendingJson);
        assertTrue(tracker.newSession);
        assertEquals(Activity.class.getName(), tracker.pageRecords.get(tracker.pageRecords.size() - 1).name);
    }

    // A session is new on a first run without a saved start or more than 30 s after it,
    // and later when the page starts more than 30 s after the last stop
    @Test
    public void newSessionAfterThirtySecondsAway() {
        // On a first run with no saved start time, the session is new.
        tracker.startTime = 100_000L;
        tracker.firstRun = true;
        PageSessionTracker.checkSession(tracker, app);
        assertTrue(tracker.newSession);

        tracker.firstRun = true;
        // the saved start time's key is a blank string
        PreferenceStore.getInstance().putLong(app, "", 90_000L);
        PageSessionTracker.checkSession(tracker, app);
        assertFalse(tracker.newSession);

        // The start is 100000 − 60000 = 40 s after the stop, so the session is new; at 70000 the
        // gap is exactly 30 s, which is not more, so it is not new.
        tracker.endTime = 60_000L;
        PageSessionTracker.checkSession(tracker, app);
        assertTrue(tracker.newSession);
        tracker.endTime = 70_000L;
        PageSessionTracker.checkSession(tracker, app);
        assertFalse(tracker.newSession);
    }
}
