/*
 * Runs a batch of BaseTask objects on a thread pool and blocks the caller until the batch ends.
 * runTasks submits every task and waits on this object's monitor. onTaskEnd counts finished tasks
 * under counterLock and wakes the waiter once the count reaches the batch size, while cancel wakes
 * it at once. The tasks list must be set, by constructor or reset, before runTasks or onTaskEnd is
 * called.
 */
package com.calnefen.rydrawing.cloud.task;

import com.calnefen.rydrawing.utils.LogUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {

    public final static String TAG = "TaskExecutor";

    private ExecutorService executor;
    private boolean shutdownOnEnd;
    private volatile boolean cancelled;
    private volatile int finishedCount;
    private List<BaseTask<Object>> tasks;
    private Object counterLock;
    private BaseTask<Object> currentTask;

    /**
     * Set only by cancel, so runTasks returns 0 unless the batch was cancelled.
     */
    private int resultCode = 0;

    /**
     * One thread gives a single-thread executor; any other count gives a fixed pool, which rejects
     * counts below 1 with IllegalArgumentException.
     */
    public TaskExecutor(int threads, boolean shutdownOnEnd) {
        if (threads == 1) {
            executor = Executors.newSingleThreadExecutor();
        }
        else {
            executor = Executors.newFixedThreadPool(threads);
        }
        counterLock = new Object();
        this.shutdownOnEnd = shutdownOnEnd;
    }

    public TaskExecutor(List<BaseTask<Object>> tasks, int threads, boolean shutdownOnEnd) {
        this(threads, shutdownOnEnd);
        this.tasks = tasks;
    }

    public void shutdownExecutor() {
        executor.shutdownNow();
    }

    public int runTasks() {
        // The tasks are started while this thread holds the monitor, so the last task's notify
        // cannot come before the wait.
        synchronized (this) {
            for (int index = 0; index < tasks.size(); index++) {
                if (!cancelled) {
                    executor.execute(tasks.get(index));
                }
                else {
                    shutdownExecutor();
                    break;
                }
            }

            //wait for finished
            try {
                // An empty batch skips the wait, since no onTaskEnd would arrive to wake it.
                // currentTask then runs on the calling thread, also after a cancel.
                if (!cancelled && tasks.size() > 0) wait();
                if (currentTask != null)
                    currentTask.run();
            }
            catch (InterruptedException e) {
                LogUtils.error(TAG, e.getMessage());
            }
            finally {
                // After shutdownNow the executor takes no new tasks, so with shutdownOnEnd this
                // instance serves one batch.
                if (shutdownOnEnd) shutdownExecutor();
            }
        }

        return resultCode;
    }

    public boolean isShutdownOnEnd() {
        return shutdownOnEnd;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void onTaskEnd() {
        synchronized (counterLock) {
            finishedCount++;
            LogUtils.error("task", "onTaskExecuteEnd : counter is :" + finishedCount);
            LogUtils.error("task", "onTaskExecuteEnd : task size is :" + tasks.size());
            // The greater-or-equal test means calls beyond the batch size still notify.
            if (finishedCount >= tasks.size()) {
                synchronized (this) {
                    LogUtils.error("task", "notify TaskExecutor");
                    this.notify();
                }
            }
        }
    }

    public void cancel(int resultCode) {
        this.resultCode = resultCode;
        cancelled = true;
        synchronized (this) {
            notify();
        }
    }

    /**
     * Starts a new batch on the same executor; cancelled and resultCode are not cleared.
     */
    public void reset(List<BaseTask<Object>> tasks, BaseTask<Object> currentTask) {
        this.tasks = tasks;
        this.currentTask = currentTask;
        finishedCount = 0;
    }
}
