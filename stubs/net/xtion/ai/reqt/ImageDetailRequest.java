/*
 * REPLACEMENT for the AI vendor's client (net.xtion.ai): a detection request for one uploaded image.
 */
package net.xtion.ai.reqt;

public class ImageDetailRequest {
    private final String url;
    private String identityId;

    public ImageDetailRequest(String url) {
        this.url = url;
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }
}
