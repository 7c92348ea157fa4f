/*
 * STAND-IN for JPush's Android SDK (cn.jpush.android.api.JPushInterface), with only the two calls
 * WhhMessager makes. The real SDK is served only inside npm's jpush-phonegap-plugin; on this JVM
 * every call of it fails with VerifyError, and its JCore natives are for Android only. No JPush
 * key is made: the registration ID is this installation's own, made once and kept in the app's
 * preferences, as the push service would keep it.
 */
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
    private static final String SP_NAME = "jpush_stand_in";
    private static final String KEY_REGISTRATION_ID = "registrationID";

    public static String getRegistrationID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String registrationID = sp.getString(KEY_REGISTRATION_ID, null);
        if (registrationID == null) {
            registrationID = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_REGISTRATION_ID, registrationID).apply();
        }
        return registrationID;
    }

    public static void clearAllNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
}
