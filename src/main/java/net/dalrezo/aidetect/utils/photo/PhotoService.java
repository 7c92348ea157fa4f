/*
 * Starts photo capture after asking for camera and storage permission, and gives the capture
 * screen a directory and file name to save into. The callback passed in is kept in a static field
 * so the launched activity can report back once the photo exists; SystemCameraViewActivity reads
 * it and clears it after one use. getCachePath creates the TakePhoto directory before capture
 * starts. checkPermission sends both entry points through one request for the two permissions.
 */
package net.dalrezo.aidetect.utils.photo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

import net.dalrezo.aidetect.ui.ndk.DetectActivity;
import net.dalrezo.aidetect.utils.photo.camera.CameraCallback;
import net.dalrezo.aidetect.utils.photo.camera.CameraListCallback;
import net.dalrezo.aidetect.utils.photo.camera.SystemCameraViewActivity;
import net.dalrezo.aidetect.utils.photo.camera.customcamera.CustomCameraActivity;
import net.dalrezo.aidetect.utils.photo.util.permissions.PermissionPublisher;
import net.dalrezo.aidetect.utils.photo.util.permissions.Permissions;

public class PhotoService {
    /**
     * Set by openCamera and read by the camera activity; only one pending callback is held, so a
     * second call replaces the first.
     */
    public static CameraCallback cameraCallback;    // 单拍回调
    /**
     * Stored by openCameras for the multi-photo flow that opens DetectActivity.
     */
    public static CameraListCallback cameraListCallback;

    public static String getCachePath(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, and this line then
        // throws; the folder is app-specific, under Pictures/<package>/TakePhoto.
        String dirPath = context
                .getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() +
                "/" +
                context.getPackageName() +
                "/TakePhoto";
        File dirFile = new File(dirPath);
        // mkdirs also creates any missing parent directories.
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        return dirPath;
    }

    public static void openCamera(final Activity context, final boolean isCustomCamera, final String fileName, final boolean isShowRedStroke, CameraCallback callback) {
        cameraCallback = callback;
        // The directory is resolved and created before permission is asked, so it exists even if
        // the user then refuses.
        final String fileDir = getCachePath(context);
        checkPermission(context, new PermissionPublisher.CompletionCallback() {
            @Override
            public void handler(String permission, boolean isSuccess, boolean isPermissionResult) {
                // Each handler call names one permission; only the camera result decides whether a
                // camera screen opens, while a storage refusal only shows a warning.
                if (permission.equals(Manifest.permission.CAMERA)) {
                    if (isSuccess) {
                        Intent cameraIntent;
                        // Only the custom camera receives the red-stroke flag.
                        if (isCustomCamera) {
                            cameraIntent = new Intent(context, CustomCameraActivity.class);
                            cameraIntent.putExtra("isShowRedStroke", isShowRedStroke);
                        } else {
                            cameraIntent = new Intent(context, SystemCameraViewActivity.class);
                        }
                        cameraIntent.putExtra("fileName", fileName);
                        cameraIntent.putExtra("fileDir", fileDir);
                        context.startActivity(cameraIntent);
                    } else {
                        Toast.makeText(context, "相机已被禁止使用，请到系统设置中开启后再操作！", Toast.LENGTH_SHORT).show();
                    }
                } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (!isSuccess) {
                        Toast.makeText(context, "文件读写以被禁止使用，请到系统设置中开启后再操作！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    public static void openCameras(final Activity activity, CameraListCallback callback) {
        cameraListCallback = callback;
        checkPermission(activity, new PermissionPublisher.CompletionCallback() {
            @Override
            public void handler(String permission, boolean isSuccess, boolean isPermissionResult) {
                if (permission.equals(Manifest.permission.CAMERA)) {
                    if (isSuccess) {
                        // Unlike openCamera, no file name or directory is passed to the detection
                        // screen.
                        Intent cameraIntent = new Intent(activity, DetectActivity.class);
                        activity.startActivity(cameraIntent);
                    } else {
                        Toast.makeText(activity, "相机已被禁止使用，请到系统设置中开启后再操作！", Toast.LENGTH_SHORT).show();
                    }
                } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (!isSuccess) {
                        Toast.makeText(activity, "文件读写以被禁止使用，请到系统设置中开启后再操作！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    private static void checkPermission(final Activity activity, PermissionPublisher.CompletionCallback callback) {
        Permissions per = new Permissions(activity);
        // Both permissions are requested together, and the Permissions helper reports results
        // through the given callback.
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        per.request(permissions, callback);
    }

}
