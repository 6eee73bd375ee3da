/*
 * Base class for a queued unit of work over a payload of type T, reporting back to a TaskExecutor.
 * run() calls onPrepare, execute, afterExecute and onComplete in that order. A nonzero code from
 * execute cancels the executor before onTaskEnd is reported.
 */
package com.calnefen.rydrawing.cloud.task;

import androidx.annotation.NonNull;

import com.calnefen.rydrawing.utils.LogUtils;

public class BaseTask<T> implements Runnable,Comparable {

    public final static String TAG = "BaseTask";

    protected boolean enabled = true;
    private boolean canceled;
    protected TaskExecutor callback;
    private T payload;

    public BaseTask(TaskExecutor callback, T payload) {
        this.payload = payload;
        this.callback = callback;
    }


    protected void onPrepare(T task) {

    }

    /**
     * The default only logs the payload and thread id and returns 0, which run treats as success.
     */
    protected int execute(T task) {
        LogUtils.debug(TAG, "Execute task : " + task.toString()+ ", my thread Id is: " + Thread.currentThread().getId());
        return 0;
    }

    protected void onComplete(T task) {

    }

    protected void afterExecute(T task) {

    }

    /**
     * Orders tasks by getPriority ascending, so a lower number sorts first. Any argument that is
     * not a BaseTask throws ClassCastException.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        BaseTask task = ((BaseTask) o);
        int pirOther = task.getPriority();
        int pirMe = this.getPriority();
        return  pirMe - pirOther;
    }

    protected int getPriority(){
        return 0;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void run() {
        if(callback.isCancelled()){
            return;
        }

        onPrepare(payload);
        int errorCode = 0;
        errorCode = execute(payload);
        afterExecute(payload);
        onComplete(payload);

        if (errorCode != 0){
            callback.cancel(errorCode);
        }
        // Counted only now, so the executor's waiter never returns before the code is set.
        callback.onTaskEnd();
    }
}
