/*
 * Same hooks as AIDetectCallback but without the image upload step: progress view, result text
 * rewriting, and the final result or error.
 */
package net.dalrezo.aidetect.interfaces;

import android.app.Activity;

import androidx.annotation.Nullable;

import net.dalrezo.aidetect.bean.AIDetectResult;

public interface AIDetectCallback2 {

    // Android不用实现
    Object presentProgressView(final Activity currentActivity);

    // Android不用实现
    void dismissProgressView(Object hud);

    // 展示检测结果之前的处理方法 比如处理标签
    String modifyDisplayDetectResult(String result);

    void completionHandler(@Nullable AIDetectResult output,@Nullable Exception error);
}
