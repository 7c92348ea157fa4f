/*
 * Hook that runs detection on a server for an image path and scene key, reporting output or error.
 */
package net.dalrezo.aidetect.interfaces;

public interface ServerDetectCallback {
    public interface FinishServerDetect {
        void handler(String output, Exception error);
    }

    void startServerDetect( String imagePath, String sceneKey, FinishServerDetect finish);
}
