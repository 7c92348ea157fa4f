/*
 * Runs the whole host flow in one Robolectric test. It starts a local AiServer, opens
 * WhhSubAppActivity on a page URL, and calls the WhhMessager plug-in through the plug-in manager,
 * reading each reply from the Cordova message queue. It then points XwAiSdk at that server and
 * waits for a skuDetect answer. That answer goes to reviewDetectResult, and the test opens the
 * ReviewActivity this starts to print what its page is given. Results only go to standard out;
 * nothing is asserted.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import net.dalrezo.aidetect.Config;
import net.dalrezo.aidetect.R;
import net.dalrezo.aidetect.XwAiSdk;
import net.dalrezo.aidetect.interfaces.HttpRequestCallback;
import net.dalrezo.aidetect.ui.ReviewActivity;
import net.xtion.ai.server.AiServer;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.WhhSubAppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/**
 * Plays the host app, with Robolectric as the Android host: opens the sub-app screen and calls the
 * plug-in as a page's cordova.exec would, then uses the SDK against the AI server stand-in.
 * Run: mvn -B -ntp -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // The server keeps its files in a fresh temporary directory, and getUrl gives the address
        // the SDK's Config is built with further down.
        AiServer server = AiServer.start(0, Files.createTempDirectory("ai-server").toFile());
        System.out.println("AI server stand-in: " + server.getUrl());

        // the Cordova part: the sub-app screen and the WhhMessager plug-in
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhhSubAppActivity.class)
                .putExtra("loadUrl", "https://sub.example/index.html").putExtra("showNavBar", "yes").putExtra("title", "子应用");
        WhhSubAppActivity subApp = Robolectric.buildActivity(WhhSubAppActivity.class, intent).setup().get();
        // The web view and its message queue are taken by reflection so the plug-in's replies can
        // be read without a page.
        CordovaWebView webView = ReflectionHelpers.getField(subApp, "appView");
        NativeToJsMessageQueue bridge = ReflectionHelpers.getField(webView.getEngine(), "nativeToJsMessageQueue");
        // Set before the exec calls, so the replies they queue can be taken with popAndEncode.
        bridge.setBridgeMode(0);
        System.out.println("sub-app loaded " + shadowOf((WebView) webView.getView()).getLastLoadedUrl() + ", title " + subApp.getTitle());
        // Arguments go as a JSON array holding one object, as cordova.exec sends them; "cb1" is
        // the callback id the reply is queued under.
        webView.getPluginManager().exec("WhhMessager", "convertLocation", "cb1",
                "[{\"locations\":[{\"lat\":39.915,\"lng\":116.404},{\"lat\":31.2304,\"lng\":121.4737}]}]");
        System.out.println("convertLocation -> " + bridge.popAndEncode(false));
        webView.getPluginManager().exec("WhhMessager", "ifUseMockLocation", "cb2",
                "[{\"blactList\":[{\"packageName\":\"com.fake.gps\",\"appName\":\"虚拟定位\"}]}]");
        System.out.println("ifUseMockLocation -> " + bridge.popAndEncode(false));

        // the SDK part: init, a detection request, the review screen
        XwAiSdk sdk = XwAiSdk.getInstance();
        sdk.init(new Config.Builder(RuntimeEnvironment.getApplication())
                .accessKey("demo-key").account("demo").url(server.getUrl()).build());
        // A one-element array lets the anonymous callback store its answer, because a captured
        // local must be effectively final.
        final String[] answer = new String[1];
        sdk.skuDetect("shelf", "https://oss.example/shelf-1.jpg", "visit-1", new HttpRequestCallback<String>() {
            @Override
            public void onFailure(Exception exception) {
                answer[0] = "failed: " + exception.getMessage();
            }

            @Override
            public void onResponse(String responseObject) {
                answer[0] = responseObject;
            }
        });
        // Both callbacks set a non-null string ("failed: ..." on error), so either one ends the
        // loop. Idling the main looper runs anything posted there, and the sleep lets other
        // threads move on.
        while (answer[0] == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("skuDetect -> " + answer[0]);

        // A plain activity acts as the caller so the intent reviewDetectResult starts can be read
        // from its shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.reviewDetectResult(host, "水温 4℃", answer[0]);
        // The review screen is built from exactly the intent the SDK started, with its extras.
        ReviewActivity review = Robolectric.buildActivity(ReviewActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The WebView is expected to be child 1 of result_layout.
        WebView page = (WebView) ((ViewGroup) review.findViewById(R.id.result_layout)).getChildAt(1);
        // Robolectric's WebView loads no page, so the client's onPageFinished is called by hand;
        // the script it evaluates is then read back below.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        System.out.println("review page " + shadowOf(page).getLastLoadedUrl() + " gets: " + shadowOf(page).getLastEvaluatedJavascript());
        server.stop();
    }
}
