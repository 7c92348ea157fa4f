package net.dalrezo.aidetect.utils;

import android.util.Log;

import net.dalrezo.aidetect.Config;
import net.dalrezo.aidetect.XwAiSdk;

/**
 * Errors are always logged; debug lines only when the caller's Config has isDebug on.
 */
public class LogUtils {
    private static final String TAG = "XwAiSdk";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        Config config = XwAiSdk.getInstance().getConfig();
        if (config != null && config.isDebug()) {
            Log.d(TAG, String.valueOf(msg));
        }
    }
}
