/*
 * Task scheduling on the proxy in one-shot and repeating forms, each with a plain and an async
 * variant; every call returns a TaskAdapter handle that can cancel the task.
 */
package com.calrevia.plugin.api;

import java.util.concurrent.TimeUnit;

public interface SchedulerAdapter {
    TaskAdapter schedule(Runnable task, long delay, TimeUnit unit);
    TaskAdapter schedule(Runnable task, long delay, long period, TimeUnit unit);
    TaskAdapter scheduleAsync(Runnable task, long delay, TimeUnit unit);
    TaskAdapter scheduleAsync(Runnable task, long delay, long period, TimeUnit unit);
    
    public interface TaskAdapter {
        void cancel();
        boolean isCancelled();
    }
}
