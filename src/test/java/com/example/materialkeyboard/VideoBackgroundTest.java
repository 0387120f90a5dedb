/*
 * Checks that picking the first anime entry in prefs makes the keyboard play the bundled clip as a
 * looping video behind its keys. Robolectric's media shadows are primed first: a frame for the
 * temporary clip path and media info for the final file, so the frame grab and the player's
 * prepare both succeed. The keyboard box must then hold the video view as child 0 and the keys'
 * root as child 1, at the same height.
 */
package com.example.materialkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoBackgroundTest {

    @Test
    public void chosenVideoLoopsBehindTheKeys() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The settings' anime tile: the bundled clip becomes the background video.
        ShadowMediaMetadataRetriever.addFrame(new File(app.getFilesDir(), "theme_bg_tmp.mp4").getAbsolutePath(),
                1_500_000, Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888));
        assertNull(Animes.INSTANCE.apply(app, 0));
        Prefs.Companion.get(app).putAnime(0);
        File video = VideoBg.INSTANCE.file(app);
        assertTrue(video.length() > 0);
        // Media info is keyed by the final file's data source; a 2000 ms length lets the shadow
        // player prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));

        MediaIme ime = new MediaIme();
        MediaIme.idle(100);
        ViewGroup box = (ViewGroup) ime.input;
        VideoBgView view = (VideoBgView) box.getChildAt(0);
        assertSame(ime.svc.getRootView(), box.getChildAt(1));
        assertEquals(ime.svc.getRootView().getHeight(), view.getHeight());
        // The player is private, so it is read by reflection to check that it runs and loops.
        Field f = VideoBgView.class.getDeclaredField("mp");
        f.setAccessible(true);
        MediaPlayer mp = (MediaPlayer) f.get(view);
        assertTrue(shadowOf(mp).isReallyPlaying());
        assertTrue(mp.isLooping());
    }
}
