package cn.jiguang.core.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the core's short background tasks one after another on one thread.
 */
public final class TaskRunner {
    private static final TaskRunner instance = new TaskRunner();
    /**
     * Never shut down. Tasks run in submit order, so a slow one delays the rest.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private TaskRunner() {
    }

    public static TaskRunner getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
