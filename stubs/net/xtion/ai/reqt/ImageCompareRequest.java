/*
 * REPLACEMENT for the AI vendor's client (net.xtion.ai): compares each image with a base image.
 */
package net.xtion.ai.reqt;

import java.util.List;

public class ImageCompareRequest {
    private String baseUrl;
    private List<String> urls;

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }
}
