/*
 * Process-wide facade that exposes the request and UI-action interfaces by delegating to
 * BizRequest and AIDetect. init must be called first with a Config; it stores that Config and its
 * context. Every operation except init, getInstance and getConfig checks those two values through
 * isInit before forwarding. Calls made before init, or after init with a Config whose context is
 * null, log "not init" and return without doing anything, so the supplied callback is never
 * invoked. updateJs hands the Config's sfaJsPath to UpdateJsUtils, the same folder that Config
 * fills from its assets.
 */
package net.dalrezo.aidetect;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import java.util.List;

import net.xtion.ai.bean.Location;
import net.dalrezo.aidetect.interfaces.AIDetectCallback;
import net.dalrezo.aidetect.interfaces.AIDetectCallback2;
import net.dalrezo.aidetect.interfaces.AIFakeDetectCallback;
import net.dalrezo.aidetect.interfaces.DetectActionInterface;
import net.dalrezo.aidetect.interfaces.DetectRequestInterface;
import net.dalrezo.aidetect.interfaces.HttpRequestCallback;
import net.dalrezo.aidetect.interfaces.PhotoCallback;
import net.dalrezo.aidetect.interfaces.PhotosLocationCallback;
import net.dalrezo.aidetect.interfaces.UpdateListener;
import net.dalrezo.aidetect.update.UpdateJsUtils;
import net.dalrezo.aidetect.utils.LogUtils;

public class XwAiSdk implements DetectRequestInterface, DetectActionInterface {
    /**
     * Holder class: the JVM initializes it, and so creates the single instance, on the first
     * getInstance call. Class-initialization locking gives exactly one instance even when first
     * calls arrive concurrently.
     */
    private static class DefaultSdk {
        private static final XwAiSdk INSTANCE = new XwAiSdk();

        public static XwAiSdk create() {
            return INSTANCE;
        }
    }

    private XwAiSdk() {

    }

    public static XwAiSdk getInstance() {
        return DefaultSdk.create();
    }

    private Config config;
    private Context context;

    /**
     * A null config throws NullPointerException at getContext. Calling init again replaces both
     * stored values.
     */
    public void init(Config config) {
        this.config = config;
        this.context = config.getContext();
    }

    /**
     * Does nothing before init. Otherwise it targets the same sfaJsPath folder that Config fills,
     * and passes newVersion and jsUrl through unchanged.
     */
    public void updateJs(int newVersion, String jsUrl, UpdateListener updateListener) {
        if (isInit()) {
            UpdateJsUtils.updateJs(context, newVersion, jsUrl, config.getSfaJsPath(), updateListener);
        }
    }

    // ############# DetectRequestInterface #####################


    @Override
    public void skuDetect(String type, String imagePath, String identityId, HttpRequestCallback<String> requestCallback) {
        // Each request method follows the same pattern: it is skipped when uninitialized and
        // otherwise delegates with unchanged arguments.
        if (isInit()) {
            BizRequest.skuDetect(type, imagePath, identityId, requestCallback);
        }
    }

    @Override
    public void findSKUResult(String imagePath, String UPC, String identityId, HttpRequestCallback<String> requestCallback) {
        if (isInit()) {
            BizRequest.findSKUResult(imagePath, UPC, identityId, requestCallback);
        }
    }

    @Override
    public void fakePhoto(String imagePath, HttpRequestCallback<Boolean> requestCallback) {
        if (isInit()) {
            BizRequest.fakePhoto(imagePath, requestCallback);
        }
    }

    /**
     * The second argument, named UPC here, goes into BizRequest's identityId parameter.
     */
    @Override
    public void storeHeadAccurateOcrDetect(String imagePath, String UPC, @Nullable Location location, HttpRequestCallback<String> requestCallback) {
        if (isInit()) {
            BizRequest.storeHeadAccurateOcrDetect(imagePath, UPC, location, requestCallback);
        }
    }

    @Override
    public void imageCompare(@Nullable String imagePath, List<String> UPC, HttpRequestCallback<String> requestCallback) {
        if (isInit()) {
            BizRequest.imageCompare(imagePath, UPC, requestCallback);
        }
    }

    @Override
    public void mergeImage(List<String> imagePathList, HttpRequestCallback<String> requestCallback) {
        if (isInit()) {
            BizRequest.mergeImage(imagePathList, requestCallback);
        }
    }


    // ############# DetectActionInterface #####################

    @Override
    public void getCameraImg(Activity activity, PhotoCallback<String> photoCallback) {
        if (isInit()) {
            AIDetect.getCameraImg(activity, photoCallback);
        }
    }

    @Override
    public void getCameraImgList(Activity activity, PhotoCallback<List<String>> photoCallback) {
        if (isInit()) {
            AIDetect.getCameraImgList(activity, photoCallback);
        }
    }

    @Override
    public void skuDetect(Activity activity, String scene, String UPC, AIDetectCallback AIDetectCallback) {
        // The four-argument form forwards an empty jsonArray.
        if (isInit()) {
            AIDetect.skuDetect(activity, scene, UPC, "", AIDetectCallback);
        }
    }

    @Override
    public void skuDetect(Activity activity, String scene, String UPC, String jsonArray, AIDetectCallback AIDetectCallback) {
        if (isInit()) {
            AIDetect.skuDetect(activity, scene, UPC, jsonArray, AIDetectCallback);
        }
    }

    @Override
    public void getPhotoWithLocation(Activity activity, PhotosLocationCallback photoCallback) {
        if (isInit()) {
            AIDetect.getPhotoWithLocation(activity, photoCallback);
        }
    }

    @Override
    public void skuDetect(Activity activity, String scene, String UPC, String UPCUrlImg, String attchJson, AIDetectCallback2 callback) {
        if (isInit()) {
            // Fills isDetectShowId with false and detectShowId with "", passing UPC, UPCUrlImg and
            // attchJson in that order.
            AIDetect.skuDetect(activity, scene, UPC, UPCUrlImg, attchJson, false, "", callback);
        }
    }

    @Override
    public void skuDetect(Activity activity, String scene, String UPC, String attchJson, String UPCUrlImg, boolean isDetectShowId, String detectShowId, AIDetectCallback2 callback) {
        if (isInit()) {
            AIDetect.skuDetect(activity, scene, UPC, attchJson, UPCUrlImg, isDetectShowId, detectShowId, callback);
        }
    }

    @Override
    public void fakePhotoDetect(Activity activity, String imagePath, AIFakeDetectCallback callback) {
        if (isInit()) {
            AIDetect.fakePhotoDetect(activity, imagePath, callback);
        }
    }

    @Override
    public void clearCache(Context context) {
        if (isInit()) {
            // Uses the context passed in, not the one stored by init.
            AIDetect.clearCache(context);
        }
    }

    @Override
    public void reviewDetectResult(Activity activity, String detectReviewId) {
        if (isInit()) {
            // Forwards an empty scene.
            AIDetect.reviewDetectResult(activity, "", detectReviewId);
        }
    }

    @Override
    public void reviewDetectResult(Activity activity, String scene, String detectReviewId) {
        if (isInit()) {
            AIDetect.reviewDetectResult(activity, scene, detectReviewId);
        }
    }

    /**
     * Logs when either field is missing and returns true only when config and context are both
     * non-null. Example: init with a Config on which setContext(null) was called yields false
     * here, so every gated call is skipped.
     */
    private boolean isInit() {
        if (this.config == null || this.context == null) {
            LogUtils.e("not init");
        }
        return this.context != null && this.config != null;
    }


    /**
     * Returns null before init; this getter is not gated by isInit.
     */
    public Config getConfig() {
        return config;
    }
}
