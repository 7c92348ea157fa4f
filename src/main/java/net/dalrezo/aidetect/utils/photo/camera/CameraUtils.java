/*
 * Camera helpers for a live preview. One shared instance tracks recent frame brightness to tell
 * when the scene is too dark. Static methods compute display rotation, focus on a touched point
 * and switch the torch. isCanDetectLight rate-limits brightness checks, and isDrawableLight keeps
 * a ring of the last four average luma values.
 */
package net.dalrezo.aidetect.utils.photo.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import net.dalrezo.aidetect.utils.DecodeImage;

public class CameraUtils {
    private static CameraUtils cameraUtils = null;
    private CameraUtils() {
    }
    public static CameraUtils getInstance(){
        if(cameraUtils == null){
            cameraUtils = new CameraUtils();
        }
        return cameraUtils;
    }

    long lastRecordTime;
    /**
     * Returns true at most once per waitScanTime (300 ms) and stores the time only then;
     * lastRecordTime starts at 0, so the first call passes.
     */
    public boolean isCanDetectLight(){
        long now = System.currentTimeMillis();
        long timeoutTime = now - lastRecordTime;
        if(timeoutTime < waitScanTime){
            return false;
        }
        lastRecordTime = now;
        return true;
    }

    int darkIndex = 0;
    /**
     * Starts at maximum brightness 255, so at least four measured frames are needed before a dark
     * result is possible.
     */
    long[] darkList = {255l, 255L, 255L, 255L};    // 记录光线列表
    int waitScanTime = 300;
    int darkValue = 40 ;  // 黑暗环境值
    /**
     * Returns true only when the last four measured frames all averaged at most darkValue. A frame
     * whose length is not 1.5 times the preview pixel count, as a 4:2:0 format like NV21 has,
     * gives false without touching the history.
     */
    public boolean isDrawableLight(byte[] data, Camera.Parameters params){
        boolean isIntensity = false;
        int pixels = params.getPreviewSize().width * params.getPreviewSize().height;
        if(Math.abs(data.length - (pixels * 1.5f)) < 0.00001f){
            long total = 0;
            // The first width*height bytes are the luma plane, and every tenth one is sampled: for
            // 640x480, 30720 samples are summed and divided by 307200/10, giving a 0–255 average.
            for (int i = 0; i < pixels; i+=10) {
                total += (data[i] & 255);
            }
            total = total / (pixels / 10);
            // darkIndex wraps, so the four slots form a ring where the newest average replaces the
            // oldest.
            darkIndex %= darkList.length;
            darkList[darkIndex] = total;
            darkIndex ++;
            isIntensity = true;
            for (int i = 0; i < darkList.length ; i++) {
                if(darkList[i] > darkValue){
                    isIntensity = false;
                }
            }

        }
        return isIntensity;
    }

    /**
     * Gives clockwise degrees in the form Camera.setDisplayOrientation expects. Back camera with
     * sensor 90 at ROTATION_90: (90 - 90 + 360) % 360 = 0. Front camera with sensor 270 at
     * ROTATION_0: 270, mirrored to (360 - 270) % 360 = 90.
     */
    public static int getRotation(Activity context, int camId) {
        Camera.CameraInfo caminfo = new Camera.CameraInfo();
        Camera.getCameraInfo(camId, caminfo);
        WindowManager wm = context.getWindowManager();
        int rotation = wm.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        int result;
        if (caminfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (caminfo.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else { // back-facing
            result = (caminfo.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * 相机旋转对图片进行回正处理
     */
    public static Bitmap rotationBitmap(Bitmap bitmap, int rotation){
        return DecodeImage.rotationBitmap(bitmap, rotation);
    }

    /**
     * 对焦
     */
    public static boolean cameraFocus(final SurfaceView surfaceView, MotionEvent event, Camera.Parameters parameters, Camera camera, Camera.AutoFocusCallback callback){
        // Touch points are mapped to the camera area space of -1000..1000: a tap at x=540 on a
        // 1080-wide view gives 0, the centre.
        int x = (int) (event.getX() / surfaceView.getWidth() * 2000) - 1000;
        int y = (int) (event.getY() / surfaceView.getHeight() * 2000) - 1000;
        //手指轻触时候的大小.
        int focusRangeSize = 100;
        // A 200-unit square around the tap, clamped so it stays inside -1000..1000 near the edges.
        Rect focusRect = new Rect();
        focusRect.left = Math.max(x - focusRangeSize, -1000);
        focusRect.top = Math.max(y - focusRangeSize, -1000);
        focusRect.right = Math.min(x + focusRangeSize, 1000);
        focusRect.bottom = Math.min(y + focusRangeSize, 1000);
        Camera.Area area = new Camera.Area(focusRect, 1000);
        List<Camera.Area> meteringAreas = new ArrayList<>();
        List<Camera.Area> focusAreas = new ArrayList<>();

        // The area goes into both lists only when the device supports metering areas; otherwise
        // empty lists are set.
        if (parameters.getMaxNumMeteringAreas() > 0) {
            meteringAreas.add(area);
            focusAreas.add(area);
        }
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        parameters.setFocusAreas(focusAreas);
        parameters.setMeteringAreas(meteringAreas);
        // The new areas take effect only after setParameters, so autofocus starts after it; any
        // camera exception is swallowed and false is returned.
        try {
            camera.cancelAutoFocus();// 先要取消掉进程中所有的聚焦功能
            camera.setParameters(parameters);
            camera.autoFocus(callback);
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * 打开闪光灯
     */
    public static void openFlash(Camera camera, boolean isOpen){
        if (camera != null){
            try {
                Camera.Parameters mParameters = camera.getParameters();
                if (isOpen) {
                    // Parameters are written only when the flash mode actually changes; any
                    // exception is ignored, leaving the flash as it was.
                    if (!Camera.Parameters.FLASH_MODE_TORCH.equals(mParameters.getFlashMode())) {
                        mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(mParameters);
                    }
                } else {
                    if (!Camera.Parameters.FLASH_MODE_OFF.equals(mParameters.getFlashMode())) {
                        mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(mParameters);
                    }
                }
            }catch (Exception e){

            }
        }
    }
}
