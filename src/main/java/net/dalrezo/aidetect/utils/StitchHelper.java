package net.dalrezo.aidetect.utils;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;

/**
 * The multi-shot screen's link to the frame analysis: loads OpenCV's natives, keeps one
 * StitchPredictFeature, makes a captured frame the reference and predicts later frames against it.
 */
public class StitchHelper {
    private static StitchHelper instant;

    private StitchPredictFeature stitchPredictFeature;
    private boolean hasReference;
    /**
     * Mats made from a caller's native address share the caller's native object. They are kept
     * here so their finalizer never runs, which would free that object a second time.
     */
    private static final List<Mat> borrowedMats = new ArrayList<>();

    public static synchronized StitchHelper getInstant() {
        if (instant == null) {
            instant = new StitchHelper();
        }
        return instant;
    }

    public synchronized void stitchPredictFeature() {
        OpenCVLoader.initDebug();
        stitchPredictFeature = new StitchPredictFeature();
        hasReference = false;
    }

    /**
     * The frame at matNativeAddr becomes the reference later frames are matched to.
     */
    public synchronized void init(long matNativeAddr) {
        if (stitchPredictFeature == null) {
            return;
        }
        Mat reference = new Mat(matNativeAddr);
        borrowedMats.add(reference);
        stitchPredictFeature.init(reference);
        hasReference = true;
    }

    /**
     * Null until a reference frame is set, or after release.
     */
    public synchronized Result onPredict(Mat mat, int mode) {
        if (stitchPredictFeature == null || !hasReference) {
            return null;
        }
        return stitchPredictFeature.predict_impl(mat, mode);
    }

    public synchronized void release() {
        if (stitchPredictFeature != null) {
            stitchPredictFeature.destroy();
            stitchPredictFeature = null;
        }
        hasReference = false;
    }
}
