/*
 * REPLACEMENT for OpenCV's Android-only org.opencv.android.Utils, with the one call the code
 * makes. On Android it is native; here the RGBA pixels of the Mat are copied into the bitmap.
 */
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /**
     * mat: CV_8UC4 RGBA of the bitmap's size.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        if (mat.type() != CvType.CV_8UC4 || mat.cols() != bitmap.getWidth() || mat.rows() != bitmap.getHeight()) {
            throw new IllegalArgumentException("matToBitmap needs a CV_8UC4 Mat of the bitmap's size");
        }
        int width = mat.cols();
        byte[] rgba = new byte[width * mat.rows() * 4];
        mat.get(0, 0, rgba);
        int[] pixels = new int[width * mat.rows()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.argb(rgba[i * 4 + 3] & 0xff, rgba[i * 4] & 0xff, rgba[i * 4 + 1] & 0xff, rgba[i * 4 + 2] & 0xff);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, mat.rows());
    }
}
