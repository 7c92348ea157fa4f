/*
 * Wraps the AiManager detection and image services. Each method builds a request and runs it
 * synchronously on a ThreadPool worker, using a freshly built Auth and the configured account. The
 * response body then goes to onResponseDealWith, which switches to the main thread, checks the
 * status field and unwraps data. Server results and server-side errors both reach the
 * HttpRequestCallback on the main thread. Exceptions thrown while building or sending are caught
 * on the worker and also posted to the main thread as onFailure. Several methods add originUrl and
 * type to the returned object before turning it into a string.
 */
package net.dalrezo.aidetect;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.xtion.ai.bean.Location;
import net.xtion.ai.common.AiManager;
import net.xtion.ai.common.Auth;
import net.xtion.ai.reqt.ImageCompareRequest;
import net.xtion.ai.reqt.ImageDetailRequest;
import net.xtion.ai.reqt.ImageMergeRequest;
import net.xtion.ai.reqt.OcrRequest;
import net.dalrezo.aidetect.interfaces.CompletionCallback;
import net.dalrezo.aidetect.interfaces.HttpRequestCallback;
import net.dalrezo.aidetect.utils.LogUtils;
import net.dalrezo.aidetect.utils.MainThread;
import net.dalrezo.aidetect.utils.ThreadPool;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless; every method is static and package-private, so only code in this package can call it.
 */
public class API {

    /**
     * Expects a body like {"status":1,"data":...}. Status 1 passes data through an unchecked cast
     * to T. If data's actual type doesn't match the handler's parameter type, the
     * ClassCastException raised on entering the handler is caught below and reported as an error.
     * Example: {"status":0,"data":{"errorMsg":"quota"}} reports "quota".
     */
    private static <T> void onResponseDealWith(final String bodyString, final CompletionCallback<T> completion) {
        MainThread.postIfNeed(new MainThread.MainThreadCallback() {
            @Override
            public void handler() {
                try {
                    JSONObject jsonObject = new JSONObject(bodyString);
                    // getInt and get throw JSONException when status or data is missing, even on
                    // success, which sends control to the catch.
                    int status = jsonObject.getInt("status");
                    Object resultData = jsonObject.get("data");
                    if (status != 1) {
                        // optString returns "" for a missing key, so a missing or empty errorMsg
                        // falls back to the generic text; data that isn't an object, such as JSON
                        // null, also gets the generic text.
                        if (resultData instanceof JSONObject) {
                            String errorMsg = ((JSONObject) resultData).optString("errorMsg");
                            if (errorMsg.equals("")) {
                                errorMsg = "请求异常";
                            }
                            LogUtils.e(errorMsg);
                            completion.handler(null, new Exception(errorMsg));
                        } else {
                            LogUtils.e("请求异常");
                            completion.handler(null, new Exception("请求异常"));
                        }
                        return;
                    }
                    completion.handler((T) resultData, null);
                } catch (Exception e) {
                    LogUtils.e(e.getMessage());
                    completion.handler(null, new Exception(e.getMessage()));
                }
            }
        });
    }

    /**
     * Built anew on every call from the current config, so a changed url or access key applies to
     * the next request.
     */
    private static Auth getAuth() {
        return Auth.create(XwAiSdk.getInstance().getConfig().getUrl(), XwAiSdk.getInstance().getConfig().getAccessKey());
    }

