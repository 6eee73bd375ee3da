package com.calnefen.rydrawing.cloud;

/**
 * State of the cloud sync as CloudSyncState and CloudManager report it: idle, a sync running, a
 * sync just started by the call, or not started (no network).
 */
public enum CloudSyncStatus {
    STATE_IDLE,
    STATE_SYNCING,
    STATE_START_SUCCESS,
    STATE_ERROR
}
