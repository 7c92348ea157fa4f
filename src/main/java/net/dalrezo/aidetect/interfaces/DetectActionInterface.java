/*
 * Entry points of the detection SDK: SKU detection, fake-photo checking, showing a result for
 * review, clearing cached files and capturing camera images. Every operation takes the current
 * Activity and reports back through a callback instead of a return value. The skuDetect overloads
 * differ in which callback they accept: AIDetectCallback includes an upload step that
 * AIDetectCallback2 lacks.
 */
package net.dalrezo.aidetect.interfaces;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public interface DetectActionInterface {

    void skuDetect(final Activity currentActivity, final String sku, String tempDir, String key, String pid, final AIDetectCallback2 callback);

    /**
     * Overload with checkPhotoGPS and a location string; the location parameter is where
     * coordinates from getPhotoWithLocation are passed.
     */
    void skuDetect(final Activity currentActivity, final String sku, final String tempDir, final String key, final String pid, boolean checkPhotoGPS, final String location, final AIDetectCallback2 callback);

    void skuDetect(final Activity currentActivity, final String sku, final String tempDir, final String key, AIDetectCallback callback);

    void skuDetect(final Activity currentActivity, final String sku, final String tempDir, AIDetectCallback callback);

    void fakePhotoDetect(final Activity currentActivity, final String tempDir, AIFakeDetectCallback callback);

    void reviewDetectResult(final Activity currentActivity, final String dataUrl);

    void reviewDetectResult(final Activity currentActivity, final String dataUrl, String from);

    void clearCache(final Context ctx);

    /**
     * 通过照相标签获取经纬度
     *
     * 通过这个方法获取经纬度之后, 需要将获取到的经纬度在SKU检测的时候传入
     */
    void getPhotoWithLocation(final Activity currentActivity, PhotosLocationCallback photosLocationCallback);

    /**
     * 获取照相的时候的图片Url
     *
     * 返回已临时或者缓存文件的形式存在的图片文件路径
     * 返回的文件路径可以直接传到图片压缩或者图片验真的方法中使用
     * 返回的图片不会被 clearCache 删除, 需要调用者自己删除
     *
     */
    void getCameraImg(Activity currentActivity,PhotoCallback<String> photoCallback);

    /**
     * 获取照相的时候的图片Url列表。
     *
     * 返回已临时或者缓存文件的形式存在的图片文件路径
     * 返回的文件路径可以直接传到图片压缩或者图片验真的方法中使用
     * 返回的图片不会被 clearCache 删除, 需要调用者自己删除
     *
     */
    void getCameraImgList(Activity currentActivity, PhotoCallback<List<String>> photoCallback);
}
