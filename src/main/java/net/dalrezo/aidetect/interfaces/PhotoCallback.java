package net.dalrezo.aidetect.interfaces;

/**
 * Receives what a camera screen produced: one path, or the list of paths of a multi-shot session.
 */
public interface PhotoCallback<T> {
    void callback(T result);
}
