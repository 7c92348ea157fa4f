/*
 * Holds the SDK settings built through Builder and, on construction, persists credentials and
 * prepares the local H5 asset folder. The constructor stores a non-empty accessKey and account in
 * SPUtils preferences. It then checks whether sfa.html exists under sfaJsPath/review and, if not,
 * copies the bundled review assets there on a ThreadPool thread. Because that copy runs
 * asynchronously, build() can return before the files exist. getAccessKey and getAccount fall back
 * to the saved preference values when the field is empty, so credentials saved earlier still serve
 * a Config built without them.
 */
package net.dalrezo.aidetect;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import net.dalrezo.aidetect.utils.AssetUtils;
import net.dalrezo.aidetect.utils.LogUtils;
import net.dalrezo.aidetect.utils.SPUtils;
import net.dalrezo.aidetect.utils.ThreadPool;

public class Config {

    /**
     * Preference keys under which saveData writes the credentials and getAccessKey/getAccount read
     * them back.
     */
    public static final String AI_CONFIG_ACCESS_KEY = "ai.config.accessKey";
    public static final String AI_CONFIG_ACCOUNT = "ai.config.account";
    /**
     * Name of both the asset folder that is copied and the subfolder under sfaJsPath that must
     * contain sfa.html.
     */
    public static final String AI_CONFIG_JS_PATH_FILE_NAME = "review";
    public static final String H5_PATH_DETAIL = "/kxai";


    public String sfaJsPath = "";

    public Context context;
    private String accessKey;
    private String account;
    private String url;
    private boolean isDebug;
    private boolean isCustomCamera;
    private int quality;
    private boolean isCloseDetectDetail;


    /**
     * Order matters: the fields are copied first so that saveData and initJsFile see the builder's
     * context and path. Setters called later change only the fields; they neither re-save
     * preferences nor copy the assets again.
     */
    private Config(Builder builder) {
        this.accessKey = builder.accessKey;
        this.account = builder.account;
        this.sfaJsPath = builder.sfaJsPath;
        this.isCustomCamera = builder.isCustomCamera;
        this.quality = builder.quality;
        this.isCloseDetectDetail = builder.isCloseDetectDetail;

        this.context = builder.context;
        this.url = builder.url;
        this.isDebug = builder.isDebug;

        saveData();
        initJsFile(this.context, sfaJsPath);
    }

    private void saveData() {
        if (!TextUtils.isEmpty(accessKey)) {
            SPUtils.getInstance(context).put(AI_CONFIG_ACCESS_KEY, accessKey);
        }
        if (!TextUtils.isEmpty(account)) {
            SPUtils.getInstance(context).put(AI_CONFIG_ACCOUNT, account);
        }
    }

    /**
     * Copies only when the check fails. The copy uses the application context and targets path +
     * "/review", e.g. filesDir/kxai/review with the default path.
     */
    private void initJsFile(Context context, String path) {
        if (!isExistsH5File(path)) {
            ThreadPool.getInstant().execute(new Runnable() {
                @Override
                public void run() {
                    AssetUtils.copyAssets(context.getApplicationContext(), AI_CONFIG_JS_PATH_FILE_NAME, path + "/" + AI_CONFIG_JS_PATH_FILE_NAME);
                }
            });
        }
    }

    /**
     * Returns true only when the directory exists and holds review/sfa.html. A missing directory
     * is created as a side effect and reported as false, which triggers the copy.
     */
    private boolean isExistsH5File(String sfaJsPath) {
        File dir = new File(sfaJsPath);
        if (dir.exists()) {
            return new File(sfaJsPath + "/" + AI_CONFIG_JS_PATH_FILE_NAME + "/sfa.html").exists();
        } else {
            dir.mkdirs();
            return false;
        }
    }

    public String getAccessKey() {

        // When the field is empty or null and a context is present, the value is reloaded from
        // preferences and kept in the field for later calls.
        if (TextUtils.isEmpty(accessKey) && this.context != null) {
            accessKey = SPUtils.getInstance(this.context).getString(AI_CONFIG_ACCESS_KEY);
        }
        return accessKey;
    }

    public String getAccount() {
        if (TextUtils.isEmpty(account) && this.context != null) {
            account = SPUtils.getInstance(this.context).getString(AI_CONFIG_ACCOUNT);
        }
        return account;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public boolean isCustomCamera() {
        return isCustomCamera;
    }

    public int getQuality() {
        return quality;
    }

    public String getSfaJsPath() {
        return sfaJsPath;
    }

    public boolean isCloseDetectDetail() {
        return isCloseDetectDetail;
    }

    public Context getContext() {
        return context;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setAccount(String account) {
        this.account = account;
    }


    public void setUrl(String url) {
        this.url = url;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public void setCustomCamera(boolean customCamera) {
        isCustomCamera = customCamera;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setSfaJsPath(String sfaJsPath) {
        this.sfaJsPath = sfaJsPath;
    }

    public void setCloseDetectDetail(boolean closeDetectDetail) {
        isCloseDetectDetail = closeDetectDetail;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public static final class Builder {
        private String accessKey;
        private String account;
        private boolean isCloseDetectDetail;

        private Context context;
        private String url;
        private boolean isDebug;
        private boolean isCustomCamera;
        private int quality;
        private String sfaJsPath;

        /**
         * Stores the application context, so a null context throws here. Defaults: debug off,
         * quality 100, stock camera, sfaJsPath = filesDir + "/kxai".
         */
        public Builder(Context context) {
            this.context = context.getApplicationContext();
            //默认初始化参数
            this.isDebug = false;
            this.quality = 100;
            this.isCustomCamera = false;
            this.sfaJsPath = this.context.getFilesDir().getPath() + H5_PATH_DETAIL;
            this.url = "https://api.vendor.example";
        }

        public Builder accessKey(String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        public Builder account(String account) {
            this.account = account;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder isDebug(boolean isDebug) {
            this.isDebug = isDebug;
            return this;
        }

        public Builder isCustomCamera(boolean isCustomCamera) {
            this.isCustomCamera = isCustomCamera;
            return this;
        }

        public Builder quality(int quality) {
            this.quality = quality;
            return this;
        }

        public Builder sfaJsPath(String sfaJsPath) {
            // Appends "/kxai" to the given base, so "/data/x" becomes "/data/x/kxai".
            // Config.setSfaJsPath stores its argument unchanged.
            this.sfaJsPath = sfaJsPath + H5_PATH_DETAIL;
            return this;
        }

        public Builder isCloseDetectDetail(boolean isCloseDetectDetail) {
            this.isCloseDetectDetail = isCloseDetectDetail;
            return this;
        }

        public Config build() {
            // Empty credentials are only logged and a Config is still built; getAccessKey and
            // getAccount may then still find values saved earlier.
            if (TextUtils.isEmpty(this.accessKey)) {
                LogUtils.e("accessKey is empty");
            }
            if (TextUtils.isEmpty(this.account)) {
                LogUtils.e("account is empty");
            }
            return new Config(this);
        }
    }
}
