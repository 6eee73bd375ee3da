/*
 * Integer codes for a task's state: pending, running, done or failed.
 */
package com.calnefen.rydrawing.cloud.task;

public interface TaskState {

    /**
     * enum for task state
     */
    int STATE_RUNNING = 1;
    int STATE_DONE = 0;
    int STATE_FAILED = -1;
    int STATE_PENDING = 2;
}
