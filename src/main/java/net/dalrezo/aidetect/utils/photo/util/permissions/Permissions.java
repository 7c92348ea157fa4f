package net.dalrezo.aidetect.utils.photo.util.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions from any activity: held ones are answered at once, the others
 * through a PermissionPublisher added to the activity.
 */
public class Permissions {
    private final Activity activity;

    public Permissions(Activity activity) {
        this.activity = activity;
    }

    public void request(String[] permissions, PermissionPublisher.CompletionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                callback.handler(permission, true, false);
            } else {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            PermissionPublisher.request(activity, missing.toArray(new String[0]), callback);
        }
    }
}
