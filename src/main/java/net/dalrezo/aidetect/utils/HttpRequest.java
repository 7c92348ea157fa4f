/*
 * Sends POST and GET requests on the shared ThreadPool and returns at once; the result arrives
 * later through the callback. Each request sets the caller's headers, disables caching and uses
 * 5-second connect and read timeouts. The whole body is read into memory only when the status is
 * exactly 200. Every other status and every thrown exception goes to onFailure, and both outcomes
 * pass through MainThread.postIfNeed rather than being called directly on the worker thread.
 */
package net.dalrezo.aidetect.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import net.dalrezo.aidetect.interfaces.HttpRequestCallback;

public class HttpRequest {
    /**
     * 发送post请求
     *
     * @param url     请求的路径
     * @param body   发送的数据
     * @param callback 回调接口
     */
    public static void postRequest(final Map<String,String> header, final String url, final String body, final HttpRequestCallback<String> callback) {
        // The request runs on a pool worker because Android throws NetworkOnMainThreadException
        // for network calls on the main thread. It may wait in the pool queue while all three
        // workers are busy.
        ThreadPool.getInstant().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL requestUrl = new URL(url);
                    //打开连接
                    HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
                    //设置请求头
                    Set<Map.Entry<String,String>> sets = header.entrySet();
                    // header must be non-null here, since entrySet is called on it without the
                    // check that getRequest makes.
                    for(Map.Entry<String,String> set:sets){
                        connection.setRequestProperty(set.getKey(),set.getValue());
                    }
                    connection.setDoInput(true);
                    //请求的输出流
                    connection.setDoOutput(true);
                    //设置缓存为false
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    //连接超时
                    connection.setConnectTimeout(5000);
                    //读取超时
                    connection.setReadTimeout(5000);
                    // getOutputStream opens the connection, so the body is sent here and the later
                    // connect() has no further effect. getBytes uses the platform default charset,
                    // and body must not be null.
                    connection.getOutputStream().write(body.getBytes());
                    //发送数据
                    connection.connect();
                    //获取状态码
                    int responseCode = connection.getResponseCode();
                    // Only 200 counts as success; 201 or 204, for example, reach onFailure with
                    // the code in the message.
                    if (responseCode == 200) {
                        // 以流的形式读取数据
                        InputStream inputStream = connection.getInputStream();
                        byte[] bytes = new byte[1024 * 10];
                        int len = -1;
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        // read returns -1 at end of stream. The 10 KB buffer only sets the chunk
                        // size, while the ByteArrayOutputStream grows to hold the whole body.
                        while ((len = inputStream.read(bytes)) > -1) {
                            outputStream.write(bytes, 0, len);
                        }
                        //获取到的结果
                        String result = outputStream.toString();
                        // toString above decodes with the platform default charset, and the
                        // callback is scheduled only after both streams are closed.
                        outputStream.close();
                        inputStream.close();
                        onResponse(callback, result);
                    } else {
                        //HTTP响应异常
                        onFailure(callback, new Exception("HTTP响应异常:" + responseCode));
                    }
                } catch (Exception e) {
                    // Malformed URLs, unknown hosts, timeouts after 5000 ms and I/O errors all
                    // arrive here and are passed to the callback.
                    onFailure(callback, e);
                }

            }
        });
    }

    /**
     * 发送get请求
     *
     * @param url     请求的路径
     * @param callback 回调接口
     */
    public static void getRequest(final Map<String,String> header, final String url, final HttpRequestCallback<String> callback) {
        ThreadPool.getInstant().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL requestUrl = new URL(url);
                    //打开连接
                    HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
                    //设置请求头
                    if(header != null && header.size() > 0){
                        // A null or empty header map simply sends no custom headers.
                        Set<Map.Entry<String,String>> sets = header.entrySet();
                        for(Map.Entry<String,String> set:sets){
                            connection.setRequestProperty(set.getKey(),set.getValue());
                        }
                    }
                    connection.setDoInput(true);
                    //请求的输出流: none, since an output stream turns GET into POST
                    connection.setDoOutput(false);
                    //设置缓存为false
                    connection.setUseCaches(false);
                    // No body is written for GET, so the request goes out at connect().
                    connection.setRequestMethod("GET");
                    //连接超时
                    connection.setConnectTimeout(5000);
                    //读取超时
                    connection.setReadTimeout(5000);
                    //发送数据
                    connection.connect();
                    //获取状态码
                    int responseCode = connection.getResponseCode();
                    if (responseCode == 200) {
                        // 以流的形式读取数据
                        InputStream inputStream = connection.getInputStream();
                        byte[] bytes = new byte[1024 * 10];
                        int len = -1;
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        while ((len = inputStream.read(bytes)) > -1) {
                            outputStream.write(bytes, 0, len);
                        }
                        //获取到的结果
                        String result = outputStream.toString();
                        outputStream.close();
                        inputStream.close();
                        onResponse(callback, result);
                    } else {
                        //HTTP响应异常
                        onFailure(callback, new Exception("HTTP响应异常:" + responseCode));
                    }
                } catch (Exception e) {
                    onFailure(callback, e);
                }

            }
        });
    }


    /**
     * callback must be non-null. It and msg are captured by the anonymous MainThreadCallback and
     * handed to MainThread.postIfNeed, which decides where onResponse runs.
     */
    private static void onResponse(final HttpRequestCallback<String> callback, final  String msg){
        MainThread.postIfNeed(new MainThread.MainThreadCallback() {
            @Override
            public void handler() {
                callback.onResponse(msg);
            }
        });
    }

    /**
     * Errors take the same path: either the HTTP status wrapped in a new Exception or the caught
     * exception unchanged.
     */
    private static void onFailure(final HttpRequestCallback<String> callback, final  Exception e){
        MainThread.postIfNeed(new MainThread.MainThreadCallback() {
            @Override
            public void handler() {
                callback.onFailure(e);
            }
        });
    }
}