    static void shelfDetect(final String type, final String imageURL, final String identityId, final HttpRequestCallback<String> completion) {
        ThreadPool.getInstant().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The image URL and identityId are the only request fields set here.
                    ImageDetailRequest imageDetailRequest = new ImageDetailRequest(imageURL);
                    imageDetailRequest.setIdentityId(identityId);
                    // The AiManager call blocks this worker until it returns the body string; the
                    // handler passed here then runs on the main thread.
                    onResponseDealWith(AiManager.post().shelfSyncDetect(getAuth(), XwAiSdk.getInstance().getConfig().getAccount(), imageDetailRequest), new CompletionCallback<JSONObject>() {
                        @Override
                        public void handler(JSONObject resultData, Exception e) {
                            if (e != null) {
                                completion.onFailure(e);
                                return;
                            }
                            try {
                                // Mutates the parsed data object, echoing the request URL and the
                                // caller's type, before serialising it.
                                resultData.put("originUrl", imageURL);
                                resultData.put("type", type);
                                String responseString = resultData.toString();
                                completion.onResponse(responseString);
                            } catch (Exception e2) {
                                completion.onFailure(e2);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Exceptions from building or sending the request are posted to the main
                    // thread, matching where server results arrive.
                    MainThread.postIfNeed(new MainThread.MainThreadCallback() {
                        @Override
                        public void handler() {
                            completion.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow as shelfDetect but calls freezerSyncDetect.
     */
    static void freezerDetect(final String type, final String imageURL, final String identityId, final HttpRequestCallback<String> completion) {
        ThreadPool.getInstant().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ImageDetailRequest imageDetailRequest = new ImageDetailRequest(imageURL);
                    imageDetailRequest.setIdentityId(identityId);
                    // Blocks the worker until the body string returns; parsing and the handler run
                    // on the main thread.
                    onResponseDealWith(AiManager.post().freezerSyncDetect(getAuth(), XwAiSdk.getInstance().getConfig().getAccount(), imageDetailRequest), new CompletionCallback<JSONObject>() {
                        @Override
                        public void handler(JSONObject resultData, Exception e) {
                            if (e != null) {
                                completion.onFailure(e);
                                return;
                            }
                            try {
                                resultData.put("originUrl", imageURL);
                                resultData.put("type", type);
                                String responseString = resultData.toString();
                                completion.onResponse(responseString);
                            } catch (Exception e2) {
                                completion.onFailure(e2);
                            }
                        }
                    });
                } catch (final Exception e) {
                    MainThread.postIfNeed(new MainThread.MainThreadCallback() {
                        @Override
                        public void handler() {
                            completion.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Takes no type argument; the returned object is always tagged "waterheap".
     */
    static void waterHeapDetect(final String imageURL, final String identityId, final HttpRequestCallback<String> completion) {
        ThreadPool.getInstant().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ImageDetailRequest imageDetailRequest = new ImageDetailRequest(imageURL);
                    imageDetailRequest.setIdentityId(identityId);
                    onResponseDealWith(AiManager.post().waterHeapSyncDetect(getAuth(), XwAiSdk.getInstance().getConfig().getAccount(), imageDetailRequest), new CompletionCallback<JSONObject>() {
                        @Override
                        public void handler(JSONObject resultData, Exception e) {
                            if (e != null) {
                                completion.onFailure(e);
                                return;
                            }
                            try {
                                resultData.put("originUrl", imageURL);
                                resultData.put("type", "waterheap");
                                String responseString = resultData.toString();
                                completion.onResponse(responseString);
                            } catch (Exception e2) {
                                completion.onFailure(e2);
                            }
                        }
                    });
                } catch (final Exception e) {
                    MainThread.postIfNeed(new MainThread.MainThreadCallback() {
                        @Override
                        public void handler() {
                            completion.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Looks up an earlier result by identityId alone; imageURL and type aren't sent and are only
     * copied into the returned object.
     */
    static void findSKUResult(final String type, final String imageURL, String identityId, final HttpRequestCallback<String> completion) {
        ThreadPool.getInstant().execute(new Runnable() {
            @Override
            public void run() {
                // Capacity 1 for the single identityId entry.
                Map<String, Object> map = new HashMap<>(1);
                map.put("identityId", identityId);
                try {
                    onResponseDealWith(AiManager.post().findSkuResult(getAuth(), XwAiSdk.getInstance().getConfig().getAccount(), map), new CompletionCallback<JSONArray>() {
                        @Override
                        public void handler(JSONArray resultData, Exception e) {
                            if (e != null) {
                                completion.onFailure(e);
                                return;
                            }
                            try {
                                JSONObject jsonObject = null;
                                // Only the first element is used, and its resultData field holds
                                // JSON text that is parsed again. An empty array yields
                                // onResponse(""). A missing resultData makes optString return "",
                                // whose parse fails into onFailure.
                                if (resultData.length() > 0) {
                                    JSONObject tempJSONObject = resultData.getJSONObject(0);
                                    String resultDataString = tempJSONObject.optString("resultData");
                                    jsonObject = new JSONObject(resultDataString);
                                    jsonObject.put("originUrl", imageURL);
                                    jsonObject.put("type", type);
                                }
                                completion.onResponse(jsonObject != null ? jsonObject.toString() : "");
                            } catch (Exception e1) {
                                completion.onFailure(e1);
                            }
                        }
                    });
                } catch (final Exception e) {
                    MainThread.postIfNeed(new MainThread.MainThreadCallback() {
                        @Override
                        public void handler() {
                            completion.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * data must be a JSON boolean so that the cast to Boolean holds; any other type comes back
     * through onFailure by way of onResponseDealWith's catch.
     */
    static void fakePhoto(final String imageURL, final HttpRequestCallback<Boolean> completion) {
        ThreadPool.getInstant().execute(new Runnable() {
            @Override
            public void run() {
                // For this check the OcrRequest carries only the image URL.
                OcrRequest ocrRequest = new OcrRequest();
                ocrRequest.setUrl(imageURL);
                try {
                    onResponseDealWith(AiManager.post().fakePhoto(getAuth(), XwAiSdk.getInstance().getConfig().getAccount(), ocrRequest), new CompletionCallback<Boolean>() {
                        @Override
                        public void handler(Boolean resultData, Exception e) {
                            if (e != null) {
                                completion.onFailure(e);
                                return;
                            }
                            try {
                                completion.onResponse(resultData);
                            } catch (Exception e1) {
                                completion.onFailure(e1);
                            }
                        }
                    });
                } catch (final Exception e) {
                    MainThread.postIfNeed(new MainThread.MainThreadCallback() {
                        @Override
                        public void handler() {
                            completion.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * storeName is sent as a request option; location may be null and is passed through as given.
     */
    static void storeHeadAccurateOcrDetect(final String imageUrl, final String storeName, @Nullable final Location location, final HttpRequestCallback<String> completion) {
        ThreadPool.getInstant().execute(new Runnable() {
            @Override
            public void run() {
                OcrRequest ocrRequest = new OcrRequest();
                ocrRequest.setUrl(imageUrl);
                ocrRequest.addOption("storeName", storeName);
                ocrRequest.setLocation(location);
                try {
                    onResponseDealWith(AiManager.post().storeHeadAccurateOcrDetect(getAuth(), XwAiSdk.getInstance().getConfig().getAccount(), ocrRequest), new CompletionCallback<JSONObject>() {
                        @Override
                        public void handler(JSONObject jsonObject, Exception e) {
                            if (e != null) {
                                completion.onFailure(e);
                                return;
                            }
                            try {
                                // The result object is returned serialised, without added keys.
                                completion.onResponse(jsonObject.toString());
                            } catch (Exception e2) {
                                completion.onFailure(e2);
                            }
                        }
                    });

                } catch (final Exception e) {
                    MainThread.postIfNeed(new MainThread.MainThreadCallback() {
                        @Override
                        public void handler() {
                            completion.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * baseUrl may be null; the comparison result is expected as a JSON array and returned
     * serialised.
     */
    static void imageCompare(@Nullable final String baseUrl, final List<String> urls, final HttpRequestCallback<String> completion) {
        ThreadPool.getInstant().execute(new Runnable() {
            @Override
            public void run() {
                ImageCompareRequest imageCompareRequest = new ImageCompareRequest();
                imageCompareRequest.setBaseUrl(baseUrl);
                imageCompareRequest.setUrls(urls);
                try {
                    onResponseDealWith(AiManager.post().imageCompareUniversalVersion(getAuth(), XwAiSdk.getInstance().getConfig().getAccount(), imageCompareRequest), new CompletionCallback<JSONArray>() {
                        @Override
                        public void handler(JSONArray jsonArray, Exception e) {
                            if (e != null) {
                                completion.onFailure(e);
                                return;
                            }
                            try {
                                completion.onResponse(jsonArray.toString());
                            } catch (Exception e2) {
                                completion.onFailure(e2);
                            }
                        }
                    });
                } catch (final Exception e) {
                    MainThread.postIfNeed(new MainThread.MainThreadCallback() {
                        @Override
                        public void handler() {
                            completion.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Image URLs are added one by one in list order; data is expected to be a string and is
     * returned as is.
     */
    static void mergeImage(final List<String> urlList, final HttpRequestCallback<String> completion) {
        ThreadPool.getInstant().execute(new Runnable() {
            @Override
            public void run() {
                ImageMergeRequest imageMergeRequest = new ImageMergeRequest();
                // Each list entry becomes one image URL on the merge request, in the order given.
                for (String url : urlList) {
                    imageMergeRequest.addImageUrl(url);
                }
                try {
                    onResponseDealWith(AiManager.post().mergeImage(getAuth(), XwAiSdk.getInstance().getConfig().getAccount(), imageMergeRequest), new CompletionCallback<String>() {
                        @Override
                        public void handler(String resultData, Exception e) {
                            if (e != null) {
                                completion.onFailure(e);
                                return;
                            }
                            try {
                                completion.onResponse(resultData);
                            } catch (Exception e2) {
                                completion.onFailure(e2);
                            }
                        }
                    });
                } catch (final Exception e) {
                    MainThread.postIfNeed(new MainThread.MainThreadCallback() {
                        @Override
                        public void handler() {
                            completion.onFailure(e);
                        }
                    });
                }
            }
        });

    }


}
