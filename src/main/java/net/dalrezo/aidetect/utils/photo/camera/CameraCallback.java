/*
 * Callback receiving a taken photo's path and location; the system camera passes null location.
 */
package net.dalrezo.aidetect.utils.photo.camera;

import net.xtion.ai.bean.Location;

public interface CameraCallback {
    void didFinishTakingPhoto(String path, Location location);
}
