/*
 * Covers the app update path. offer publishes a config with an update block, and serveApk builds a
 * real APK with aapt and places it where the server serves /apk/. check runs UpdateChecker and
 * unwraps its Ok result, which holds null when nothing newer is offered. ApkInstaller.download
 * fetches the file and checks it, and install starts the system installer. After each test the
 * config feed is reset to one without an offer.
 */
package com.example.materialkeyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.example.materialkeyboard.updates.ApkInstaller;
import com.example.materialkeyboard.updates.AppUpdate;
import com.example.materialkeyboard.updates.UpdateChecker;
import com.example.materialkeyboard.updates.UpdateException;
import com.example.materialkeyboard.updates.UpdateResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An update offered by the remote config, downloaded from the stand-in server and handed to the system installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** A real APK (binary manifest, made by aapt) for {@code pkg} at {@code code}, served by the stand-in as /apk/{@code name}. */
    static byte[] serveApk(String name, String pkg, long code) throws Exception {
        // A new temporary directory for each call; versionName is built as the code followed by
        // ".0".
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"" + code + "\" android:versionName=\"" + code + ".0\"><application/></manifest>");
        File apk = new File(dir, name);
        // aapt must be on the PATH and the framework resources must be at that fixed path;
        // inheritIO sends its output to the test log, and any non-zero exit fails the test.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        File served = new File("target/stub-server/data/apk", name);
        served.getParentFile().mkdirs();
        // REPLACE_EXISTING lets the same name be served again on a later run.
        Files.copy(apk.toPath(), served.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return Files.readAllBytes(apk.toPath());
    }

    /** No offer stays on the stand-in's feed for later tests. */
    @After
    public void plainFeed() throws Exception {
        StubFlows.plainFeed();
    }

    static void offer(String apkPath, long code) throws Exception {
        // config_version comes from nanoTime, so it differs on every call; apk_url is a path on
        // the server, not a full URL.
        String cfg = "{\"config_version\":" + System.nanoTime() + ",\"features\":{},\"update\":{\"version_code\":" + code
                + ",\"version_name\":\"" + code + ".0\",\"release_notes\":\"Novidades\",\"apk_url\":\"" + apkPath + "\",\"is_mandatory\":false}}";
        StubFlows.http("PUT", "https://zboard-api.example/api/get-config", "application/json", cfg.getBytes(StandardCharsets.UTF_8));
    }

    AppUpdate check() {
        UpdateResult r = UpdateChecker.INSTANCE.check(app);
        // The result's text is the message, so a failed check shows what came back.
        assertTrue(String.valueOf(r), r instanceof UpdateResult.Ok);
        return ((UpdateResult.Ok) r).getUpdate();
    }

    @Test
    public void updateIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] bytes = serveApk("mk-7.apk", app.getPackageName(), 7);
        offer("/apk/mk-7.apk", 7);

        AppUpdate u = check();
        assertEquals(7, u.getVersionCode());
        // The relative path from the offer is resolved against the config server's address.
        assertEquals("https://zboard-api.example/apk/mk-7.apk", u.getApkUrl());

        // A one-element array lets the lambda record progress; the Kotlin callback has to return
        // Unit.INSTANCE.
        float[] progress = {0};
        File apk = ApkInstaller.INSTANCE.download(app, u, f -> { progress[0] = f; return kotlin.Unit.INSTANCE; });
        assertArrayEquals(bytes, Files.readAllBytes(apk.toPath()));
        // The last reported progress must be exactly 1.
        assertEquals(1f, progress[0], 0f);

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(ApkInstaller.INSTANCE.install(app, apk));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // The file is shared through a content URI whose authority is the package name plus
        // ".clipfiles", with read permission granted to the installer.
        assertEquals(app.getPackageName() + ".clipfiles", started.getData().getAuthority());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void anApkOfAnotherAppIsRefusedAndNotKept() throws Exception {
        // The APK's package name differs from this app's, so download must throw UpdateException
        // and leave no file in the updates cache.
        serveApk("other-8.apk", "com.example.other", 8);
        offer("/apk/other-8.apk", 8);
        AppUpdate u = check();
        try {
            ApkInstaller.INSTANCE.download(app, u, f -> kotlin.Unit.INSTANCE);
            fail("a foreign APK was accepted");
        } catch (Exception refused) {
            assertTrue(String.valueOf(refused), refused instanceof UpdateException);
            assertFalse(new File(app.getCacheDir(), "updates/MaterialKeyboard-8.apk").exists());
        }
    }

    @Test
    public void noUpdateWhenTheOfferIsNotNewer() throws Exception {
        // Version 1 is not newer than the installed app, so check yields no update and no APK
        // needs to be served.
        offer("/apk/mk-7.apk", 1);
        assertEquals(null, check());
    }
}
