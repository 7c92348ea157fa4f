package net.dalrezo.aidetect.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a callback on the main thread: at once when already there, else posted to the main looper.
 */
public class MainThread {

    public interface MainThreadCallback {
        void handler();
    }

    public static void postIfNeed(final MainThreadCallback callback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.handler();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.handler();
                }
            });
        }
    }
}
