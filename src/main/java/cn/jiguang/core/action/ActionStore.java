package cn.jiguang.core.action;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The requests sent to the push server that still wait for their answer, by request id.
 * Cleared when the service ends.
 */
public final class ActionStore {
    private static final ActionStore instance = new ActionStore();
    /**
     * Static, so clear() works without an instance. Concurrent, as requests may be added and
     * answered on different threads.
     */
    private static final ConcurrentHashMap<Long, Object> pending = new ConcurrentHashMap<>();

    private ActionStore() {
    }

    public static ActionStore getInstance() {
        return instance;
    }

    public void put(long rid, Object request) {
        pending.put(rid, request);
    }

    public Object get(long rid) {
        return pending.get(rid);
    }

    /**
     * Null when the rid is unknown or was already removed.
     */
    public Object remove(long rid) {
        return pending.remove(rid);
    }

    public static void clear() {
        pending.clear();
    }
}
