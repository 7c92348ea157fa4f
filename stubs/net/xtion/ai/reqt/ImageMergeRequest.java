/*
 * REPLACEMENT for the AI vendor's client (net.xtion.ai): images to merge into one, in order.
 */
package net.xtion.ai.reqt;

import java.util.ArrayList;
import java.util.List;

public class ImageMergeRequest {
    private final List<String> imageUrls = new ArrayList<>();

    public void addImageUrl(String url) {
        imageUrls.add(url);
    }
}
