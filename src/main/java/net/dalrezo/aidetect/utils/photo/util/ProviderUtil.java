package net.dalrezo.aidetect.utils.photo.util;

import android.content.Context;

public class ProviderUtil {

    /**
     * The authority of the FileProvider the app's manifest declares.
     */
    public static String getFileProviderName(Context context) {
        return context.getPackageName() + ".fileprovider";
    }
}
