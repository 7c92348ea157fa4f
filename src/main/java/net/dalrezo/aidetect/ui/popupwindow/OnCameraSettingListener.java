/*
 * Callbacks that receive each camera toggle's new on/off state.
 */
package net.dalrezo.aidetect.ui.popupwindow;

public interface OnCameraSettingListener {
    void onShakeTest(boolean shake);
    void onFuzzyTest(boolean fuzzy);
    void onFlashlight(boolean flash);
}
