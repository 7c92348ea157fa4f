/*
 * Runs the photo-to-detection flows. Each public entry point opens the camera through
 * PhotoService. Some of them only hand back the photo path, and the others run a pipeline. A
 * pipeline decodes and recompresses the photo on a ThreadPool worker, asks the caller's callback
 * to upload it, and sends the returned URL to BizRequest for detection. Between steps it moves
 * back to the main thread through MainThread.postIfNeed. A progress view taken from the callback
 * is dismissed before any result is reported, and SKU results can be shown in ReviewActivity,
 * whose static callback supplies the reviewer's verdict to the final completion handler.
 */
package net.dalrezo.aidetect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.List;
import java.util.UUID;

import net.xtion.ai.bean.Location;
import net.dalrezo.aidetect.bean.AIDetectResult;
import net.dalrezo.aidetect.bean.JsResultBean;
import net.dalrezo.aidetect.interfaces.AIDetectCallback;
import net.dalrezo.aidetect.interfaces.AIDetectCallback2;
import net.dalrezo.aidetect.interfaces.AIFakeDetectCallback;
import net.dalrezo.aidetect.interfaces.HttpRequestCallback;
import net.dalrezo.aidetect.interfaces.PhotoCallback;
import net.dalrezo.aidetect.interfaces.PhotosLocationCallback;
import net.dalrezo.aidetect.interfaces.ServerDetectCallback;
import net.dalrezo.aidetect.ui.ReviewActivity;
import net.dalrezo.aidetect.utils.DecodeImage;
import net.dalrezo.aidetect.utils.LogUtils;
import net.dalrezo.aidetect.utils.MainThread;
import net.dalrezo.aidetect.utils.ThreadPool;
import net.dalrezo.aidetect.utils.compressimage.CompressImage;
import net.dalrezo.aidetect.utils.compressimage.CompressOption;
import net.dalrezo.aidetect.utils.photo.PhotoService;
import net.dalrezo.aidetect.utils.photo.camera.CameraCallback;
import net.dalrezo.aidetect.utils.photo.camera.CameraListCallback;
import net.dalrezo.aidetect.utils.photo.util.FileUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state of its own; everything a later step needs, such as progressView, finalNewPath and
 * imageURL, travels in captured final locals of the nested callbacks.
 */
public class AIDetect {

