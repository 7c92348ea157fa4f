/*
 * REPLACEMENT for the AI vendor's client (net.xtion.ai), which no registry serves: the frame of
 * interest in a photo, as fractions of its width and height, sent with a store-front check.
 */
package net.xtion.ai.bean;

public class Location {
    private final String left;
    private final String top;
    private final String right;
    private final String bottom;

    public Location(String left, String top, String right, String bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public String getLeft() {
        return left;
    }

    public String getTop() {
        return top;
    }

    public String getRight() {
        return right;
    }

    public String getBottom() {
        return bottom;
    }
}
