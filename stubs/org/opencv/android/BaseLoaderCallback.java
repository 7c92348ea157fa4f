/*
 * REPLACEMENT for OpenCV's Android-only org.opencv.android.BaseLoaderCallback, which the openpnp
 * OpenCV build (desktop Java API) lacks. DetectActivity only names it as a field type.
 */
package org.opencv.android;

public class BaseLoaderCallback {
}
