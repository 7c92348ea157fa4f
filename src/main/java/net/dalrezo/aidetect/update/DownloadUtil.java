/*
 * Downloads a URL into a directory with OkHttp, without blocking the caller. The saved file is
 * named after the URL's last path segment. Progress, the saved path or the failure are reported to
 * the listener. All listener calls run on OkHttp's callback thread, not the UI thread, and each
 * call builds its own OkHttpClient.
 */
package net.dalrezo.aidetect.update;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.dalrezo.aidetect.interfaces.OnDownloadListener;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadUtil {
    /**
     * listener must be non-null, because every outcome calls it without a check.
     */
    public static void download(final String url,
                                final String saveDir,
                                final OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Covers failures before any response, such as a connection error or timeout.
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    // The directory is prepared before anything is read, so a bad path fails
                    // before the body is consumed.
                    String savePath = isExistDir(saveDir);
                    is = response.body().byteStream();
                    // An error status carries an error page, not the file
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP响应异常:" + response.code());
                    }
                    // contentLength is -1 when the server sends no length.
                    long total = response.body().contentLength();
                    // FileOutputStream overwrites any existing file with the same name.
                    File file = new File(savePath, getNameFromUrl(url));
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        // Progress is a whole percent; for example, 1024 of 4096 bytes gives 25.
                        sum += len;
                        // An unknown length (-1) reports 0
                        int progress = total > 0 ? (int) (sum * 1.0f / total * 100) : 0;
                        //下载中
                        listener.onDownloading(progress);
                    }
                    fos.flush();
                    //下载完成
                    listener.onDownloadSuccess(file.getPath());
                } catch (Exception e) {
                    // Any failure here, including a non-success status or a missing body, is
                    // reported as failed, and success is then never reported.
                    listener.onDownloadFailed(e);
                } finally {
                    // Both streams are closed quietly on every path, and errors from closing them
                    // are dropped.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * 判断下载目录是否存在，返回其绝对路径
     */
    private static String isExistDir(String saveDir) throws IOException {
        File downloadFile = new File(saveDir);
        // mkdirs returns false when the directory already exists; in that case createNewFile
        // leaves the existing path unchanged.
        if (!downloadFile.mkdirs()) {
            downloadFile.createNewFile();
        }
        String savePath = downloadFile.getAbsolutePath();
        return savePath;
    }

    /**
     * 从下载连接中解析出文件名
     */
    @NonNull
    private static String getNameFromUrl(String url) {
        // For example, "a/b/app.zip" gives "app.zip". A URL with no slash is used whole, and any
        // query string stays part of the name.
        return url.substring(url.lastIndexOf("/") + 1);
    }
}
