/*
 * Recursive deletion of a directory's contents.
 */
package net.dalrezo.aidetect.update;

import java.io.File;

public class FileUtils {

    /**
     * Deletes everything inside dir; dir itself stays.
     */
    public static boolean deleteAllInDir(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null when dir is not a directory or cannot be read, and that is reported
        // as false.
        if (files == null) {
            return false;
        }
        boolean deleted = true;
        for (File file : files) {
            if (file.isDirectory()) {
                // Children are emptied first because File.delete fails on a non-empty directory;
                // &= keeps going after a failure and still returns false.
                deleted &= deleteAllInDir(file);
            }
            deleted &= file.delete();
        }
        return deleted;
    }
}
