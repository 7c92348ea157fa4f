/*
 * REPLACEMENT for OpenCV's Android-only org.opencv.android.OpenCVLoader: initDebug() loads the
 * natives that org.openpnp:opencv ships for this machine (Linux x86_64 or ARMv8) instead of the
 * APK's libopencv_java4.so.
 */
package org.opencv.android;

import nu.pattern.OpenCV;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
