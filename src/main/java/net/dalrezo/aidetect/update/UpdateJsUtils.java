/*
 * Checks a server for a newer version of the bundled web page package and installs it.
 * requestAndUpdates posts with token headers and finds the first response key containing "data".
 * It parses that entry's "sdk" string as JSON and passes each "sfa-app" entry to updateJs.
 * updateJs downloads only when the version beats the stored "js_sdk_versioncode". It unzips beside
 * the installed "review" folder, swaps the new folder in, and stores the new version. Failures go
 * to jsUpdateFail on the network thread.
 */
package net.dalrezo.aidetect.update;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;

import net.dalrezo.aidetect.R;
import net.dalrezo.aidetect.XwAiSdk;
import net.dalrezo.aidetect.interfaces.HttpRequestCallback;
import net.dalrezo.aidetect.interfaces.OnDownloadListener;
import net.dalrezo.aidetect.interfaces.UpdateListener;
import net.dalrezo.aidetect.utils.HttpRequest;
import net.dalrezo.aidetect.utils.LogUtils;
import net.dalrezo.aidetect.utils.SPUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateJsUtils {
    /**
     * updateListener may be null, and every callback checks it first.
     */
    public static void requestAndUpdates(@NonNull final Context context, @NonNull String token, @NonNull String url, @Nullable final UpdateListener updateListener) {
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json; charset=utf-8");
        headerMap.put("clientTypeCode", "3");
        headerMap.put("token", token);
        // The request is posted with an empty body; only the headers identify the caller.
        HttpRequest.postRequest(headerMap, url, "", new HttpRequestCallback<String>() {
            @Override
            public void onFailure(Exception e) {
                LogUtils.e(e.toString());
                if (updateListener != null) {
                    updateListener.jsUpdateFail(e.toString());
                }
            }

            @Override
            public void onResponse(String result) {
                try {
                    JSONObject responseObj = new JSONObject(result);
                    Iterator<String> it = responseObj.keys();
                    while (it.hasNext()) {
                        String keyStr = it.next();
                        // This is a substring match, so the first key whose name contains "data"
                        // is used; the break below stops the loop after that key.
                        if (keyStr.contains("data")) {
                            JSONObject dataObj = responseObj.getJSONObject(keyStr);
                            // "sdk" holds JSON as a string, so it is parsed a second time; missing
                            // keys throw JSONException, which the catch below reports.
                            String sdkStr = dataObj.getString("sdk");
                            JSONObject sdkObj = new JSONObject(sdkStr);
                            JSONArray dataArray = sdkObj.getJSONArray("data");
                            if (dataArray != null) {
                                int dataLength = dataArray.length();
                                for (int i = 0; i < dataLength; i++) {
                                    JSONObject jsObj = dataArray.getJSONObject(i);
                                    String jsName = jsObj.getString("name");
                                    // Each matching entry starts its own update, so duplicate
                                    // entries start several downloads.
                                    if (TextUtils.equals("sfa-app", jsName)) {
                                        int versioncode = jsObj.getInt("versioncode");
                                        String jsUrl = jsObj.getString("url");
                                        updateJs(context, versioncode, jsUrl, XwAiSdk.getInstance().getConfig().getSfaJsPath(), updateListener);
                                    }
                                }
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Malformed JSON ends the walk and is reported as a failure.
                    LogUtils.e(e.toString());
                    if (updateListener != null) {
                        updateListener.jsUpdateFail(e.toString());
                    }
                }
            }
        });
    }


    /**
     * 下载解压更新js文件
     *
     * @param newVersion 新版本号，不大于当前版本时不更新
     * @param jsUrl      js远程下载地址
     */
    public static void updateJs(@NonNull Context context, final int newVersion, @NonNull final String jsUrl, final String jsPath, @Nullable final UpdateListener listener) {
        // A null or empty URL is reported at once and nothing is downloaded.
        if (TextUtils.isEmpty(jsUrl)) {
            if (listener != null) {
                listener.jsUpdateFail(context.getString(R.string.ai_js_update_error_download_url_null));
            }
            LogUtils.e(context.getString(R.string.ai_js_update_error_download_url_null));
            return;
        }
        int currVersion = SPUtils.getInstance(context).getInt("js_sdk_versioncode", 0);
        // Returns without any listener callback; for example, stored version 3 and new version 3
        // does nothing.
        if (newVersion <= currVersion) {
            LogUtils.e(context.getString(R.string.ai_js_update_error_current_new_version));
            return;
        }
        // These callbacks run on the download thread.
        DownloadUtil.download(jsUrl, jsPath, new OnDownloadListener() {
            @Override
            public void onDownloadSuccess(String filePath) {
                try {
                    File zipFile = new File(filePath);
                    // When the downloaded file is missing, nothing is installed and no version is
                    // stored, but jsUpdateComplete still fires below.
                    if (zipFile.exists()) {
                        File file = new File(jsPath + "/review");
                        // Unzipped beside the installed page, which is replaced only by a good archive
                        File unzipDir = new File(jsPath + "/review_update");
                        // The staging folder is emptied first, so files left by an earlier failed
                        // attempt are not mixed with the new archive.
                        FileUtils.deleteAllInDir(unzipDir);
                        List<File> fileList = ZipUtils.unzipFile(zipFile, unzipDir);
                        // An archive that yields no files throws, and the installed page is kept.
                        if (fileList.size() > 0) {
                            // The old page is emptied and removed only after a successful unzip,
                            // so the rename can take its name.
                            FileUtils.deleteAllInDir(file);
                            file.delete();
                            // If the rename fails, the old page has already been removed.
                            if (!unzipDir.renameTo(file)) {
                                throw new IOException("cannot install " + unzipDir);
                            }
                            // The version is stored only after the swap, so a failed attempt is
                            // retried on the next check.
                            SPUtils.getInstance(context).put("js_sdk_versioncode", newVersion);
                        } else {
                            throw new ZipException("no files in " + zipFile.getName());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.jsUpdateFail(e.toString());
                    }
                    // Returns so that completion is not also reported after a failure.
                    return;
                }
                if (listener != null) {
                    listener.jsUpdateComplete();
                }
            }

            @Override
            public void onDownloading(int progress) {
                if (listener != null) {
                    // Progress runs from 0 to 100, or stays 0 when the size is unknown.
                    listener.jsDownloadProcess(progress);
                }
            }

            @Override
            public void onDownloadFailed(Exception e) {
                LogUtils.e(e.toString());
                if (listener != null) {
                    listener.jsUpdateFail(e.toString());
                }
            }
        });
    }
}
