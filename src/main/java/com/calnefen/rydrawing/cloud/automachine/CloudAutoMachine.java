/*
 * State machine that runs the sync steps in StepTypes.TYPE_ORDER, one at a time, on the shared
 * executor. The runner thread starts each step and waits on this object's monitor until woken,
 * then moves to the next step or stops if the step was canceled. Progress is posted as
 * CloudSyncEvent: state 1 at start, state 3 with an error code on cancellation, and state 2 at the
 * end, which is also posted after a cancellation. cancel and abort differ only in that abort makes
 * the reported code -10001.
 */
package com.calnefen.rydrawing.cloud.automachine;

import com.calnefen.rydrawing.base.ServletManager;
import com.calnefen.rydrawing.cloud.SyncingNotes;
import com.calnefen.rydrawing.utils.LogUtils;

import app.db.DbHelper;

import com.calnefen.rydrawing.cloud.CloudSyncEvent;

import app.data.model.LegacyRxBus;

import java.util.concurrent.Executor;

/**
 * 云同步能自动运行的状态机
 */

public class CloudAutoMachine{

    public static final String TAG = "CloudAutoMachine";


    // 管理数据库和云服务的同步
    private CloudDbManager syncManager;

    /**
     * running allows one run at a time; cancelled marks an abort so the cancellation event reports
     * -10001.
     */
    private volatile boolean running;
    private volatile boolean cancelled;


    private Executor executor = ServletManager.getInstance().getExecutor();

    /**
     * Step ids in the order they are run.
     */
    private int[] stateIds = StepTypes.TYPE_ORDER;

    private StepInterface currentTask;

    public CloudAutoMachine() {
        syncManager = new CloudDbManager(DbHelper.getInstance().getDaoSession());
    }

    private void notifyState(int state, Object object) {
        CloudSyncEvent event = new CloudSyncEvent();
        event.state = state;
        event.data = object;
        LegacyRxBus.getInstance().post(event);
    }

    public CloudDbManager getSyncManager() {
        return syncManager;
    }

    public StepInterface getCurrentTask() {
        return currentTask;
    }

    public void start() {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                LogUtils.debug(TAG, " onStart");
                // Check and set under the lock, so a second start while a run is going returns
                // without doing anything.
                synchronized (CloudAutoMachine.this) {
                    if (running) {
                        return;
                    }

                    running = true;
                }

                notifyState(1, null);

                // The runner holds an executor thread while it waits, so each step needs another
                // thread of the same executor to run.
                for (int i = 0; i < stateIds.length; ++i) {
                    currentTask = StepTypes.StepFactory.create(stateIds[i],
                            CloudAutoMachine.this);

                    synchronized (CloudAutoMachine.this) {
                        // Started while this thread holds the monitor, so the step's notify
                        // cannot come before the wait.
                        executor.execute(currentTask);
                        try {
                            CloudAutoMachine.this.wait();
                        } catch (InterruptedException e) {
                            LogUtils.error(TAG, e.getMessage());
                        } finally {
                            // Checked after every wake, including an interrupted wait; a canceled
                            // step ends the loop, otherwise the next step starts.
                            if (currentTask.isCanceled()) {
                                // 主动中止时上报 -10001，否则上报当前步骤的错误码
                                notifyState(3, !cancelled ? currentTask.getErrorCode() : -10001);
                                LogUtils.debug(TAG, " onCanceled");
                                break;
                            }
                        }
                    }
                }

                notifyState(2, null);

                SyncingNotes.clearAll();

                // Reset after the final event so a later start can run again; running is cleared
                // only after currentTask.
                currentTask = null;

                running = false;
                cancelled = false;
                LogUtils.debug(TAG, " onEnd");
            }
        };

        executor.execute(runnable);
    }

    /**
     * Reads currentTask once into a local, since the runner thread may set it to null at any
     * moment.
     */
    public void cancel() {
        StepInterface task = currentTask;
        if (task != null) {
            task.cancel();
        }
    }


    /**
     * Sets the flag before canceling, so the runner sees it when it reports the cancellation.
     */
    public void abort() {
        cancelled = true;

        StepInterface task = currentTask;
        if (task != null) {
            task.cancel();
        }
    }
}
