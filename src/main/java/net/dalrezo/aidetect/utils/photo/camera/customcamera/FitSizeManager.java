/*
 * Static helpers that choose Camera.Size values from a camera's supported preview or picture
 * lists. The activity first takes findBestPreviewResolution and then passes that size's
 * width/height ratio to findFitPictureResolution. Each helper reads camera.getParameters() again,
 * and only setFitPicSize writes a size back to the camera. Most helpers fall back to the first
 * supported size when nothing matches.
 */
package net.dalrezo.aidetect.utils.photo.camera.customcamera;

import android.content.Context;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * 功能描述：相机适配和图片设置管理器
 **/
public class FitSizeManager {

    private static final String TAG = "FitSizeManager";

    /**
     * Private, so the class is used only through its static methods.
     */
    private FitSizeManager() {
    }

    /**
     * 调整拍摄图片的尺寸
     *
     * @param camera
     * @param dstRatio
     */
    static void setFitPicSize(Camera camera, float dstRatio) {
        // Any failure inside the try, including one from setParameters, is only printed, and the
        // camera keeps its previous picture size.
        Camera.Parameters param;
        param = camera.getParameters();
        try {
            Camera.Size pre = findFitPicResolution(camera, dstRatio);
            param.setPictureSize(pre.width, pre.height);
            camera.setParameters(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查找最适合的预览/图片的尺寸信息，返回Size
     *
     * @param camera
     * @param dstRatio
     * @param type
     * @return
     * @throws Exception
     */
    private static Camera.Size findBestResolution(Camera camera, double dstRatio,
                                                  int type) throws Exception {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes;
        // Type 1 reads preview sizes; any other value reads picture sizes.
        if (type == 1) {
            sizes = parameters.getSupportedPreviewSizes();
        } else {
            sizes = parameters.getSupportedPictureSizes();
        }

        StringBuilder s = new StringBuilder();
        for (Camera.Size arg : sizes) {
            s.append(arg.width).append('x').append(arg.height).append(" ");
        }
        Camera.Size preSize = parameters.getPictureSize();     // 获取实时的设置

        // The supported list is copied before sorting, so the Parameters list is left in its own
        // order; the first entry after the sort is returned.
        List<Camera.Size> sizeList = new ArrayList<>(sizes);
        Collections.sort(sizeList, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                if (Math.abs((lhs.width / lhs.height) - 1) <=
                        Math.abs((rhs.width / lhs.height) - 1)) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });
        return sizeList.get(0);
    }


    /**
     * 查找满足宽高比的最大图片像素，匹配不上则用第一个默认的图片像素
     *
     * @param camera
     * @param dstRatio 拍摄区域的宽高比例
     * @return
     * @throws Exception
     */
    private static Camera.Size findFitPicResolution(Camera camera,
                                                    float dstRatio) throws Exception {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        int index = 0;
        Camera.Size outSize = null;
        Camera.Size tmpSize = null;
        boolean success;
        float curRatio;
        // Ratios are compared exactly as floats. For dstRatio 4f/3, both 4000x3000 and 1600x1200
        // match and the wider 4000x3000 wins. With no match, the first supported size is returned.
        for (Camera.Size size : sizes) {
            success = false;
            // 确定下比例

            curRatio = (float) size.width / size.height;
            // 判断比例是否相同
            if (curRatio == dstRatio) {
                // 添加
                success = true;
            }
            if (success) {
                if (outSize == null) {
                    outSize = size;
                } else {
                    if (size.width > outSize.width) {
                        outSize = size;
                    }
                }
            }
            // 临时保存第一个尺寸
            if (index++ == 0) {
                tmpSize = size;
            }
        }

        if (outSize == null) {
            outSize = tmpSize;
        }

        return outSize;

    }

    /**
     * Width cap for the preview size chosen by findFitPreResolution.
     */
    private static final int ALLOW_PIC_LEN = 2000;

    /**
     * 查找宽度不超过上限的最大预览像素
     *
     * @param camera
     * @return
     * @throws Exception
     */
    private static Camera.Size findFitPreResolution(Camera camera) throws Exception {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size outSize = null;

        // For example, of 1920x1080 and 2560x1440, only 1920x1080 is within the cap, so it is
        // picked.
        for (Camera.Size size : sizes) {
            // 宽度不超过上限时，优选较大分辨率
            if (size.width <= ALLOW_PIC_LEN) {
                if (null == outSize) {
                    outSize = size;
                } else if (size.width > outSize.width) {
                    outSize = size;
                }
            }
        }
        return null != outSize ? outSize : sizes.get(0);     // 如果也无满足低分辨率要求的, 则返回第一个
    }


    public static Camera.Size findBestPreviewResolution(Context context, Camera camera) {
        Camera.Parameters parameters = camera.getParameters();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final int screenWidth = dm.widthPixels;
        final int screenHeight = dm.heightPixels;

        // A preferred video preview size reported by the device wins outright.
        Camera.Size defaultSize = parameters.getPreferredPreviewSizeForVideo();
        if (defaultSize != null) {
            return defaultSize;
        }

        List<Camera.Size> rawSupported = parameters.getSupportedPreviewSizes();

        LinkedHashMap<Integer, Camera.Size> sizeMap = new LinkedHashMap<>();
        for (Camera.Size s : rawSupported) {
            // Keyed by pixel count; among sizes with equal area, the later one replaces the
            // earlier.
            sizeMap.put(s.width * s.height, s);
        }

        List<Integer> sizeList = new ArrayList<>(sizeMap.keySet());

        Collections.sort(sizeList, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                // Sorts by area, largest first.
                return o2 - o1;
            }
        });
        for (int s : sizeList) {
            Camera.Size size = sizeMap.get(s);
            // Camera width is checked against screen height and camera height against screen
            // width, that is, against the screen turned sideways. On a 1080x2340 screen, 4000x3000
            // fails, and 1920x1080 fits since 1920 ≤ 2340 and 1080 ≤ 1080.
            if (size.width <= screenHeight && size.height <= screenWidth) {
                return size;
            }
        }

        // If nothing fits, the next pass takes the largest size whose area does not exceed the
        // screen's; after that, the first supported size is used.
        final int minPixel = screenWidth * screenHeight;
        for (int s : sizeList) {
            if (s <= minPixel) {
                return sizeMap.get(s);
            }
        }
        return rawSupported.get(0);
    }

