package net.dalrezo.aidetect.utils.photo.util;

import net.dalrezo.aidetect.update.FileUtils;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    /**
     * Makes the folder and the file when they don't exist yet.
     */
    public static File createFile(String dir, String name) throws IOException {
        File dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdirs()) {
            throw new IOException("无法创建文件夹 " + dir);
        }
        File file = new File(dirFile, name);
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("无法创建文件 " + file.getPath());
        }
        return file;
    }

    /**
     * Deletes everything under the folder; the folder itself stays.
     */
    public static void deleteDirFile(String path) {
        FileUtils.deleteAllInDir(new File(path));
    }
}