    /**
     * Shared camera, compress, upload and detect pipeline behind the first skuDetect overload;
     * serverDetectCallback chooses which detection request runs on the uploaded URL. Each failure
     * path dismisses the progress view before calling completionHandler with a null result.
     */
    private static void prepareDetect(final Activity activity, final AIDetectCallback aiDetectCallback, final String identityId, final String waterTempString, final ServerDetectCallback serverDetectCallback) {
        // The photo file is named after identityId, e.g. identityId "A17" gives "A17.jpg", so
        // repeated detections with the same id write to the same file name.
        final String name = identityId + ".jpg";
        PhotoService.openCamera(activity, XwAiSdk.getInstance().getConfig().isCustomCamera(), name, false, new CameraCallback() {
            @Override
            public void didFinishTakingPhoto(String filePath, Location location) {
                // Opened before any background work starts and passed back as an opaque Object, so
                // the callback implementation decides what kind of view it is.
                final Object progressView = aiDetectCallback.presentProgressView(activity);
                ThreadPool.getInstant().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Since name already equals identityId + ".jpg", this replace returns the
                        // path unchanged and the compressed image overwrites the captured photo in
                        // place.
                        final String finalNewPath = filePath.replace(name, identityId + ".jpg");
                        // Tries an orientation-corrected decode first and falls back to a plain
                        // decode of the same file when that returns null.
                        Bitmap bm = DecodeImage.autoRotationBitmap(filePath);
                        if (bm == null) {
                            bm = DecodeImage.fromFile(filePath);
                        }
                        // Keeps the full decoded width and height, so only the configured quality
                        // changes the output size. A photo that can't be decoded fails as well.
                        boolean result = bm != null && CompressImage.compressBitmapToFile(bm, finalNewPath, new CompressOption.SizeRatio(bm.getWidth(), bm.getHeight(), XwAiSdk.getInstance().getConfig().getQuality()));
                        if (!result) {
                            // This code runs on a pool worker, so the failure report is posted to
                            // the main thread before touching the progress view.
                            MainThread.postIfNeed(new MainThread.MainThreadCallback() {
                                @Override
                                public void handler() {
                                    aiDetectCallback.dismissProgressView(progressView);
                                    aiDetectCallback.completionHandler(null, new Exception("压缩图片出错"));
                                }
                            });
                            return;
                        }
                        // startUploadImage is called from the worker thread; its FinishUploadImage
                        // may be invoked from any thread because the handler re-posts through
                        // postIfNeed.
                        aiDetectCallback.startUploadImage(finalNewPath, identityId, new AIDetectCallback.FinishUploadImage() {
                            @Override
                            public void handler(final String imageURL, Exception e) {
                                MainThread.postIfNeed(new MainThread.MainThreadCallback() {
                                    @Override
                                    public void handler() {
                                        if (e != null) {
                                            aiDetectCallback.dismissProgressView(progressView);
                                            aiDetectCallback.completionHandler(null, e);
                                            return;
                                        }
                                        // The detection request starts on the main thread once the
                                        // upload has produced a URL; this identityId is the one
                                        // passed back to the ServerDetectCallback.
                                        serverDetectCallback.startServerDetect(imageURL, identityId, new ServerDetectCallback.FinishServerDetect() {
                                            @Override
                                            public void handler(final String resultData, Exception e) {
                                                MainThread.postIfNeed(new MainThread.MainThreadCallback() {
                                                    @Override
                                                    public void handler() {
                                                        if (e != null) {
                                                            aiDetectCallback.dismissProgressView(progressView);
                                                            aiDetectCallback.completionHandler(null, e);
                                                            return;
                                                        }
                                                        // The progress view closes before either the direct
                                                        // result or the review screen appears.
                                                        aiDetectCallback.dismissProgressView(progressView);
                                                        // The caller's hook may rewrite the raw response
                                                        // text; both branches below work from the rewritten
                                                        // text.
                                                        final String newResult = aiDetectCallback.modifyDisplayDetectResult(resultData);
                                                        // With detail closed, the caller receives the result
                                                        // at once and ReviewActivity is never opened.
                                                        if (XwAiSdk.getInstance().getConfig().isCloseDetectDetail()) {
                                                            AIDetectResult<String> aiDetectResult = new AIDetectResult<>(imageURL, finalNewPath, newResult, identityId);
                                                            aiDetectCallback.completionHandler(aiDetectResult, null);
                                                        } else {
                                                            String resultNewData;
                                                            try {
                                                                // The waterTmep key is added only to the copy shown
                                                                // in ReviewActivity; text that isn't a JSON object
                                                                // is shown unchanged.
                                                                JSONObject jsonObject = new JSONObject(newResult);
                                                                jsonObject.put("waterTmep", waterTempString);
                                                                resultNewData = jsonObject.toString();
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                                resultNewData = newResult;
                                                            }
                                                            Intent intent = new Intent(activity, ReviewActivity.class);
                                                            intent.putExtra("result", resultNewData);
                                                            activity.startActivity(intent);
                                                            // In this branch completion waits for ReviewActivity
                                                            // to call this static callback. The reported data is
                                                            // newResult without waterTmep, and a null
                                                            // jsResultBean leaves result and reason unset.
                                                            ReviewActivity.setCallback(new ReviewActivity.Callback() {
                                                                @Override
                                                                public void reviewActivityFinish(JsResultBean jsResultBean) {
                                                                    AIDetectResult<String> aiDetectResult = new AIDetectResult<>(imageURL, finalNewPath, newResult, identityId);
                                                                    if (jsResultBean != null) {
                                                                        aiDetectResult.setResult(jsResultBean.isResult());
                                                                        aiDetectResult.setReason(jsResultBean.getReason());
                                                                    }
                                                                    aiDetectCallback.completionHandler(aiDetectResult, null);
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });

            }
        });
    }
    /**
     * 获取相机拍摄的图片
     *
     * @param activity
     * @param photoCallback
     */
    public static void getCameraImg(Activity activity, final PhotoCallback<String> photoCallback) {
        // A random UUID name gives each capture its own file, unlike the identityId-based name in
        // prepareDetect.
        String name = UUID.randomUUID().toString() + ".jpg";
        // Passes false where getPhotoWithLocation passes true; the Location delivered to this
        // callback is ignored.
        PhotoService.openCamera(activity, XwAiSdk.getInstance().getConfig().isCustomCamera(), name, false, new CameraCallback() {
            @Override
            public void didFinishTakingPhoto(String filePath, Location location) {
                // Hands back the raw photo path with no decoding, compression or upload.
                photoCallback.callback(filePath);
            }
        });
    }

    /**
     * 获取相机拍摄的多张图片
     *
     * @param activity
     * @param photosCallback
     */
    public static void getCameraImgList(Activity activity, final PhotoCallback<List<String>> photosCallback) {
        // Multi-shot capture goes through openCameras, which takes neither the custom-camera
        // setting nor a file name.
        PhotoService.openCameras(activity, new CameraListCallback() {
            @Override
            public void didFinishTakingPhotos(List<String> imgList) {
                photosCallback.callback(imgList);
            }
        });
    }

    /**
     * sku检测
     *
     * @param activity
     * @param type
     * @param identityId
     * @param waterTempString
     * @param aiDetectCallback
     */
    public static void skuDetect(final Activity activity, final String type, String identityId, final String waterTempString, final AIDetectCallback aiDetectCallback) {
        // The anonymous ServerDetectCallback binds this call's type to BizRequest.skuDetect; the
        // identityId it receives is the one prepareDetect passes back, i.e. this method's own
        // argument.
        AIDetect.prepareDetect(activity, aiDetectCallback, identityId, waterTempString, new ServerDetectCallback() {
            @Override
            public void startServerDetect(final String imageURL, final String identityId, final FinishServerDetect finish) {
                BizRequest.skuDetect(type, imageURL, identityId, new HttpRequestCallback<String>() {
                    @Override
                    public void onFailure(Exception e) {
                        // Failures are logged and forwarded with a null result; prepareDetect
                        // posts them to the main thread.
                        LogUtils.e(e.toString());
                        finish.handler(null, e);
                    }

                    @Override
                    public void onResponse(String resultData) {
                        finish.handler(resultData, null);
                    }
                });
            }
        });
    }

    /**
     * 获取带地理位置的相机拍摄图片
     *
     * @param activity
     * @param photosLocationCallback
     */
    public static void getPhotoWithLocation(Activity activity, final PhotosLocationCallback photosLocationCallback) {
        String name = UUID.randomUUID().toString() + ".jpg";
        // The only camera flow here that passes true and forwards the Location given with the
        // photo.
        PhotoService.openCamera(activity, XwAiSdk.getInstance().getConfig().isCustomCamera(), name, true, new CameraCallback() {
            @Override
            public void didFinishTakingPhoto(String filePath, Location location) {
                photosLocationCallback.callback(filePath, location);
            }
        });
    }

    /**
     * sku 检测
     *
     * @param activity
     * @param type
     * @param imageURL
     * @param identityId
     * @param waterTempString
     * @param aiDetectCallback
     */

    public static void skuDetect(final Activity activity, final String type, final String filePath, final String imageURL, final String identityId, final boolean isFake, final String waterTempString, final AIDetectCallback2 aiDetectCallback) {
        // Shown on the caller's thread before the request starts and dismissed in both the failure
        // and the success path.
        final Object progressView = aiDetectCallback.presentProgressView(activity);
        BizRequest.skuDetect(type, imageURL, identityId, new HttpRequestCallback<String>() {
            @Override
            public void onFailure(Exception e) {
                LogUtils.e(e.toString());
                aiDetectCallback.dismissProgressView(progressView);
                aiDetectCallback.completionHandler(null, e);
            }

            @Override
            public void onResponse(String resultData) {
                aiDetectCallback.dismissProgressView(progressView);
                String resultNewData;
                try {
                    // Adds isFake and waterTmep for the review screen; unlike the first overload,
                    // the result reported later carries these added keys.
                    JSONObject jsonObject = new JSONObject(aiDetectCallback.modifyDisplayDetectResult(resultData));
                    jsonObject.put("isFake", isFake);
                    jsonObject.put("waterTmep", waterTempString);
                    resultNewData = jsonObject.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // When the hook's output isn't a JSON object, modifyDisplayDetectResult runs a
                    // second time here to produce the fallback text.
                    resultNewData = aiDetectCallback.modifyDisplayDetectResult(resultData);
                }
                Intent intent = new Intent(activity, ReviewActivity.class);
                intent.putExtra("result", resultNewData);
                activity.startActivity(intent);
                // Captured for the review callback, since resultNewData is assigned in two
                // branches and can't be captured directly.
                final String newResult = resultNewData;
                ReviewActivity.setCallback(new ReviewActivity.Callback() {
                    @Override
                    public void reviewActivityFinish(JsResultBean jsResultBean) {
                        // A null jsResultBean leaves result and reason unset on the reported
                        // result.
                        AIDetectResult<String> aiDetectResult = new AIDetectResult<>(imageURL, filePath, newResult, identityId);
                        if (jsResultBean != null) {
                            aiDetectResult.setResult(jsResultBean.isResult());
                            aiDetectResult.setReason(jsResultBean.getReason());
                        }
                        aiDetectCallback.completionHandler(aiDetectResult, null);
                    }
                });
            }
        });

    }

    /**
     * 翻拍检测
     *
     * @param activity
     * @param identityId
     * @param aiFakeDetectCallback
     */
    public static void fakePhotoDetect(final Activity activity, final String identityId, final AIFakeDetectCallback aiFakeDetectCallback) {
        // The photo gets a random name, so the replace below produces a separate file named after
        // identityId; e.g. ".../9c1e.jpg" becomes ".../A17.jpg" and the captured photo stays in
        // place.
        final String name =  UUID.randomUUID().toString() + ".jpg";
        PhotoService.openCamera(activity, XwAiSdk.getInstance().getConfig().isCustomCamera(), name, false, new CameraCallback() {
            @Override
            public void didFinishTakingPhoto(String filePath, Location location) {
                final Object progressView = aiFakeDetectCallback.presentProgressView(activity);
                ThreadPool.getInstant().execute(new Runnable() {
                    @Override
                    public void run() {
                        final String finalNewPath = filePath.replace(name, identityId + ".jpg");
                        Bitmap bm = DecodeImage.autoRotationBitmap(filePath);
                        if (bm == null) {
                            bm = DecodeImage.fromFile(filePath);
                        }
                        // A decode failure skips compression and is reported with the same message
                        // as a compression failure.
                        if (bm == null) {
                            LogUtils.e("bm is NULL");
                            MainThread.postIfNeed(new MainThread.MainThreadCallback() {
                                @Override
                                public void handler() {
                                    aiFakeDetectCallback.dismissProgressView(progressView);
                                    aiFakeDetectCallback.completionHandler(null, new Exception("压缩图片出错"));
                                }
                            });
                            return;
                        }
                        boolean result = CompressImage.compressBitmapToFile(bm, finalNewPath, new CompressOption.SizeRatio(bm.getWidth(), bm.getHeight(), XwAiSdk.getInstance().getConfig().getQuality()));
                        if (!result) {
                            MainThread.postIfNeed(new MainThread.MainThreadCallback() {
                                @Override
                                public void handler() {
                                    aiFakeDetectCallback.dismissProgressView(progressView);
                                    aiFakeDetectCallback.completionHandler(null, new Exception("压缩图片出错"));
                                }
                            });
                            return;
                        }
                        // This upload callback receives only the path; identityId stays local and
                        // is used only for the result.
                        aiFakeDetectCallback.startUploadImage(finalNewPath, new AIFakeDetectCallback.FinishUploadImage() {
                            @Override
                            public void handler(final String imageURL, Exception e) {
                                MainThread.postIfNeed(new MainThread.MainThreadCallback() {
                                    @Override
                                    public void handler() {
                                        if (e != null) {
                                            aiFakeDetectCallback.dismissProgressView(progressView);
                                            aiFakeDetectCallback.completionHandler(null, e);
                                            return;
                                        }
                                        // The fake-photo check starts on the main thread with just
                                        // the uploaded URL.
                                        BizRequest.fakePhoto(imageURL, new HttpRequestCallback<Boolean>() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                LogUtils.e(e.toString());
                                                aiFakeDetectCallback.dismissProgressView(progressView);
                                                aiFakeDetectCallback.completionHandler(null, e);
                                            }

                                            @Override
                                            public void onResponse(Boolean isFake) {
                                                // The Boolean verdict becomes the result payload,
                                                // and no review screen is shown in this flow.
                                                AIDetectResult<Boolean> aiDetectResult = new AIDetectResult<>(imageURL, finalNewPath, isFake, identityId);
                                                aiFakeDetectCallback.dismissProgressView(progressView);
                                                aiFakeDetectCallback.completionHandler(aiDetectResult, null);

                                            }
                                        });
                                    }
                                });

                            }
                        });
                    }
                });

            }
        });
    }

    /**
     * 清理项目中使用的拍照产生的缓存文件
     *
     * @param context
     */

    public static void clearCache(final Context context) {
        // Deletion runs on a pool worker and the method returns at once, with no signal when it
        // finishes.
        ThreadPool.getInstant().execute(new Runnable() {
            @Override
            public void run() {
                FileUtil.deleteDirFile(PhotoService.getCachePath(context));
            }
        });
    }

    /**
     * 跳转至识别结果页面
     *
     * @param activity
     * @param waterTempString
     * @param resultData
     */
    public static void reviewDetectResult(final Activity activity, final String waterTempString, String resultData) {
        // Shows an existing result in ReviewActivity without registering a review callback, so
        // this call gets no verdict back.
        Intent intent = new Intent(activity, ReviewActivity.class);
        String resultNewData;

        try {
            JSONObject jsonObject;
            jsonObject = new JSONObject(resultData);
            // Adds waterTmep as the detection flows do; input that isn't a JSON object is shown
            // unchanged.
            jsonObject.put("waterTmep", waterTempString);
            resultNewData = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            resultNewData = resultData;
        }
        intent.putExtra("result", resultNewData);
        activity.startActivity(intent);
    }

}