    /**
     * 按宽高比（精确到1位小数）查找不超过4000的最大图片尺寸
     *
     * @param camera
     * @param dstRatio
     * @return
     */
    public static Camera.Size findFitPictureResolution(Camera camera, float dstRatio) {
        // Caps both width and height at 4000.
        return findFitPictureResolution(camera, dstRatio, 4000, 4000);
    }

    static Camera.Size findFitPictureResolution(Camera camera,
                                                float dstRatio, int maxWidth, int maxHeight) {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> rawSupported = parameters.getSupportedPictureSizes();

        LinkedHashMap<Integer, Camera.Size> sizeMap = new LinkedHashMap<>();
        for (Camera.Size s : rawSupported) {
            sizeMap.put(s.width * s.height, s);
        }
        List<Integer> sizeList = new ArrayList<>(sizeMap.keySet());
        Collections.sort(sizeList, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o2 - o1;
            }
        });

        for (int size : sizeList) {
            Camera.Size curSize = sizeMap.get(size);
            // Both ratios are formatted to one decimal with the same locale, so the strings
            // compare consistently; 1.777… and 1.75 both become "1.8".
            String curStr = String.format(Locale.CHINA, "%.1f", (float) curSize.width / (float) curSize.height);
            String dstStr = String.format(Locale.CHINA, "%.1f", dstRatio);
            if (curStr.equals(dstStr) && curSize.width <= maxWidth && curSize.height <= maxHeight) {
                return curSize;
            }
        }

        // This fallback is not checked against the width and height bounds.
        return rawSupported.get(0);
    }

}
