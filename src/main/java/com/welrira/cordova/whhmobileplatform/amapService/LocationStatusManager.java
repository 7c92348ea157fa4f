/*
 * Stores the background location task's status as one string in its own preferences file, so the
 * service that changes it and any code reading it share it across restarts. The class has one
 * shared instance and holds no state itself.
 */
package com.welrira.cordova.whhmobileplatform.amapService;

import android.content.Context;

import com.welrira.cordova.WhhMessager;

/**
 * Keeps the background location task's status in the app's preferences:
 * WhhMessager.BACK_LOCTION_TASK_STATUS_RUNNING or BACK_LOCTION_TASK_STATUS_STOP.
 */
public class LocationStatusManager {
    private static final String SP_NAME = "back_location_task";
    /**
     * The only key in the file.
     */
    private static final String KEY_STATUS = "status";
    private static final LocationStatusManager INSTANCE = new LocationStatusManager();

    public static LocationStatusManager getInstance() {
        return INSTANCE;
    }

    /**
     * apply writes to disk in the background, but getStatus in the same process sees the new value
     * at once.
     */
    public void setStatus(Context context, String status) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(KEY_STATUS, status).apply();
    }

    public String getStatus(Context context) {
        // With nothing stored yet, for example on a fresh install, the task reads as stopped.
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(KEY_STATUS, WhhMessager.BACK_LOCTION_TASK_STATUS_STOP);
    }

    /**
     * Back to the first state: no task locating.
     */
    public void resetToInit(Context context) {
        setStatus(context, WhhMessager.BACK_LOCTION_TASK_STATUS_STOP);
    }
}
