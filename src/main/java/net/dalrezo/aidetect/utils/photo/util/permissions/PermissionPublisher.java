/*
 * Asks for runtime permissions through a headless fragment added to the activity. request adds the
 * fragment and sends the system request from it, and the answers come back to that fragment. Each
 * permission is passed to the callback once with isPermissionResult true, and then the fragment
 * removes itself.
 */
package net.dalrezo.aidetect.utils.photo.util.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

/**
 * A fragment without a view that makes the runtime request and publishes each answer, so the
 * host activity does not have to forward onRequestPermissionsResult.
 */
public class PermissionPublisher extends Fragment {
    public static final String TAG = "PermissionPublisher";
    /**
     * Answers that carry any other request code are ignored.
     */
    private static final int REQUEST_CODE = 0x5e;

    public interface CompletionCallback {
        void handler(String permission, boolean isSuccess, boolean isPermissionResult);
    }

    private CompletionCallback callback;

    static void request(Activity activity, String[] permissions, CompletionCallback callback) {
        PermissionPublisher publisher = new PermissionPublisher();
        publisher.callback = callback;
        // commitAllowingStateLoss lets the fragment be added even after the activity's state has
        // been saved.
        activity.getFragmentManager().beginTransaction().add(publisher, TAG).commitAllowingStateLoss();
        // Runs the add at once, because Fragment.requestPermissions needs the fragment attached to
        // the activity.
        activity.getFragmentManager().executePendingTransactions();
        publisher.requestPermissions(permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            // A permission with no matching grant result, as when the request was interrupted,
            // counts as denied.
            boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            callback.handler(permissions[i], granted, true);
        }
        // The callback is cleared and the fragment removed, so a second delivery reaches no one;
        // each request gets its own fragment.
        callback = null;
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
