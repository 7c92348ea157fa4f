package net.dalrezo.aidetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.dalrezo.aidetect.bean.AIDetectResult;
import net.dalrezo.aidetect.interfaces.AIDetectCallback;
import net.dalrezo.aidetect.interfaces.AIDetectCallback2;
import net.dalrezo.aidetect.interfaces.AIFakeDetectCallback;
import net.dalrezo.aidetect.ui.ReviewActivity;
import net.dalrezo.aidetect.utils.ClickUtils;
import net.dalrezo.aidetect.utils.SPUtils;
import net.dalrezo.aidetect.utils.compressimage.CompressImage;
import net.dalrezo.aidetect.utils.compressimage.CompressOption;
import net.dalrezo.aidetect.utils.photo.camera.SystemCameraViewActivity;
import net.dalrezo.aidetect.utils.photo.camera.customcamera.CameraPreview;
import net.dalrezo.aidetect.utils.photo.camera.customcamera.CustomCameraActivity;
import net.xtion.ai.bean.Location;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The SDK's capture and review screens and the flows through them, as a host app calls them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreensTest.ShadowPhotoCamera.class)
public class ScreensTest {

    /** Stands in for the camera hardware: a picture is the JPEG the test set, with the sizes and open error it set. */
    @Implements(Camera.class)
    public static class ShadowPhotoCamera extends ShadowCamera {
        /**
         * The JPEG bytes given to every jpeg callback of takePicture. The field is static so a
         * test can set it before the SDK opens a Camera; setUp resets it to a 640x480 image.
         */
        static byte[] picture;
        /**
         * A comma-separated list of WxH sizes written over the "picture-size-values" parameter;
         * null keeps the shadow's own sizes.
         */
        static String pictureSizes;
        /**
         * When non-null, open() throws it, so the custom camera sees the failure at the moment it
         * opens the camera.
         */
        static RuntimeException openError;
        /**
         * The Camera this shadow backs, passed to the jpeg callback so the SDK gets back the same
         * instance it opened.
         */
        @RealObject
        private Camera camera;

        /**
         * Throws the preset error before delegating to the regular shadow, so every open after the
         * test sets openError fails until setUp clears it.
         */
        @Implementation
        protected static Camera open() {
            if (openError != null) {
                throw openError;
            }
            return ShadowCamera.open();
        }

        /**
         * Applies pictureSizes to each parameters object handed out, so any picture size the SDK
         * chooses has to come from that list.
         */
        @Override
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            if (pictureSizes != null) {
                parameters.set("picture-size-values", pictureSizes);
            }
            return parameters;
        }

