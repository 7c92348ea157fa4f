/*
 * Callback contract for the fake-photo check: the host uploads the image at imagePath and answers
 * through FinishUploadImage, then receives the outcome in completionHandler; there is no upload
 * target path or result rewriting hook.
 */
package net.dalrezo.aidetect.interfaces;

import android.app.Activity;

import androidx.annotation.Nullable;

import net.dalrezo.aidetect.bean.AIDetectResult;

public interface AIFakeDetectCallback {

    public interface FinishUploadImage {
        // urlString 为上传的图片上传之后的返回的url
        void handler(@Nullable String urlString, @Nullable Exception error);
    }

    // Android不用实现
    Object presentProgressView(final Activity currentActivity);

    // Android不用实现
    void dismissProgressView(Object hud);

    void startUploadImage(String imagePath, FinishUploadImage completionCallback);

    void completionHandler(@Nullable AIDetectResult output,@Nullable Exception error);
}
