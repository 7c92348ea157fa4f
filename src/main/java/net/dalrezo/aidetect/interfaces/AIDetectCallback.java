/*
 * Callback contract for a SKU detection run: the host uploads an image and reports the resulting
 * URL or an error through FinishUploadImage, may rewrite the result text before it is displayed,
 * and finally receives an AIDetectResult or an exception.
 */
package net.dalrezo.aidetect.interfaces;

import android.app.Activity;

import androidx.annotation.Nullable;

import net.dalrezo.aidetect.bean.AIDetectResult;

public interface AIDetectCallback {

    public interface FinishUploadImage {
        void handler(@Nullable String urlString, @Nullable Exception error);
    }



    // Android不用实现
    Object presentProgressView(final Activity currentActivity);

    // Android不用实现
    void dismissProgressView(Object hud);

    void startUploadImage(String imageTempPath, String uploadImagePath, FinishUploadImage completionCallback);

    // 展示检测结果之前的处理方法 比如处理标签
    String modifyDisplayDetectResult(String result);

    void completionHandler(@Nullable AIDetectResult output,@Nullable Exception error);
}
