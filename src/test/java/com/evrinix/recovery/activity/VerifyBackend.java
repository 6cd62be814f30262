/*
 * A JUnit rule that runs a MockWebServer on localhost port 8090 for one test at a time. It stores
 * each body posted to /verify/idcard as UTF-8 text in uploads and replies with the current answer.
 * It also supplies the JPEG bytes the tests hand back as camera, scanner and face photos.
 */
package com.evrinix.recovery.activity;

import com.evrinix.recovery.Await;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.rules.ExternalResource;

/**
 * A local server standing for the backend's verify/idcard at server_url, and the photos that the
 * test's camera, card scanner and face capture hand back.
 */
public class VerifyBackend extends ExternalResource {
    private final MockWebServer server = new MockWebServer();
    public final BlockingQueue<String> uploads = new LinkedBlockingQueue<>();
    /**
     * Volatile because the dispatcher reads it on the server's thread; tests set it before the
     * activity sends anything.
     */
    public volatile String answer = "{\"errcode\":0,\"errmsg\":\"ok\"}";

    @Override
    protected void before() throws IOException {
        Await.forgetFileProviderRoots();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any other path gets 404 and is not recorded, so uploads holds only verify
                // requests.
                if (!request.getPath().equals("/verify/idcard")) {
                    return new MockResponse().setResponseCode(404);
                }
                uploads.add(request.getBody().readUtf8());
                return new MockResponse().setBody(answer);
            }
        });
        // A fixed port, so the app's configured server address reaches this server; after() must
        // shut it down or the next test cannot bind.
        server.start(InetAddress.getByName("localhost"), 8090);
    }

    @Override
    protected void after() {
        try {
            server.shutdown();
        } catch (IOException e) {
            // Turns the checked exception into a test failure, since after() cannot throw it.
            throw new AssertionError(e);
        }
    }

    public static byte[] jpeg() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A blank 800 by 500 RGB image encoded as JPEG, enough for the activities to decode
            // and scale.
            ImageIO.write(new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
