/*
 * Drives DetectActivity end to end under Robolectric. The host asks XwAiSdk for camera photos, the
 * started screen is built from that intent, and the test pushes NV21 preview frames through the
 * camera shadow. Each frame is cut from a random block scene at a chosen horizontal offset, so
 * where the phone sits against the last shot is known exactly. The tests check which guidance
 * views show, what the submit callback gets, and whether saved photos match the frames they came
 * from. The last test calls StitchPredictFeature directly.
 */
package net.dalrezo.aidetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import net.dalrezo.aidetect.ui.ndk.DetectActivity;
import net.dalrezo.aidetect.utils.ClickUtils;
import net.dalrezo.aidetect.utils.Result;
import net.dalrezo.aidetect.utils.StitchPredictFeature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The multi-shot screen, with the camera played by Robolectric's camera shadow and preview frames
 * cut from one textured scene at known shifts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetectActivityTest {
    /**
     * The scene is made of 20×20-pixel squares, each a single shade; difference samples the centre
     * of each square.
     */
    private static final int BLOCK = 20;
    /**
     * Started before each test and stopped after it.
     */
    private final SdkTestSupport support = new SdkTestSupport();
    /**
     * Each list passed to the getCameraImgList callback; one submit adds one list.
     */
    private final List<List<String>> answers = new ArrayList<>();
    private DetectActivity screen;
    private Camera camera;
    private int width;
    private int height;
    private int[][] scene;

    @Before
    public void setUp() throws Exception {
        // ClickUtils keeps the last accepted click in a static field, so it is reset here to keep
        // a click from an earlier test from blocking the first tap.
        ReflectionHelpers.setStaticField(ClickUtils.class, "lastClickTime", 0L);
        // The camera shadow needs a camera registered under id 0 before the screen can open one.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        support.start(false, false);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Both permissions are granted up front, so the screen goes straight to the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        XwAiSdk.getInstance().getCameraImgList(host, answers::add);
        // getCameraImgList starts the screen from host; the intent is taken from the host's shadow
        // and checked before it is used.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(DetectActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(DetectActivity.class, intent).setup().get();
        camera = ReflectionHelpers.getField(screen, "camera");
        // Frames are built at the preview size the screen set on its camera.
        width = camera.getParameters().getPreviewSize().width;
        height = camera.getParameters().getPreviewSize().height;
        // grey blocks of random shades, wide enough for frames shifted by half a frame either way
        Random random = new Random(7);
        // Twice the frame width plus one square in each direction, so any frame with sceneX from 0
        // to width fits. For a 640-wide preview that gives 65 columns, covering x 0 to 1299, while
        // the widest frame ends at 1279. The fixed seed gives the same scene on every run.
        scene = new int[height / BLOCK + 1][(2 * width) / BLOCK + 1];
        for (int[] row : scene) {
            for (int x = 0; x < row.length; x++) {
                row[x] = random.nextInt(256);
            }
        }
    }

    @After
    public void tearDown() {
        support.stop();
    }

    /** The scene's shade at scene coordinates. */
    private int shade(int x, int y) {
        return scene[y / BLOCK][x / BLOCK];
    }

    /** Delivers the preview frame whose left edge is at sceneX, as NV21, and waits for its analysis. */
    private void frame(int sceneX) throws Exception {
        // NV21 holds a full-size luma plane followed by interleaved chroma at quarter resolution,
        // so the total is 1.5 bytes per pixel.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // A chroma of 128 means no colour, so the decoded frame is grey; the luma plane is then
        // overwritten with the scene's shades.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                nv21[y * width + x] = (byte) shade(sceneX + x, y);
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        // Polls until the screen's isCanPreview flag is back to true. Idling the main looper
        // afterwards runs whatever the screen posted there, so the asserts see updated views.
        SdkTestSupport.await(() -> (boolean) ReflectionHelpers.getField(screen, "isCanPreview"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        // The 2 s step is larger than ClickUtils' 1000 ms gap, so every tap is accepted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        screen.findViewById(id).performClick();
    }

    /** Mean difference between a saved photo and the scene seen from sceneX. */
    private double difference(Bitmap photo, int sceneX) {
        double total = 0;
        int count = 0;
        // Samples start at BLOCK / 2 (10, 30, ...), so each one sits mid-square and compares a
        // single shade. Only red is read because grey pixels have equal channels.
        for (int y = BLOCK / 2; y < height; y += BLOCK) {
            for (int x = BLOCK / 2; x < width; x += BLOCK) {
                total += Math.abs(Color.red(photo.getPixel(x, y)) - shade(sceneX + x, y));
                count++;
            }
        }
        return total / count;
    }

    @Test
    public void capturesGuidedShotsAndAnswersTheirPathsInOrder() throws Exception {
        // Submitting before any shot shows a toast and answers nothing.
        tap(R.id.tv_submit);
        assertEquals("请拍摄照片", ShadowToast.getTextOfLatestToast());
        assertTrue(answers.isEmpty());

        tap(R.id.bt_take_photo);
        // The first frame after the tap is saved as the first shot; it gets a preview and one
        // thumbnail.
        frame(width / 2);
        assertNotNull(((ImageView) screen.findViewById(R.id.img_show)).getDrawable());
        assertEquals(1, ((LinearLayout) screen.findViewById(R.id.lly_save_photo)).getChildCount());

        // A quarter-width step to the right keeps three quarters of the last shot in view, which
        // the screen accepts.
        frame(width / 2 + width / 4);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_enable).getVisibility());

        tap(R.id.bt_take_photo);
        frame(width / 2 + width / 4);
        assertEquals(2, ((LinearLayout) screen.findViewById(R.id.lly_save_photo)).getChildCount());

        // Submit finishes the screen and answers once, with both paths in the order they were
        // shot.
        tap(R.id.tv_submit);
        assertTrue(screen.isFinishing());
        assertEquals(1, answers.size());
        List<String> paths = answers.get(0);
        assertEquals(2, paths.size());
        Bitmap first = BitmapFactory.decodeFile(paths.get(0));
        Bitmap second = BitmapFactory.decodeFile(paths.get(1));
        // Random shades differ by about 85 on average, so under 20 means a match and over 50 means
        // a different view: the first photo is the frame at width/2, not the later one.
        assertTrue(difference(first, width / 2) < 20 && difference(first, width / 2 + width / 4) > 50);
        assertTrue(difference(second, width / 2 + width / 4) < 20);
    }

    @Test
    public void guidanceFollowsTheShiftFromTheLastShot() throws Exception {
        tap(R.id.bt_take_photo);
        // This shot becomes the reference the following frames are guided against.
        frame(width / 2);

        // the phone moved left of the last shot: go right, not yet
        frame(width / 4);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_right).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.img_left).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.img_top).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.img_bottom).getVisibility());
        // getCreatedFromResId tells which drawable the enable icon shows; stitch_no goes with the
        // disabled button.
        assertTrue(shadowOf(((ImageView) screen.findViewById(R.id.img_enable)).getDrawable()).getCreatedFromResId() == R.drawable.stitch_no);
        assertFalse(screen.findViewById(R.id.bt_take_photo).isEnabled());

        // right of the last shot with enough overlap: take it
        frame(width / 2 + width / 4);
        assertEquals(View.GONE, screen.findViewById(R.id.img_right).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.img_left).getVisibility());
        assertTrue(shadowOf(((ImageView) screen.findViewById(R.id.img_enable)).getDrawable()).getCreatedFromResId() == R.drawable.stitch_yes);
        assertTrue(screen.findViewById(R.id.bt_take_photo).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.tip_text).getVisibility());

        // nothing of the last shot in view: move the phone
        Arrays.stream(scene).forEach(row -> Arrays.fill(row, 90));
        // Once the scene is one flat shade, the frame shares nothing with the last shot, so the
        // move-the-phone tip replaces the enable icon.
        frame(0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tip_text).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.img_enable).getVisibility());
    }

    @Test
    public void aBackgroundPredictionThatFailsLetsTheNextOneRun() throws Exception {
        // The predictor is used directly, with a uniform grey three-channel frame as its
        // reference.
        StitchPredictFeature feature = new StitchPredictFeature();
        Mat frame = new Mat(height, width, CvType.CV_8UC3, new Scalar(90, 90, 90));
        feature.init(frame);
        List<Result> outputs = new CopyOnWriteArrayList<>();
        // An empty Mat goes first; the test expects its background run to fail without blocking
        // later runs.
        feature.predict(new Mat(), 1, outputs::add);
        // predict is called again on each poll until some output arrives, which shows a run after
        // the failed one still completes.
        SdkTestSupport.await(() -> {
            feature.predict(frame, 1, outputs::add);
            return !outputs.isEmpty();
        });
        // A flat frame has nothing to match, so its result is state 3, "no available image result"
        // in Result.
        assertEquals(3, outputs.get(0).getState());
    }
}
