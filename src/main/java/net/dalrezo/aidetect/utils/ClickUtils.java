package net.dalrezo.aidetect.utils;

import android.os.SystemClock;

public class ClickUtils {
    // 两次点击间隔不能少于1000ms
    private static final int MIN_DELAY_TIME = 1000;
    private static long lastClickTime;

    /**
     * True when the click is accepted: the first one, or one at least MIN_DELAY_TIME after the
     * last accepted click.
     */
    public static boolean isFastClick() {
        long currentClickTime = SystemClock.elapsedRealtime();
        if (lastClickTime == 0 || currentClickTime - lastClickTime >= MIN_DELAY_TIME) {
            lastClickTime = currentClickTime;
            return true;
        }
        return false;
    }
}
