/*
 * Throttles repeated taps with two independent timers held in static fields: a fixed 500 ms window
 * that restarts on every call, and a caller-chosen window measured from the last call that was let
 * through.
 */
package com.calnefen.rydrawing.utils;

/**
 * 快速点击的工具类，避免用户快速点击按钮.
 *
 */
public class FastClickUtils {

    private static long lastClickTime = 0;

    /**
     * 是否在非法的间隔时间内，是返回true.
     *
     * @return true 或 false
     */
    public static boolean isFastClick() {
        long currentTime = System.currentTimeMillis();
        // 系统时间被调回时, lastClickTime 会大于 currentTime, 重新赋值 lastClickTime
        if (lastClickTime > currentTime) {
            lastClickTime = currentTime - 500L;
        }
        if (currentTime - lastClickTime < 500L) {
            // Taps at 0, 200 and 400 ms are all fast here, since each blocked tap also moves the
            // timestamp forward.
            lastClickTime = currentTime;
            return true;
        }

        lastClickTime = currentTime;
        return false;
    }

    private static long lastCallTime;

    public static boolean isFastClickDefault() {
        return isFastClickWithin(300L);
    }

    /**
     * 判断是否在指定的时间范围内调用.
     *
     * @param delayTime 时间范围(毫秒)
     * @return true 是; false 不是
     */
    public static boolean isFastClickWithin(long delayTime) {
        long currentTime = System.currentTimeMillis();
        if (lastCallTime > currentTime) {
            // Rolling back to exactly one window ago makes this call pass as not fast.
            lastCallTime = currentTime - delayTime;
        }

        if (currentTime - lastCallTime < delayTime) {
            return true;
        } else {
            lastCallTime = currentTime;
            return false;
        }
    }
}
