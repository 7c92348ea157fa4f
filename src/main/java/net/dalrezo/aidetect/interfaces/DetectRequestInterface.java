/*
 * Request layer behind detection. Each call sends image data or uploaded image URLs and delivers
 * the reply asynchronously through HttpRequestCallback. The reply is a String for every request
 * except fakePhoto, which yields a Boolean.
 */
package net.dalrezo.aidetect.interfaces;

import androidx.annotation.Nullable;

import java.util.List;

import net.xtion.ai.bean.Location;

public interface DetectRequestInterface {


    public void skuDetect(String storeImgStr,String sku, String bannerLocationStr, HttpRequestCallback<String> requestCallback);

    public void imageCompare(@Nullable String compareType, List<String> ossImageUrls,  HttpRequestCallback<String> requestCallback);

    public void fakePhoto(String originImageStr,HttpRequestCallback<Boolean> requestCallback);

    public void findSKUResult(String ossImgStr, String sku, String pid, HttpRequestCallback<String> requestCallback);

    public void mergeImage(List<String> ossImgUrls,  HttpRequestCallback<String> requestCallback);

    public void storeHeadAccurateOcrDetect(String beforesUrlStr, String afterUrlStr, @Nullable Location location, HttpRequestCallback<String> requestCallback);
}
