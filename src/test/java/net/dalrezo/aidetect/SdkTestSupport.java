package net.dalrezo.aidetect;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import net.dalrezo.aidetect.interfaces.HttpRequestCallback;
import net.xtion.ai.server.AiServer;

import org.robolectric.RuntimeEnvironment;

/** What the SDK tests share: the AI server stand-in, the SDK's init, and waiting for callbacks. */
class SdkTestSupport {
    AiServer server;
    File folder;

    /** Starts the server stand-in on a free loopback port and inits the SDK against it. */
    Config start(boolean customCamera, boolean closeDetectDetail) throws Exception {
        folder = Files.createTempDirectory("ai-server").toFile();
        server = AiServer.start(0, folder);
        Config config = new Config.Builder(RuntimeEnvironment.getApplication())
                .accessKey("ak-test").account("tester").url(server.getUrl())
                .sfaJsPath(folder.getPath() + "/app")
                .isCustomCamera(customCamera).isCloseDetectDetail(closeDetectDetail).quality(80)
                .build();
        XwAiSdk.getInstance().init(config);
        return config;
    }

    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper until the condition holds, as the app's main thread would. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Records what a request answers. */
    static class Answer<T> implements HttpRequestCallback<T> {
        volatile T response;
        volatile Exception failure;
        volatile boolean done;

        @Override
        public void onFailure(Exception exception) {
            failure = exception;
            done = true;
        }

        @Override
        public void onResponse(T responseObject) {
            response = responseObject;
            done = true;
        }

        T get() throws Exception {
            await(() -> done);
            if (failure != null) {
                throw failure;
            }
            return response;
        }
    }
}
