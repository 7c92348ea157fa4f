/*
 * Callback receiving the path list of several taken photos.
 */
package net.dalrezo.aidetect.utils.photo.camera;

import java.util.List;

public interface CameraListCallback {
    void didFinishTakingPhotos(List<String> list);
}
