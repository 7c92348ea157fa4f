/*
 * REPLACEMENT for the AI vendor's client (net.xtion.ai): an image check (fake photo, store front)
 * with its options and the frame of interest.
 */
package net.xtion.ai.reqt;

import java.util.LinkedHashMap;
import java.util.Map;

import net.xtion.ai.bean.Location;

public class OcrRequest {
    private String url;
    private final Map<String, String> options = new LinkedHashMap<>();
    private Location location;

    public void setUrl(String url) {
        this.url = url;
    }

    public void addOption(String key, String value) {
        options.put(key, value);
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
