package com.calnefen.rydrawing.cloud.model;

/**
 * The user's cloud storage in bytes: total and used, as the storage server reports them
 * ({totalSpace, usedSpace}).
 */
public class UserCloudCapacity {

    public long totalSpace;

    public long usedSpace;

    public long getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(long totalSpace) {
        this.totalSpace = totalSpace;
    }

    public long getUsedSpace() {
        return usedSpace;
    }

    public void setUsedSpace(long usedSpace) {
        this.usedSpace = usedSpace;
    }
}