        /**
         * Answers synchronously on the caller's thread and ignores the shutter and raw callbacks;
         * only the jpeg callback is used.
         */
        @Override
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(picture, camera);
        }
    }

    /**
     * JUnit creates a fresh test instance per test, so each test gets its own server and temp
     * folder.
     */
    private final SdkTestSupport support = new SdkTestSupport();
    /**
     * The Activity the SDK is called from; its started-activity queue is where the helpers find
     * each screen the SDK launches.
     */
    private Activity host;

    /**
     * Starts the server and inits the SDK first, then builds the host and grants camera and
     * storage so the SDK does not ask for them; refusedCameraPermissionOnlyToasts repeats the
     * first two steps without the grant.
     */
    private void startSdk(boolean customCamera, boolean closeDetectDetail) throws Exception {
        support.start(customCamera, closeDetectDetail);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Before
    public void setUp() {
        // app statics outlive a test under Robolectric: the FileProvider's roots and the last click
        ReflectionHelpers.setStaticField(ClickUtils.class, "lastClickTime", 0L);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // Registers back-facing camera id 0 for every test, so opening the camera has a device to
        // find.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // A 640x480 solid-colour JPEG; several tests check for width 640 to show the saved file is
        // this unscaled picture.
        ShadowPhotoCamera.picture = jpeg(640, 480, Color.rgb(200, 120, 40));
        ShadowPhotoCamera.pictureSizes = null;
        ShadowPhotoCamera.openError = null;
        // An accelerometer is added so the custom camera's shake check has a sensor to listen to;
        // shake() later looks up the same default sensor.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Activity.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @After
    public void tearDown() {
        // stop() checks for a null server, so a test that failed before startSdk still tears down.
        support.stop();
    }

    /**
     * Fills a bitmap with one colour and compresses it at JPEG quality 90; tests that need an
     * undecodable photo use an empty array instead.
     */
    static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Plays the system camera app: writes the JPEG to the requested output and answers RESULT_OK. */
    private void takeWithSystemCamera() throws Exception {
        // The SDK first starts SystemCameraViewActivity, and that screen then starts
        // ACTION_IMAGE_CAPTURE for a result.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(SystemCameraViewActivity.class.getName(), intent.getComponent().getClassName());
        SystemCameraViewActivity screen = Robolectric.buildActivity(SystemCameraViewActivity.class, intent).setup().get();
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the picture to the URI given in EXTRA_OUTPUT, as a camera app would, before the
        // result arrives.
        try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            out.write(ShadowPhotoCamera.picture);
        }
        // The same capture intent also shows on the host's queue; taking it off here keeps the
        // next helper from reading it as an SDK screen.
        assertEquals(capture, shadowOf(host).getNextStartedActivity());
        // RESULT_OK with no data intent: the screen must find the photo at the output it chose,
        // then finish.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
    }

    /** Opens the custom camera the SDK started, with its preview surface up. */
    private CustomCameraActivity openCustomCamera() {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(CustomCameraActivity.class.getName(), intent.getComponent().getClassName());
        CustomCameraActivity screen = Robolectric.buildActivity(CustomCameraActivity.class, intent).setup().get();
        // surfaceCreated is called by hand so the preview starts just as it would once its surface
        // exists.
        CameraPreview preview = screen.findViewById(R.id.camera_preview);
        preview.surfaceCreated(preview.getHolder());
        return screen;
    }

    /** Opens the custom camera the SDK started, takes a picture and confirms it. */
    private CustomCameraActivity takeWithCustomCamera() throws Exception {
        CustomCameraActivity screen = openCustomCamera();
        // The shutter brings up the save button; await idles the main looper until that button
        // shows, which covers any work the screen posts after the picture arrives.
        screen.findViewById(R.id.capture_btn).performClick();
        View save = screen.findViewById(R.id.save_btn);
        SdkTestSupport.await(() -> save.getVisibility() == View.VISIBLE);
        save.performClick();
        assertTrue(screen.isFinishing());
        return screen;
    }

    @Test
    public void getCameraImgThroughTheSystemCamera() throws Exception {
        startSdk(false, false);
        List<String> paths = new ArrayList<>();
        // paths::add receives the saved file's path once the capture is confirmed.
        XwAiSdk.getInstance().getCameraImg(host, paths::add);
        takeWithSystemCamera();
        assertEquals(1, paths.size());
        Bitmap photo = BitmapFactory.decodeFile(paths.get(0));
        // Width 640 shows the delivered file holds the camera's picture at its full size.
        assertEquals(640, photo.getWidth());
    }

    @Test
    public void getCameraImgThroughTheCustomCamera() throws Exception {
        startSdk(true, false);
        List<String> paths = new ArrayList<>();
        XwAiSdk.getInstance().getCameraImg(host, paths::add);
        takeWithCustomCamera();
        assertEquals(1, paths.size());
        // Only decodability is checked for the custom camera's file.
        assertNotNull(BitmapFactory.decodeFile(paths.get(0)));
    }

    @Test
    public void systemCameraScreenRecreatedWhileTheCameraAppIsInFrontKeepsThatCapture() throws Exception {
        startSdk(false, false);
        List<String> paths = new ArrayList<>();
        XwAiSdk.getInstance().getCameraImg(host, paths::add);
        // The controller is kept so the same screen can be recreated below, as the system does
        // while the camera app is in front.
        ActivityController<SystemCameraViewActivity> screen = Robolectric.buildActivity(SystemCameraViewActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        Intent capture = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        try (OutputStream out = screen.get().getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(ShadowPhotoCamera.picture);
        }
        assertEquals(capture, shadowOf(host).getNextStartedActivity());
        // After recreate, the new instance must not start a second capture; the loop drains every
        // intent it started and rejects any capture action.
        screen.recreate();
        for (Intent next; (next = shadowOf(screen.get()).getNextStartedActivity()) != null; ) {
            assertFalse(MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction()));
        }
        // The result for the original capture intent goes to the recreated instance, which must
        // still find the written file and answer the path.
        shadowOf(screen.get()).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(640, BitmapFactory.decodeFile(paths.get(0)).getWidth());
    }

    @Test
    public void customCameraPicksTheLargestPictureSizeUpTo4000AtThePreviewRatio() throws Exception {
        // 4160x3120 is wider than 4000 and 800x600 is smaller, so 4000x3000 is the expected pick;
        // all three sizes are 4:3.
        ShadowPhotoCamera.pictureSizes = "4160x3120,4000x3000,800x600";
        startSdk(true, false);
        XwAiSdk.getInstance().getCameraImg(host, path -> { });
        // The screen's private camera field is read by reflection to see the parameters it set.
        Camera camera = ReflectionHelpers.getField(openCustomCamera(), "camera");
        assertEquals(4000, camera.getParameters().getPictureSize().width);
    }

    @Test
    public void customCameraHeldByAnotherAppClosesWithAMessage() throws Exception {
        // The toast is expected to carry this message followed by the SDK's own text.
        ShadowPhotoCamera.openError = new RuntimeException("Fail to connect to camera service");
        startSdk(true, false);
        XwAiSdk.getInstance().getCameraImg(host, path -> { });
        CustomCameraActivity screen = openCustomCamera();
        // Opening fails inside the screen, which finishes itself instead of showing a preview.
        assertTrue(screen.isFinishing());
        assertEquals("Fail to connect to camera service,无法进行拍照", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getPhotoWithLocationAnswersTheRedFrame() throws Exception {
        startSdk(true, false);
        List<Location> locations = new ArrayList<>();
        // The second callback argument is the red frame's location; the image URL is ignored here.
        XwAiSdk.getInstance().getPhotoWithLocation(host, (imageUrl, location) -> locations.add(location));
        CustomCameraActivity screen = takeWithCustomCamera();
        // The red frame must still be showing on the confirmed capture.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_red_stroke).getVisibility());
        Location frame = locations.get(0);
        // The frame comes back as strings of fractions of the picture: 0.1 to 0.9 across and 0.3
        // to 0.7 down, each checked within 0.01.
        assertEquals(0.1, Double.parseDouble(frame.getLeft()), 0.01);
        assertEquals(0.9, Double.parseDouble(frame.getRight()), 0.01);
        assertEquals(0.3, Double.parseDouble(frame.getTop()), 0.01);
        assertEquals(0.7, Double.parseDouble(frame.getBottom()), 0.01);
    }

    @Test
    public void settingsPopUpKeepsItsTogglesAndDrivesTheShutter() throws Exception {
        startSdk(true, false);
        XwAiSdk.getInstance().getCameraImg(host, path -> { });
        CustomCameraActivity screen = openCustomCamera();
        View shutter = screen.findViewById(R.id.capture_btn);

        // shake test on (the default): a moving phone disables the shutter
        shake(screen, 0f);
        // The first reading, at x=0, is the baseline; the jump of 5 on x is what counts as moving
        // and greys out the shutter with the tip showing.
        shake(screen, 5f);
        assertFalse(shutter.isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tip_text).getVisibility());
        // The same x again means no change, so the phone counts as still and the shutter comes
        // back.
        shake(screen, 5f);
        assertTrue(shutter.isEnabled());

        // The settings icon opens a PopupWindow; it is reached through the application's latest
        // popup.
        screen.findViewById(R.id.camera_setting_iv).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        // The shake toggle starts selected, matching the shake test being on by default.
        assertTrue(content.findViewById(R.id.shake_iv).isSelected());
        // Going by the asserts below, team_member_layout flips shakeTest, add_task_layout flips
        // fuzzyTest and ll_flash turns the flash on.
        content.findViewById(R.id.team_member_layout).performClick();
        content.findViewById(R.id.add_task_layout).performClick();
        content.findViewById(R.id.ll_flash).performClick();
        // Defaults of true are passed, so reading false proves the popup wrote false for both
        // tests.
        SPUtils preferences = SPUtils.getInstance(screen);
        assertFalse(preferences.getBoolean("shakeTest", true));
        assertFalse(preferences.getBoolean("fuzzyTest", true));
        assertTrue(preferences.getBoolean("FLASHLIGHT"));
        assertTrue(content.findViewById(R.id.iv_flash).isSelected());
        Camera camera = ReflectionHelpers.getField(screen, "camera");
        // The flash setting puts the open camera into torch mode straight away.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        // shake test off: moving no longer matters
        shake(screen, 20f);
        // A jump of 15 from the last reading of 5 would have disabled the shutter if the shake
        // test were still on.
        assertTrue(shutter.isEnabled());
    }

    /** An accelerometer reading, as the sensor would deliver it. */
    private static void shake(Activity screen, float x) {
        // Sends x as given with 9.8 on z, like a phone lying flat, to every listener registered on
        // the manager.
        SensorManager manager = (SensorManager) screen.getSystemService(Activity.SENSOR_SERVICE);
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{x, 0f, 9.8f}).build());
    }

    @Test
    public void refusedCameraPermissionOnlyToasts() throws Exception {
        // No permissions are granted here, so the SDK has to request them from the host.
        support.start(false, false);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        XwAiSdk.getInstance().getCameraImg(host, path -> { });
        // Robolectric records a permission request as an activity started for a result; its answer
        // carries the names and results extras built below.
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        // The result -1 denies CAMERA and 0 grants storage, matching PackageManager's denied and
        // granted values.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1, 0});
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, answer);
        assertEquals("相机已被禁止使用，请到系统设置中开启后再操作！", ShadowToast.getTextOfLatestToast());
        // Only the permission request was queued; no camera screen follows the refusal.
        assertEquals(request, shadowOf(host).getNextStartedActivity());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    /** The review screen the SDK started: the page gets the data, answers, and the user closes. */
    private String review(boolean result, String reason) {
        // Takes the ReviewActivity intent off the host queue, builds the screen, and finds its
        // WebView as the second child of result_layout.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), intent.getComponent().getClassName());
        ReviewActivity screen = Robolectric.buildActivity(ReviewActivity.class, intent).setup().get();
        WebView page = (WebView) ((ViewGroup) screen.findViewById(R.id.result_layout)).getChildAt(1);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/review/sfa.html"));
        // onPageFinished is fired by hand because the shadow WebView loads nothing; the screen
        // sends the page its data in answer, which is read as the last evaluated script.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        String script = shadowOf(page).getLastEvaluatedJavascript();
        // The reply JSON is built by concatenation, so a reason containing quotes or backslashes
        // would break it.
        screen.callResultData("{\"result\":" + result + ",\"reason\":\"" + reason + "\"}");
        screen.findViewById(R.id.close_button).performClick();
        assertTrue(screen.isFinishing());
        return script;
    }

    @Test
    public void reviewDetectResultShowsTheDataAndAnswersTheRegisteredCallback() throws Exception {
        startSdk(false, false);
        // The second argument should reach the page under waterTmep, and the third is the JSON
        // merged into the page data.
        XwAiSdk.getInstance().reviewDetectResult(host, "水温 4℃", "{\"skus\":[\"可乐\"]}");
        List<String> answers = new ArrayList<>();
        // The static callback is set after the call but before review() builds the screen and the
        // page answers.
        ReviewActivity.setCallback(bean -> answers.add(bean.isResult() + ":" + bean.getReason()));
        String script = review(false, "陈列不全");
        assertTrue(script, script.startsWith("javascript:loadAppData({"));
        // Strips the loadAppData( prefix and the closing parenthesis to parse the object passed to
        // the page.
        JSONObject data = new JSONObject(script.substring("javascript:loadAppData(".length(), script.length() - 1));
        assertEquals("可乐", data.getJSONArray("skus").getString(0));
        assertEquals("水温 4℃", data.getString("waterTmep"));
        assertEquals("false:陈列不全", answers.get(0));
    }

    /** A host app's detection callbacks: the upload answers a URL of its own. */
    private static class Host implements AIDetectCallback, AIDetectCallback2, AIFakeDetectCallback {
        /**
         * Image paths in upload order; the answered URL ends with the count, so the first upload
         * answers a URL ending in /1.jpg.
         */
        final List<String> uploaded = new ArrayList<>();
        /**
         * The last result given to completionHandler; it stays null until the flow answers.
         */
        AIDetectResult output;
        Exception error;
        /**
         * presentProgressView counts up and returns the new count as the handle, and
         * dismissProgressView counts down; zero after a flow means each shown view was dismissed.
         */
        int progressViews;

        @Override
        public Object presentProgressView(Activity currentActivity) {
            return ++progressViews;
        }

        @Override
        public void dismissProgressView(Object hud) {
            progressViews--;
        }

        @Override
        public void startUploadImage(String imageTempPath, String uploadImagePath, AIDetectCallback.FinishUploadImage completionCallback) {
            // The three-argument upload delegates to the two-argument one, so both callback styles
            // record paths and answer the same URLs.
            startUploadImage(imageTempPath, completionCallback::handler);
        }

        @Override
        public void startUploadImage(String imagePath, AIFakeDetectCallback.FinishUploadImage completionCallback) {
            uploaded.add(imagePath);
            // Answers synchronously with a null second argument.
            completionCallback.handler("https://oss.example/upload/" + uploaded.size() + ".jpg", null);
        }

        @Override
        public String modifyDisplayDetectResult(String result) {
            return result;
        }

        @Override
        public void completionHandler(AIDetectResult output, Exception error) {
            this.output = output;
            this.error = error;
        }
    }

    @Test
    public void skuDetectCapturesUploadsDetectsAndReviews() throws Exception {
        startSdk(false, false);
        Host callback = new Host();
        // The cast selects the AIDetectCallback overload of skuDetect.
        XwAiSdk.getInstance().skuDetect(host, "freezer", "visit-5", (AIDetectCallback) callback);
        takeWithSystemCamera();
        // Waits until the upload and detection have led the SDK to start the review screen.
        SdkTestSupport.await(() -> shadowOf(host).peekNextStartedActivity() != null);
        // The uploaded temp file is named after the identity id.
        assertTrue(callback.uploaded.get(0).endsWith("/visit-5.jpg"));
        Bitmap compressed = BitmapFactory.decodeFile(callback.uploaded.get(0));
        assertEquals(640, compressed.getWidth());
        // No progress view is left open before the review, and the result is held back until the
        // review answers.
        assertEquals(0, callback.progressViews);
        assertNull(callback.output);

        // The review's true result ends the flow; the answer then carries the upload URL and the
        // server's detection with the type and identity given.
        review(true, "");
        assertNull(callback.error);
        assertTrue(callback.output.isResult());
        assertEquals("https://oss.example/upload/1.jpg", callback.output.getImageURL());
        JSONObject detection = new JSONObject((String) callback.output.getDetectData());
        assertEquals("freezer", detection.getString("type"));
        assertEquals("visit-5", detection.getString("identityId"));
    }

    @Test
    public void skuDetectWithDetailsClosedAnswersAtOnce() throws Exception {
        // With closeDetectDetail on, no review screen is started and the callback is answered as
        // soon as detection returns.
        startSdk(false, true);
        Host callback = new Host();
        XwAiSdk.getInstance().skuDetect(host, "shelf", "visit-6", (AIDetectCallback) callback);
        takeWithSystemCamera();
        SdkTestSupport.await(() -> callback.output != null);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals("https://oss.example/upload/1.jpg", new JSONObject((String) callback.output.getDetectData()).getString("originUrl"));
    }

    @Test
    public void skuDetectOfAnUploadedImageReviewsAndAnswers() throws Exception {
        startSdk(false, false);
        Host callback = new Host();
        // This overload takes a local path and an image URL that is already uploaded, so there is
        // no capture step and the local path is reported back as the image path.
        XwAiSdk.getInstance().skuDetect(host, "secondDisplay", "/sdcard/local.jpg", "https://oss.example/given.jpg", "visit-8", (AIDetectCallback2) callback);
        SdkTestSupport.await(() -> shadowOf(host).peekNextStartedActivity() != null);
        String script = review(false, "模糊");
        // The page data marks this image as not fake.
        assertTrue(script, script.contains("\"isFake\":false"));
        assertFalse(callback.output.isResult());
        assertEquals("模糊", callback.output.getReason());
        assertEquals("/sdcard/local.jpg", callback.output.getImagePath());
        assertEquals("secondDisplay", new JSONObject((String) callback.output.getDetectData()).getString("type"));
    }

    @Test
    public void fakePhotoDetectCapturesUploadsAndChecks() throws Exception {
        startSdk(false, false);
        Host callback = new Host();
        // The fake check for a newly captured image answers FALSE, as the server's first check of
        // any URL does.
        XwAiSdk.getInstance().fakePhotoDetect(host, "visit-7", callback);
        takeWithSystemCamera();
        SdkTestSupport.await(() -> callback.output != null || callback.error != null);
        assertNull(callback.error);
        assertEquals(Boolean.FALSE, callback.output.getDetectData());
        assertTrue(callback.output.getImagePath().endsWith("/visit-7.jpg"));
        assertEquals(0, callback.progressViews);
    }

    @Test
    public void aPhotoThatCannotBeDecodedFailsBothDetections() throws Exception {
        startSdk(false, false);
        // Set after startSdk, so both flows below capture zero bytes, which cannot be decoded.
        ShadowPhotoCamera.picture = new byte[0];
        Host sku = new Host();
        XwAiSdk.getInstance().skuDetect(host, "shelf", "visit-9", (AIDetectCallback) sku);
        takeWithSystemCamera();
        // Each flow must fail with an error; the second reuses the same host queue once the first
        // has ended.
        SdkTestSupport.await(() -> sku.error != null);
        Host fake = new Host();
        XwAiSdk.getInstance().fakePhotoDetect(host, "visit-9", fake);
        takeWithSystemCamera();
        SdkTestSupport.await(() -> fake.error != null);
        // Neither failed flow may leave a progress view open or upload anything.
        assertEquals(0, sku.progressViews + fake.progressViews);
        assertTrue(sku.uploaded.isEmpty() && fake.uploaded.isEmpty());
    }

    @Test
    public void compressingByRatioScalesEachSideToThatPercent() throws Exception {
        String path = RuntimeEnvironment.getApplication().getCacheDir() + "/ratio.jpg";
        // Ratio(70, 80) on a 200x100 bitmap: 70 percent of the 200-pixel width gives 140.
        assertTrue(CompressImage.compressBitmapToFile(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), path, new CompressOption.Ratio(70, 80)));
        assertEquals(140, BitmapFactory.decodeFile(path).getWidth());
    }
}
