/*
 * Robolectric tests that build the sub-app activity from an intent and check its title, action bar
 * and plug-in list. They then drive the WhhMessager plug-in through the activity's PluginManager
 * and decode each reply from the web view engine's native-to-JS queue. A shadow of
 * AMapLocationClient acts as the location provider, and its static fields (next fix, options
 * passed in, destroy count) are shared by all client instances and by every test. setUp must run
 * first: it clears the plug-in's static task map and the recorded options, builds the activity and
 * takes the queue by reflection. The background-location tests also run LocationService themselves
 * from the intent the plug-in started, and they watch its errors through local broadcasts.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.welrira.cordova.WhhMessager;
import com.welrira.cordova.whhmobileplatform.amapService.LocationService;
import com.welrira.cordova.whhmobileplatform.amapService.LocationStatusManager;

import cn.jpush.android.api.JPushInterface;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The sub-app screen and the WhhMessager plug-in, called through the screen's PluginManager as a
 * page's cordova.exec would, with the replies read from the bridge as the page reads them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WhhSubAppActivityTest.ShadowAMapLocationClient.class)
public class WhhSubAppActivityTest {

    /** Stands in for the device's location provider: each startLocation hands the listener nextFix, if any. */
    @Implements(AMapLocationClient.class)
    public static class ShadowAMapLocationClient {
        /**
         * Every startLocation reads this field, and setUp does not clear it, so a test that
         * depends on a fix sets it first.
         */
        static AMapLocation nextFix;
        /**
         * Holds every option passed to any client, in call order. setUp clears it, so get(0) is
         * the first client a test creates.
         */
        static final List<AMapLocationClientOption> options = new ArrayList<>();
        /**
         * Counts onDestroy calls over the whole run and is never reset, so a test compares against
         * a count it read beforehand. It is atomic so the polling loop in the getLocation test
         * sees increments made on any thread.
         */
        static final AtomicInteger destroyed = new AtomicInteger();
        /**
         * Per client: the listener this instance's startLocation reports to.
         */
        private AMapLocationListener listener;

        /**
         * An empty shadow constructor keeps the real client's own construction from running.
         */
        @Implementation
        protected void __constructor__(Context context) {
        }

        @Implementation
        protected void setLocationOption(AMapLocationClientOption option) {
            options.add(option);
        }

        @Implementation
        protected void setLocationListener(AMapLocationListener listener) {
            this.listener = listener;
        }

        @Implementation
        protected void startLocation() {
            // Delivers the fix synchronously, inside the call that started locating. With no fix,
            // nothing is reported, and any reply comes from the plug-in's own handling.
            if (nextFix != null) {
                listener.onLocationChanged(nextFix);
            }
        }

        @Implementation
        protected void stopLocation() {
        }

        @Implementation
        protected void onDestroy() {
            destroyed.incrementAndGet();
        }
    }

    private WhhSubAppActivity activity;
    private NativeToJsMessageQueue queue;
    /**
     * Numbers the callback ids. JUnit makes a fresh test instance per test, so the first id in
     * each test is WhhMessager1.
     */
    private int callbackCount;

    @Before
    public void setUp() throws Exception {
        // The plug-in's task map is static and outlives any one activity. Clearing it keeps a task
        // started in an earlier test from changing what a start reports here.
        WhhMessager.BACK_LOCTION_CURRENT_TASK_MAP.clear();
        ShadowAMapLocationClient.options.clear();
        // showNavBar "yes" and the title are what the first test checks in the action bar.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhhSubAppActivity.class)
                .putExtra("loadUrl", "https://sub.example/index.html")
                .putExtra("showNavBar", "yes")
                .putExtra("title", "巡店");
        // setup() drives the activity through create, start and resume, so the web view exists and
        // the URL has been loaded before any test body runs.
        activity = Robolectric.buildActivity(WhhSubAppActivity.class, intent).setup().get();
        Object engine = ((CordovaWebViewImpl) activity.appView).getEngine();
        // The engine keeps its queue in a private field, so it is read by reflection. Renaming
        // that field in the engine breaks every test here.
        Field field = engine.getClass().getDeclaredField("nativeToJsMessageQueue");
        field.setAccessible(true);
        queue = (NativeToJsMessageQueue) field.get(engine);
        // Selecting a bridge mode makes the queue keep replies; with no page script running, none
        // would otherwise be chosen. exec then pops them as the page's own polling would.
        queue.setBridgeMode(0);
    }

    /**
     * A reply reads as a length, a space, S or F, a one-digit flag the pattern skips, the status
     * ordinal, the callback id and the payload. For example "... S01 WhhMessager1 {"errorCode":0}"
     * gives S, status 1, id WhhMessager1 and the JSON.
     */
    private static final Pattern REPLY = Pattern.compile("\\d+ ([SF])\\d(\\d+) (\\S+) (.*)", Pattern.DOTALL);

    /** Calls the action as cordova.exec does and returns the reply the page gets. */
    private Matcher exec(String action, String rawArgs) {
        String callbackId = "WhhMessager" + (++callbackCount);
        activity.appView.getPluginManager().exec("WhhMessager", action, callbackId, rawArgs);
        // Only a reply already queued when exec returns is seen. An action that answers later
        // fails the assertNotNull.
        String reply = queue.popAndEncode(false);
        assertNotNull("no reply to " + action, reply);
        Matcher matcher = REPLY.matcher(reply);
        assertTrue(reply, matcher.matches());
        // Ties the reply to this call and not to one an earlier call left in the queue.
        assertEquals(callbackId, matcher.group(3));
        return matcher;
    }

    /**
     * Used only for actions that answer with success. The plug-in reports its own errors inside
     * that success reply as errorCode -1, as several tests below check.
     */
    private JSONObject execOk(String action, String rawArgs) throws Exception {
        Matcher reply = exec(action, rawArgs);
        assertEquals("S", reply.group(1));
        return new JSONObject(reply.group(4));
    }

    @Test
    public void subAppLoadsItsUrlWithTitleAndWithoutTheMainAppPlugins() {
        ShadowWebView webView = shadowOf((android.webkit.WebView) activity.appView.getView());
        // Both the URL and the title come straight from the intent extras set in setUp.
        assertEquals("https://sub.example/index.html", webView.getLastLoadedUrl());
        assertEquals("巡店", activity.getTitle().toString());
        assertTrue(activity.getSupportActionBar().isShowing());
        List<String> services = new ArrayList<>();
        for (PluginEntry entry : activity.pluginEntries) {
            services.add(entry.service);
        }
        assertTrue(services.contains("WhhMessager"));
        // The sub-app's entries must keep WhhMessager but contain none of these four services.
        for (String dropped : new String[]{"JPushPlugin", "LocationChecker", "StatusBar", "SplashScreen"}) {
            assertFalse(services.contains(dropped));
        }
    }

    @Test
    public void subAppOpenedWithoutShowNavBarHasNoActionBar() {
        // Without the showNavBar extra the action bar exists but is hidden.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhhSubAppActivity.class)
                .putExtra("loadUrl", "https://sub.example/index.html");
        WhhSubAppActivity plain = Robolectric.buildActivity(WhhSubAppActivity.class, intent).setup().get();
        assertFalse(plain.getSupportActionBar().isShowing());
    }

    @Test
    public void pushActionsAnswerTheRegistrationIdAndClearNotifications() throws Exception {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification so the test can see getApnId_1 cancel it.
        manager.notify(1, new Notification());
        JSONObject reply = execOk("getApnId_1", "[]");
        assertEquals(0, reply.getInt("errorCode"));
        assertEquals(JPushInterface.getRegistrationID(activity), reply.getString("registrationID"));
        assertEquals(32, reply.getString("registrationID").length());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // A second notification shows that resetApnBadge_1 clears notifications too.
        manager.notify(2, new Notification());
        assertEquals(0, execOk("resetApnBadge_1", "[]").getInt("errorCode"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void convertLocationTurnsBaiduPointsIntoAMapPointsInOrder() throws Exception {
        // Two points in, two out, in the same order. The first is checked to 1e-6 against fixed
        // expected values, the second only to within 0.02.
        JSONObject reply = execOk("convertLocation",
                "[{\"locations\":[{\"lat\":39.915,\"lng\":116.404},{\"lat\":31.2304,\"lng\":121.4737}]}]");
        assertEquals(0, reply.getInt("errorCode"));
        JSONArray points = reply.getJSONArray("locations");
        assertEquals(2, points.length());
        assertEquals(39.90865634, points.getJSONObject(0).getDouble("lat"), 1e-6);
        assertEquals(116.39762709, points.getJSONObject(0).getDouble("lng"), 1e-6);
        assertEquals(31.2304, points.getJSONObject(1).getDouble("lat"), 0.02);
        assertEquals(121.4737, points.getJSONObject(1).getDouble("lng"), 0.02);

        // An empty list still gets a success reply, but with errorCode -1.
        JSONObject empty = execOk("convertLocation", "[{\"locations\":[]}]");
        assertEquals(-1, empty.getInt("errorCode"));
    }

    @Test
    public void getLocationAnswersOneFixWithItsAddressOrTheSdkError() throws Exception {
        AMapLocation fix = new AMapLocation("gps");
        fix.setErrorCode(0);
        fix.setLatitude(30.27);
        fix.setLongitude(120.15);
        fix.setCity("杭州市");
        fix.setAddress("浙江省杭州市西湖区");
        // startLocation hands this fix straight to the plug-in's listener.
        ShadowAMapLocationClient.nextFix = fix;
        JSONObject reply = execOk("getLocation", "[]");
        assertEquals(0, reply.getInt("errorCode"));
        assertEquals(30.27, reply.getDouble("Latitude"), 1e-9);
        assertEquals(120.15, reply.getDouble("Longitude"), 1e-9);
        assertEquals("杭州市", reply.getString("City"));
        assertEquals("浙江省杭州市西湖区", reply.getString("Address"));
        // The first client this test made asked for a single fix.
        assertTrue(ShadowAMapLocationClient.options.get(0).isOnceLocation());

        AMapLocation failed = new AMapLocation("gps");
        failed.setErrorCode(12);
        failed.setErrorInfo("缺少定位权限");
        ShadowAMapLocationClient.nextFix = failed;
        JSONObject error = execOk("getLocation", "[]");
        assertEquals(-1, error.getInt("errorCode"));
        // The message carries the SDK's error code and info.
        assertTrue(error.getString("errorMsg").startsWith("location Error, ErrCode:12, errInfo:缺少定位权限"));

        // no fix within the 15 s the page waits: errorCode -1, and the client does not keep locating
        ShadowAMapLocationClient.nextFix = null;
        // destroyed is never reset, so the check counts from this value.
        int destroyedBefore = ShadowAMapLocationClient.destroyed.get();
        assertEquals(-1, execOk("getLocation", "[]").getInt("errorCode"));
        // onDestroy may come after the reply, so the test polls for up to 2 s and then asserts
        // exactly one more destroy.
        long end = System.currentTimeMillis() + 2000;
        while (ShadowAMapLocationClient.destroyed.get() == destroyedBefore && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(destroyedBefore + 1, ShadowAMapLocationClient.destroyed.get());
    }

    @Test
    public void backgroundTaskRunsOneAtATimeAndRelaysTheServiceErrors() throws Exception {
        final List<String> pageErrors = new ArrayList<>();
        // Errors from the background task reach the page as broadcasts carrying a userdata string,
        // not as plug-in replies.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pageErrors.add(intent.getStringExtra("userdata"));
            }
        }, new IntentFilter("BACK_LOCTION_TASK_ERROR"));

        JSONObject started = execOk("startGettingLocationBackgroundAllTheTime", "[{\"scheduleTime\":60000}]");
        assertEquals(0, started.getInt("errorCode"));
        String taskID = started.getString("locationTaskID");
        assertTrue(taskID, taskID.contains("@"));
        // A second start while the first task is registered is refused with -1, even though the
        // service has not run yet.
        assertEquals(-1, execOk("startGettingLocationBackgroundAllTheTime", "[{\"scheduleTime\":60000}]").getInt("errorCode"));

        // Android runs the service from the intent the plug-in started
        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), serviceIntent.getComponent().getClassName());
        AMapLocation failed = new AMapLocation("gps");
        failed.setErrorCode(4);
        failed.setErrorInfo("网络异常");
        ShadowAMapLocationClient.nextFix = failed;
        // The failing fix set above reaches whichever client the service starts.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, serviceIntent).create().startCommand(0, 1);
        // LocalBroadcastManager delivers on the main looper, so the error broadcast reaches the
        // receiver only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // The service's client is the first this test made. Its interval is the scheduleTime given
        // at start, 60000 ms.
        assertEquals(60000L, ShadowAMapLocationClient.options.get(0).getInterval());
        assertEquals(WhhMessager.BACK_LOCTION_TASK_STATUS_RUNNING, LocationStatusManager.getInstance().getStatus(activity));
        assertEquals(1, pageErrors.size());
        assertTrue(pageErrors.get(0).startsWith("{ errorMsg: 'location Error, ErrCode:4, errInfo:网络异常"));

        // Ending takes the ID that start returned and echoes it back.
        JSONObject ended = execOk("endGettingLocationBackgroundAllTheTime", "[{\"locationTaskID\":\"" + taskID + "\"}]");
        assertEquals(0, ended.getInt("errorCode"));
        assertEquals(taskID, ended.getString("locationTaskID"));
        // Idles again so work posted by the end call runs before the status is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WhhMessager.BACK_LOCTION_TASK_STATUS_STOP, LocationStatusManager.getInstance().getStatus(activity));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
        // Robolectric only records the stop, so the controller destroys the service itself.
        service.destroy();

        // A fresh start succeeds, so ending released the one-task slot.
        assertEquals(0, execOk("startGettingLocationBackgroundAllTheTime", "[{\"scheduleTime\":60000}]").getInt("errorCode"));
    }

    /** An app in the background: Android refuses to start its services. */
    public static class BackgroundApplication extends Application {
        /**
         * Every startService on this application throws, as Android does for an app in the
         * background.
         */
        @Override
        public ComponentName startService(Intent service) {
            throw new IllegalStateException("Not allowed to start service " + service + ": app is in background");
        }
    }

    @Test
    @Config(application = BackgroundApplication.class)
    public void aBackgroundTaskThatFailedToStartCanBeEndedAndStartedAgain() throws Exception {
        String start = "[{\"scheduleTime\":60000}]";
        // The refused start is caught by the plug-in and answered with errorCode -1 and its
        // start-failure message.
        JSONObject failed = execOk("startGettingLocationBackgroundAllTheTime", start);
        assertEquals(-1, failed.getInt("errorCode"));
        assertTrue(failed.getString("errorMsg"), failed.getString("errorMsg").startsWith("启动定位任务失败"));
        // Ending succeeds even with an ID no task has.
        assertEquals(0, execOk("endGettingLocationBackgroundAllTheTime", "[{\"locationTaskID\":\"any\"}]").getInt("errorCode"));
        // The second start fails with the same start-failure message and is not refused as an
        // already running task, so the failed start left no task behind.
        String again = execOk("startGettingLocationBackgroundAllTheTime", start).getString("errorMsg");
        assertTrue(again, again.startsWith("启动定位任务失败"));
    }

    @Test
    public void ifUseMockLocationNamesAnInstalledBlackListedApp() throws Exception {
        String args = "[{\"blactList\":[{\"packageName\":\"com.fake.gps\",\"appName\":\"虚拟定位\"}]}]";
        // With nothing from the list installed, both mock and root come back false here.
        JSONObject clean = execOk("ifUseMockLocation", args);
        assertFalse(clean.getBoolean("mock"));
        assertFalse(clean.getBoolean("root"));

        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "com.fake.gps";
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = "com.fake.gps";
        // Installing the listed package in Robolectric's package manager is enough for the check
        // to report it, with the appName taken from the list.
        shadowOf(activity.getPackageManager()).installPackage(packageInfo);
        JSONObject mocked = execOk("ifUseMockLocation", args);
        assertTrue(mocked.getBoolean("mock"));
        assertEquals("虚拟定位", mocked.getString("appName"));
    }

    @Test
    public void unknownActionGetsCordovasInvalidActionReply() {
        // PluginManager answers an action the plug-in does not handle with an F reply whose status
        // is INVALID_ACTION's ordinal.
        Matcher reply = exec("noSuchAction", "[]");
        assertEquals("F", reply.group(1));
        assertEquals(String.valueOf(PluginResult.Status.INVALID_ACTION.ordinal()), reply.group(2));
    }
}
