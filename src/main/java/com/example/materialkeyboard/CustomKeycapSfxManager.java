/*
 * Stores, loads and plays user-supplied key sounds. importAndCropAudio reads the chosen audio as
 * 16-bit PCM, straight from a WAV or else through a platform decoder, cuts the requested window
 * and writes it as a per-slot WAV. preloadAll then loads the slot files into one lazily built
 * SoundPool and records each sound id with the file's modification time in the loaded map.
 * playCustomIfActive maps a SoundBank clip name to a slot, falls back to the all slot, and plays
 * with volume and rate scaled by the stored settings. Every read or change of the loaded map
 * happens while synchronized on that map.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The user's own key sounds. One cropped WAV per slot (all, space, enter, del, shift, sym, a, s,
 * d, w, e, 1) in filesDir/custom_keycap_sfx, plus pitch, speed, volume and crop settings. SoundBank
 * asks playCustomIfActive first on every key press.
 */
public class CustomKeycapSfxManager {

    /**
     * Preferences file for these settings; resetting all slots clears the whole file, including
     * the enabled flag.
     */
    private static final String PREF_NAME = "zboard_custom_sfx_prefs";
    private static final String KEY_ENABLED = "custom_sfx_enabled";
    private static final String KEY_PITCH = "custom_sfx_pitch";     // 0.5..2.0
    private static final String KEY_SPEED = "custom_sfx_speed";     // 0.5..2.5
    private static final String KEY_VOLUME = "custom_sfx_volume";   // 0..100
    private static final String KEY_START = "custom_sfx_start_ms";
    private static final String KEY_END = "custom_sfx_end_ms";
    private static final String KEY_FULL = "custom_sfx_full_cap";
    /** A key sound never plays longer than this. */
    private static final int MAX_SFX_MS = 1500;

    /**
     * Slot names double as file names (slot + .wav); all is the fallback used when a clip's own
     * slot has no file.
     */
    private static final String[] SLOTS = {"all", "space", "enter", "del", "shift", "sym", "a", "s", "d", "w", "e", "1"};

