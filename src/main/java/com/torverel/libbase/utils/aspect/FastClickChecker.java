/*
 * Decides whether a click came less than 500 ms after the previous check, using one static
 * timestamp that both public methods share and update the same way.
 */
package com.torverel.libbase.utils.aspect;

/**
 * Description : 快速点击检查
 */
public class FastClickChecker {
    private static long lastClickTime;

    public static boolean isFastClick() {
        return checkClickInterval();
    }

    public static boolean isRepeatClick() {
        return checkClickInterval();
    }

    /**
     * Each call stores its own time even when it reports a fast click, so the interval runs from
     * the last attempt, not the last accepted click: taps every 300 ms all count as fast after the
     * first. The first call compares against 0 and returns false.
     */
    private static boolean checkClickInterval() {
        long time = System.currentTimeMillis();
        long interval = time - lastClickTime;
        boolean ret = interval < 500;//Fast click if interval < 500ms
        lastClickTime = time;
        return ret;
    }

}
