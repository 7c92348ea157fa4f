/*
 * Runs AMap location updates in a Service. Each start command rebuilds the client with the
 * intent's scheduleTime as its interval, and the listener broadcasts only failed fixes, with an
 * error text, under WhhMessager's error action. Every time the client is started or stopped,
 * RUNNING or STOP is written through LocationStatusManager, so other code can read the state from
 * preferences. A broadcast with Utils' close action, registered for the service's whole life,
 * stops locating and the service.
 */
package com.welrira.cordova.whhmobileplatform.amapService;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.welrira.cordova.WhhMessager;

/**
 * The background location task: started by WhhMessager with extra scheduleTime, it locates
 * every scheduleTime ms and broadcasts each failed fix as BACK_LOCTION_TASK_ERROR_RETURN_ACTION
 * with the SDK's message in "loc_error".
 */
public class LocationService extends Service {

    /**
     * Null whenever no locating is going on; stopLocation relies on this to write STOP only once.
     */
    private AMapLocationClient locationClient;

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopLocation();
            stopSelf();
        }
    };

    private final AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // A fix with error code 0 succeeded and is dropped; nothing is broadcast for it.
            if (location != null && location.getErrorCode() == 0) {
                return;
            }
            String errorMsg = location == null ? "location is null"
                    : "location Error, ErrCode:" + location.getErrorCode() + ", errInfo:" + location.getErrorInfo();
            Intent intent = new Intent(WhhMessager.BACK_LOCTION_TASK_ERROR_RETURN_ACTION);
            intent.putExtra("loc_error", errorMsg);
            sendBroadcast(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and unregistered in onDestroy, so the close broadcast is heard for the
        // service's whole life.
        registerReceiver(closeReceiver, new IntentFilter(Utils.CLOSE_BRODECAST_INTENT_ACTION_NAME));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Without the extra the interval is 0.
            startLocation(intent.getIntExtra("scheduleTime", 0));
        }
        // If the process is killed, the system restarts the service and hands back the last
        // intent, so locating resumes with the same scheduleTime.
        return START_REDELIVER_INTENT;
    }

    private void startLocation(int scheduleTime) {
        // A second start command replaces the running client instead of leaving it running
        // alongside the new one.
        stopLocation();
        locationClient = new AMapLocationClient(getApplicationContext());
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setInterval(scheduleTime);
        option.setNeedAddress(true);
        option.setMockEnable(false);
        locationClient.setLocationOption(option);
        locationClient.setLocationListener(locationListener);
        locationClient.startLocation();
        LocationStatusManager.getInstance().setStatus(this, WhhMessager.BACK_LOCTION_TASK_STATUS_RUNNING);
    }

    private void stopLocation() {
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
            LocationStatusManager.getInstance().setStatus(this, WhhMessager.BACK_LOCTION_TASK_STATUS_STOP);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so a close broadcast arriving during teardown cannot call stopSelf
        // on a service that is already going away.
        unregisterReceiver(closeReceiver);
        stopLocation();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
