/*
 * Records push messages in a shared in-memory queue backed by a serialized list in app-private
 * storage, so enqueue can report whether a message was already recorded. The queue is filled
 * lazily on the first enqueue call from the list that loadList reads. Each new message then goes
 * to both the queue and the stored list, which saveList rewrites in full. Both stores drop their
 * oldest entry when full.
 */
package cn.jpush.android.c;

import android.content.Context;

import cn.jiguang.log.Logger;
import cn.jpush.android.data.PushMessage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class MessageCache {
    private static final String[] strings = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    /**
     * Null until the first enqueue call, then shared by all callers; nothing in this class resets
     * it.
     */
    public static Queue<PushMessage> queue = null;

    /**
     * Returns null only for a null context. Any failure opening or reading the file, including a
     * missing file on first use, returns an empty list, so callers cannot tell an absent file from
     * an unreadable one. The cast is unchecked, so element types are not verified here.
     */
    private static synchronized <T> ArrayList<T> loadList(Context context, String fileName) {
        if (context == null) {
            Logger.error(strings[5], strings[1]);
            return null;
        } else {
            ArrayList<T> arraylist = new ArrayList<>();
            ObjectInputStream objectInputStream = null;
            try {
                objectInputStream = new ObjectInputStream(context.openFileInput(fileName));
                arraylist = (ArrayList<T>) objectInputStream.readObject();
            } catch (Exception e) {
                Logger.error(strings[5], strings[12] + e.getMessage());
                return arraylist;
            } finally {
                if (objectInputStream != null) {
                    try {
                        objectInputStream.close();
                    } catch (IOException e) {
                        Logger.error(strings[5], strings[13] + e.getMessage());
                    }
                }
            }
            return arraylist;
        }
    }

    /**
     * Replaces the whole file with the given list, since MODE_PRIVATE without append truncates. A
     * null context or list is only logged, and write errors are logged and swallowed.
     */
    private static synchronized <T> void saveList(Context context, String fileName, ArrayList<T> list) {
        Logger.debug(strings[5], strings[2]);
        if (context == null) {
            Logger.error(strings[5], strings[1]);
        } else if (list == null) {
            Logger.error(strings[5], strings[3]);
        } else {
            try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
                objectOutputStream.writeObject(list);
            } catch (FileNotFoundException e) {
                Logger.warn(strings[5], strings[4] + e.getMessage());
            } catch (IOException e) {
                Logger.warn(strings[5], strings[0] + e.getMessage());
            }
        }
    }

    /**
     * Returns true only when an equal message is already in the in-memory queue; a newly recorded
     * message, a null context and a null message all return false.
     */
    public static boolean enqueue(Context context, PushMessage message) {
        if (queue == null) {
            queue = new ConcurrentLinkedQueue<PushMessage>();
            // Seeding runs before the context check, so a first call with a null context leaves
            // the queue empty, and because the queue is then non-null it is never loaded later.
            try {
                ArrayList<PushMessage> stored = loadList(context, strings[6]);
                if (stored != null && !stored.isEmpty()) {
                    for (PushMessage storedMessage : stored) {
                        queue.offer(storedMessage);
                    }
                }
            } catch (Exception e) {
                Logger.warn(strings[5], strings[10] + e.getMessage());
            }
        }
        if (context == null) {
            Logger.warn(strings[5], strings[11]);
            return false;
        } else {
            if (message == null) {
                Logger.warn(strings[5], strings[7]);
                return false;
            }
            // contains uses PushMessage equality and checks only the in-memory queue, not the
            // stored list.
            if (queue.contains(message)) {
                Logger.info(strings[5], strings[9] + message);
                return true;
            } else {
                // The in-memory queue holds up to 200 entries, the persisted list up to 50
                if (queue.size() >= 200) {
                    // At 200 entries, poll removes the head, the earliest offered message, and the
                    // offer brings the size back to 200.
                    queue.poll();
                }
                queue.offer(message);
                try {
                    // The file is re-read on each call, so the stored list is trimmed on its own:
                    // at 50 entries, index 0, the oldest, is removed before appending, keeping 50.
                    ArrayList<PushMessage> stored = loadList(context, strings[6]);
                    if (stored == null) {
                        stored = new ArrayList<>();
                    }
                    if (stored.size() >= 50) {
                        stored.remove(0);
                    }
                    stored.add(message);
                    saveList(context, strings[6], stored);
                } catch (Exception e) {
                    Logger.warn(strings[5], strings[8] + e.getMessage());
                }
                return false;
            }
        }
    }
}
