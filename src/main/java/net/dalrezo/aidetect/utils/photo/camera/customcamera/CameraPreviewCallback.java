package net.dalrezo.aidetect.utils.photo.camera.customcamera;

import android.view.SurfaceHolder;

/**
 * The surface events CameraPreview forwards to its screen.
 */
public interface CameraPreviewCallback {
    void surfaceCreated(SurfaceHolder holder);

    void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

    void surfaceDestroyed(SurfaceHolder holder);
}
