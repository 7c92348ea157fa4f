/*
 * A SurfaceView that registers itself as the callback of its own SurfaceHolder when constructed,
 * and passes each surface create, change and destroy event straight to the CameraPreviewCallback
 * given through setCallback. The callback has to be set before the surface is first created,
 * because every event is forwarded to the field without a check.
 */
package net.dalrezo.aidetect.utils.photo.camera.customcamera;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 功能描述：相机的SurfaceView
 **/
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder ;

    /**
     * Receives every forwarded surface event. It stays null until setCallback is called.
     */
    private CameraPreviewCallback callback;

    public CameraPreview(Context context) {
        super(context);
        initCamera();
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCamera();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initCamera();
    }

    /**
     * 设置预览Surface的回调
     *
     * @param callback
     */
    public void setCallback(CameraPreviewCallback callback) {
        this.callback = callback;
    }

    /**
     * Every constructor calls this, so each inflated or code-built preview listens to its own
     * surface.
     */
    private void initCamera() {

        setFocusable(true);
        holder = getHolder();
        holder.addCallback(this);



    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        callback.surfaceCreated(holder);
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        callback.surfaceChanged(holder, format, width, height);

    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        callback.surfaceDestroyed(holder);
    }
}
