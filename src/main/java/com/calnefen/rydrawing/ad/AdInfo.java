/*
 * Holds an ad's settings and its local display state, and isNeedShow decides whether the ad should
 * be shown now. The current time must lie strictly inside the start and end window, the frequency
 * rule must allow a display, and the local version must be older than the ad's version.
 */
package com.calnefen.rydrawing.ad;

import com.calnefen.rydrawing.utils.LogUtils;

public class AdInfo {
    public long version;
    public String urlImgNet;
    public String urlJump;
    public int frequency;
    public long startTime;
    public long endTime;
    public String country;
    public String title;
    public int showCount;
    public long localVersion;

    private boolean isFrequencyNeedShow() {
        LogUtils.info("AdManager", "isFrequencyNeedShow: frequency = " + frequency + ", " +
                "showCount = " + showCount);
        // Frequency 1 passes only while showCount is 0, frequency 2 always passes, and any other
        // value never does; for example, frequency 1 with showCount 1 returns false.
        return ((frequency == 1 && showCount == 0) || frequency == 2);
    }

    private boolean isTimeBetweenStartEnd() {
        // Seconds since the epoch, so startTime and endTime are compared as seconds, and both
        // bounds are exclusive.
        long currentTime = System.currentTimeMillis() / 1000;
        LogUtils.info("AdManager", "isTimeBetweenStartEnd: currentTime = " + currentTime + ", " +
                "startTime = " + startTime + ", endTime = " + endTime);
        return (currentTime > startTime && currentTime < endTime);
    }

    private boolean isVersionNeedShow() {
        return localVersion < version;
    }

    public boolean isNeedShow() {
        // Evaluated left to right with short-circuiting, so the frequency log line appears only
        // when the time check passes.
        return isTimeBetweenStartEnd() && isFrequencyNeedShow() && isVersionNeedShow();
    }

    /**
     * Converts this object to a java string.
     *
     * @return string.
     */
    @Override
    public String toString() {
        return "AdInfo{" +
                "version=" + version +
                ", urlImgNet=\'" + urlImgNet + '\'' +
                ", urlJump=\'" + urlJump + '\'' +
                ", frequency=" + frequency +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", country='" + country + '\'' +
                ", showCount=" + showCount +
                ", localVersion=" + localVersion +
                '}';
    }
}
