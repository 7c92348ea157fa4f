/*
 * Shows a detection result in a WebView page and returns what the page reports back. onCreate
 * loads sfa.html, using a downloaded copy when one exists and otherwise the bundled asset. When
 * the page finishes loading, it receives the intent's "result" extra through loadAppData. The page
 * answers through the "aisdk" bridge into callResultData, which stores the parsed reply in
 * jsResult. finish() passes that reply to the static callback, so setCallback must be called
 * before the activity closes.
 */
package net.dalrezo.aidetect.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Constraints;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.File;

import net.dalrezo.aidetect.R;
import net.dalrezo.aidetect.XwAiSdk;
import net.dalrezo.aidetect.bean.JsResultBean;
import net.dalrezo.aidetect.utils.LogUtils;

public class ReviewActivity extends AppCompatActivity {

    WebView webView;
    /**
     * callResultData writes this field on the WebView's bridge thread and finish() reads it on the
     * main thread, which is why it is volatile. It stays null if the page never calls back, and in
     * that case the callback receives null.
     */
    private volatile JsResultBean jsResult;

    @Override
    @SuppressLint("JavascriptInterface")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from API 21, so older devices keep the default bar colour.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(Color.parseColor("#417AE7"));
        }

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null){
            supportActionBar.hide();
        }

        setContentView(R.layout.activity_review);
        ConstraintLayout v = findViewById(R.id.result_layout);
        ConstraintLayout nav = findViewById(R.id.nav);
        ImageButton closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = new WebView(getApplicationContext());
        webView.setId(View.generateViewId());
        // A height of 0 is ConstraintLayout's match-constraint size. Together with the constraints
        // below, it makes the WebView fill the space between the nav bar and the bottom of the
        // layout.
        v.addView(webView, new Constraints.LayoutParams(Constraints.LayoutParams.MATCH_PARENT, 0));
        ConstraintSet set = new ConstraintSet();
        set.clone(v);
        set.connect(webView.getId(), ConstraintSet.TOP, nav.getId(), ConstraintSet.BOTTOM);
        set.connect(webView.getId(), ConstraintSet.START, v.getId(), ConstraintSet.START);
        set.connect(webView.getId(), ConstraintSet.END, v.getId(), ConstraintSet.END);
        set.connect(webView.getId(), ConstraintSet.BOTTOM, v.getId(), ConstraintSet.BOTTOM);
        set.applyTo(v);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setDefaultTextEncodingName("utf-8");

        webSettings.setLoadsImagesAutomatically(true);

        // Prefer the downloaded review page, fall back to the bundled asset
        String url;
        File f = new File(XwAiSdk.getInstance().getConfig().getSfaJsPath() + "/review/sfa.html");
        if (f.exists()) {
            url = "file://" + XwAiSdk.getInstance().getConfig().getSfaJsPath() + "/review/sfa.html";
        } else {
            url = "file:///android_asset/review/sfa.html";
        }
        // The bridge is registered before loadUrl so that it is present for the page's first load.
        webView.addJavascriptInterface(this,"aisdk");
        webView.loadUrl(url);
        // onPageFinished fires after each page load, so loadAppData runs again on every reload.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadLocalJS();
            }
        });
    }

    private void loadLocalJS(){
        // The extra is passed through Gson so that it is inserted as a JSON value rather than raw
        // text. For example, '{"a": 1}' becomes loadAppData({"a":1}), and input that Gson rejects
        // becomes loadAppData(null).
        String jsStr = "loadAppData(" + toJsonLiteral(getIntent().getStringExtra("result")) + ")";
        LogUtils.d(jsStr);
        // evaluateJavascript needs API 19; older devices run the script through a javascript: URL.
        // The returned value is ignored in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("javascript:" + jsStr, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                }
            });
        } else {
            webView.loadUrl("javascript:" + jsStr);
        }
    }

    private static String toJsonLiteral(String data) {
        Gson gson = new Gson();
        try {
            JsonElement element = gson.fromJson(data, JsonElement.class);
            return gson.toJson(element);
        } catch (JsonParseException e) {
            LogUtils.d("invalid result data: " + e.getMessage());
            return "null";
        }
    }

    /**
     * The callback is static, so all instances share it. finish() clears it, which makes each
     * setCallback good for a single finish.
     */
    static Callback callback;

    public static void setCallback(Callback callback) {
        ReviewActivity.callback = callback;
    }

    @JavascriptInterface
    public void callResultData(String message) {
        Log.d("aisdk", message);
        Gson gson = new Gson();
        // Each message replaces the previous one, so the last message before finish is the one
        // delivered. A Gson syntax error is not caught here.
        this.jsResult = gson.fromJson(message,JsResultBean.class);
    }

    @Override
    public void finish() {
        super.finish();
        // This runs after super.finish(). Because callback is cleared afterwards, a repeated
        // finish() call does not notify a second time.
        if (callback != null) {
            callback.reviewActivityFinish(jsResult);
        }
        callback = null;
    }

    @Override
    protected void onDestroy() {
        ((ViewGroup) webView.getParent()).removeView(webView);
        // The WebView is detached from its layout before it is destroyed.
        webView.destroy();
        super.onDestroy();
    }

    public interface Callback {
        void reviewActivityFinish(JsResultBean resultBean);
    }

}
