/*
 * Mutable carrier that pairs a detection payload of type T with its local image path, uploaded
 * image URL and identity id, plus a separate boolean result and reason.
 */
package net.dalrezo.aidetect.bean;

public class AIDetectResult<T> {

    String imageURL;
    String imagePath ;
    T detectData ;
    String identityId ;

    public AIDetectResult(String imageURL, String imagePath, T detectData, String identityId) {
        // The defaults are overwritten at once, so null arguments stay null rather than becoming
        // empty strings.
        this.imageURL = "";
        this.imagePath = "";
        this.detectData = null;
        this.identityId = "";
        this.imageURL = imageURL;
        this.imagePath = imagePath;
        this.detectData = detectData;
        this.identityId = identityId;
    }

    public AIDetectResult() {
        this.imageURL = "";
        this.imagePath = "";
        this.detectData = null;
        this.identityId = "";
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getImagePath() {
        return imagePath;
    }

    public T getDetectData() {
        return detectData;
    }

    public String getImageName() {
        // Takes the text after the last '/': "/a/b/c.jpg" gives "c.jpg". With no slash,
        // lastIndexOf returns -1, so the whole path comes back. A null imagePath throws.
        return imagePath.substring(imagePath.lastIndexOf("/") + 1);
    }


    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setDetectData(T detectData) {
        this.detectData = detectData;
    }

    public String getIdentityId() {
        return identityId;
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

    /**
     * Neither constructor sets these, so result starts false and reason null until the setters
     * run.
     */
    private  boolean result;
    private String reason;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
