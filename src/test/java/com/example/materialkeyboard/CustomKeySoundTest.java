/*
 * Checks that a cropped custom sound is stored for one key slot and that SoundBank plays it only
 * for that key. The test writes a generated WAV into the cache and imports a slice of it. It then
 * reads the static SoundPool by reflection and asks Robolectric's shadow which file paths were
 * played.
 */
package com.example.materialkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomKeySoundTest {

    /** A 1 s, 8 kHz mono 16-bit WAV. */
    static File wav(Context ctx, String name) throws Exception {
        // n equals the rate, so the file holds one second of samples; at 2 bytes each the data is
        // 16000 bytes and the file is 16044.
        int rate = 8000, n = rate;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size field is the file length minus 8: the 36 remaining header bytes plus the
        // data.
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVE".getBytes());
        // The fmt body is 16 bytes: PCM format 1, one channel, the sample rate, a byte rate of
        // rate × 2, a block align of 2 and 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(n * 2);
        // An amplitude of 8000 keeps every sample inside the signed 16-bit range.
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(i * 0.2)));
        File f = new File(ctx.getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b.array()); }
        return f;
    }

    @Test
    public void customSoundPlaysForItsSlot() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CustomKeycapSfxManager.setEnabled(ctx, true);
        // Cropping from 100 ms to 400 ms keeps 300 ms; the last argument names the key slot the
        // sound is stored under.
        assertTrue(CustomKeycapSfxManager.importAndCropAudio(ctx, Uri.fromFile(wav(ctx, "click.wav")), 100, 400, false, "space"));
        File slot = new File(ctx.getFilesDir(), "custom_keycap_sfx/space.wav");
        // 300 ms of 8 kHz mono 16-bit audio after the 44-byte header.
        assertEquals(44 + 300 * 8 * 2, slot.length());

        Field f = CustomKeycapSfxManager.class.getDeclaredField("pool");
        f.setAccessible(true);
        // pool is a static field, so it is read with a null receiver.
        SoundPool pool = (SoundPool) f.get(null);

        new SoundBank(ctx).play(0, "space", 1f, 1f, false);
        assertTrue(shadowOf(pool).wasPathPlayed(slot.getAbsolutePath()));

        // A key without its own sound and no "all" sound keeps the pack's sample.
        shadowOf(pool).clearPlayed();
        new SoundBank(ctx).play(0, "enter", 1f, 1f, false);
        assertFalse(shadowOf(pool).wasPathPlayed(slot.getAbsolutePath()));
    }
}
