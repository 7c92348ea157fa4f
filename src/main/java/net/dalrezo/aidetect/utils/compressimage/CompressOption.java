/*
 * Describes how CompressImage should compress. Each subclass constructor sets type to match its
 * own fields, so a reader can switch on type and cast to the matching subclass.
 */
package net.dalrezo.aidetect.utils.compressimage;

/**
 * How CompressImage compresses: the type names which subclass carries the settings.
 */
public class CompressOption {

    public enum CompressType {
        STORESIZE, // 压缩至存储大小
        RATIO,     // 按比例压缩
        SIZERATIO  // 按宽高压缩
    }

    /**
     * Set only by the subclass constructors; a plain CompressOption has a null type.
     */
    public CompressType type;

    public static class StoreSize extends CompressOption {
        public int maxKB;

        /**
         * Upper bound on the stored size, in kilobytes.
         */
        public StoreSize(int maxKB) {
            this.type = CompressType.STORESIZE;
            this.maxKB = maxKB;
        }
    }

    public static class Ratio extends CompressOption {
        // 1-100, the share of each side that is kept
        public int ratio;
        public int quality;

        public Ratio(int ratio, int quality) {
            this.type = CompressType.RATIO;
            this.ratio = ratio;
            this.quality = quality;
        }
    }

    /**
     * Target width and height as floats, with the quality to encode at.
     */
    public static class SizeRatio extends CompressOption {
        public float width;
        public float height;
        public int quality;

        public SizeRatio(float width, float height, int quality) {
            this.type = CompressType.SIZERATIO;
            this.width = width;
            this.height = height;
            this.quality = quality;
        }
    }
}
