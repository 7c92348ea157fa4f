/*
 * Delivers a captured image's URL together with its Location.
 */
package net.dalrezo.aidetect.interfaces;

import net.xtion.ai.bean.Location;

public interface PhotosLocationCallback {

    void callback(String imageUrl, Location geoPoint);
}
