/*
 * Static entry points that forward detection, comparison and merge requests to API, passing the
 * caller's HttpRequestCallback straight through. XwAiSdk calls these only after its init check. No
 * request state is kept here, so each call stands alone and any result can arrive only through the
 * callback.
 */
package net.dalrezo.aidetect;

import androidx.annotation.Nullable;

import java.util.List;

import net.xtion.ai.bean.Location;
import net.dalrezo.aidetect.interfaces.HttpRequestCallback;

public class BizRequest {


    /**
     * Chooses the API call from type: the four shelf variants share shelfDetect and pass type
     * along, freezer passes it to freezerDetect, and waterheap drops it. Any other string matches
     * no case, so nothing is sent and the callback is never invoked. A null type makes the String
     * switch throw NullPointerException.
     */
    public static void skuDetect(String type, String imagePath, String identityId, HttpRequestCallback<String> requestCallback) {
        switch (type) {
            case "shelf":
            case "endFrameShelf":
            case "secondDisplay":
            case "mainShelf":
                API.shelfDetect(type, imagePath, identityId, requestCallback);
                break;
            case "freezer":
                API.freezerDetect(type, imagePath, identityId, requestCallback);
                break;
            case "waterheap":
                API.waterHeapDetect(imagePath, identityId, requestCallback);
                break;
        }
    }


    /**
     * 查询给定图片及商品SKU的当次的识别结果
     *
     * @param imagePath
     * @param UPC
     * @param identityId
     * @param requestCallback
     */
    public static void findSKUResult(String imagePath, String UPC, String identityId, HttpRequestCallback<String> requestCallback) {
        // Note the argument order: UPC goes first here, ahead of imagePath, unlike this method's
        // own signature.
        API.findSKUResult(UPC, imagePath, identityId, requestCallback);
    }


    /**
     * 假照检测
     *
     * @param imagePath
     * @param requestCallback
     */
    public static void fakePhoto(String imagePath, HttpRequestCallback<Boolean> requestCallback) {
        API.fakePhoto(imagePath, requestCallback);
    }


    /**
     * 门头照片检测
     *
     * @param imagePath
     * @param identityId
     * @param location   对象
     * @param callback   回调
     */
    public static void storeHeadAccurateOcrDetect(String imagePath, String identityId, @Nullable Location location, HttpRequestCallback<String> callback) {
        API.storeHeadAccurateOcrDetect(imagePath, identityId, location, callback);
    }

    /**
     * 图片比对
     *
     * @param imagePath
     * @param UPC
     * @param requestCallback
     */
    public static void imageCompare(@Nullable String imagePath, List<String> UPC,
                                    HttpRequestCallback<String> requestCallback) {
        API.imageCompare(imagePath, UPC, requestCallback);
    }

    /**
     * 合并图片请求
     *
     * @param imagePathList
     * @param requestCallback
     */
    public static void mergeImage(List<String> imagePathList, HttpRequestCallback<String> requestCallback) {
        API.mergeImage(imagePathList, requestCallback);
    }
}
