package com.calnefen.rydrawing.cloud;

/**
 * Cloud sync progress posted by CloudAutoMachine: the machine's state and its data (for an error,
 * the error code).
 */
public class CloudSyncEvent {

    public int state;

    public Object data;
}
