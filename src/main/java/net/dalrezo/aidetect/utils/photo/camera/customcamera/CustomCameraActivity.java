/*
 * A full-screen capture screen that writes one photo to the fileDir/fileName path given in the
 * intent. onResume opens the back camera and picks preview and picture sizes through
 * FitSizeManager. The CameraPreview surface events then start the preview (surfaceCreated) and
 * release the camera (surfaceDestroyed). A capture stops the stability sensor and takes a picture.
 * onPictureTaken decodes, rotates and compresses it to the file on a pool thread, then switches
 * the UI on the main thread to retake/confirm mode. Confirm hands the path and an optional
 * red-frame Location to PhotoService.cameraCallback once. Sensor stability and preview-frame
 * brightness toggle the capture button and tips.
 */
package net.dalrezo.aidetect.utils.photo.camera.customcamera;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

import net.xtion.ai.bean.Location;
import net.dalrezo.aidetect.R;
import net.dalrezo.aidetect.XwAiSdk;
import net.dalrezo.aidetect.ui.popupwindow.CameraPopWindows;
import net.dalrezo.aidetect.ui.popupwindow.OnCameraSettingListener;
import net.dalrezo.aidetect.ui.view.FrameView;
import net.dalrezo.aidetect.utils.ClickUtils;
import net.dalrezo.aidetect.utils.DecodeImage;
import net.dalrezo.aidetect.utils.MainThread;
import net.dalrezo.aidetect.utils.SPUtils;
import net.dalrezo.aidetect.utils.ThreadPool;
import net.dalrezo.aidetect.utils.compressimage.CompressImage;
import net.dalrezo.aidetect.utils.compressimage.CompressOption;
import net.dalrezo.aidetect.utils.photo.PhotoService;
import net.dalrezo.aidetect.utils.photo.camera.CameraUtils;
import net.dalrezo.aidetect.utils.photo.util.FileUtil;

public class CustomCameraActivity extends AppCompatActivity implements CameraPreviewCallback, Camera.PictureCallback, Camera.PreviewCallback{
    /**
     * Read from the intent extras in onCreate. fileDir + "/" + fileName is both the file created
     * in initData and the path written and reported back.
     */
    String fileName;
    String fileDir;
    boolean isShowRedStroke;

    /**
     * Started while the live preview runs and stopped around a capture, so its stable/unstable
     * reports only gate the capture button while the user is framing a shot.
     */
    SensorController sensorController;

    private OrientationEventListener orientationListener;


    /**
     * Created in initData so the target exists before capture. The photo itself is written by path
     * in onPictureTaken.
     */
    File file;

    CameraPreview cameraPreview;
    /**
     * Opened in onResume when null, and released and set back to null in surfaceDestroyed. That
     * null is what lets the next onResume open it again.
     */
    Camera camera;
    ImageButton captureBtn;
    ImageButton cancelBtn;
    ImageView cancelCustom;
    ImageView saveBtn;
    ImageView focusImageView;
    TextView tipText;

    TextView tvFlashLightTip;

    ImageView cameraSetting;

    private SurfaceHolder mHolder;

    private CameraPopWindows popwindows;

    private FrameView ivRedStroke;

    /**
     * Set only by getLocation when the red frame is shown, so otherwise null is what the photo
     * callback receives.
     */
    private Location location;

    /**
     * Whether stability reports gate the capture button. It is loaded from preferences (default
     * true) in initCameraSize and changed by the settings popup.
     */
    private boolean isShakeTest;

