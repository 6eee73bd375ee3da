/*
 * Contract for a Runnable cloud step with lifecycle callbacks, cancellation and an error code;
 * StepResult lists doWork's result codes.
 */
package com.calnefen.rydrawing.cloud.automachine;

public interface StepInterface extends Runnable {

    void cancel();

    int doWork();

    int getErrorCode();

    void onEnd();

    boolean isCanceled();

    void onCancel();

    void onError(int code);

    void onStart();

    interface StepResult {
        int SUCCESS = 0;
        int CANCEL = 1;
        int ERROR = 2;
        int CONTINUE = 3;
    }

}
