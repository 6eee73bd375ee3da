/*
 * Base step run by a CloudAutoMachine owner. run calls onStart, then doWork unless the step is
 * canceled, and routes the result through handleResult to onEnd, onCancel or onError. It then
 * notifies the owner's monitor, waking any thread waiting on it. A CONTINUE result skips both the
 * callback and the notify, so the subclass must later call finish or setStateAndFinish to report
 * and wake the owner. cancel sets a volatile flag that run and doWork check, and an error sets it
 * too.
 */
package com.calnefen.rydrawing.cloud.automachine;

import android.util.Log;

import com.calnefen.rydrawing.utils.LogUtils;

public class CloudStep implements StepInterface {

    public static final String TAG = "CloudStep";

    protected volatile boolean canceled;

    protected int state = StepResult.SUCCESS;

    private int errorCode;

    private CloudAutoMachine owner;

    public CloudStep(CloudAutoMachine owner) {
        this.owner = owner;
    }
    
    private void handleResult(int result) {
        switch (result) {
            case StepResult.SUCCESS:
                onEnd();
                break;
            case StepResult.CANCEL:
                onCancel();
                break;
            case StepResult.ERROR:
                caseError();
                Log.e(TAG, "error code : " + errorCode);
                break;
            // Any code other than the three known ones is treated as an error.
            default:
                caseError();
                break;
        }
    }

    private void caseError() {
        canceled = true;
        onError(errorCode);
    }

    public CloudAutoMachine getOwner() {
        return owner;
    }

    /**
     * For steps that returned CONTINUE: runs the result callback, then wakes the owner, as run
     * would have done.
     */
    protected void finish(int result) {
        handleResult(result);
        if (owner != null) {
            synchronized (owner) {
                owner.notify();
            }
        }
    }

    @Override
    public void cancel() {
        state = StepResult.CANCEL;
        canceled = true;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setStateAndFinish(int state) {
        this.state = state;
        finish(state);
    }

    @Override
    public int doWork() {
        LogUtils.debug(TAG, getClass().getName() + " -> doWork");
        // By default this returns state, which stays SUCCESS unless cancel or setStateAndFinish
        // changed it; a canceled step always yields CANCEL.
        if (canceled) {
            state = StepResult.CANCEL;
        }
        return state;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public void onEnd() {
        LogUtils.debug(TAG, getClass().getName() + " onEnd");
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void onCancel() {
        LogUtils.debug(TAG, getClass().getName() + " onCancel");
    }

    @Override
    public void onError(int errorCode) {
        Log.e(TAG, getClass().getName() + " onError, error code = " + errorCode);
    }

    @Override
    public void onStart() {
        LogUtils.debug(TAG, getClass().getName() + " onStart");
    }

    @Override
    public void run() {
        onStart();

        boolean shouldWait = false;

        // A step canceled before it starts gets onCancel and a notify, but no doWork and no
        // handleResult.
        if (canceled) {
            onCancel();
        }

        if (!canceled) {
            int result = doWork();
            if(result == StepResult.CONTINUE) {
                shouldWait = true;
            } else {
                handleResult(result);
            }
        }

        if (!shouldWait) {
            if (owner != null) {
                synchronized (owner) {
                    owner.notify();
                }
            }
        }

    }
}
