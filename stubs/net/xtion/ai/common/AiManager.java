/*
 * REPLACEMENT for the AI vendor's client (net.xtion.ai), which no registry serves, with the calls
 * API makes. Each call POSTs its request as JSON to <Auth url>/<call name>, with the access key
 * and account in the headers "accessKey" and "account", and returns the response body; the caller
 * runs it off the main thread and reads the {"status","data"} envelope itself.
 */
package net.xtion.ai.common;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.xtion.ai.reqt.ImageCompareRequest;
import net.xtion.ai.reqt.ImageDetailRequest;
import net.xtion.ai.reqt.ImageMergeRequest;
import net.xtion.ai.reqt.OcrRequest;

public class AiManager {
    private static final int TIMEOUT_MS = 15000;

    public static AiManager post() {
        return new AiManager();
    }

    public String shelfSyncDetect(Auth auth, String account, ImageDetailRequest request) throws IOException {
        return send(auth, account, "shelfSyncDetect", request);
    }

    public String freezerSyncDetect(Auth auth, String account, ImageDetailRequest request) throws IOException {
        return send(auth, account, "freezerSyncDetect", request);
    }

    public String waterHeapSyncDetect(Auth auth, String account, ImageDetailRequest request) throws IOException {
        return send(auth, account, "waterHeapSyncDetect", request);
    }

    public String findSkuResult(Auth auth, String account, Map<String, Object> query) throws IOException {
        return send(auth, account, "findSkuResult", query);
    }

    public String fakePhoto(Auth auth, String account, OcrRequest request) throws IOException {
        return send(auth, account, "fakePhoto", request);
    }

    public String storeHeadAccurateOcrDetect(Auth auth, String account, OcrRequest request) throws IOException {
        return send(auth, account, "storeHeadAccurateOcrDetect", request);
    }

    public String imageCompareUniversalVersion(Auth auth, String account, ImageCompareRequest request) throws IOException {
        return send(auth, account, "imageCompareUniversalVersion", request);
    }

    public String mergeImage(Auth auth, String account, ImageMergeRequest request) throws IOException {
        return send(auth, account, "mergeImage", request);
    }

    private String send(Auth auth, String account, String path, Object request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(auth.url + "/" + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("accessKey", auth.accessKey == null ? "" : auth.accessKey);
            connection.setRequestProperty("account", account == null ? "" : account);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new Gson().toJson(request).getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