    /**
     * Created on first use by pool(); no method here releases it.
     */
    private static SoundPool pool = null;
    /** slot → [soundId, file lastModified]. */
    private static final Map<String, long[]> loaded = new HashMap<>();

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Creates the folder on demand, so callers can write slot files without checking for it.
     */
    private static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "custom_keycap_sfx");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static File slotFile(Context ctx, String slot) {
        return new File(dir(ctx), slot + ".wav");
    }

    public static boolean isEnabled(Context ctx) {
        // Off by default, and a null context reads as disabled.
        return ctx != null && sp(ctx).getBoolean(KEY_ENABLED, false);
    }

    public static void setEnabled(Context ctx, boolean enabled) {
        if (ctx == null) return;
        sp(ctx).edit().putBoolean(KEY_ENABLED, enabled).apply();
        // Enabling starts loading every slot file into the pool right away.
        if (enabled) preloadAll(ctx);
    }

    public static boolean hasCustomForSlot(Context ctx, String slot) {
        return ctx != null && slot != null && slotFile(ctx, slot).isFile();
    }

    public static int countCustomSlots(Context ctx) {
        if (ctx == null) return 0;
        int n = 0;
        for (String s : SLOTS) if (hasCustomForSlot(ctx, s)) n++;
        return n;
    }

    public static boolean hasAnyCustomFile(Context ctx) {
        return countCustomSlots(ctx) > 0;
    }

    public static float getPitch(Context ctx) { return ctx == null ? 1f : sp(ctx).getFloat(KEY_PITCH, 1f); }
    public static float getSpeed(Context ctx) { return ctx == null ? 1f : sp(ctx).getFloat(KEY_SPEED, 1f); }
    public static int getVolumePct(Context ctx) { return ctx == null ? 100 : sp(ctx).getInt(KEY_VOLUME, 100); }
    public static int getStartMs(Context ctx) { return ctx == null ? 0 : sp(ctx).getInt(KEY_START, 0); }
    public static int getEndMs(Context ctx) { return ctx == null ? 300 : sp(ctx).getInt(KEY_END, 300); }
    public static boolean isFullCapMode(Context ctx) { return ctx != null && sp(ctx).getBoolean(KEY_FULL, false); }

    /**
     * Clamps each value before saving: pitch to 0.5–2.0, speed to 0.5–2.5, volume to 0–100, and
     * both crop times to zero or more; end is not compared with start here.
     */
    public static void saveSettings(Context ctx, float pitch, float speed, int volumePct, int startMs, int endMs, boolean fullCap) {
        if (ctx == null) return;
        sp(ctx).edit()
            .putFloat(KEY_PITCH, Math.max(0.5f, Math.min(2.0f, pitch)))
            .putFloat(KEY_SPEED, Math.max(0.5f, Math.min(2.5f, speed)))
            .putInt(KEY_VOLUME, Math.max(0, Math.min(100, volumePct)))
            .putInt(KEY_START, Math.max(0, startMs))
            .putInt(KEY_END, Math.max(0, endMs))
            .putBoolean(KEY_FULL, fullCap)
            .apply();
    }

    /**
     * Returns the length in ms, or 0 when neither the metadata retriever nor the WAV parser can
     * find it.
     */
    public static long getAudioDurationMs(Context ctx, Uri uri) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(ctx, uri);
            String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (d != null) return Long.parseLong(d.trim());
        } catch (Throwable ignored) {
        } finally {
            try { mmr.release(); } catch (Throwable ignored) {}
        }
        // A WAV the retriever cannot read is measured from its header.
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            Pcm p = readWav(in);
            if (p != null) return p.durationMs();
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * Decodes the audio, keeps [startMs, endMs] (in full mode everything from startMs), never more
     * than 1.5 s, and stores it as the WAV of the slot.
     */
    public static boolean importAndCropAudio(Context ctx, Uri uri, int startMs, int endMs, boolean fullCap, String slot) {
        if (ctx == null || uri == null) return false;
        // A null or empty slot writes the shared all slot.
        String target = slot == null || slot.isEmpty() ? "all" : slot;
        try {
            Pcm pcm;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                pcm = readWav(in);
            }
            // A 16-bit WAV is used as it is; anything else, including WAVs of another bit depth,
            // goes through the codec decode.
            if (pcm == null) pcm = decode(ctx, uri);
            if (pcm == null || pcm.data.length == 0) return false;
            int s = Math.max(0, startMs);
            // End of the crop window: full mode takes 1.5 s from the start, otherwise at least 40
            // ms and at most 1.5 s. With start 200, end 220 becomes max(240, 220) = 240, and end
            // 5000 is capped to 1700.
            int e = fullCap ? s + MAX_SFX_MS : Math.min(Math.max(s + 40, endMs), s + MAX_SFX_MS);
            // Bytes per frame at 16 bits is 2 per channel, and offsets are whole frames, so a cut
            // never splits a sample: at 44100 Hz stereo, 200 ms is 8820 frames, or byte 35280.
            int frame = pcm.channels * 2;
            int from = Math.min(pcm.data.length, (int) ((long) s * pcm.sampleRate / 1000) * frame);
            int to = Math.min(pcm.data.length, (int) ((long) e * pcm.sampleRate / 1000) * frame);
            // A start at or past the end of the audio leaves nothing to write, so the import
            // fails.
            if (to <= from) return false;
            byte[] cut = new byte[to - from];
            System.arraycopy(pcm.data, from, cut, 0, cut.length);
            File out = slotFile(ctx, target);
            // Written to a temporary file and then renamed, so a reader does not see a
            // half-written slot file.
            File tmp = new File(out.getParentFile(), target + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(wavHeader(cut.length, pcm.sampleRate, pcm.channels));
                fos.write(cut);
            }
            out.delete();
            if (!tmp.renameTo(out)) return false;
            // Drops the old sound id before reloading, because the new file may have the same
            // modification time as the cached entry, and preloadAll would then skip it.
            synchronized (loaded) { unload(target); }
            preloadAll(ctx);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Loads every slot file into the sound pool (files that changed are loaded again). */
    public static void preloadAll(Context ctx) {
        if (ctx == null) return;
        synchronized (loaded) {
            for (String s : SLOTS) {
                File f = slotFile(ctx, s);
                long[] have = loaded.get(s);
                if (!f.isFile()) { unload(s); continue; }
                // An unchanged modification time means the pool already holds this file.
                if (have != null && have[1] == f.lastModified()) continue;
                unload(s);
                // SoundPool.load returns before decoding finishes, so a press made right after may
                // not play yet.
                int id = pool().load(f.getAbsolutePath(), 1);
                loaded.put(s, new long[]{id, f.lastModified()});
            }
        }
    }

    public static void preview(Context ctx, String slot) {
        if (ctx == null) return;
        preloadAll(ctx);
        // Preview plays at full volume and unchanged pitch, so only the stored settings shape it.
        play(slot == null ? "all" : slot, 1f, 1f, ctx);
    }

    /** Deletes the slot's sound; null or "all" removes every custom sound and the settings. */
    public static void resetToDefault(Context ctx, String slot) {
        if (ctx == null) return;
        synchronized (loaded) {
            if (slot == null || "all".equals(slot)) {
                for (String s : SLOTS) { slotFile(ctx, s).delete(); unload(s); }
                // Clearing the whole preferences file also turns custom sounds off.
                sp(ctx).edit().clear().apply();
            } else {
                slotFile(ctx, slot).delete();
                unload(slot);
            }
        }
    }

    /**
     * Plays the user's sound for a SoundBank clip when custom sounds are on and a file covers the
     * clip's slot (or the "all" slot). Returns true when it played, so SoundBank stays silent.
     */
    public static boolean playCustomIfActive(Context ctx, String clip, float volume, float pitch) {
        if (ctx == null || clip == null || !isEnabled(ctx)) return false;
        // The custom sound is the press; release clips keep the pack's own upstroke.
        if (clip.endsWith("_up")) return false;
        String slot = slotOfClip(clip);
        // Falls back to the all slot when the clip's own slot has no file; with neither file, this
        // returns false and SoundBank plays its own sound.
        if (!hasCustomForSlot(ctx, slot)) slot = "all";
        if (!hasCustomForSlot(ctx, slot)) return false;
        // Loads on demand when the slot is not yet in the pool.
        synchronized (loaded) { if (!loaded.containsKey(slot)) preloadAll(ctx); }
        return play(slot, volume, pitch, ctx);
    }

    /**
     * Maps SoundBank clip names to slots: back to del, num to 1, the listed keys and letters to
     * themselves, and any other clip to all.
     */
    private static String slotOfClip(String clip) {
        switch (clip) {
            case "back": return "del";
            case "num": return "1";
            case "space": case "enter": case "shift": case "sym": case "a": case "s": case "d": case "w": case "e":
                return clip;
            default: return "all";
        }
    }

    private static boolean play(String slot, float volume, float pitch, Context ctx) {
        long[] have;
        synchronized (loaded) { have = loaded.get(slot); }
        if (have == null) return false;
        // Volume is the caller's volume times the stored percentage, clamped to 0–1: 0.8 at 50%
        // gives 0.4.
        float vol = Math.max(0f, Math.min(1f, volume * getVolumePct(ctx) / 100f));
        // Stored pitch and speed both scale the single SoundPool rate, whose valid range is 0.5–2;
        // for example 1 × 1.5 × 2.0 = 3.0 plays at 2.
        float rate = Math.max(0.5f, Math.min(2f, pitch * getPitch(ctx) * getSpeed(ctx)));
        // SoundPool.play returns 0 when the stream did not start.
        try { return pool().play((int) have[0], vol, vol, 1, 0, rate) != 0; } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Callers hold the loaded lock; the pool is checked directly instead of through pool(), so
     * unloading never creates a pool.
     */
    private static void unload(String slot) {
        long[] have = loaded.remove(slot);
        if (have != null && pool != null) {
            try { pool.unload((int) have[0]); } catch (Throwable ignored) {}
        }
    }

    /**
     * Builds one pool on first use for up to six overlapping sounds with sonification attributes;
     * synchronized on the class so that two threads cannot build two pools.
     */
    private static synchronized SoundPool pool() {
        if (pool == null) {
            pool = new SoundPool.Builder()
                .setMaxStreams(6)
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                .build();
        }
        return pool;
    }

    /* ---------- PCM ---------- */

    private static final class Pcm {
        /**
         * Interleaved little-endian 16-bit samples, with their rate and channel count.
         */
        final byte[] data; final int sampleRate; final int channels;
        Pcm(byte[] data, int sampleRate, int channels) { this.data = data; this.sampleRate = sampleRate; this.channels = channels; }
        /**
         * Bytes divided by bytes per second: 88200 bytes at 22050 Hz mono is 88200 × 1000 / 44100
         * = 2000 ms; the max avoids a division by zero.
         */
        long durationMs() { return data.length * 1000L / Math.max(1, sampleRate * channels * 2); }
    }

    /** 16-bit PCM WAV, or null when the stream is something else. */
    private static Pcm readWav(InputStream in) throws java.io.IOException {
        if (in == null) return null;
        // Reads the whole stream into memory before parsing it.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        byte[] b = bos.toByteArray();
        // Requires at least a 44-byte header, with the RIFF and WAVE tags at their fixed offsets.
        if (b.length < 44 || b[0] != 'R' || b[1] != 'I' || b[2] != 'F' || b[3] != 'F'
                || b[8] != 'W' || b[9] != 'A' || b[10] != 'V' || b[11] != 'E') return null;
        // Defaults used when the data chunk comes before any fmt chunk.
        int channels = 1, rate = 16000, bits = 16;
        int p = 12;
        // Walks the chunks by their 8-byte headers; inside fmt, the channels are at +10, the rate
        // at +12 and the bits per sample at +22.
        while (p + 8 <= b.length) {
            int size = le32(b, p + 4);
            if (b[p] == 'f' && b[p + 1] == 'm' && b[p + 2] == 't') {
                channels = le16(b, p + 10);
                rate = le32(b, p + 12);
                bits = le16(b, p + 22);
            } else if (b[p] == 'd' && b[p + 1] == 'a' && b[p + 2] == 't' && b[p + 3] == 'a') {
                if (bits != 16) return null;
                // Clamps the declared data size to the bytes actually present, so a truncated file
                // still yields the audio it has.
                int len = Math.max(0, Math.min(size, b.length - p - 8));
                byte[] data = new byte[len];
                System.arraycopy(b, p + 8, data, 0, len);
                return new Pcm(data, rate, Math.max(1, channels));
            }
            if (size < 0) break;
            // Chunks are padded to an even length, so an odd size skips one extra byte: size 17
            // advances 8 + 17 + 1 = 26.
            p += 8 + size + (size & 1);
        }
        return null;
    }

    /** Decodes a compressed audio track (MP3, AAC, OGG …) to 16-bit PCM. */
    private static Pcm decode(Context ctx, Uri uri) {
        MediaExtractor ex = new MediaExtractor();
        MediaCodec codec = null;
        try {
            ex.setDataSource(ctx, uri, null);
            int track = -1;
            MediaFormat fmt = null;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                // Uses the first audio track and ignores the rest.
                if (mime != null && mime.startsWith("audio/")) { track = i; fmt = f; break; }
            }
            if (track < 0) return null;
            ex.selectTrack(track);
            // Rate and channels from the track, which an output format change below can replace.
            int rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
            codec.configure(fmt, null, null, 0);
            codec.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            // The decode stops after the longest crop window any start could ask for.
            long maxUs = 310_000_000L;
            while (true) {
                if (!inputDone) {
                    // The 10 ms timeouts let the loop take turns feeding input and draining
                    // output.
                    int ii = codec.dequeueInputBuffer(10_000);
                    if (ii >= 0) {
                        ByteBuffer ib = codec.getInputBuffer(ii);
                        int size = ex.readSampleData(ib, 0);
                        // End of stream is queued once the extractor runs out or passes the time
                        // cap; the loop exits only when the codec emits its final end-of-stream
                        // buffer.
                        if (size < 0 || ex.getSampleTime() > maxUs) {
                            codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(ii, 0, size, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                    }
                }
                int oi = codec.dequeueOutputBuffer(info, 10_000);
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat of = codec.getOutputFormat();
                    rate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (oi >= 0) {
                    ByteBuffer ob = codec.getOutputBuffer(oi);
                    // Copies only the valid region given by the buffer info's offset and size.
                    byte[] chunk = new byte[info.size];
                    ob.position(info.offset);
                    ob.get(chunk);
                    out.write(chunk, 0, chunk.length);
                    codec.releaseOutputBuffer(oi, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
            return new Pcm(out.toByteArray(), rate, Math.max(1, channels));
        } catch (Throwable t) {
            return null;
        } finally {
            // Stops and releases the codec and the extractor on every path, including errors.
            if (codec != null) { try { codec.stop(); codec.release(); } catch (Throwable ignored) {} }
            ex.release();
        }
    }

    /** Canonical 44-byte header of a 16-bit PCM WAV. */
    private static byte[] wavHeader(int dataLen, int rate, int channels) {
        // Little-endian, as WAV requires; RIFF size is 36 plus the data length, byte rate is rate
        // × channels × 2, and block align is channels × 2. For 1000 bytes at 44100 Hz mono, that
        // gives a RIFF size of 1036 and a byte rate of 88200.
        ByteBuffer h = ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        h.put(new byte[]{'R', 'I', 'F', 'F'}).putInt(36 + dataLen).put(new byte[]{'W', 'A', 'V', 'E'});
        h.put(new byte[]{'f', 'm', 't', ' '}).putInt(16).putShort((short) 1).putShort((short) channels)
            .putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        h.put(new byte[]{'d', 'a', 't', 'a'}).putInt(dataLen);
        return h.array();
    }

    /**
     * le16 returns 0–65535; le32 joins two halves, so a set top bit gives a negative int, and a
     * negative size ends the chunk walk in readWav.
     */
    private static int le16(byte[] b, int i) { return (b[i] & 0xff) | ((b[i + 1] & 0xff) << 8); }
    private static int le32(byte[] b, int i) { return le16(b, i) | (le16(b, i + 2) << 16); }
}
