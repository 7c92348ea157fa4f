/*
 * Full-screen camera screen that captures up to 8 preview frames for stitching and returns their
 * saved JPEG paths through PhotoService.cameraListCallback. The camera is opened in onResume by
 * initCameraSize, previewed from surfaceCreated and released in surfaceDestroyed. onPreviewFrame
 * passes at most one frame at a time to a ThreadPool worker. After the first capture click, the
 * worker converts each frame to RGBA and BGR Mats, then either stores a capture and passes it to
 * StitchHelper.init or asks StitchHelper.onPredict for guidance. Results reach the main thread as
 * WeakHandler messages, which set the arrows, the DetectView overlay and the capture button
 * alongside the SensorController stability callback.
 */
package net.dalrezo.aidetect.ui.ndk;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.dalrezo.aidetect.R;
import net.dalrezo.aidetect.ui.popupwindow.CameraPopWindows;
import net.dalrezo.aidetect.ui.popupwindow.OnCameraSettingListener;
import net.dalrezo.aidetect.utils.ClickUtils;
import net.dalrezo.aidetect.utils.Result;
import net.dalrezo.aidetect.utils.SPUtils;
import net.dalrezo.aidetect.utils.StitchHelper;
import net.dalrezo.aidetect.utils.ThreadPool;
import net.dalrezo.aidetect.utils.photo.PhotoService;
import net.dalrezo.aidetect.utils.photo.camera.CameraUtils;
import net.dalrezo.aidetect.utils.photo.camera.customcamera.CameraPreview;
import net.dalrezo.aidetect.utils.photo.camera.customcamera.CameraPreviewCallback;
import net.dalrezo.aidetect.utils.photo.camera.customcamera.FitSizeManager;
import net.dalrezo.aidetect.utils.photo.camera.customcamera.SensorController;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class DetectActivity extends AppCompatActivity implements Camera.PreviewCallback, CameraPreviewCallback {


    /**
     * Overlay outlining the region from one prediction result in three; hidden again when tracking
     * fails, the limit is reached or captures are cleared.
     */
    private DetectView detectView;
    private ImageView showImage;
    private TextView submitTv;
    /**
     * Two rows of capture indicators: the first holds up to 5, the second the other 3 of the 8
     * allowed.
     */
    private LinearLayout savePhotoCountslayout,savePhotoCountslayout2;
    private ImageView leftTipImg;
    private ImageView rightTipImg;
    private ImageView topTipImg;
    private ImageView bottomTipImg;
    private ImageView enableTipImg;
    private ImageView cameraSetting;
    private TextView cancelBtn;
    private CameraPreview cameraPreview;
    private TextView rightTip;
    private TextView tvFlashLightTip;
    private ImageView takePhoto;
    private TextView cancleTv;
    private TextView tipText;
    /**
     * Open camera, or null between surfaceDestroyed and the next onResume.
     */
    Camera camera;
    private SurfaceHolder mHolder;
    private SensorController sensorController;
    /**
     * Bitmap of the frame the worker last converted; each run creates a new one, so a stored
     * capture is not overwritten by later frames.
     */
    private Bitmap bmp;
    private Bitmap bmp1;
    private CameraPopWindows cameraPopWindows;
    /**
     * When true, capture is enabled only while SensorController reports the phone stable; loaded
     * in initCameraSize and changed from the settings popup.
     */
    private boolean isShakeTest;
    private BaseLoaderCallback mLoaderCallback;
    /**
     * BGR copy of the current frame for StitchHelper, created and released within each worker run.
     */
    private Mat newRgba;
    private Bitmap bmp2;
    private OrientationEventListener orientationListener;
    /**
     * Display rotation in degrees from CameraUtils.getRotation, applied to the preview and used by
     * the worker to rotate frames to match; 0 keeps frames as delivered.
     */
    private int rotation;
    /**
     * False until the first capture click; while false the worker skips frames, so no prediction
     * runs before a first capture exists.
     */
    private boolean isHavaImag = false;
    /**
     * Pending capture request, set by the capture button on the UI thread and consumed by the next
     * frame the worker processes.
     */
    private boolean isClickTakePhoto;
    /**
     * Synchronized because the worker thread adds captures while the UI thread clears or iterates
     * it.
     */
    private List<Bitmap> bitmapList = Collections.synchronizedList(new ArrayList<Bitmap>());
    /**
     * Absolute paths written by saveBitmapFile, in bitmapList order, handed to the callback on
     * submit.
     */
    private List<String> pathList = new ArrayList<>();
    /**
     * Cycles 0, 1, 2 over prediction results so the overlay is redrawn on one result in three.
     */
    private int count = 0;
    /**
     * One-frame gate: cleared when a frame goes to the worker and set again when the run ends, so
     * frames arriving meanwhile are dropped.
     */
    private boolean isCanPreview = true;
    /**
     * Whether tracking allows another capture: set by prediction state 1, cleared by other states,
     * reset by the clear button, read by the stability callback.
     */
    private boolean isCanTakePhoto = true;
    /**
     * Preview size chosen in initCameraSize; the worker uses it to shape the NV21 buffer.
     */
    private Camera.Size bestPreviewResolution;
    /**
     * Built on the main thread along with the activity, so messages the worker sends are handled
     * on the main thread.
     */
    private WeakHandler handler = new WeakHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so these run before the layout
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//隐藏状态栏
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detect);
        // Views are bound first because the listeners and initData use them.
        initView();
        initViewClick();
        initData();
    }

    private void initView() {
        detectView = findViewById(R.id.view_detect);
        showImage = findViewById(R.id.img_show);
        submitTv = findViewById(R.id.tv_submit);
        savePhotoCountslayout = findViewById(R.id.lly_save_photo);
        savePhotoCountslayout2 = findViewById(R.id.lly_save_photo2);
        leftTipImg = findViewById(R.id.img_left);
        rightTipImg = findViewById(R.id.img_right);
        topTipImg = findViewById(R.id.img_top);
        bottomTipImg = findViewById(R.id.img_bottom);
        enableTipImg = findViewById(R.id.img_enable);
        cameraSetting = findViewById(R.id.camera_setting_iv);
        cancelBtn = findViewById(R.id.cancel_btn);
        rightTip = findViewById(R.id.tv_right_tip);
        tvFlashLightTip = findViewById(R.id.tv_flash_light_tip);
        takePhoto = findViewById(R.id.bt_take_photo);
        cancleTv = findViewById(R.id.tv_cancle);
        tipText = findViewById(R.id.tip_text);
        cameraPreview = findViewById(R.id.cv);
    }

    private void initViewClick() {
        cancleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops every capture and tracking hint, hides the indicators and thumbnail, and
                // re-enables capture.
                isCanTakePhoto = true;
                bitmapList.clear();
                isHavaImag = false;
                savePhotoCountslayout.setVisibility(View.GONE);
                savePhotoCountslayout.removeAllViews();
                savePhotoCountslayout2.setVisibility(View.GONE);
                savePhotoCountslayout2.removeAllViews();
                takePhoto.setEnabled(true);
                showImage.setImageBitmap(null);
                leftTipImg.setVisibility(View.GONE);
                rightTipImg.setVisibility(View.GONE);
                bottomTipImg.setVisibility(View.GONE);
                topTipImg.setVisibility(View.GONE);
                enableTipImg.setVisibility(View.GONE);
                detectView.setVisibility(View.GONE);
                setCaptureButtonEnable(true);
                Toast.makeText(DetectActivity.this, "清除完成", Toast.LENGTH_SHORT).show();
            }
        });
        submitTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no captures only a toast shows; otherwise each bitmap is written under the
                // cache path with a random UUID file name.
                if (!bitmapList.isEmpty()) {
                    // The worker thread adds captures to the list, so it is held while written
                    synchronized (bitmapList) {
                        for (Bitmap bitmap : bitmapList) {
                            String fileName = UUID.randomUUID().toString() + ".jpg";
                            String path = PhotoService.getCachePath(DetectActivity.this) + "/" + fileName;
                            saveBitmapFile(bitmap, path);

                        }
                    }
                    // finish only schedules the close, so the callback below still runs; it
                    // receives pathList and is then cleared so it fires at most once.
                    finish();
                    if (PhotoService.cameraListCallback != null) {
                        PhotoService.cameraListCallback.didFinishTakingPhotos(pathList);
                        PhotoService.cameraListCallback = null;
                    }
                } else {
                    Toast.makeText(DetectActivity.this, "请拍摄照片", Toast.LENGTH_SHORT).show();
                }
            }
        });
        takePhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only when ClickUtils allows this click: it marks that captures exist, requests
                // one from the worker, shows the right tip for 1000 ms and adds an indicator.
                if (ClickUtils.isFastClick()) {
                    isHavaImag = true;
                    isClickTakePhoto = true;
                    savePhotoCountslayout.setVisibility(View.VISIBLE);
                    rightTip.setVisibility(View.VISIBLE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rightTip.setVisibility(View.GONE);
                            handler.removeCallbacks(this);
                        }
                    }, 1000);
                    // The indicator counts the click itself, before the worker has stored the
                    // frame.
                    addSavedPhotoIndicator();
                } else {
                    Toast.makeText(DetectActivity.this, "不要点太快哦", Toast.LENGTH_SHORT).show();
                }

            }
        });
        cameraSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new popup per click; its toggles set isShakeTest, read by the stability
                // callback, and the flash of the current camera. The fuzzy toggle does nothing
                // here.
                cameraPopWindows = new CameraPopWindows(DetectActivity.this);
                cameraPopWindows.setOnCameraSettingListener(new OnCameraSettingListener() {
                    @Override
                    public void onShakeTest(boolean isChecked) {
                        isShakeTest = isChecked;
                    }

                    @Override
                    public void onFuzzyTest(boolean isChecked) {

                    }

                    @Override
                    public void onFlashlight(boolean isChecked) {
                        CameraUtils.openFlash(camera, isChecked);
                    }
                });
                cameraPopWindows.showPopupWindow(cameraSetting);
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        cameraPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touches go to CameraUtils.cameraFocus with the live camera parameters; its
                // return value decides whether the touch is consumed.
                return CameraUtils.cameraFocus(cameraPreview, motionEvent, camera.getParameters(), camera, new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean b, Camera camera) {

                    }
                });
            }
        });
    }

    private void initData() {
        mHolder = cameraPreview.getHolder();
        // This activity gets the surface callbacks through CameraPreview, so surfaceCreated and
        // surfaceDestroyed drive the camera.
        cameraPreview.setCallback(this);

        sensorController = new SensorController(this, new SensorController.CameraStableListener() {
            @Override
            public void onStable(boolean isStable, boolean isSteady) {
                boolean isCanCapture;

                // && binds tighter than ||: capture is enabled when isCanTakePhoto is true and
                // either shake test is off or the phone is stable. Example: shake test on, stable
                // false, isCanTakePhoto true gives false.
                if (isShakeTest && isStable && isCanTakePhoto || !isShakeTest && isCanTakePhoto) {
                    isCanCapture = true;
                } else {
                    isCanCapture = false;
                }
                setCaptureButtonEnable(isCanCapture);
            }
        });
        // Also started in surfaceCreated and stopped in surfaceDestroyed.
        sensorController.start();
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int i) {
                // The camera is touched only when the computed rotation changes, so most
                // orientation events cost no camera call; the listener is enabled in
                // surfaceCreated.
                if (camera != null) {
                    int rotationNo = CameraUtils.getRotation(DetectActivity.this, 0);
                    if (rotation != rotationNo) {
                        rotation = rotationNo;
                        camera.setDisplayOrientation(rotation);
                    }
                }
            }
        };
        // Paired with StitchHelper.release in onDestroy.
        StitchHelper.getInstant().stitchPredictFeature();
    }

    public void saveBitmapFile(Bitmap bitmap, String path) {
        File file = new File(path);
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            // JPEG at quality 100. The absolute path is appended to pathList once the file is
            // written; a failed write adds none.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            pathList.add(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A camera is opened only when none is held; surfaceDestroyed sets it to null, so
        // returning to the screen opens it again.
        if (camera == null) {
            initCameraSize();
        }
    }

    @Override
    protected void onPause() {
        // Camera release happens in surfaceDestroyed, not here.
        super.onPause();
    }

    /**
     * 设置是否可以拍照
     */
    void setCaptureButtonEnable(boolean isEnable) {
        // Changes look and enabled state together; the prediction handler sometimes calls
        // setEnabled alone, leaving the background as it was.
        takePhoto.setBackgroundResource(isEnable ? R.drawable.capture_btn_selector : R.drawable.capture_btn_selector_disable);
        takePhoto.setEnabled(isEnable);
    }


    /**
     * 设置移动手机提示是否可见
     */
    void setTipVisiable(boolean isVisiable) {
        // GONE frees the layout space, while the flash tip below uses INVISIBLE and keeps it.
        tipText.setVisibility(isVisiable ? View.VISIBLE : View.GONE);
    }

    void setFlashLightTip(boolean isVisiable) {
        tvFlashLightTip.setVisibility(isVisiable ? View.VISIBLE : View.INVISIBLE);
    }

    public void addSavedPhotoIndicator() {
        // At most 8 indicators: the first 5 go in row one, the rest in row two, shown on its first
        // use. Example: with 5 and 0 children the sixth goes to row two; with 5 and 3 nothing is
        // added.
        if (savePhotoCountslayout.getChildCount() + savePhotoCountslayout2.getChildCount() < 8) {
            if (savePhotoCountslayout.getChildCount() < 5) {
                ImageView imageView = new ImageView(this);
                RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins are raw pixels, 10 on each side.
                linearParams.setMargins(10, 0, 10, 0);
                imageView.setLayoutParams(linearParams);
                imageView.setImageResource(R.drawable.rect_white_shape);
                savePhotoCountslayout.addView(imageView);
            } else {
                savePhotoCountslayout2.setVisibility(View.VISIBLE);
                ImageView imageView = new ImageView(this);
                RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                linearParams.setMargins(10, 0, 10, 0);
                imageView.setLayoutParams(linearParams);
                imageView.setImageResource(R.drawable.rect_white_shape);
                savePhotoCountslayout2.addView(imageView);
            }

        }
    }


    @Override
    public void onPreviewFrame(final byte[] bytes, final Camera camera) {
        // Runs on the callback thread for every frame, before the gate, so the flash tip follows
        // frames even while the worker is busy.
        if (CameraUtils.getInstance().isCanDetectLight()) {
            // 判断是否光线太暗
            setFlashLightTip(CameraUtils.getInstance().isDrawableLight(bytes, camera.getParameters()));
        }

        if (isCanPreview) {
            isCanPreview = false;

            ThreadPool.getInstant().execute(new Runnable() {
                @Override
                public void run() {
                    // Before the first capture click the run only reopens the gate.
                    if (isHavaImag) {
                        // An NV21 buffer is height * 1.5 rows of width single-byte values. For
                        // example, a 1280x720 preview gives 720 + 360 = 1080 rows by 1280 columns.
                        // The size is the one set in initCameraSize: the camera may be released
                        // by now.
                        Mat yuv = new Mat(bestPreviewResolution.height + bestPreviewResolution.height / 2,
                                bestPreviewResolution.width, CvType.CV_8UC1);
                        yuv.put(0, 0, bytes);
                        Mat mat = new Mat();
                        // Converts to 4-channel RGBA; the row count shrinks back to the preview
                        // height, e.g. 1080 rows become 720.
                        Imgproc.cvtColor(yuv, mat, Imgproc.COLOR_YUV2RGBA_NV21, 4);
                        // At 0 degrees the frame stays as delivered; RGBA feeds the bitmap and a
                        // BGR copy goes to StitchHelper.
                        if (rotation == 0) {
                            newRgba = new Mat();
                            Imgproc.cvtColor(mat, newRgba, Imgproc.COLOR_RGBA2BGR);
                            bmp = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.RGB_565);

                            Utils.matToBitmap(mat, bmp);
                        } else {
                            Mat matRotated = new Mat(bestPreviewResolution.height + bestPreviewResolution.height / 2,
                                    bestPreviewResolution.width, CvType.CV_8UC4);
                            // For 90 or 270 degrees width and height swap, so the bitmap takes
                            // matRotated's own size: 1280x720 rotated 90 degrees becomes 720 wide
                            // and 1280 tall.
                            Core.rotate(mat, matRotated, getCvRotation(rotation));
                            newRgba = new Mat();
                            Imgproc.cvtColor(matRotated, newRgba, Imgproc.COLOR_RGBA2BGR);
                            bmp = Bitmap.createBitmap(matRotated.cols(), matRotated.rows(), Bitmap.Config.RGB_565);
                            Utils.matToBitmap(matRotated, bmp);
                            matRotated.release();
                        }
                        // The click only raises a flag, so the capture is the next frame this
                        // worker processes. The cap of 8 matches the 8 indicators in
                        // addSavedPhotoIndicator and the toast in DO_LIST_MAX_SIZE.
                        if (isClickTakePhoto) {
                            //识别点击保存时的图片
                            if (bitmapList.size() < 8) {
                                bitmapList.add(bmp);
                                isClickTakePhoto = false;
                                // Each capture passes the frame's native Mat address to
                                // StitchHelper.init before newRgba is released below.
                                StitchHelper.getInstant().init(newRgba.nativeObj);
                                Message message = Message.obtain();
                                message.what = WeakHandler.DO_RIGHT_BOTTOM_IMAGE_BG;
                                message.obj = bmp;
                                handler.sendMessage(message);
                            } else {
                                // At the limit the request stays pending and the handler stops
                                // frame processing.
                                Message message = Message.obtain();
                                message.what = WeakHandler.DO_LIST_MAX_SIZE;
                                handler.sendMessage(message);
                            }
                        } else {
                            // Without a pending capture the frame is checked by onPredict; the
                            // result travels as a JSON string and is decoded on the main thread. A
                            // null result sends nothing.
                            Result result = StitchHelper.getInstant().onPredict(newRgba, 1);
                            if (result != null) {
                                Message message = Message.obtain();
                                message.what = WeakHandler.DO_PREDICT_RESULT;
                                message.obj = new Gson().toJson(result);
                                handler.sendMessage(message);
                            }
                        }
                        yuv.release();
                        mat.release();
                        // init and onPredict keep no reference to the frame itself
                        newRgba.release();
                    }
                    // Reopened after both branches so the next frame can start a new run.
                    isCanPreview = true;
                }
            });
        }
    }


    @Override
    protected void onDestroy() {
        StitchHelper.getInstant().release();  //释放底层资源
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            // Runs once the surface exists: the camera opened in onResume is rotated to the
            // display, given this holder and started. Any failure is only logged.
            rotation = CameraUtils.getRotation(this, 0);
            camera.setDisplayOrientation(rotation);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean b, Camera camera) {

                }
            });
            orientationListener.enable();
            sensorController.start();
            // Flash follows the saved FLASHLIGHT preference.
            CameraUtils.openFlash(camera, SPUtils.getInstance(this).getBoolean("FLASHLIGHT"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Teardown order: listeners off, pending pool tasks cleared, then the preview stopped and
        // its callback removed before release so onPreviewFrame gets no more frames from this
        // camera; null lets onResume reopen it.
        orientationListener.disable();
        ThreadPool.getInstant().clear(); //清空线程池
        if (camera != null) {
            sensorController.stop();
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    private void initCameraSize() {
        try {
            // Opens the first back-facing camera and registers this activity for preview frames.
            camera = Camera.open();
            camera.setPreviewDisplay(mHolder);
            camera.setPreviewCallback(this);
            Camera.Parameters parameters = camera.getParameters();
            // Failures in this block are logged and setup goes on; isShakeTest comes from the
            // shakeTest preference, with true passed as the second argument.
            try {
                // 关闭快门声音
                camera.enableShutterSound(false);
                isShakeTest = SPUtils.getInstance(this).getBoolean("shakeTest", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The preview size is chosen first and the picture size matched to its aspect ratio,
            // e.g. 1280/720 ≈ 1.78; all parameters go in one setParameters call before preview
            // starts.
            bestPreviewResolution = FitSizeManager.findBestPreviewResolution(this, camera);
            parameters.setPreviewSize(bestPreviewResolution.width, bestPreviewResolution.height);
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            final Camera.Size fitPictureSize =
                    FitSizeManager.findFitPictureResolution(camera, bestPreviewResolution.width / (float) bestPreviewResolution.height);
            parameters.setPictureSize(fitPictureSize.width, fitPictureSize.height);
            camera.setParameters(parameters);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            // Another app holds the camera, or there is no back camera: the screen closes.
            e.printStackTrace();
            Toast.makeText(getBaseContext(), e.getMessage() + ",无法进行拍照", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private int getCvRotation(int degree) {

        // Maps display degrees to OpenCV rotate codes: 90 clockwise, 180, 270 counterclockwise.
        // Any other value, 0 included, falls back to clockwise; the worker calls this only when
        // rotation is not 0.
        switch (degree) {
            case 90:
                return Core.ROTATE_90_CLOCKWISE;
            case 180:
                return Core.ROTATE_180;
            case 270:
                return Core.ROTATE_90_COUNTERCLOCKWISE;
            default:
                return Core.ROTATE_90_CLOCKWISE;
        }
    }

    /**
     * Main-thread receiver for the worker's messages; the weak reference lets the activity be
     * collected while messages wait, and messages for a collected activity are dropped.
     */
    private static class WeakHandler extends Handler {
        //处理预测结果
        public static final int DO_PREDICT_RESULT = 1001;
        //显示拍摄的照片
        public static final int DO_RIGHT_BOTTOM_IMAGE_BG = 1002;
        //拍照数量达到最大值
        public static final int DO_LIST_MAX_SIZE = 1003;

        WeakReference<DetectActivity> weakReference;

        public WeakHandler(DetectActivity detectActivity) {
            weakReference = new WeakReference<>(detectActivity);
        }

        @Override

        public void handleMessage(Message msg) {
            final DetectActivity detectActivity = weakReference.get();
            if (null != detectActivity) {
                switch (msg.what) {
                    case DO_PREDICT_RESULT:
                        // Results are ignored once frame processing has stopped, as after reaching
                        // the limit.
                        if (detectActivity.isHavaImag) {
                            Result result = (new Gson()).fromJson(msg.obj.toString(), Result.class);
                            Log.d("返回追踪结果", "==>" + result.getState());
                            // States 3 and 0 show the move tip, hide every arrow and the overlay,
                            // disable capture and skip the rest.
                            if (result.getState() == 3 || result.getState() == 0) {
                                detectActivity.setTipVisiable(true);
                                detectActivity.takePhoto.setEnabled(false);
                                detectActivity.leftTipImg.setVisibility(View.GONE);
                                detectActivity.rightTipImg.setVisibility(View.GONE);
                                detectActivity.bottomTipImg.setVisibility(View.GONE);
                                detectActivity.topTipImg.setVisibility(View.GONE);
                                detectActivity.enableTipImg.setVisibility(View.GONE);
                                detectActivity.detectView.setVisibility(View.GONE);
                                detectActivity.isCanTakePhoto = false;
                                detectActivity.setCaptureButtonEnable(false);
                                return;
                            } else {
                                detectActivity.setTipVisiable(false);
                            }
                            // Only state 1 allows a capture; it sets isCanTakePhoto for the
                            // stability callback and, further down, the button and tick icon.
                            if (result.getState() == 1) {
                                detectActivity.isCanTakePhoto = true;
                            } else {
                                detectActivity.isCanTakePhoto = false;
                            }
                            // count runs 1, 2, 0, so the overlay points update on every third
                            // result.
                            detectActivity.count++;
                            detectActivity.count = detectActivity.count % 3;
                            if (detectActivity.count == 0) {
                                detectActivity.detectView.setVisibility(View.VISIBLE);
                                detectActivity.detectView.setPointLists(result.getPolypoint()); //绘制识别区域
                            }
                            // Horizontal hint: 1 shows the right arrow, 2 the left, anything else
                            // neither; the vertical hint below works the same with 1 top and 2
                            // bottom.
                            if (result.getDirection_h() == 1) {
                                detectActivity.rightTipImg.setVisibility(View.VISIBLE);
                                detectActivity.leftTipImg.setVisibility(View.GONE);
                            } else if (result.getDirection_h() == 2) {
                                detectActivity.leftTipImg.setVisibility(View.VISIBLE);
                                detectActivity.rightTipImg.setVisibility(View.GONE);
                            } else {
                                detectActivity.leftTipImg.setVisibility(View.GONE);
                                detectActivity.rightTipImg.setVisibility(View.GONE);
                            }
                            if (result.getDirection_v() == 1) {
                                detectActivity.topTipImg.setVisibility(View.VISIBLE);
                                detectActivity.bottomTipImg.setVisibility(View.GONE);
                            } else if (result.getDirection_v() == 2) {
                                detectActivity.bottomTipImg.setVisibility(View.VISIBLE);
                                detectActivity.topTipImg.setVisibility(View.GONE);
                            } else {
                                detectActivity.bottomTipImg.setVisibility(View.GONE);
                                detectActivity.topTipImg.setVisibility(View.GONE);
                            }
                            detectActivity.enableTipImg.setVisibility(View.VISIBLE);
                            if (result.getState() == 1) {
                                detectActivity.takePhoto.setEnabled(true);
                                detectActivity.enableTipImg.setImageDrawable(detectActivity.getDrawable(R.drawable.stitch_yes));
                            } else {
                                detectActivity.takePhoto.setEnabled(false);
                                detectActivity.enableTipImg.setImageDrawable(detectActivity.getDrawable(R.drawable.stitch_no));
                            }
                        }
                        break;
                    case DO_LIST_MAX_SIZE:

                        // isHavaImag false stops the worker processing frames, so prediction and
                        // capture stay off until the clear button resets them.
                        detectActivity.isHavaImag = false;
                        detectActivity.takePhoto.setEnabled(false);
                        detectActivity.leftTipImg.setVisibility(View.GONE);
                        detectActivity.rightTipImg.setVisibility(View.GONE);
                        detectActivity.bottomTipImg.setVisibility(View.GONE);
                        detectActivity.topTipImg.setVisibility(View.GONE);
                        detectActivity.enableTipImg.setVisibility(View.GONE);
                        detectActivity.detectView.setVisibility(View.GONE);
                        detectActivity.setCaptureButtonEnable(false);
                        Toast.makeText(detectActivity, "最多只能拍8张照片", Toast.LENGTH_SHORT).show();
                        break;
                    case DO_RIGHT_BOTTOM_IMAGE_BG:
                        // Shows the captured frame the message carries, not a later one in bmp.
                        detectActivity.showImage.setImageBitmap((Bitmap) msg.obj);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
