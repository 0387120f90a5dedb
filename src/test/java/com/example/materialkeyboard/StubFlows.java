package com.example.materialkeyboard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Shared bits of the tests that run the app's flows against the stand-in server (stubs/server, started by .ci/run). */
final class StubFlows {
    private StubFlows() {}

    /** Runs the main looper until {@code done} holds (work finishes on other threads), at most 30 s. */
    /** Puts a plain config (no notices, no update) back on the stand-in's feed. */
    static void plainFeed() throws Exception {
        http("PUT", "https://zboard-api.example/api/get-config", "application/json",
                ("{\"config_version\":" + System.nanoTime() + ",\"features\":{}}").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A plain request to the stand-in; returns the body (any status). */
    static String http(String method, String url, String contentType, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream o = c.getOutputStream()) { o.write(body); }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) in.transferTo(out);
        c.disconnect();
        return out.toString(StandardCharsets.UTF_8);
    }
}
