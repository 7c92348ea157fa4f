/*
 * Copies an asset file or whole asset tree to a filesystem path by recursion. A non-empty listing
 * of oldPath is treated as a directory: newPath is created and each child copied under the same
 * name. Otherwise oldPath is opened as a file and streamed across in 1 KB chunks.
 */
package net.dalrezo.aidetect.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * assets 工具类
 */
public class AssetUtils {
    public static void copyAssets(Context context, String oldPath, String newPath) {
        try {
            String fileNames[] = context.getAssets().list(oldPath);
            if (fileNames != null && fileNames.length > 0) {
                File file = new File(newPath);
                file.mkdirs();
                for (String fileName : fileNames) {
                    copyAssets(context, oldPath + "/" + fileName, newPath + "/" + fileName);
                }
            } else {
                InputStream inputStream = context.getAssets().open(oldPath);
                FileOutputStream outputStream = new FileOutputStream(new File(newPath));
                byte[] buffer = new byte[1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();
                inputStream.close();
                outputStream.close();
            }
        } catch (Exception e) {
            // Any failure is only printed, so the caller gets no error signal. This includes an
            // empty asset directory, which is then opened as a file.
            e.printStackTrace();
        }
    }
}
