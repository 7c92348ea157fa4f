/*
 * Decodes a bitmap from a path or bytes and makes it upright. autoRotationBitmap reads the file's
 * EXIF orientation and turns the image through rotationBitmap by 90, 180 or 270 degrees.
 */
package net.dalrezo.aidetect.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

/**
 * Decodes images and turns them upright.
 */
public class DecodeImage {

    public static Bitmap fromFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap fromByte(byte[] bytes) {
        // bytes must not be null, because its length is read before decoding.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Decodes the file and rotates it by its EXIF orientation. Null when the file can't be read.
     */
    public static Bitmap autoRotationBitmap(String path) {
        try {
            // Decoding happens before EXIF is read, so a file that won't decode returns null
            // without touching its metadata.
            Bitmap bitmap = fromFile(path);
            if (bitmap == null) {
                return null;
            }
            // A file without the orientation tag reads as ORIENTATION_NORMAL and is returned
            // unrotated.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Mirrored and transposed orientations fall to the default branch and are not turned.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotationBitmap(bitmap, 90);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotationBitmap(bitmap, 180);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotationBitmap(bitmap, 270);
                default:
                    return bitmap;
            }
        } catch (Exception e) {
            LogUtils.e(e.toString());
            return null;
        }
    }

    /**
     * Rotates clockwise by degrees; 0 returns the bitmap itself.
     */
    public static Bitmap rotationBitmap(Bitmap bitmap, int degrees) {
        // Any whole turn gives back the same bitmap, e.g. 360 or -720, and so does a null bitmap.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The result is a new bitmap whose width and height swap for 90 or 270, e.g. 4000×3000
        // becomes 3000×4000; filter true smooths the resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
