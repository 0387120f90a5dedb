/*
 * Resolves a video-page link through the server's media resolver, downloads the clip and saves it
 * as the keyboard's video background; the second case checks that a link the resolver cannot match
 * gives an error. The first test compares the downloaded bytes with the sample file the server
 * hands out. It then registers that clip as a single video track with Robolectric's MediaExtractor
 * shadow, and only then runs the offline save. Last it checks the stored background file and the
 * videoBg preference.
 */
package com.example.materialkeyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** A TikTok link resolved by the stand-in media resolver, its video downloaded and set as the keyboard background (as the picker's link mode does). */
@RunWith(RobolectricTestRunner.class)
public class TikTokBackgroundTest {
    final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void tiktokVideoBecomesTheBackground() throws Exception {
        VideoBgHelper.UrlMediaResult res = VideoBgHelper.resolveAndDownloadFromUrl(app,
                "https://www.tiktok.com/@raka/video/7301234567890", VideoBgHelper.QUALITY_AUTO, VideoBgHelper.MEDIA_AUTO);
        // The error text is the assertion message, so a failed resolve reports its reason instead
        // of a bare false.
        assertTrue(res.error, res.ok);
        assertTrue(res.isVideo);
        assertEquals("raka", res.author);

        byte[] clip = Files.readAllBytes(res.file.toPath());
        // Equality with the server's sample file shows the download was neither truncated nor
        // altered on the way.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/media/sample.mp4").toPath()), clip);
        // Robolectric has no demuxer: its MediaExtractor is told the clip's one video track (its bytes as the samples).
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, Uri.fromFile(res.file)),
                MediaFormat.createVideoFormat("video/avc", 96, 160), clip);

        assertTrue(VideoBgHelper.quickSaveUrlMediaOffline(app, res));
        // The saved background must be byte-for-byte the downloaded clip.
        assertArrayEquals(clip, Files.readAllBytes(VideoBg.INSTANCE.file(app).toPath()));
        // The flag defaults to false here, so it must have been written as true by the save, not
        // merely left unset.
        assertTrue(app.getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE).getBoolean("videoBg", false));
    }

    @Test
    public void aLinkTheResolverCannotFindIsReported() {
        VideoBgHelper.UrlMediaResult res = VideoBgHelper.resolveAndDownloadFromUrl(app,
                "https://www.tiktok.com/music/som-original", VideoBgHelper.QUALITY_AUTO, VideoBgHelper.MEDIA_AUTO);
        // A music page has no video in it, so resolving must fail; only the start of the message
        // is checked, leaving room for extra detail after it.
        assertFalse(res.ok);
        assertTrue(res.error, res.error.startsWith("Media TikTok tidak dapat ditemukan"));
    }
}
