/*
 * Encodes a Bitmap as JPEG and writes it to a file path. The option's type picks one of three
 * strategies: lowering quality until a size limit is met, scaling by a percentage, or scaling to
 * fit a target width and height. compressBitmapToFile wraps the bitmap in a SoftReference and lets
 * the chosen helper fill one in-memory stream, then writes that stream to the file in a single
 * call. The input bitmap is recycled on the way out whether writing succeeded or not, so callers
 * cannot draw it afterwards.
 */
package net.dalrezo.aidetect.utils.compressimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

/**
 * 压缩图片的提供类。
 * 使用 compressBitmapToFile 函数实现了bitmap的压缩存储。
 */
public class CompressImage {

    /**
     * Returns true only when a helper ran and the bytes reached the file. A null bitmap returns
     * false at once. A null option or an IO error is caught, printed and gives false. The option
     * is cast to the subclass matching its type, so the two must agree.
     */
    public static boolean compressBitmapToFile(Bitmap bitmap, String path, CompressOption option){
        if(bitmap == null)
            return false;

        FileOutputStream ops = null;
        SoftReference<Bitmap> bitmapSoftReference = null;
        try {
            bitmapSoftReference = new SoftReference<>(bitmap);
            if(bitmapSoftReference.get() == null){
                return false;
            }else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                switch (option.type){
                    case STORESIZE:
                        compressStoreSize(bitmapSoftReference, baos, (CompressOption.StoreSize) option);
                        break;
                    case RATIO:
                        compressRatio(bitmapSoftReference, baos, (CompressOption.Ratio) option);
                        break;
                    case SIZERATIO:
                        compressSizeRatio(bitmapSoftReference, baos, (CompressOption.SizeRatio) option);
                        break;
                }
                ops = new FileOutputStream(path);
                ops.write(baos.toByteArray());
                ops.flush();
                baos.close();

                // Recycling here frees the pixel memory once the JPEG is on disk; the finally
                // block then sees it recycled and skips it.
                if (bitmapSoftReference.get() != null) {
                    bitmapSoftReference.get().recycle();
                }
                return true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if (ops != null)
                    ops.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // On the failure paths the bitmap is not yet recycled, so it is freed here too.
            if(bitmapSoftReference!= null && bitmapSoftReference.get() != null && ! bitmapSoftReference.get().isRecycled()){
                bitmapSoftReference.get().recycle();
            }
        }
        return false;
    }

    /**
     * 压缩图片至存贮大小
     */
    private static void compressStoreSize(SoftReference<Bitmap> bitmapSoftReference, ByteArrayOutputStream baos, CompressOption.StoreSize storeSize) {
        int options = 100;
        bitmapSoftReference.get().compress(Bitmap.CompressFormat.JPEG, options, baos); //质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        // Each pass re-encodes from scratch at 5 points lower quality until the output fits maxKB
        // kilobytes or quality reaches 10. With maxKB 200 it stops at the first quality giving at
        // most 204800 bytes; if none fits, the quality-10 result is kept even though it is still
        // too large.
        while (baos.toByteArray().length > storeSize.maxKB * 1024 && options > 10) {  //循环判断如果压缩后图片是否大于maxKB,大于继续压缩
            baos.reset();//重置baos即清空baos
            options -= 5;//每次都减少5
            if(bitmapSoftReference.get() != null) {
                bitmapSoftReference.get().compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
            }
        }
    }

    /**
     * 根据压缩比例进行压缩
     */
    private static void compressRatio(SoftReference<Bitmap> bitmapSoftReference, ByteArrayOutputStream baos, CompressOption.Ratio ratio) {
        // Each side is scaled to ratio percent, so a ratio of 50 halves the width and height.
        // quality is the JPEG quality, 0–100.
        int width = bitmapSoftReference.get().getWidth() * ratio.ratio / 100;
        int height = bitmapSoftReference.get().getHeight() * ratio.ratio / 100;
        // Integer division truncates, so 4000x3000 at ratio 50 gives 2000x1500, and a ratio that
        // makes a side 0 makes createBitmap throw. The source is drawn stretched into the whole
        // new bitmap.
        Bitmap resizedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resizedBitmap);
        Rect rect = new Rect(0, 0, width, height);
        canvas.drawBitmap(bitmapSoftReference.get(),null, rect, null);
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, ratio.quality, baos); //质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
    }

    /**
     * 根据压缩后的宽高进行智能压缩
     * 缺点：距离目标差距太大
     */
    private static void compressSizeRatio(SoftReference<Bitmap> bitmapSoftReference, ByteArrayOutputStream baos, CompressOption.SizeRatio sizeRatio){
        // Dividing by the larger shrink factor keeps the aspect ratio and makes both sides fit the
        // target box: 4000x3000 into 1000x1000 gives factors 4 and 3, scale 4, result 1000x750.
        float scale = Math.max(bitmapSoftReference.get().getWidth()/sizeRatio.width, bitmapSoftReference.get().getHeight()/sizeRatio.height);
        int width = Math.round(bitmapSoftReference.get().getWidth()/scale);
        int height = Math.round(bitmapSoftReference.get().getHeight()/scale);
        Bitmap resizedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resizedBitmap);
        Rect rect = new Rect(0, 0, width, height);
        canvas.drawBitmap(bitmapSoftReference.get(),null, rect, null);
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, sizeRatio.quality, baos); //质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
    }

}
