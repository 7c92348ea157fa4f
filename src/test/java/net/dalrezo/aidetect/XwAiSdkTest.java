package net.dalrezo.aidetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.dalrezo.aidetect.interfaces.UpdateListener;
import net.dalrezo.aidetect.update.UpdateJsUtils;
import net.dalrezo.aidetect.utils.SPUtils;
import net.dalrezo.aidetect.utils.photo.PhotoService;
import net.xtion.ai.bean.Location;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's init, review page update and request calls, against the AI server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XwAiSdkTest {
    private final SdkTestSupport support = new SdkTestSupport();
    /**
     * A singleton shared by all tests; support.start inits it again before each one.
     */
    private final XwAiSdk sdk = XwAiSdk.getInstance();
    private Config config;

    @Before
    public void setUp() throws Exception {
        // The config is kept because its sfaJsPath locates the installed review page.
        config = support.start(false, false);
    }

    @After
    public void tearDown() {
        support.stop();
    }

    @Test
    public void initKeepsTheKeysAndCopiesTheReviewPage() throws Exception {
        // A builder given no keys still reports the ones init stored, so init keeps them where a
        // later Config reads them.
        Config later = new Config.Builder(RuntimeEnvironment.getApplication()).build();
        assertEquals("ak-test", later.getAccessKey());
        assertEquals("tester", later.getAccount());
        File page = new File(config.getSfaJsPath() + "/review/sfa.html");
        // First waits for the file to exist, then for its content, since the file may appear
        // before the copy is written.
        SdkTestSupport.await(page::exists);
        SdkTestSupport.await(() -> new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("callResultData"));
    }

    private static class Updates implements UpdateListener {
        /**
         * A thread-safe list, because the test thread reads it while listener callbacks arrive.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void jsUpdateFail(String msg) {
            events.add("fail:" + msg);
        }

        @Override
        public void jsUpdateComplete() {
            events.add("complete");
        }

        @Override
        public void jsDownloadProcess(int progress) {
        }
    }

    /**
     * Writes sfa-app-N.zip into the server folder with sfa.html and js/app.js; an install places
     * both under review/.
     */
    private void serveReviewZip(int version) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(support.folder, "sfa-app-" + version + ".zip")))) {
            zip.putNextEntry(new ZipEntry("sfa.html"));
            zip.write(("<html>review v" + version + "</html>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("js/app.js"));
            zip.write("var v = 1;".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The review page as installed; first waits for init's copy from the assets. */
    private String reviewPage() throws Exception {
        SdkTestSupport.await(() -> new File(config.getSfaJsPath() + "/review/sfa.html").length() > 0);
        return new String(Files.readAllBytes(new File(config.getSfaJsPath() + "/review/sfa.html").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void updateJsInstallsANewerReviewPageAndRefusesOthers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        serveReviewZip(3);
        serveReviewZip(2);
        // Waits for init's own copy to finish so it cannot overwrite the update installed below.
        reviewPage();
        Updates updates = new Updates();
        sdk.updateJs(3, support.server.getUrl() + "/files/sfa-app-3.zip", updates);
        SdkTestSupport.await(() -> updates.events.contains("complete"));
        assertEquals("<html>review v3</html>", reviewPage());
        assertTrue(new File(config.getSfaJsPath() + "/review/js/app.js").exists());
        // The installed version is stored under js_sdk_versioncode.
        assertEquals(3, SPUtils.getInstance(context).getInt("js_sdk_versioncode", 0));

        // Version 2 is below the installed 3 and version 3 equals it, so both are refused with no
        // event; the sleep and idle give any download started by mistake time to report.
        sdk.updateJs(2, support.server.getUrl() + "/files/sfa-app-2.zip", updates);
        sdk.updateJs(3, support.server.getUrl() + "/files/sfa-app-2.zip", updates);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("complete"), updates.events);
        assertEquals("<html>review v3</html>", reviewPage());

        // An empty URL fails synchronously, since the event is checked without waiting, and uses
        // the download-URL-missing string resource.
        sdk.updateJs(4, "", updates);
        assertEquals("fail:" + context.getString(R.string.ai_js_update_error_download_url_null), updates.events.get(1));

        // a file the server doesn't have, then a cut-off archive: both fail and v3 stays installed
        Updates failures = new Updates();
        // The server has no v4 zip, so the failure message mentions the 404.
        sdk.updateJs(4, support.server.getUrl() + "/files/sfa-app-4.zip", failures);
        SdkTestSupport.await(() -> failures.events.size() == 1);
        assertTrue(failures.events.get(0), failures.events.get(0).contains("404"));
        byte[] zip = Files.readAllBytes(new File(support.folder, "sfa-app-3.zip").toPath());
        // Half of the v3 archive is served as v5, so the download succeeds but the archive cannot
        // be fully unpacked.
        Files.write(new File(support.folder, "sfa-app-5.zip").toPath(), Arrays.copyOf(zip, zip.length / 2));
        sdk.updateJs(5, support.server.getUrl() + "/files/sfa-app-5.zip", failures);
        SdkTestSupport.await(() -> failures.events.size() == 2);
        assertTrue(failures.events.toString(), failures.events.stream().allMatch(event -> event.startsWith("fail:")));
        assertEquals("<html>review v3</html>", reviewPage());
        // Neither failure changes the installed page or the stored version.
        assertEquals(3, SPUtils.getInstance(context).getInt("js_sdk_versioncode", 0));
    }

    @Test
    public void requestAndUpdatesInstallsTheServedVersion() throws Exception {
        serveReviewZip(5);
        reviewPage();
        Updates updates = new Updates();
        // Asks the /jsVersion endpoint with the token; the version it answers leads to the served
        // v5 zip, which is then installed.
        UpdateJsUtils.requestAndUpdates(RuntimeEnvironment.getApplication(), "token-1", support.server.getUrl() + "/jsVersion", updates);
        SdkTestSupport.await(() -> updates.events.contains("complete"));
        assertEquals("<html>review v5</html>", reviewPage());
        assertEquals(5, SPUtils.getInstance(RuntimeEnvironment.getApplication()).getInt("js_sdk_versioncode", 0));
    }

    @Test
    public void skuDetectRoutesTheSceneAndFindSkuResultAnswersTheStoredDetection() throws Exception {
        SdkTestSupport.Answer<String> shelf = new SdkTestSupport.Answer<>();
        // mainShelf is routed to the shelf scene while keeping its type; waterheap is its own
        // scene and type.
        sdk.skuDetect("mainShelf", "https://oss.example/shelf.jpg", "visit-1", shelf);
        JSONObject shelfResult = new JSONObject(shelf.get());
        assertEquals("shelf", shelfResult.getString("scene"));
        assertEquals("mainShelf", shelfResult.getString("type"));
        assertEquals("https://oss.example/shelf.jpg", shelfResult.getString("originUrl"));

        SdkTestSupport.Answer<String> heap = new SdkTestSupport.Answer<>();
        sdk.skuDetect("waterheap", "https://oss.example/heap.jpg", "visit-2", heap);
        JSONObject heapResult = new JSONObject(heap.get());
        assertEquals("waterheap", heapResult.getString("scene"));
        assertEquals("waterheap", heapResult.getString("type"));
        assertEquals("https://oss.example/heap.jpg", heapResult.getString("originUrl"));

        SdkTestSupport.Answer<String> found = new SdkTestSupport.Answer<>();
        // Answers the detection stored for visit-1, with the second argument returned as its type.
        sdk.findSKUResult("https://oss.example/shelf.jpg", "6901234567890", "visit-1", found);
        JSONObject foundResult = new JSONObject(found.get());
        assertEquals("visit-1", foundResult.getString("identityId"));
        assertEquals("https://oss.example/shelf.jpg", foundResult.getString("originUrl"));
        assertEquals("6901234567890", foundResult.getString("type"));

        SdkTestSupport.Answer<String> none = new SdkTestSupport.Answer<>();
        // An identity that was never detected answers an empty string, not a failure.
        sdk.findSKUResult("https://oss.example/x.jpg", "1", "never-detected", none);
        assertEquals("", none.get());
    }

    @Test
    public void imageChecksAnswerWithTheirServerData() throws Exception {
        SdkTestSupport.Answer<Boolean> first = new SdkTestSupport.Answer<>();
        sdk.fakePhoto("https://oss.example/door.jpg", first);
        assertFalse(first.get());
        SdkTestSupport.Answer<Boolean> again = new SdkTestSupport.Answer<>();
        sdk.fakePhoto("https://oss.example/door.jpg", again);
        assertTrue(again.get());

        SdkTestSupport.Answer<String> ocr = new SdkTestSupport.Answer<>();
        // The third Location argument comes back as right.
        sdk.storeHeadAccurateOcrDetect("https://oss.example/door.jpg", "好又多超市", new Location("0.1", "0.3", "0.9", "0.7"), ocr);
        JSONObject store = new JSONObject(ocr.get());
        assertEquals("好又多超市", store.getString("storeName"));
        assertEquals("0.9", store.getJSONObject("location").getString("right"));

        SdkTestSupport.Answer<String> compare = new SdkTestSupport.Answer<>();
        // One entry per compared image, in list order; a.jpg compared with itself is the same.
        sdk.imageCompare("https://oss.example/a.jpg", Arrays.asList("https://oss.example/b.jpg", "https://oss.example/a.jpg"), compare);
        JSONArray compared = new JSONArray(compare.get());
        assertEquals(2, compared.length());
        assertFalse(compared.getJSONObject(0).getBoolean("same"));
        assertTrue(compared.getJSONObject(1).getBoolean("same"));

        SdkTestSupport.Answer<String> merge = new SdkTestSupport.Answer<>();
        sdk.mergeImage(Arrays.asList("https://oss.example/a.jpg", "https://oss.example/b.jpg"), merge);
        assertTrue(merge.get(), merge.get().startsWith(support.server.getUrl() + "/files/merged-"));
    }

    @Test
    public void anEmptyAccessKeyFailsWithTheServersMessage() throws Exception {
        // The key is emptied both in the preferences and on the config, so neither one supplies
        // it; the server's rejection message becomes the failure's message.
        SPUtils.getInstance(RuntimeEnvironment.getApplication()).put(Config.AI_CONFIG_ACCESS_KEY, "");
        config.setAccessKey("");
        SdkTestSupport.Answer<String> answer = new SdkTestSupport.Answer<>();
        sdk.skuDetect("freezer", "https://oss.example/f.jpg", "visit-3", answer);
        SdkTestSupport.await(() -> answer.done);
        assertNull(answer.response);
        assertEquals("accessKey 不能为空", answer.failure.getMessage());
    }

    @Test
    public void clearCacheDeletesTheCapturedPhotos() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File photo = new File(PhotoService.getCachePath(context), "old.jpg");
        assertTrue(photo.createNewFile());
        sdk.clearCache(context);
        // clearCache deletes the captured photos asynchronously but keeps the cache directory.
        SdkTestSupport.await(() -> !photo.exists());
        assertTrue(new File(PhotoService.getCachePath(context)).isDirectory());
    }
}
