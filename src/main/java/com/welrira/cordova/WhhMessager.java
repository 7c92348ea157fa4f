/*
 * Handles a Cordova plugin's actions by name in execute. These cover the push registration ID and
 * clearing notifications, converting BAIDU-type coordinates, a single blocking location fix,
 * starting and stopping a background location service, and checks for blacklisted apps, the
 * mock-location setting and su binaries. Each handled action replies through
 * callbackContext.success, including failures, and callers tell the two apart by errorCode: 0 for
 * success, -1 for failure. Background tasks share static state: the running task ID sits in
 * BACK_LOCTION_CURRENT_TASK_MAP, so each start must be ended before another start is accepted. The
 * error receiver registered by start is unregistered by end.
 */
package com.welrira.cordova;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.welrira.cordova.whhmobileplatform.amapService.LocationService;
import com.welrira.cordova.whhmobileplatform.amapService.LocationStatusManager;
import com.welrira.cordova.whhmobileplatform.amapService.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhhMessager extends CordovaPlugin {

    /**
     * The receiver's filter matches only this action, and the receiver reads the error text from
     * its "loc_error" extra.
     */
    public static final String BACK_LOCTION_TASK_ERROR_RETURN_ACTION = "BACK_LOCTION_TASK_ERROR_RETURN_ACTION";

    public static final String BACK_LOCTION_TASK_STATUS_RUNNING = "BACK_LOCTION_TASK_STATUS_RUNNING";
    public static final String BACK_LOCTION_TASK_STATUS_STOP = "BACK_LOCTION_TASK_STATUS_STOP";

    /**
     * Holds the running task under the single key "bac_loc_task". A non-null value blocks a new
     * start. End writes null instead of removing the key, and get returns null either way, so both
     * states mean no task is running.
     */
    public static final Map<String, String> BACK_LOCTION_CURRENT_TASK_MAP = new HashMap<>();

    /**
     * Overwritten with the Android ID at the top of every execute call, so it stays empty only
     * until the first call.
     */
    public static String deviceUuid = "";

    /**
     * The ID of the last started task. Being static, it is shared by all plugin instances, and
     * start echoes it in its reply.
     */
    private static String locationTaskID;


    /**
     * Returns false only for convertLocation input that has nothing to convert and for an
     * unrecognised action. Every other branch returns true, and errors are reported inside the
     * JSON reply.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final Activity activity = this.cordova.getActivity();

        // Read before any dispatch, so the background-start branch below always finds a current
        // deviceUuid to build its task ID.
        WhhMessager.deviceUuid = Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        if (action.equals("getApnId_1")) {

            // Clears the shown notifications first, then replies with the registration ID under
            // errorCode 0.
            JPushInterface.clearAllNotifications(activity.getApplicationContext());
            String rid = JPushInterface.getRegistrationID(activity.getApplicationContext());

            JSONObject returnObj = new JSONObject();
            returnObj.put("errorCode", 0);
            returnObj.put("registrationID", rid);

            callbackContext.success(returnObj);
            return true;


        } else if (action.equals("resetApnBadge_1")) {

            JPushInterface.clearAllNotifications(activity.getApplicationContext());

            JSONObject returnObj = new JSONObject();
            returnObj.put("errorCode", 0);

            callbackContext.success(returnObj);

            return true;
        }else if (action.equals("convertLocation")){

            // Expects args[0] to be {locations:[{lat,lng},...]}. Empty args or an empty locations
            // array fall through to the -1 reply below.
            if(args.length()>0){
                JSONObject inputArr = (JSONObject)args.get(0);
                JSONArray locations = inputArr.getJSONArray("locations");

                if(locations.length()>0){

                    // One converter serves every point: the source type is set once here, and
                    // coord replaces the point on each pass.
                    CoordinateConverter converter  = new CoordinateConverter(activity.getApplicationContext());
// CoordType.BAIDU 待转换坐标类型
                    converter.from(CoordinateConverter.CoordType.BAIDU);

                    JSONArray convertedLocations = new JSONArray();
                   // Output index i matches input index i. If a point's conversion throws, the
                   // error is logged and nothing is put at i, while later points still go to their
                   // own indexes.
                   for(int i=0;i<=locations.length()-1;i++){
                       // These reads sit outside the try, so a point without lat or lng throws
                       // JSONException out of execute instead of being skipped.
                       Double lat = ((JSONObject) locations.get(i)).getDouble("lat");
                       Double lng = ((JSONObject) locations.get(i)).getDouble("lng");

                       try {
                           // sourceLatLng待转换坐标点 DPoint类型
                           converter.coord(new DPoint(lat, lng));
                           // 执行转换操作
                           DPoint desLatLng = converter.convert();
                           JSONObject desLocation = new JSONObject();
                           desLocation.put("lat", desLatLng.getLatitude());
                           desLocation.put("lng", desLatLng.getLongitude());
                           convertedLocations.put(i, desLocation);
                       }catch(Exception ex){
                           ex.printStackTrace();
                       }
                   }

                    JSONObject returnObj = new JSONObject();
                    returnObj.put("errorCode", 0);
                    returnObj.put("locations", convertedLocations);

                    callbackContext.success(returnObj);
                    return true;
                }
            }

            // Reached only when args is empty or the locations array is empty.
            JSONObject returnObj = new JSONObject();
            returnObj.put("errorCode", -1);
            returnObj.put("errorMsg", "转换出错");
            callbackContext.success(returnObj);
            return false;

        } else if(action.equals("getLocation")){
               // A new single-thread executor is created for each call. The finally block below
               // shuts it down so its thread does not outlive the request.
               final ExecutorService exec = Executors.newSingleThreadExecutor();
               Future<JSONObject> future = exec.submit(new Callable<JSONObject>() {
               public JSONObject call() throws Exception {

                   final Map<String, Object> locationDone = new ConcurrentHashMap<String, Object>();
                   // The waiting loop in call() ends when this flag turns true or the task is
                   // cancelled. The listener sets it in its finally block, so success, a failure
                   // code, a JSONException and a null location all end the wait.
                   locationDone.put("finish", false);
                   //声明AMapLocationClient类对象
                   final AMapLocationClient mLocationClient = new AMapLocationClient(activity.getApplicationContext());

                   // The listener fills this object and call() returns it once the flag is set.
                   // For a null location it stays empty, so the reply carries no errorCode.
                   final JSONObject callBackResult = new JSONObject();
                   //声明定位回调监听器
                   AMapLocationListener mLocationListener = new AMapLocationListener() {
                       @Override
                       public void onLocationChanged(AMapLocation amapLocation) {
                           try {
                               if (amapLocation != null) {
                                   if (amapLocation.getErrorCode() == 0) {

                                       callBackResult.put("errorCode", 0);
                                       //可在其中解析amapLocation获取相应内容。
                                       callBackResult.put("Latitude", amapLocation.getLatitude());
                                       callBackResult.put("Longitude", amapLocation.getLongitude());

                                       callBackResult.put("Accuracy", amapLocation.getAccuracy());

                                       callBackResult.put("Address", amapLocation.getAddress());
                                       callBackResult.put("Country", amapLocation.getCountry());
                                       callBackResult.put("Province", amapLocation.getProvince());
                                       callBackResult.put("City", amapLocation.getCity());

                                       callBackResult.put("District", amapLocation.getDistrict());
                                       callBackResult.put("Street", amapLocation.getStreet());
                                       callBackResult.put("StreetNum", amapLocation.getStreetNum());

                                   } else {
                                       //定位失败
                                       callBackResult.put("errorCode", -1);
                                       callBackResult.put("errorMsg", "location Error, ErrCode:"
                                               + amapLocation.getErrorCode() + ", errInfo:"
                                               + amapLocation.getErrorInfo());
                                   }
                               }
                           } catch (JSONException e) {
                               e.printStackTrace();
                           } finally {
                               // The flag is set before the client is stopped, so the waiting
                               // thread may already be returning while stop and destroy run here.
                               locationDone.put("finish", true);
                               mLocationClient.stopLocation();//停止定位后，本地定位服务并不会被销毁
                               mLocationClient.onDestroy();//销毁定位客户端，同时销毁本地定位服务。

                           }
                       }
                   };

                   //设置定位回调监听
                   mLocationClient.setLocationListener(mLocationListener);

                   //初始化定位参数
                   AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
                   //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
                   mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                   //设置定位超时时间
                    mLocationOption.setHttpTimeOut(20000);

                   //设置是否开启缓存
                   mLocationOption.setLocationCacheEnable(false);
                   //设置是否单次定位
                   mLocationOption.setOnceLocation(true);

                   mLocationOption.setOnceLocationLatest(true);

                   mLocationOption.setNeedAddress(true);

                   mLocationOption.setMockEnable(false);
                   //给定位客户端对象设置定位参数
                   mLocationClient.setLocationOption(mLocationOption);

                   // Only coarse location is checked. requestPermissions does not wait for the
                   // user's answer, so startLocation below runs whether or not permission is
                   // granted.
                   if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                           != PackageManager.PERMISSION_GRANTED) {

                       ActivityCompat.requestPermissions(activity,
                               new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
                   }

                   //启动定位
                   mLocationClient.startLocation();

                   // 等待定位回调完成. The caller's cancel after its timeout interrupts the wait, and
                   // the client is then stopped and destroyed here.
                   try {
                       // Polls every 10 ms. The ConcurrentHashMap makes the listener thread's
                       // write of the flag visible to this thread.
                       while (!(boolean)locationDone.get("finish")){
                           Thread.sleep(10);
                       }
                   } catch (InterruptedException e) {
                       // Cleans up the client when cancel(true) interrupts the sleep, then
                       // rethrows so the task ends as cancelled instead of returning a partial
                       // result.
                       mLocationClient.stopLocation();
                       mLocationClient.onDestroy();
                       throw e;
                   }

                   return callBackResult;
               }
           });
           try {
               // The caller waits at most 15 seconds, which is shorter than the 20000 ms HTTP
               // timeout set on the option, so a slow network fix ends in the TimeoutException
               // branch. There the task is cancelled with interruption, which stops and destroys
               // the client, and errorCode -1 is returned.
               JSONObject returnObject = future.get(15, TimeUnit.SECONDS);
               callbackContext.success(returnObject);
           } catch (InterruptedException e) {
               future.cancel(true);
               JSONObject returnObject = new JSONObject();
               returnObject.put("errorCode", -1);
               returnObject.put("errorMsg", e.getMessage());
               callbackContext.success(returnObject);
           } catch (ExecutionException e) {
               future.cancel(true);
               JSONObject returnObject = new JSONObject();
               returnObject.put("errorCode", -1);
               returnObject.put("errorMsg", e.getMessage());
               callbackContext.success(returnObject);
           }catch (TimeoutException e) {
               future.cancel(true);
               JSONObject returnObject = new JSONObject();
               returnObject.put("errorCode", -1);
               returnObject.put("errorMsg", e.getMessage());
               callbackContext.success(returnObject);
           }catch(Exception e){
               future.cancel(true);
               JSONObject returnObject = new JSONObject();
               returnObject.put("errorCode", -1);
               returnObject.put("errorMsg", e.getMessage());
               callbackContext.success(returnObject);
           }finally {
               // Runs on every path. After cancel(true), the interrupted worker finishes its
               // cleanup and the thread then exits.
               exec.shutdown();
           }


               // getLocation always returns true, because both results and failures travel in the
               // JSON reply.
               return true;

        }else if(action.equals("startGettingLocationBackgroundAllTheTime")){

            try {

                // Rejects a second start while a task ID is stored, and names the running task in
                // errorMsg.
                if(BACK_LOCTION_CURRENT_TASK_MAP.get("bac_loc_task")!=null){
                    JSONObject returnObj = new JSONObject();
                    returnObj.put("errorCode", -1);
                    returnObj.put("errorMsg", "之前的定位任务" + BACK_LOCTION_CURRENT_TASK_MAP.get("bac_loc_task") + "尚未结束,不允许开启新的定位任务");
                    callbackContext.success(returnObj);
                    return true;
                }

                // Expects args[0] to be {scheduleTime:int}. A missing or non-integer value throws
                // JSONException, which the catch below turns into a -1 reply.
                JSONObject config = (JSONObject)args.get(0);

               int scheduleTime = config.getInt("scheduleTime");


                final String deviceUUID = WhhMessager.deviceUuid;
                Date now = new java.util.Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dateStr = sdf.format(now);

                // The task ID is the device ID, "@", and the epoch milliseconds of now. For
                // example, device ID "a1b2" at time 1000 gives "a1b2@1000".
                locationTaskID = deviceUUID + "@" + now.getTime();

                // Recorded before the service starts, so the guard above sees this task from this
                // point on.
                BACK_LOCTION_CURRENT_TASK_MAP.put("bac_loc_task", locationTaskID);


                Intent intent = new Intent(activity, LocationService.class);
                // The task ID and schedule interval are passed to the service only as intent
                // extras.
                intent.putExtra("locationTaskID", locationTaskID);
                intent.putExtra("scheduleTime", scheduleTime);
                activity.getApplicationContext().startService(intent);

                // The status manager is reset to its initial state on both start and end.
                LocationStatusManager.getInstance().resetToInit(activity.getApplicationContext());
                IntentFilter filter = new IntentFilter();

                filter.addAction(BACK_LOCTION_TASK_ERROR_RETURN_ACTION);
                // Registered on the activity, and end unregisters on that same activity, so the
                // two calls must use the same object.
                activity.registerReceiver(locationChangeBroadcastReceiver, filter);


            } catch (Exception ex) {

                JSONObject returnObj = new JSONObject();
                returnObj.put("errorCode", -1);
                returnObj.put("errorMsg", "启动定位任务失败: " + ex.getMessage() + " " + ex.toString());
                callbackContext.success(returnObj);

                return true;
            }

            JSONObject returnObj = new JSONObject();
            returnObj.put("errorCode", 0);
            returnObj.put("locationTaskID", locationTaskID);

            callbackContext.success(returnObj);

            return true;

        }else if(action.equals("endGettingLocationBackgroundAllTheTime")){

            // The incoming task ID is only echoed in the reply. It is not compared with the stored
            // ID, so this call stops whatever task is running.
            JSONObject config = (JSONObject)args.get(0);

            String taskID = config.getString("locationTaskID");

            try {

                // The close broadcast goes out before stopService, so listeners get it while the
                // service is still running.
                activity.getApplicationContext().sendBroadcast(Utils.getCloseBrodecastIntent());

                Intent intent = new Intent(activity, LocationService.class);
                activity.getApplicationContext().stopService(intent);

                LocationStatusManager.getInstance().resetToInit(activity.getApplicationContext());

                if (locationChangeBroadcastReceiver != null) {
                    activity.unregisterReceiver(locationChangeBroadcastReceiver);
                }

                // Cleared only after every earlier step succeeds. Until then, a new start stays
                // blocked.
                BACK_LOCTION_CURRENT_TASK_MAP.put("bac_loc_task", null);

            } catch (Exception ex) {
                // The "Receiver not registered" exception from unregisterReceiver, which occurs
                // when end is called without a matching start or after a failed start, is treated
                // as success, and the map entry is cleared here too.
                if (!ex.getMessage().contains("Receiver not registered")) {
                    JSONObject returnObj = new JSONObject();
                    returnObj.put("errorCode", -1);
                    returnObj.put("errorMsg", "关闭定位任务失败: " + ex.getMessage() + " " + ex.toString());
                    callbackContext.success(returnObj);
                    return true;
                }
                BACK_LOCTION_CURRENT_TASK_MAP.put("bac_loc_task", null);
            }

            JSONObject returnObj = new JSONObject();
            returnObj.put("errorCode", 0);
            returnObj.put("locationTaskID", taskID);
            callbackContext.success(returnObj);
            return true;


        } else {
           // Both flags default to false. The checks below run in order and the first hit wins, so
           // root is reported only when neither mock check matched. For example, a blacklisted app
           // plus an su binary gives mock true and root false.
           JSONObject returnObj = new JSONObject();
            returnObj.put("mock",false);
            returnObj.put("root",false);

            if(action.equals("ifUseMockLocation")){

                JSONObject config = (JSONObject)args.get(0);
                // The key is spelled "blactList", and the caller must send that exact key.
                JSONArray blackLists   = (JSONArray) config.get("blactList");

                // 判断黑名单列表的App是否存在
                Map<String,Object>  hasBlackMockApp = areThereMockPermissionApps(activity, blackLists);
                // The cast is safe because areThereMockPermissionApps always puts hasBlackApp, as
                // true or false.
                if((Boolean)hasBlackMockApp.get("hasBlackApp")){
                    returnObj.put("mock", true);
                    returnObj.put("appName", hasBlackMockApp.get("appName"));
                } else if(canMockPosition(activity)){
                    returnObj.put("mock", true);
                }else if(isRooted()){
                    returnObj.put("root", true);
                }



                callbackContext.success(returnObj);

                return true;

            }
            else
                return false;

        }
    }


    /**
     * Forwards non-blank service error messages as a local broadcast. sendBroadcastSync runs the
     * matching local receivers before it returns. The userdata string is built by concatenation,
     * so "timeout" becomes { errorMsg: 'timeout'}.
     */
    private BroadcastReceiver locationChangeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(BACK_LOCTION_TASK_ERROR_RETURN_ACTION)) {

                String errorMsg = intent.getStringExtra("loc_error");

                // Null or whitespace-only messages are dropped without a log line or a broadcast.
                if (errorMsg != null && !errorMsg.trim().equals("")) {
                    Log.i("******定位出错********", errorMsg);
                    Intent _intent = new Intent("BACK_LOCTION_TASK_ERROR");
                    Bundle bundle = new Bundle();
                    bundle.putString("userdata", "{ errorMsg: '" + errorMsg + "'}");
                    _intent.putExtras(bundle);
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                    lbm.sendBroadcastSync(_intent);
                }
            }
        }
    };

    /**
     * Reads the secure setting with a default of 0, so a missing setting counts as not allowed,
     * with no API-level check.
     */
    public boolean isAllowMockLocation(Activity act) {
        return Settings.Secure.getInt(act.getContentResolver(),Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0;
    }

    // 模拟定位选项已打开且系统版本不高于 22 时视为可模拟定位
    public boolean canMockPosition(Activity act) {
        // For example, the setting at 1 on API 22 gives true, while the same setting on API 23
        // gives false.
        return (Settings.Secure.getInt(act.getContentResolver(),Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0) && (Build.VERSION.SDK_INT <= 22);
    }


    /**
     * Runs su, writes "exit", and waits for the process. Exit value 0 means the shell was granted.
     * If su cannot be started, the exception branch returns false. The method is synchronized, so
     * only one su probe runs per instance at a time.
     */
    public synchronized boolean getRootAhth() {
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("exit\n");
            os.flush();
            int exitValue = process.waitFor();
            if (exitValue == 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.d("*** DEBUG ***", "Unexpected error - Here is what I know: "+e.getMessage());
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                // The output stream is closed and the process is destroyed whether the check
                // passed, failed or threw.
                process.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    // 判断设备是否root
    private boolean isRooted()  {
        // Only tests whether an su file exists in the known directories. Unlike getRootAhth, it
        // never runs it.
        return findBinary("su");
    }

    /**
     * Each path ends with a slash, so the name is appended directly, giving for example
     * "/system/bin/su". The search stops at the first directory where the file exists.
     */
    public static boolean findBinary(String binaryName) {
        boolean found = false;

        String[] searchPaths = {
                "/sbin/",
                "/system/bin/",
                "/system/xbin/",
                "/data/local/xbin/",
                "/data/local/bin/",
                "/system/sd/xbin/",
                "/system/bin/failsafe/",
                "/data/local/"
        };
        for (String path : searchPaths) {
            if (new File(path + binaryName).exists()) {
                found = true;
                break;
            }
        }
        return found;
    }


    // 判断设备是否安装了黑名单中的模拟定位app
    public  Map   areThereMockPermissionApps( Context context,JSONArray blackList) throws JSONException {
        Map<String, Object> result = new HashMap<String, Object>();
        PackageManager pm = context.getPackageManager();
        // 获取所有已安装程序的包信息
        List<ApplicationInfo> packages       = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for ( ApplicationInfo applicationInfo : packages ) {
               for(int i=0; i<blackList.length();i++){
                  JSONObject  blackAppInfo = blackList.getJSONObject(i);
                  String packageName = blackAppInfo.getString("packageName");

                  if(applicationInfo.packageName.equals(packageName)){
                      result.put("hasBlackApp",true);
                      result.put("packageName",applicationInfo.packageName);
                      result.put("appName",blackAppInfo.getString("appName"));
                      return result;
                  }
               }
        }
        result.put("hasBlackApp",false);
        result.put("packageName","");
        return result;
    }

}