    /**
     * The display orientation last applied to the preview. The decoded photo is rotated by the
     * same value, so the saved image matches what the preview showed.
     */
    private int rotation;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fileName = getIntent().getStringExtra("fileName");
        fileDir = getIntent().getStringExtra("fileDir");
        isShowRedStroke = getIntent().getBooleanExtra("isShowRedStroke", false);

        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_customcamera);

        // Views are looked up first, because initViewClick sets listeners on them and initData
        // uses cameraPreview.
        initView();

        initViewClick();

        initData();
    }

    private void initView() {
        ivRedStroke = findViewById(R.id.iv_red_stroke);
        ivRedStroke.setVisibility(isShowRedStroke ? View.VISIBLE : View.GONE);

        cancelBtn = findViewById(R.id.cancel_btn);
        cancelCustom = findViewById(R.id.cancel_custom);
        saveBtn = findViewById(R.id.save_btn);
        captureBtn = findViewById(R.id.capture_btn);
        cameraSetting = findViewById(R.id.camera_setting_iv);
        tipText = findViewById(R.id.tip_text);
        tvFlashLightTip = findViewById(R.id.tv_flash_light_tip);
        focusImageView = findViewById(R.id.focus_imageView);
        cameraPreview = findViewById(R.id.camera_preview);
    }

    private void initViewClick() {
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        captureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A capture goes ahead only when ClickUtils.isFastClick returns true.
                if (ClickUtils.isFastClick()) {
                    captureBtn.setEnabled(false);
                    // The sensor is stopped so that a stable report cannot re-enable the button
                    // while the picture is pending; onPictureTaken or the retake button restart
                    // it.
                    sensorController.stop();
                    setCaptureButtonEnable(false);
                    try {
                        //拍摄照片
                        CustomCameraActivity.this.camera.takePicture(null, null, CustomCameraActivity.this);
                    } catch (Exception e) {
                        Log.e(getClass().getName(), "相机拍摄错误：" + e.toString());
                        // No picture is coming, so the user can capture again
                        sensorController.start();
                        captureBtn.setEnabled(true);
                    }
                }
            }
        });

        // 弹出拍照设置PopWindows
        cameraSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A new popup is built on every click, each with its own listener.
                popwindows = new CameraPopWindows(CustomCameraActivity.this);
                popwindows.setOnCameraSettingListener(new OnCameraSettingListener() {

                    @Override
                    public void onShakeTest(boolean isShakeTest) {
                        /* 跟新防抖测试结果 */

                        CustomCameraActivity.this.isShakeTest = isShakeTest;
                    }

                    @Override
                    public void onFuzzyTest(boolean isFuzzyTest) {
                        /* 模糊度检测，目前没有实现该功能 */

                    }

                    @Override
                    public void onFlashlight(boolean isSetFlashlight) {
                        /* 拍照闪光灯控制 */
                        CameraUtils.openFlash(camera, isSetFlashlight);
                    }
                });
                // 生成一个popWindow，并显示出来
                popwindows.showPopupWindow(cameraSetting);
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // finish only schedules the close, so the lines below still run. The static
                // callback is cleared after one delivery, so it fires at most once per
                // registration.
                finish();
                // 保存点击确认返回拍照照片的事件
                if (PhotoService.cameraCallback != null) {
                    // This must run before the call, because it fills the location field that is
                    // passed along.
                    getLocation();
                    PhotoService.cameraCallback.didFinishTakingPhoto(fileDir + "/" + fileName, location);
                    PhotoService.cameraCallback = null;
                }
            }
        });

        cancelCustom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // takePicture leaves the preview stopped, so a retake restarts it and the sensor
                // before showing the capture controls again.
                camera.startPreview();
                sensorController.start();
                captureBtn.setEnabled(true);
                // 返回重拍，显示相机的对焦点，拍照按钮以及底部Menu的提示
                cameraSetting.setVisibility(View.VISIBLE);
                focusImageView.setVisibility(View.VISIBLE);
                captureBtn.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.VISIBLE);
                // 屏蔽返回重置，确认提交页面
                cancelCustom.setVisibility(View.GONE);
                saveBtn.setVisibility(View.GONE);
            }
        });

        cameraPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // The result of CameraUtils.cameraFocus decides whether the touch is consumed.
                // Camera parameters are read fresh on each touch.
                return CameraUtils.cameraFocus(cameraPreview, event, camera.getParameters(), camera, new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                    }
                });
            }
        });
    }

    private void initData() {

        // This is the same holder CameraPreview registered on. initCameraSize binds the camera to
        // it.
        mHolder = cameraPreview.getHolder();
        // Set here in onCreate, before the surface can exist, so the forwarded events always find
        // this activity.
        cameraPreview.setCallback(this);

        // 传感器相关
        SensorController.CameraStableListener cameraStableListener = new SensorController.CameraStableListener() {
            @Override
            public void onStable(boolean result, boolean motioning) {
                // The current isShakeTest is read at each report, so a toggle in the settings
                // popup takes effect at the next report.
                setShakeTest(isShakeTest, result);
            }
        };
        sensorController = new SensorController(this, cameraStableListener);

        // Recomputes the rotation on every orientation change but applies it only when it differs.
        // It is skipped while the camera is null, between release and reopen.
        orientationListener = new OrientationEventListener(this) {

            @Override
            public void onOrientationChanged(int orientation) {
                if (camera != null) {
                    // 实时修改角度
                    int rotation = CameraUtils.getRotation(CustomCameraActivity.this, 0);
                    if (CustomCameraActivity.this.rotation != rotation) {
                        CustomCameraActivity.this.rotation = rotation;
                        camera.setDisplayOrientation(CustomCameraActivity.this.rotation);
                    }
                }
            }
        };

        // If the target file cannot be created, the screen shows the error and closes instead of
        // capturing.
        try {
            file = FileUtil.createFile(fileDir, fileName);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), e.getMessage() + ",无法进行拍照", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Swaps the button image as well as the enabled flag, so the disabled look always matches the
     * state.
     */
    void setCaptureButtonEnable(boolean enable) {
        captureBtn.setImageResource(enable ? R.drawable.capture_btn_selector : R.drawable.capture_btn_selector_disable);
        captureBtn.setEnabled(enable);
    }

    void setFocusHightLight(boolean hightLight) {
        focusImageView.setImageResource(hightLight ? R.drawable.targetwhite : R.drawable.targetyellow);
    }

    void setTipVisiable(boolean tipVisible) {
        tipText.setVisibility(tipVisible ? View.VISIBLE : View.GONE);
    }

    void setFlashLightTip(boolean flashBrightEnough) {
        // The tip shows when the brightness check reports true. INVISIBLE keeps its layout space,
        // so nothing shifts as it toggles.
        tvFlashLightTip.setVisibility(flashBrightEnough ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume and any resume after surfaceDestroyed find the camera null and open it,
        // so it is normally open by the time surfaceCreated uses it.
        if (camera == null) {
            initCameraSize();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Recorded the same way as in the orientation listener, so the first photo is rotated
            // to match the preview even before any orientation event arrives.
            this.rotation = CameraUtils.getRotation(this, 0);
            camera.setDisplayOrientation(CameraUtils.getRotation(this, 0));
            // The camera is bound again to the holder whose surface now exists, then the preview
            // is started.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            //自动对焦
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                }
            });

            // 相机角度监听
            orientationListener.enable();
            sensorController.start();

            // The flash follows the saved FLASHLIGHT preference each time the surface is created.
            CameraUtils.openFlash(camera, SPUtils.getInstance(this).getBoolean("FLASHLIGHT"));

        } catch (Exception e) {
            // Any failure here is only printed, and the preview stays off.
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // This guard also covers the case where initCameraSize failed and left the camera null.
        if (camera != null) {
            orientationListener.disable();
            sensorController.stop();

            camera.stopPreview();
            // The frame callback is cleared before release, so onPreviewFrame is not called for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    private void initCameraSize(){
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(mHolder);
            // Every preview frame goes to onPreviewFrame for the brightness check.
            camera.setPreviewCallback(this);//每一帧被预览时被回调
            Camera.Parameters parameters = camera.getParameters();
            // A failure here is only printed and sizing goes on; isShakeTest then keeps its
            // previous value.
            try {
                camera.enableShutterSound(false);
                isShakeTest = SPUtils.getInstance(this).getBoolean("shakeTest", true);
            }catch (Exception e){
                e.printStackTrace();
            }
            // 照片的预览尺寸
            Camera.Size previewSize = FitSizeManager.findBestPreviewResolution(CustomCameraActivity.this, camera);
            parameters.setPreviewSize(previewSize.width, previewSize.height);

            // 预览照片的宽高比
            float previewRatio = (float) previewSize.width / (float) previewSize.height;

            Camera.Size pictureSize = FitSizeManager.findFitPictureResolution(camera, previewRatio);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);

            // Both sizes are applied together in one setParameters call before the preview starts.
            camera.setParameters(parameters);
            camera.startPreview();



        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            // Another app holds the camera, or there is no back camera: the screen closes, as it
            // does when there is no file to write to.
            e.printStackTrace();
            Toast.makeText(getBaseContext(), e.getMessage() + ",无法进行拍照", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void getLocation() {
        // A location is built only when the red frame is shown and its view was found. Its four
        // edges are passed as strings.
        if (isShowRedStroke && ivRedStroke != null) {
            location = new Location(String.valueOf(ivRedStroke.getLeftLocation()),
                    String.valueOf(ivRedStroke.getTopLocation()),
                    String.valueOf(ivRedStroke.getRightLocation()),
                    String.valueOf(ivRedStroke.getBottomLocation()));
        }
    }

    @Override
    public void onPictureTaken(final byte[] bytes, final Camera camera) {
        /* 保存照片文件 */
        // Read here, while the camera is open: the surface may release it before the pool runs
        final Camera.Size s = camera.getParameters().getPictureSize();
        // Decoding and compressing are kept off the main thread; only the UI update is posted
        // back.
        ThreadPool.getInstant().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bm = DecodeImage.fromByte(bytes);
                bm = CameraUtils.rotationBitmap(bm, rotation);
                // The picture size and the configured SDK quality drive the compression of the
                // rotated bitmap.
                CompressOption.SizeRatio sizeRatio = new CompressOption.SizeRatio(s.width, s.height, XwAiSdk.getInstance().getConfig().getQuality());
                final boolean saved = CompressImage.compressBitmapToFile(bm, fileDir + "/" + fileName, sizeRatio);


                // View changes and the preview restart must happen on the main thread.
                MainThread.postIfNeed(new MainThread.MainThreadCallback() {
                    @Override
                    public void handler() {
                        if (!saved) {
                            // On a failed save, the preview, sensor and capture button come back
                            // so the user can shoot again.
                            camera.startPreview();
                            sensorController.start();
                            captureBtn.setEnabled(true);
                            Toast.makeText(CustomCameraActivity.this, "图片保存错误", Toast.LENGTH_SHORT).show();
                        }else {
                            // 隐藏相机的对焦点，拍照按钮以及底部Menu的提示
                            cameraSetting.setVisibility(View.GONE);
                            focusImageView.setVisibility(View.GONE);
                            captureBtn.setVisibility(View.GONE);
                            cancelBtn.setVisibility(View.GONE);
                            // 显示用户重置，确认提交页面
                            cancelCustom.setVisibility(View.VISIBLE);
                            saveBtn.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The brightness check runs on each frame only while CameraUtils allows light detection.
        if (CameraUtils.getInstance().isCanDetectLight()){
            setFlashLightTip(CameraUtils.getInstance().isDrawableLight(data, camera.getParameters()));
        }
    }

    /**
     * With the shake test on, a stable result enables capture, highlights the focus mark and hides
     * the hint, and an unstable one does the reverse. With it off, capture is always enabled.
     */
    private void setShakeTest(boolean isShakeTest, boolean result){
        if(isShakeTest){
            setCaptureButtonEnable(result);
            setFocusHightLight(result);
            setTipVisiable(!result);
        }else {
            setCaptureButtonEnable(true);
            setFocusHightLight(true);
            setTipVisiable(false);
        }
    }
}
