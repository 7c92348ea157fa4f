/*
 * Hands photo taking to the system camera app. It reads the target directory and file name from
 * its intent, creates the file and launches ACTION_IMAGE_CAPTURE with that file as output. On a
 * successful result it reports fileDir/fileName through PhotoService.cameraCallback with no
 * location, and it finishes in every case.
 */
package net.dalrezo.aidetect.utils.photo.camera;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

import net.dalrezo.aidetect.utils.photo.PhotoService;
import net.dalrezo.aidetect.utils.photo.util.FileUtil;
import net.dalrezo.aidetect.utils.photo.util.ProviderUtil;

/**
 * 使用系统相机拍照的一个透明的控制相机activity
 */
public class SystemCameraViewActivity extends AppCompatActivity {

    private String fileName, fileDir;
    private File file = null;
    private Handler backgroundHandler;
    private static final int ActivityResult_CAMERA_WITH_DATA = 100;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileName = getIntent().getStringExtra("fileName");
        fileDir = getIntent().getStringExtra("fileDir");
        // The camera is launched at once, but not again when the activity is recreated while the
        // camera app is in front. This activity has no UI of its own beyond the result handling.
        if (savedInstanceState == null) {
            openCamera();
        }
    }

    /**
     * 拍照写入文件
     */
    private void openCamera() {
        // If the file cannot be created, the error is shown and the activity closes without
        // launching the camera; both are posted to run after onCreate returns.
        try {
            file = FileUtil.createFile(fileDir,fileName);
        } catch (final Exception exp) {
            exp.printStackTrace();
            new Handler().post(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(), exp.getMessage() + ",无法进行拍照", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });

            return;
        }

        //调用系统相机拍照
        Uri fileUri = null;
        // Up to API 23 a plain file URI goes to the camera app; from API 24 sharing a file URI
        // with another app throws FileUriExposedException, so a FileProvider content URI is used
        // instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            fileUri = Uri.fromFile(file);
        } else {
            fileUri = FileProvider.getUriForFile(this, ProviderUtil.getFileProviderName(this), file);
        }
        Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent1.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        if (Build.VERSION.SDK_INT > 13)
            intent1.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        intent1.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(intent1, ActivityResult_CAMERA_WITH_DATA);
    }

    /**
     * The handler thread is created on first call, and onDestroy quits its looper.
     */
    private Handler getBackgroundHandler() {
        if (this.backgroundHandler == null) {
            HandlerThread thread = new HandlerThread("background");
            thread.start();
            this.backgroundHandler = new Handler(thread.getLooper());
        }
        return this.backgroundHandler;
    }

    /**
     * 拍照完成去结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for this request reports the photo; on cancel the stored
        // callback is neither called nor cleared.
        if (requestCode == ActivityResult_CAMERA_WITH_DATA && resultCode == RESULT_OK) {
            this.handlePicture();
        }
        finish();
    }

    private void handlePicture() {
        if (PhotoService.cameraCallback != null) {
            // The static callback is cleared after this call, so it fires once per openCamera
            // request.
            PhotoService.cameraCallback.didFinishTakingPhoto(fileDir + "/" + fileName, null);
            PhotoService.cameraCallback = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.backgroundHandler != null) {
            // quitSafely lets messages already due finish before the thread stops; before API 18
            // only quit, which drops all pending messages, is available.
            if (Build.VERSION.SDK_INT >= 18)
                this.backgroundHandler.getLooper().quitSafely();
            else {
                this.backgroundHandler.getLooper().quit();
            }
            this.backgroundHandler = null;
        }
    }
}
