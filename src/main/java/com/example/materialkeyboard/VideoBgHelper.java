/*
 * Keeps the keyboard's background playback and framing settings in a private SharedPreferences
 * file, mirrors some of them into Prefs and the custom-keycap store, and pushes each change to the
 * registered MediaPlayer/video view and to LiveKeyboardSync. Import paths turn a picked Uri into a
 * remuxed MP4 clip, an animated background or a framed still image, and each one clears the other
 * background kinds and flips the matching Prefs flags. The URL path first checks a hashed disk
 * cache. On a miss it resolves tiktok.com links through up to four sources in order, downloads
 * with an optional proxy retry, and sniffs the bytes to pick video, animated or image. It then
 * stores the file and a JSON meta file under the same key. quickSaveUrlMediaOffline later commits
 * such a result through the same import paths.
 */
package com.example.materialkeyboard;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Video + media background settings (volume, pitch, speed, crop, blur, keycap opacity),
 * plus background import and URL media download.
 *
 * Settings are stored under their own SharedPreferences bucket; some values are also
 * mirrored into Prefs. Setters notify LiveKeyboardSync so the active IME refreshes.
 */
public class VideoBgHelper {

    /**
     * Name of the private SharedPreferences file that every getter and setter here reads and
     * writes. Only a few values (image position, blur, key alpha) are also copied into other
     * stores.
     */
    public static final String PREF_NAME = "zboard_video_settings";

    /* Keys */
    public static final String KEY_MUTE       = "video_mute";
    public static final String KEY_VOL        = "video_volume";       // 0..100
    public static final String KEY_PITCH      = "video_pitch";        // 0.5..2.0
    public static final String KEY_SPEED      = "video_speed";        // 0.5..2.5
    /**
     * Stored as 0..25. setBgBlur writes the value times four into three Prefs keys, so a stored 25
     * becomes 100 there.
     */
    public static final String KEY_BLUR       = "bg_custom_blur";     // 0..25 step 1 (x4 sync)
    /**
     * Whether this key exists matters as well as its value. The matrix and transform methods use
     * it only when present, and otherwise they use the caller's fallback position.
     */
    public static final String KEY_POS_Y      = "bg_crop_pos_y";      // 0..100
    public static final String KEY_POS_X      = "bg_crop_pos_x";      // 0..100
    public static final String KEY_ZOOM_PCT   = "bg_crop_zoom";       // 100..250
    public static final String KEY_KEY_OPACITY = "bg_key_opacity";    // 15..100
    /**
     * Written together with KEY_CROP_END_MS after a successful video import, holding the clamped
     * window in milliseconds.
     */
    public static final String KEY_CROP_START_MS = "video_crop_start_ms";
    public static final String KEY_CROP_END_MS   = "video_crop_end_ms";

    /**
     * Sent as the User-Agent on every request opened by openUrlWithCookies, including the resolver
     * APIs and the final media downloads.
     */
    private static final String MOBILE_CHROME_UA =
            "Mozilla/5.0 (Linux; Android 14; Pixel 8 Build/AP1A.240405.002) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.6478.122 Mobile Safari/537.36";

    /** Host of the cloud TikTok resolver. */
    public static final String ZBOARD_API_BASE = "https://media-resolver.example";

    /** How the user intends to apply downloaded / picked media. */
    public static final String MEDIA_AUTO   = "auto";
    /**
     * Media type strings are lowercased by the URL methods before they are compared. MEDIA_AUTO
     * lets selectFinalMediaFromPayload choose video when variants exist and image otherwise.
     */
    public static final String MEDIA_VIDEO  = "video";
    public static final String MEDIA_IMAGE  = "image";
    public static final String MEDIA_GIF    = "gif";

    /** Quality tiers. */
    public static final String QUALITY_AUTO  = "auto";
    /**
     * Tiers feed three places: the cache key in hashUrlKey, variant ranking in scoreVariantLocal
     * (only saver, hd and fhd change the ranking there), and the decode cap in
     * maxImageDimForQuality.
     */
    public static final String QUALITY_SAVER = "saver";
    public static final String QUALITY_HD    = "hd";    // 720p / HD
    public static final String QUALITY_FHD   = "fhd";   // 1080p / Full HD
    public static final String QUALITY_QHD   = "qhd";   // 2K
    public static final String QUALITY_4K    = "4k";
    public static final String QUALITY_8K    = "8k";

    /**
     * Cached context for calls that arrive without one. It is written by initCtx, and resolveCtx
     * also writes it whenever a non-null context passes through.
     */
    private static volatile android.content.Context appCtx = null;
    /**
     * Stores the application context when one is available, so the cached value is the app-wide
     * context rather than the one passed in. If getApplicationContext returns null, the given
     * context itself is cached. A null argument leaves the cache unchanged.
     */
    public static void initCtx(android.content.Context c) {
        if (c != null) {
            android.content.Context a = c.getApplicationContext();
            appCtx = a != null ? a : c;
        }
    }
    /**
     * Resolves a context in a fixed order: the given one (which is also cached), then the cached
     * one, then KeyboardService.getInstance() looked up by reflection. The service instance is
     * cached too when it is a Context. Returns null when all three fail, and callers then use
     * default crop values.
     */
    private static android.content.Context resolveCtx(android.content.Context c) {
        if (c != null) { initCtx(c); return c; }
        if (appCtx != null) return appCtx;
        try {
            Class<?> kb = Class.forName("com.example.materialkeyboard.KeyboardService");
            Object svc = kb.getMethod("getInstance").invoke(null);
            if (svc instanceof android.content.Context) {
                android.content.Context out = (android.content.Context) svc;
                initCtx(out);
                return out;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Weak references, so registering a player or view does not keep it alive. Once either is
     * collected, applyLivePlayerSettings skips it.
     */
    private static java.lang.ref.WeakReference<android.media.MediaPlayer> livePlayerRef = null;
    private static java.lang.ref.WeakReference<Object> liveVideoViewRef = null;

    /**
     * A null argument leaves the previous reference in place, so the view and the player can be
     * registered in separate calls.
     */
    public static void registerLivePlayer(Object videoView, android.media.MediaPlayer mp) {
        if (videoView != null) liveVideoViewRef = new java.lang.ref.WeakReference<>(videoView);
        if (mp != null)        livePlayerRef    = new java.lang.ref.WeakReference<>(mp);
    }
    /**
     * Pushes the stored settings to whatever is still registered. Audio settings go to the player
     * first, then the view gets setBlur(int) and its private fit() method by reflection. Any
     * failure, such as the view lacking those methods, is swallowed. Because the player step comes
     * first, audio still updates when the view calls fail.
     */
    public static void applyLivePlayerSettings(android.content.Context ctx) {
        if (ctx == null) return;
        try {
            android.media.MediaPlayer mp = (livePlayerRef != null) ? livePlayerRef.get() : null;
            if (mp != null) applyMediaSettings(mp, ctx);
            Object vv = (liveVideoViewRef != null) ? liveVideoViewRef.get() : null;
            if (vv != null) {
                vv.getClass().getMethod("setBlur", int.class).invoke(vv, getBgBlur(ctx));
                java.lang.reflect.Method fit = vv.getClass().getDeclaredMethod("fit");
                fit.setAccessible(true);
                fit.invoke(vv);
            }
        } catch (Throwable ignored) {}
    }

    /* ---------- Mute ---------- */

    public static boolean isMuted(android.content.Context ctx) {
        // With no context the player counts as unmuted.
        if (ctx == null) return false;
        return ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE).getBoolean(KEY_MUTE, false);
    }

    /**
     * Each setter follows the same order: write the value, apply it to the live player, then mark
     * LiveKeyboardSync dirty. apply() updates the in-memory preferences at once, so
     * applyLivePlayerSettings already reads the new value.
     */
    public static void setMuted(android.content.Context ctx, boolean mute) {
        if (ctx == null) return;
        ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_MUTE, mute).apply();
        applyLivePlayerSettings(ctx);
        LiveKeyboardSync.markBgDirty(ctx);
    }

    /* ---------- Volume (0..100) ---------- */

    public static int getVolume(android.content.Context ctx) {
        // Read without clamping, so the range depends on setVolume having clamped the value on
        // write.
        if (ctx == null) return 100;
        return ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE).getInt(KEY_VOL, 100);
    }

    /**
     * Clamped to 0..100 before it is stored, e.g. 150 becomes 100 and -5 becomes 0.
     * applyMediaSettings later divides by 100 to get the player gain.
     */
    public static void setVolume(android.content.Context ctx, int v) {
        if (ctx == null) return;
        ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
            .edit().putInt(KEY_VOL, Math.max(0, Math.min(100, v))).apply();
        applyLivePlayerSettings(ctx);
        LiveKeyboardSync.markBgDirty(ctx);
    }

    /* ---------- Pitch (0.5..2.0) ---------- */

    public static float getPitch(android.content.Context ctx) {
        if (ctx == null) return 1.0f;
        return ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE).getFloat(KEY_PITCH, 1.0f);
    }

    /**
     * Clamped to 0.5..2.0, e.g. 3.0 is stored as 2.0. A stored 1.0 means unchanged pitch in
     * PlaybackParams.
     */
    public static void setPitch(android.content.Context ctx, float p) {
        if (ctx == null) return;
        ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
            .edit().putFloat(KEY_PITCH, Math.max(0.5f, Math.min(2.0f, p))).apply();
        applyLivePlayerSettings(ctx);
        LiveKeyboardSync.markBgDirty(ctx);
    }

    /* ---------- Speed (0.5..2.5) ---------- */

    public static float getSpeed(android.content.Context ctx) {
        if (ctx == null) return 1.0f;
        return ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE).getFloat(KEY_SPEED, 1.0f);
    }

    /**
     * Clamped to 0.5..2.5 before storing, e.g. 0.1 is stored as 0.5.
     */
    public static void setSpeed(android.content.Context ctx, float s) {
        if (ctx == null) return;
        float v = Math.max(0.5f, Math.min(2.5f, s));
        ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
            .edit().putFloat(KEY_SPEED, v).apply();
        applyLivePlayerSettings(ctx);
        LiveKeyboardSync.markBgDirty(ctx);
    }

    /* ---------- Blur (0..25) ---------- */

    public static int getBgBlur(android.content.Context ctx) {
        // Defaults to 0 (no blur). The value is handed as-is to the video view's setBlur in
        // applyLivePlayerSettings.
        if (ctx == null) return 0;
        return ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE).getInt(KEY_BLUR, 0);
    }

    /* ---------- Crop pos Y (0..100) — vertical fit only ---------- */

    /** Returns the vertical crop position (0=top, 50=center, 100=bottom).
     *  Falls back to Prefs.getImagePos when no value is stored here. */
    public static int getPosY(android.content.Context ctx) {
        // Looks in three places in turn: this class's own key (re-clamped), then Prefs.getImagePos
        // by reflection, then 50.
        if (ctx == null) return 50;
        android.content.SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE);
        // Re-clamped on read, so an out-of-range value written elsewhere still yields 0..100.
        if (sp.contains(KEY_POS_Y)) return Math.max(0, Math.min(100, sp.getInt(KEY_POS_Y, 50)));
        try {
            // The Prefs instance comes from Prefs.Companion.get, and only the getImagePos lookup
            // goes through reflection. A missing method, a non-Integer result or any exception
            // falls through to 50.
            Class<?> p = Class.forName("com.example.materialkeyboard.Prefs");
            Object inst = Prefs.Companion.get(ctx);
            Object viaPrefs = p.getMethod("getImagePos").invoke(inst);
            if (viaPrefs instanceof Integer) return Math.max(0, Math.min(100, (int) viaPrefs));
        } catch (Throwable ignored) {}
        return 50;
    }

    /**
     * Writes the clamped value to this store and to the Prefs "imagePos" key, so the fallback in
     * getPosY and the keyboard's own setting stay equal.
     */
    public static void setPosY(android.content.Context ctx, int v) {
        if (ctx == null) return;
        int clamped = Math.max(0, Math.min(100, v));
        ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
            .edit().putInt(KEY_POS_Y, clamped).apply();
        putPrefInt(ctx, "imagePos", clamped);
        applyLivePlayerSettings(ctx);
        LiveKeyboardSync.markBgDirty(ctx);
    }

    /* ---------- Crop pos X (0..100) ---------- */

    public static int getPosX(android.content.Context ctx) {
        // Clamped on read as well as on write. Unlike Y, X has no Prefs mirror and no fallback
        // source.
        if (ctx == null) return 50;
        return Math.max(0, Math.min(100,
            ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE).getInt(KEY_POS_X, 50)));
    }

    /**
     * Stored only in this class's preferences. The matrix methods read it as a 0..1 fraction of
     * the horizontal overflow.
     */
    public static void setPosX(android.content.Context ctx, int v) {
        if (ctx == null) return;
        int clamped = Math.max(0, Math.min(100, v));
        ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
            .edit().putInt(KEY_POS_X, clamped).apply();
        applyLivePlayerSettings(ctx);
        LiveKeyboardSync.markBgDirty(ctx);
    }

    /* ---------- Crop zoom (%, 100..250) ---------- */

    public static int getZoomPct(android.content.Context ctx) {
        // Clamped to 100..250, so the factor applied on top of the cover scale is always between
        // 1.0 and 2.5 and the image never shrinks below covering the box.
        if (ctx == null) return 100;
        return Math.max(100, Math.min(250,
            ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE).getInt(KEY_ZOOM_PCT, 100)));
    }

    /**
     * Clamped before storing, e.g. 80 is stored as 100 and 300 as 250.
     */
    public static void setZoomPct(android.content.Context ctx, int pct) {
        if (ctx == null) return;
        int clamped = Math.max(100, Math.min(250, pct));
        ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
            .edit().putInt(KEY_ZOOM_PCT, clamped).apply();
        applyLivePlayerSettings(ctx);
        LiveKeyboardSync.markBgDirty(ctx);
    }

    /**
     * Applies the user crop overrides (pos Y/X + zoom) as a single matrix for a bitmap drawn into a box.
     *
     * <p>The bitmap is scaled to cover the box (times the zoom factor) and then offset by the
     * crop positions within the overflow.
     *
     * @param posYFallback already 0..1 (used when no stored Y position exists)
     */
    public static void applyImageMatrixStatic(android.graphics.Bitmap bmp,
            android.graphics.Rect box, android.graphics.Matrix m, float posYFallback) {
        // For callers without a context. resolveCtx(null) falls back to the cached or service
        // context. If none is found, zoom 100, X 50 and the given Y fallback are used.
        applyImageMatrix(resolveCtx(null), bmp, box, m, posYFallback);
    }

    public static void applyImageMatrix(android.content.Context ctx, android.graphics.Bitmap bmp,
            android.graphics.Rect box, android.graphics.Matrix m, float posYFallback) {
        // The context is resolved before the null checks, so a non-null context is cached even
        // when the call returns early.
        ctx = resolveCtx(ctx);
        if (bmp == null || box == null || m == null) return;
        float boxW = box.width();
        float boxH = box.height();
        int bmpW = bmp.getWidth();
        int bmpH = bmp.getHeight();
        // Guards the divisions in the cover scale below. Any zero-sized box or bitmap leaves the
        // matrix untouched.
        if (boxW <= 0f || boxH <= 0f || bmpW <= 0 || bmpH <= 0) return;

        // Without a context the neutral values apply: zoom 1.0 and X centred at 0.5.
        float zoomMul = (ctx != null ? getZoomPct(ctx) : 100) / 100f;
        float posX = (ctx != null ? getPosX(ctx) : 50) / 100f;
        // Tests for the key directly instead of calling getPosY. getPosY would answer with the
        // Prefs value or 50, and the caller's fallback would then never be used.
        float posYFrac = (ctx != null
                && ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE).contains(KEY_POS_Y))
                ? getPosY(ctx) / 100f
                : Math.max(0f, Math.min(1f, posYFallback));

        // Cover scale: the larger ratio makes the bitmap fill both sides. Example: box 1080x600,
        // bitmap 1920x1080 gives ratios 0.5625 and 0.5556, so scale 0.5625 and a drawn size of
        // 1080x607.5. At 150% zoom the scale becomes 0.84375 and the drawn size 1620x911.25.
        float baseScale = Math.max(boxW / bmpW, boxH / bmpH);
        float scale = baseScale * zoomMul;
        float drawnW = bmpW * scale;
        float drawnH = bmpH * scale;

        // reset() first because the caller's matrix is reused, and the post-operations would
        // otherwise stack on an old transform.
        m.reset();
        m.postScale(scale, scale);
        // The overflow (box minus drawn size) is zero or negative. A position of 0 aligns the
        // leading edges, 1 aligns the trailing edges, and 0.5 centres. Continuing the example,
        // 1620 wide in 1080 at X 0.5 shifts left by 270.
        m.postTranslate(
                box.left + (boxW - drawnW) * posX,
                box.top + (boxH - drawnH) * posYFrac);
    }

    /**
     * Applies the same crop math as {@link #applyImageMatrix} to a TextureView showing a video.
     *
     * @param view        the TextureView showing the video.
     * @param sourceW     video frame width in pixels.
     * @param sourceH     video frame height in pixels.
     * @param posYFallback 0..1 vertical crop position (used when no stored Y position exists).
     */
    public static void applyVideoTransform(android.content.Context ctx,
            android.view.TextureView view, int sourceW, int sourceH, float posYFallback) {
        // The context is resolved first for caching, then zero source or view sizes return early
        // with the existing transform left in place.
        ctx = resolveCtx(ctx);
        if (view == null || sourceW <= 0 || sourceH <= 0) return;
        float viewW = view.getWidth();
        float viewH = view.getHeight();
        if (viewW <= 0f || viewH <= 0f) return;

        float zoomMul = (ctx != null ? getZoomPct(ctx) : 100) / 100f;
        float posX = (ctx != null ? getPosX(ctx) : 50) / 100f;
        float posYFrac = (ctx != null
                && ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE).contains(KEY_POS_Y))
                ? getPosY(ctx) / 100f
                : Math.max(0f, Math.min(1f, posYFallback));

        // A TextureView stretches the frame to the view bounds, so the cover scale is converted
        // into ratios relative to the view. Example: view 1080x600, video 720x1280 gives base
        // scale 1.5 and scaled size 1080x1920, so ratio X 1.0 and ratio Y 3.2. At Y 0.5 the shift
        // is (600-1920)*0.5 = -660.
        float baseScale = Math.max(viewW / sourceW, viewH / sourceH);
        float scale = baseScale * zoomMul;
        float vidScaledW = sourceW * scale;
        float vidScaledH = sourceH * scale;

        float scaleXRatio = vidScaledW / viewW;
        float scaleYRatio = vidScaledH / viewH;
        float transX = (viewW - viewW * scaleXRatio) * posX;
        float transY = (viewH - viewH * scaleYRatio) * posYFrac;

        // A new Matrix is built on each call and handed to setTransform, which replaces any
        // previous transform on the view.
        android.graphics.Matrix mat = new android.graphics.Matrix();
        // Scaling about the origin keeps the translation math in plain view pixels: the stretched
        // content grows right and down, then gets shifted back by the overflow fraction.
        mat.setScale(scaleXRatio, scaleYRatio, 0f, 0f);
        mat.postTranslate(transX, transY);
        view.setTransform(mat);
    }

    /* ---------- Helpers (write through to Prefs) ---------- */

    private static void putPrefInt(android.content.Context ctx, String key, int value) {
        try {
            Class<?> p = Class.forName("com.example.materialkeyboard.Prefs");
            Object inst = Prefs.Companion.get(ctx);
            p.getMethod("putInt", String.class, int.class).invoke(inst, key, value);
        } catch (Throwable ignored) {
            try {
                android.content.SharedPreferences sp = ctx.getSharedPreferences("keyboard_prefs", 0);
                sp.edit().putInt(key, value).apply();
            } catch (Throwable ignored2) {}
        }
    }

    /**
     * Same two-step write as putPrefInt, for boolean values through Prefs.putBool.
     */
    private static void putPrefBool(android.content.Context ctx, String key, boolean value) {
        try {
            Class<?> p = Class.forName("com.example.materialkeyboard.Prefs");
            Object inst = Prefs.Companion.get(ctx);
            p.getMethod("putBool", String.class, boolean.class).invoke(inst, key, value);
        } catch (Throwable ignored) {
            try {
                android.content.SharedPreferences sp = ctx.getSharedPreferences("keyboard_prefs", 0);
                sp.edit().putBoolean(key, value).apply();
            } catch (Throwable ignored2) {}
        }
    }

    /**
     * Prefers Prefs.putVideo(). If that call fails, it sets the flags directly: the themed image
     * on, video background on, and anime selection cleared with -1.
     */
    private static void markPrefsVideoActive(android.content.Context ctx) {
        try {
            Class<?> p = Class.forName("com.example.materialkeyboard.Prefs");
            Object inst = Prefs.Companion.get(ctx);
            p.getMethod("putVideo").invoke(inst);
        } catch (Throwable ignored) {
            putPrefBool(ctx, "themeImage", true);
            putPrefBool(ctx, "videoBg", true);
            putPrefInt(ctx, "animeSel", -1);
        }
    }

    /**
     * Asks VideoBg.INSTANCE.file(ctx) by reflection for the target file. If the class, field or
     * method cannot be used, or the result is not a File, it falls back to theme_bg.mp4 in the
     * app's files directory.
     */
    private static File resolveVideoBgFile(android.content.Context ctx) {
        try {
            Class<?> vb = Class.forName("com.example.materialkeyboard.VideoBg");
            Object inst = vb.getField("INSTANCE").get(null);
            Object out = vb.getMethod("file", android.content.Context.class).invoke(inst, ctx);
            if (out instanceof File) return (File) out;
        } catch (Throwable ignored) {}
        return new File(ctx.getFilesDir(), "theme_bg.mp4");
    }

    /**
     * Clamped to 0..25 before storing, e.g. 7 is kept as 7 and 40 becomes 25.
     */
    public static void setBgBlur(android.content.Context ctx, int v) {
        if (ctx == null) return;
        int clamped = Math.max(0, Math.min(25, v));
        ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
            .edit().putInt(KEY_BLUR, clamped).apply();
        // Mirrored x4 into the Prefs blur keys (0..100).
        int mapped = clamped * 4;
        // The same mapped value, e.g. 7 becomes 28, goes to three Prefs keys so every reader of a
        // blur setting sees the change.
        putPrefInt(ctx, "videoBlur", mapped);
        putPrefInt(ctx, "bgBlur", mapped);
        putPrefInt(ctx, "blurAmount", mapped);
        applyLivePlayerSettings(ctx);
        LiveKeyboardSync.markBgDirty(ctx);
    }

    /* ---------- Keycap opacity (15..100) ----------
     * Stores the user-facing percentage and mirrors it into Prefs.keyAlpha.
     */

    public static int getKeyOpacity(android.content.Context ctx) {
        // Defaults to fully opaque (100) when nothing is stored or the context is null.
        if (ctx == null) return 100;
        return ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE).getInt(KEY_KEY_OPACITY, 100);
    }

    /**
     * Clamped to 15..100, e.g. 5 becomes 15. It marks keys dirty rather than the background and
     * does not touch the live player.
     */
    public static void setKeyOpacity(android.content.Context ctx, int v) {
        if (ctx == null) return;
        int clamped = Math.max(15, Math.min(100, v));
        ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
            .edit().putInt(KEY_KEY_OPACITY, clamped).apply();
        putPrefInt(ctx, "keyAlpha", clamped);
        // Below 100 also enable custom keycaps with the same global alpha.
        try {
            // Writes to the custom-keycap preferences. Any value below 100 turns custom keycaps on
            // with that global alpha. At exactly 100 only the alpha is reset, and the enabled flag
            // keeps whatever value it had.
            android.content.SharedPreferences ckSp = ctx.getSharedPreferences("zboard_custom_keycaps_prefs", 0);
            if (clamped < 100) {
                ckSp.edit().putBoolean("kc_custom_enabled", true).putInt("kc_global_alpha", clamped).apply();
            } else {
                ckSp.edit().putInt("kc_global_alpha", 100).apply();
            }
        } catch (Throwable ignored) {}
        LiveKeyboardSync.markKeysDirty(ctx);
    }

    /* ---------- Apply settings to a MediaPlayer ---------- */

    public static void applyMediaSettings(android.media.MediaPlayer mp, android.content.Context ctx) {
        // Also registers the player as the live one, so any player configured here is the one
        // later setter calls update.
        if (mp == null || ctx == null) return;
        try {
            livePlayerRef = new java.lang.ref.WeakReference<>(mp);
            // Muting maps to gain 0 on both channels. Otherwise volume/100 is used, e.g. 40 gives
            // 0.4.
            float vol = isMuted(ctx) ? 0f : (getVolume(ctx) / 100f);
            mp.setVolume(vol, vol);
            float pitch = getPitch(ctx);
            float speed = getSpeed(ctx);
            // Reuses the player's current PlaybackParams when available, or makes new ones. A
            // throw from the player after setVolume has run is swallowed, so volume can change
            // while pitch and speed stay as they were.
            android.media.PlaybackParams pp = mp.getPlaybackParams();
            if (pp == null) pp = new android.media.PlaybackParams();
            pp.setPitch(pitch);
            pp.setSpeed(speed);
            mp.setPlaybackParams(pp);
        } catch (Throwable ignored) {}
    }

    /* ---------- Shared import helpers ---------- */

    /** Save a poster frame of an imported video as the theme image. */
    private static void savePreviewThumbnail(android.content.Context ctx, File mp4,
                                             android.net.Uri uri, long seekMs) {
        // Tries two frame sources: first the already written output file at time 0, then the
        // source Uri at seekMs. The frame is downscaled to 1920 px on its longest side and saved
        // through ThemeImage.saveBitmap, which is found by reflection. The retriever is released
        // in finally.
        android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
        try {
            android.graphics.Bitmap bmp = null;
            if (mp4 != null && mp4.exists()) {
                mmr.setDataSource(mp4.getAbsolutePath());
                // Time 0 in the output file is the crop start, because the remux rebases
                // timestamps to begin near zero.
                bmp = mmr.getFrameAtTime(0, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }
            if (bmp == null && uri != null) {
                mmr.setDataSource(ctx, uri);
                // seekMs is in milliseconds, while getFrameAtTime takes microseconds, hence the
                // factor of 1000.
                bmp = mmr.getFrameAtTime(seekMs * 1000L, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }
            if (bmp != null) {
                android.graphics.Bitmap scaled = downscaleBitmapToMaxDim(bmp, 1920);
                Class<?> ti = Class.forName("com.example.materialkeyboard.ThemeImage");
                Object inst = ti.getField("INSTANCE").get(null);
                ti.getMethod("saveBitmap", android.content.Context.class, android.graphics.Bitmap.class)
                    .invoke(inst, ctx, scaled);
                // The scaled copy is recycled only when it is a separate bitmap, and the source
                // frame is recycled afterwards.
                if (scaled != bmp && !scaled.isRecycled()) scaled.recycle();
                if (!bmp.isRecycled()) bmp.recycle();
            }
        } catch (Throwable ignored) {
        } finally {
            try { mmr.release(); } catch (Throwable ignored) {}
        }
    }

    /** Downscale so the longest side is at most maxDim (keeps aspect). */
    public static android.graphics.Bitmap downscaleBitmapToMaxDim(android.graphics.Bitmap src, int maxDim) {
        // Returns the same instance when no scaling is needed or createScaledBitmap throws.
        // Callers compare identity before recycling the source. Example: 4000x3000 with maxDim
        // 1920 gives scale 0.48 and a result of 1920x1440.
        if (src == null || maxDim <= 0) return src;
        int w = src.getWidth();
        int h = src.getHeight();
        int longSide = Math.max(w, h);
        if (longSide <= maxDim || w <= 0 || h <= 0) return src;
        float scale = (float) maxDim / (float) longSide;
        // Math.max(1, …) keeps very thin images from reaching a zero dimension, e.g. 10000x3
        // becomes 1920x1 rather than 1920x0.
        int nw = Math.max(1, Math.round(w * scale));
        int nh = Math.max(1, Math.round(h * scale));
        try {
            return android.graphics.Bitmap.createScaledBitmap(src, nw, nh, true);
        } catch (Throwable ignored) {
            return src;
        }
    }

    /**
     * Decode a Uri with power-of-two subsampling, then downscale so the longest side is at most maxDim.
     */
    public static android.graphics.Bitmap decodeSampledBitmap(android.content.Context ctx,
                                                              android.net.Uri uri, int maxDim) {
        // Reads the Uri twice, once for bounds and once to decode. Each pass opens a fresh stream
        // because the first one is consumed by the bounds pass.
        if (ctx == null || uri == null) return null;
        try {
            android.graphics.BitmapFactory.Options opt = new android.graphics.BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            try (java.io.InputStream is = ctx.getContentResolver().openInputStream(uri)) {
                if (is == null) return null;
                android.graphics.BitmapFactory.decodeStream(is, null, opt);
            }
            int w = opt.outWidth;
            int h = opt.outHeight;
            int sample = 1;
            // The sample size doubles while either side is still over twice maxDim. Example:
            // 8000x6000 with maxDim 1920 (limit 3840) goes 1, 2, 4 and decodes at 2000x1500, which
            // downscaleBitmapToMaxDim then brings to 1920x1440.
            if (maxDim > 0 && w > 0 && h > 0) {
                while (w / sample > maxDim * 2 || h / sample > maxDim * 2) sample *= 2;
            }
            android.graphics.BitmapFactory.Options decode = new android.graphics.BitmapFactory.Options();
            decode.inSampleSize = sample;
            decode.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
            android.graphics.Bitmap decoded;
            try (java.io.InputStream is = ctx.getContentResolver().openInputStream(uri)) {
                decoded = is != null
                        ? android.graphics.BitmapFactory.decodeStream(is, null, decode) : null;
            }
            if (decoded == null) return null;
            android.graphics.Bitmap scaled = downscaleBitmapToMaxDim(decoded, maxDim);
            // The decoded bitmap is freed only when a smaller copy replaced it, so the returned
            // bitmap is never recycled here.
            if (scaled != decoded && !decoded.isRecycled()) decoded.recycle();
            return scaled;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Import a video URI, crop [startMs, endMs], optionally strip audio, mark videoBg active.
     * Re-muxes into a temp file (falling back to a raw copy), then moves it into place.
     */
    public static boolean importVideoWithCropAndAudio(android.content.Context ctx, android.net.Uri uri,
                                                      long startMs, long endMs, boolean withAudio) {
        // Works in stages: read rotation, pick tracks, remux the window into a temp file, fall
        // back to a raw copy, move the file into place, then update the stored state. It returns
        // false only when no usable file was produced.
        if (ctx == null || uri == null) return false;
        File out = resolveVideoBgFile(ctx);
        if (out.getParentFile() != null && !out.getParentFile().exists()) out.getParentFile().mkdirs();
        // The temp file sits in the same directory as the target, so renameTo can normally move it
        // without copying.
        File tmp = new File(out.getParentFile(), "theme_bg_crop_tmp.mp4");
        long s = Math.max(0, startMs);
        // The window is at least 0.5 s and at most 30 s, with 10 s used when endMs is not after
        // the start. Examples: start 2000 with end 0 gives e = 12000. Start 0 with end 100 gives
        // 500. Start 0 with end 60000 gives 30000.
        long e = Math.max(s + 500, Math.min(s + 30_000, (endMs > s) ? endMs : s + 10_000));
        long startUs = s * 1000L;
        long endUs = e * 1000L;
        boolean ok = false;
        android.media.MediaExtractor ex = null;
        android.media.MediaMuxer mux = null;
        try {
            // The rotation is read with a separate retriever and passed to setOrientationHint so
            // the remuxed file plays with the source's orientation. An unreadable value leaves it
            // at 0.
            android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
            int rotation = 0;
            try {
                mmr.setDataSource(ctx, uri);
                String raw = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                if (raw != null) rotation = Integer.parseInt(raw.trim());
            } catch (Throwable ignored) {
            } finally {
                try { mmr.release(); } catch (Throwable ignored) {}
            }

            ex = new android.media.MediaExtractor();
            ex.setDataSource(ctx, uri, null);
            int videoTrack = -1;
            int audioTrack = -1;
            android.media.MediaFormat vFmt = null;
            android.media.MediaFormat aFmt = null;
            // The sample buffer starts at 512 KiB and grows to the video track's declared maximum
            // input size. Audio samples are read into the same buffer.
            int maxVideoBuf = 512 * 1024;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                android.media.MediaFormat fmt = ex.getTrackFormat(i);
                String mime = fmt.getString(android.media.MediaFormat.KEY_MIME);
                if (mime == null) continue;
                // Only the first video track, and the first audio track when withAudio, are used.
                // Further tracks are never selected.
                if (mime.startsWith("video/") && videoTrack < 0) {
                    videoTrack = i;
                    vFmt = fmt;
                    if (fmt.containsKey(android.media.MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        maxVideoBuf = Math.max(maxVideoBuf, fmt.getInteger(android.media.MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                } else if (withAudio && mime.startsWith("audio/") && audioTrack < 0) {
                    audioTrack = i;
                    aFmt = fmt;
                }
            }
            // With no video track the method returns false without trying the raw copy. The
            // finally block still releases the extractor.
            if (videoTrack < 0 || vFmt == null) return false;

            // Removes any leftover temp file so the muxer starts from an empty file.
            if (tmp.exists()) tmp.delete();
            mux = new android.media.MediaMuxer(tmp.getAbsolutePath(),
                    android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mux.setOrientationHint(rotation);

            int muxVideo = mux.addTrack(vFmt);
            int muxAudio = -1;
            if (withAudio && audioTrack >= 0 && aFmt != null) {
                // If the muxer refuses the audio format, only the audio is dropped and the video
                // remux continues.
                try { muxAudio = mux.addTrack(aFmt); } catch (Throwable ignored) { muxAudio = -1; }
            }
            ex.selectTrack(videoTrack);
            // The audio track is selected only when the muxer accepted it, so the extractor never
            // yields audio samples with nowhere to go.
            if (muxAudio >= 0) ex.selectTrack(audioTrack);
            // Seeking to the previous sync sample makes the output start on a keyframe at or
            // before the requested start. A start of 0 needs no seek.
            if (startUs > 0) ex.seekTo(startUs, android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            mux.start();

            java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(maxVideoBuf);
            android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
            long baseUs = -1L;
            boolean sawKey = false;
            // Copies interleaved samples until the extractor runs out, or until the first sample
            // past endUs once output has begun. Samples before the first video keyframe are
            // skipped, audio included. baseUs is that keyframe's time, so output timestamps start
            // near zero. Audio earlier than baseUs is clamped to 0.
            while (true) {
                int track = ex.getSampleTrackIndex();
                if (track < 0) break;
                int sz = ex.readSampleData(buf, 0);
                if (sz < 0) break;
                long sampleUs = ex.getSampleTime();
                // The end test applies only after the first keyframe, so a keyframe just past
                // endUs can still start the output.
                if (sampleUs > endUs && sawKey) break;
                int flags = ex.getSampleFlags();
                if (!sawKey) {
                    if (track == videoTrack && (flags & android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                        sawKey = true;
                        baseUs = sampleUs;
                    } else if (startUs == 0 && track == videoTrack) {
                        // Uncropped start: accept the first video sample even without a key flag.
                        sawKey = true;
                        // Starting from the very beginning, the first video sample is taken as the
                        // time base even without a key flag.
                        baseUs = sampleUs;
                    } else {
                        ex.advance();
                        continue;
                    }
                }
                info.offset = 0;
                info.size = sz;
                info.presentationTimeUs = Math.max(0, sampleUs - baseUs);
                info.flags = flags;
                // Each sample goes to its own muxer track. Samples from the audio track are left
                // out when audio was not added.
                if (track == videoTrack) mux.writeSampleData(muxVideo, buf, info);
                else if (track == audioTrack && muxAudio >= 0) mux.writeSampleData(muxAudio, buf, info);
                ex.advance();
            }
            // stop() finalizes the MP4. mux is nulled after release so the finally block does not
            // release it a second time.
            mux.stop();
            mux.release();
            mux = null;
            // Success requires the temp file to be over 1024 bytes. Anything smaller counts as a
            // failed remux and triggers the raw copy.
            ok = tmp.exists() && tmp.length() > 1024;
        } catch (Throwable ignored) {
            ok = false;
        } finally {
            try { if (mux != null) mux.release(); } catch (Throwable ignored) {}
            try { if (ex != null) ex.release(); } catch (Throwable ignored) {}
        }

        // The raw copy takes the source bytes unchanged, so no window, no audio removal and no
        // rotation hint are applied. The size check runs before each 16 KiB write, so copying
        // stops once 85 MiB have been written.
        if (!ok) {
            // Fallback: copy the raw stream, capped at 85 MB.
            try (java.io.InputStream is = ctx.getContentResolver().openInputStream(uri);
                 java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp)) {
                if (is != null) {
                    byte[] bb = new byte[16 * 1024];
                    int r, tot = 0;
                    final int CAP = 85 * 1024 * 1024;
                    while ((r = is.read(bb)) > 0 && tot < CAP) {
                        fos.write(bb, 0, r);
                        tot += r;
                    }
                    ok = tot > 1024;
                }
            } catch (Throwable ignored) {
                ok = false;
            }
        }

        // Both paths end at this one gate: the temp file must exist and be over 1024 bytes.
        if (!ok || !tmp.exists() || tmp.length() <= 1024) return false;

        // The target is deleted first so renameTo can take its name. If renaming fails, the bytes
        // are copied and the temp file removed. A failed copy deletes both files and returns
        // false.
        if (out.exists()) out.delete();
        if (!tmp.renameTo(out)) {
            try (java.io.FileInputStream tin = new java.io.FileInputStream(tmp);
                 java.io.FileOutputStream tout = new java.io.FileOutputStream(out)) {
                byte[] bb = new byte[8192];
                int r;
                while ((r = tin.read(bb)) > 0) tout.write(bb, 0, r);
            } catch (Throwable ignored) {
                tmp.delete();
                out.delete();
                return false;
            }
            tmp.delete();
        }

        // The mute flag is stored as the opposite of withAudio, so a clip imported without audio
        // plays muted. The clamped window is stored in milliseconds.
        ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_MUTE, !withAudio)
            .putLong(KEY_CROP_START_MS, s)
            .putLong(KEY_CROP_END_MS, e)
            .apply();
        // Any animated background is cleared first so only the video background is active. The
        // poster frame, the Prefs flags and the UI refresh follow.
        AnimatedBgHelper.clearAnimatedBackground(ctx);
        // Persist a poster frame for the preview.
        savePreviewThumbnail(ctx, out, uri, s);
        markPrefsVideoActive(ctx);
        LiveKeyboardSync.markUiDirty(ctx);
        return true;
    }

    /** Remove video background and related state. */
    public static void resetVideoBackground(android.content.Context ctx) {
        // Deletes the video through VideoBg.delete, found by reflection, then turns the video flag
        // off and clears the anime selection. Volume, pitch, speed and crop settings stay stored.
        if (ctx == null) return;
        try {
            Class<?> vb = Class.forName("com.example.materialkeyboard.VideoBg");
            Object inst = vb.getField("INSTANCE").get(null);
            vb.getMethod("delete", android.content.Context.class).invoke(inst, ctx);
        } catch (Throwable ignored) {}
        putPrefBool(ctx, "videoBg", false);
        putPrefInt(ctx, "animeSel", -1);
        LiveKeyboardSync.markUiDirty(ctx);
    }

    /**
     * Import a picked background: video via the crop flow, animated GIF/WebP, else a framed still image.
     */
    public static boolean importBackground(android.content.Context ctx, android.net.Uri uri) {
        // Classifies the Uri in order: video by MIME type or extension, then animated GIF/WebP by
        // MIME, extension or leading bytes, then a still image through BitmapFactory, then a raw
        // copy.
        if (ctx == null || uri == null) return false;
        try {
            String mime = ctx.getContentResolver().getType(uri);
            if (mime == null) mime = "";
            String lc = uri.toString().toLowerCase(java.util.Locale.US);
            boolean isVid = mime.startsWith("video/") || lc.endsWith(".mp4") || lc.endsWith(".webm") || lc.endsWith(".mkv");
            if (isVid) {
                // Videos import their first 15 seconds, keeping audio unless the background is
                // currently muted.
                return importVideoWithCropAndAudio(ctx, uri, 0, 15_000, !isMuted(ctx));
            }
            boolean isAnim = "image/gif".equalsIgnoreCase(mime) || lc.endsWith(".gif");
            // The whole stream is copied to a temp file, because the animated helper takes a File.
            // The first 64 bytes are kept for the signature check.
            File tmp = new File(ctx.getFilesDir(), "tmp_import_media.dat");
            byte[] sniff = new byte[64];
            int n = 0;
            try (java.io.InputStream is = ctx.getContentResolver().openInputStream(uri);
                 java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp)) {
                if (is != null) {
                    byte[] bb = new byte[16 * 1024];
                    int r;
                    while ((r = is.read(bb)) > 0) {
                        // Fills the sniff buffer across chunks until 64 bytes are held. A first
                        // read of 16384 bytes copies 64 at once, while reads of 40 and 30 bytes
                        // copy 40 then 24.
                        if (n < 64) {
                            int p = Math.min(r, 64 - n);
                            System.arraycopy(bb, 0, sniff, n, p);
                            n += p;
                        }
                        fos.write(bb, 0, r);
                    }
                }
            }
            // If saving the animated background fails, the temp file is still removed and the code
            // falls through to the still-image path.
            if (isAnim || AnimatedBgHelper.isAnimatedGifOrWebpBytes(sniff, n)) {
                boolean okA = AnimatedBgHelper.saveAnimatedBackground(ctx, tmp);
                try { tmp.delete(); } catch (Throwable ignored) {}
                if (okA) return true;
            }
            try { tmp.delete(); } catch (Throwable ignored) {}
            // Regular raster: downscale and apply crops.
            android.graphics.Bitmap bmp = decodeSampledBitmap(ctx, uri, 4096);
            if (bmp != null) {
                boolean okStatic = applyImageBitmapFraming(ctx, bmp, getPosY(ctx), getPosX(ctx), getZoomPct(ctx), 4096);
                try { if (!bmp.isRecycled()) bmp.recycle(); } catch (Throwable ignored) {}
                return okStatic;
            }
            // Fallback: raw copy for formats BitmapFactory could not decode.
            File dst = new File(ctx.getFilesDir(), "custom_bg_media");
            try (java.io.InputStream is = ctx.getContentResolver().openInputStream(uri);
                 java.io.FileOutputStream fos = new java.io.FileOutputStream(dst)) {
                byte[] bb = new byte[8192];
                int r;
                while ((r = is.read(bb)) > 0) fos.write(bb, 0, r);
            }
            LiveKeyboardSync.markUiDirty(ctx);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Convenience overload that uses the 4096 px cap.
     */
    public static boolean applyImageBitmapFraming(android.content.Context ctx, android.graphics.Bitmap bmp,
                                                  int posY, int posX, int zoomPct) {
        return applyImageBitmapFraming(ctx, bmp, posY, posX, zoomPct, 4096);
    }

    /** Store crop settings, switch to the static image background and save the (downscaled) bitmap. */
    public static boolean applyImageBitmapFraming(android.content.Context ctx, android.graphics.Bitmap bmp,
                                                  int posY, int posX, int zoomPct, int maxDim) {
        // Runs in order: clear the animated background, store the clamped crop values, mirror
        // imagePos, switch the flags from video to image, save the downscaled bitmap, call
        // Prefs.putImage, then mark the UI dirty. maxDim is clamped to 720..4096, e.g. 100 becomes
        // 720. The caller keeps ownership of bmp, and only the scaled copy is recycled here.
        if (ctx == null || bmp == null) return false;
        try {
            AnimatedBgHelper.clearAnimatedBackground(ctx);
            ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_POS_Y, Math.max(0, Math.min(100, posY)))
                .putInt(KEY_POS_X, Math.max(0, Math.min(100, posX)))
                .putInt(KEY_ZOOM_PCT, Math.max(100, Math.min(250, zoomPct)))
                .apply();
            putPrefInt(ctx, "imagePos", Math.max(0, Math.min(100, posY)));
            putPrefBool(ctx, "videoBg", false);
            putPrefInt(ctx, "animeSel", -1);
            putPrefBool(ctx, "themeImage", true);
            android.graphics.Bitmap scaled = downscaleBitmapToMaxDim(bmp, Math.max(720, Math.min(4096, maxDim)));
            Class<?> ti = Class.forName("com.example.materialkeyboard.ThemeImage");
            Object inst = ti.getField("INSTANCE").get(null);
            ti.getMethod("saveBitmap", android.content.Context.class, android.graphics.Bitmap.class)
                .invoke(inst, ctx, scaled);
            if (scaled != bmp && !scaled.isRecycled()) scaled.recycle();
            try {
                Class<?> p = Class.forName("com.example.materialkeyboard.Prefs");
                Object prefs = Prefs.Companion.get(ctx);
                p.getMethod("putImage").invoke(prefs);
            } catch (Throwable ignored) {}
            LiveKeyboardSync.markUiDirty(ctx);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /* ---------- URL downloader (ZBoard Cloud -> TikTok -> TikWM) ---------- */

    public static class UrlMediaResult {
        public boolean ok;
        public boolean isVideo;
        public boolean isAnimated;
        public File file;
        public String error;
        public long bytesSize;
        /** Normalized source URL used for cache + slideshow navigation. */
        public String sourceUrl;
        /** Image carousel / slide URLs. */
        public java.util.ArrayList<String> slideUrls = new java.util.ArrayList<>();
        /** Proxy URLs aligned with {@link #slideUrls} (empty string if none). */
        public java.util.ArrayList<String> slideProxyUrls = new java.util.ArrayList<>();
        /** Playable variants discovered on the source page (best-effort). */
        public java.util.ArrayList<TikTokVariant> availableVariants = new java.util.ArrayList<>();
        /** Human label for UI, e.g. "FHD 1080p · 607x1080" or "GIF / WebP Animasi". */
        public String resolutionLabel;
        /** Resolved media dimensions. */
        public int resolvedWidth;
        public int resolvedHeight;
        /** video | gif | image | carousel */
        public String mediaKind;
        /** Uploader / handle when available. */
        public String author;
        /** Page title when available. */
        public String title;
        /**
         * Normalized tier used for the download. quickSaveUrlMediaOffline reads it to pick the
         * image decode cap.
         */
        public String qualityTier;
        /**
         * True when the file came from url_cache without any network request.
         */
        public boolean fromCache;
    }

    /**
     * One playable stream of a post. tier is filled only from the cloud response, and proxyUrl
     * only when the cloud supplies one.
     */
    public static class TikTokVariant {
        public String url;
        public int width;
        public int height;
        public int bitrate;
        public long dataSize;
        public String tier;
        public String label;
        public String proxyUrl;
    }

    /**
     * Resolver output. ok is set by selectFinalMediaFromPayload, or directly by the cloud and
     * oEmbed paths. selectedUrl and selectedProxyUrl drive the download. cookieHeader carries
     * cookies gathered while fetching the page so the download can send them again.
     */
    public static class TikTokResolvedPayload {
        public boolean ok;
        public String source;
        public String canonicalUrl;
        public String title;
        public String author;
        public String mediaKind;
        public String selectedMediaType;
        public String selectedUrl;
        public String selectedProxyUrl;
        public String selectedLabel;
        public int selectedWidth;
        public int selectedHeight;
        public long selectedSize;
        public String cookieHeader;
        public String animatedCoverUrl;
        public String animatedCoverProxyUrl;
        public String coverUrl;
        public java.util.ArrayList<TikTokVariant> videoVariants = new java.util.ArrayList<>();
        public java.util.ArrayList<String> slideUrls = new java.util.ArrayList<>();
        public java.util.ArrayList<String> slideProxyUrls = new java.util.ArrayList<>();
    }

    /**
     * Outcome of one download: ok or an error message, plus the server's Content-Type for the type
     * checks that follow.
     */
    private static class DownloadAttempt {
        boolean ok;
        String error;
        String contentType;
    }

    /**
     * Open connection after all redirects, with the URL that answered and the cookies gathered on
     * the way. The caller reads from it and must disconnect.
     */
    private static class HttpFetchState {
        HttpURLConnection conn;
        String finalUrl;
        String cookieHeader;
    }

    /**
     * Small, lenient recursive-descent JSON reader and writer. Objects become LinkedHashMaps that
     * keep key order, arrays ArrayLists, and numbers Long or Double. Malformed input yields
     * partial structures rather than exceptions.
     */
    private static class MiniJson {
        private final String s;
        private int i;

        MiniJson(String json) {
            this.s = json;
            this.i = 0;
        }

        /**
         * Returns null for null input or when the top-level value is not an object.
         */
        static Map<String, Object> parseObject(String json) {
            if (json == null) return null;
            Object o = new MiniJson(json).parseValue();
            return asMap(o);
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> asMap(Object o) {
            return (o instanceof Map) ? (Map<String, Object>) o : null;
        }

        @SuppressWarnings("unchecked")
        static java.util.List<Object> asList(Object o) {
            return (o instanceof java.util.List) ? (java.util.List<Object>) o : null;
        }

        /**
         * Nested objects and arrays return the default. Scalars become text, e.g. Long 720 gives
         * "720", Double 1.5 gives "1.5" and TRUE gives "true".
         */
        static String str(Map<String, Object> m, String key, String dflt) {
            if (m == null) return dflt;
            Object v = m.get(key);
            if (v == null || v instanceof Map || v instanceof java.util.List) return dflt;
            return String.valueOf(v);
        }

        /**
         * Only a real JSON boolean counts. A string such as "true" returns the default.
         */
        static boolean bool(Map<String, Object> m, String key, boolean dflt) {
            if (m == null) return dflt;
            Object v = m.get(key);
            return (v instanceof Boolean) ? (Boolean) v : dflt;
        }

        /**
         * Accepts numbers or numeric strings. A Double is truncated by intValue, e.g. 2.9 gives 2,
         * and unparsable text gives the default.
         */
        static int numInt(Map<String, Object> m, String key, int dflt) {
            if (m == null) return dflt;
            Object v = m.get(key);
            if (v instanceof Number) return ((Number) v).intValue();
            if (v instanceof String) {
                try { return Integer.parseInt(((String) v).trim()); } catch (Throwable ignored) {}
            }
            return dflt;
        }

        /**
         * Same rules as numInt but in long precision, used for byte sizes such as dataSize.
         */
        static long numLong(Map<String, Object> m, String key, long dflt) {
            if (m == null) return dflt;
            Object v = m.get(key);
            if (v instanceof Number) return ((Number) v).longValue();
            if (v instanceof String) {
                try { return Long.parseLong(((String) v).trim()); } catch (Throwable ignored) {}
            }
            return dflt;
        }

        /**
         * Serializes Maps, Lists, numbers, booleans and null. Any other object is written as a
         * quoted String.valueOf. Used for the cache meta files.
         */
        static String toJson(Object value) {
            StringBuilder sb = new StringBuilder();
            writeJson(sb, value);
            return sb.toString();
        }

        @SuppressWarnings("unchecked")
        private static void writeJson(StringBuilder sb, Object value) {
            if (value == null) {
                sb.append("null");
                return;
            }
            if (value instanceof Number || value instanceof Boolean) {
                sb.append(value.toString());
                return;
            }
            if (value instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    writeJson(sb, e.getValue());
                }
                sb.append('}');
                return;
            }
            if (value instanceof java.util.List) {
                sb.append('[');
                java.util.List<Object> list = (java.util.List<Object>) value;
                for (int i = 0; i < list.size(); i++) {
                    if (i > 0) sb.append(',');
                    writeJson(sb, list.get(i));
                }
                sb.append(']');
                return;
            }
            quote(sb, String.valueOf(value));
        }

        /**
         * Escapes only quote, backslash, newline, carriage return and tab. Other control
         * characters are written as they are.
         */
        private static void quote(StringBuilder sb, String str) {
            sb.append('"');
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (c == '"') sb.append("\\\"");
                else if (c == '\\') sb.append("\\\\");
                else if (c == '\n') sb.append("\\n");
                else if (c == '\r') sb.append("\\r");
                else if (c == '\t') sb.append("\\t");
                else sb.append(c);
            }
            sb.append('"');
        }

        private void skipWs() {
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == ' ' || c == '\t' || c == '\n' || c == '\r') i++;
                else break;
            }
        }

        /**
         * Dispatches on the first non-space character. Anything unrecognized goes to parseNum, and
         * end of input yields null.
         */
        private Object parseValue() {
            skipWs();
            if (i >= s.length()) return null;
            char c = s.charAt(i);
            if (c == '{') return parseObj();
            if (c == '[') return parseArr();
            if (c == '"') return parseStr();
            if (c == 't' && s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (c == 'f' && s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (c == 'n' && s.startsWith("null", i)) { i += 4; return null; }
            return parseNum();
        }

        /**
         * Tolerant object parsing: a missing colon is skipped, a key that is not a string ends the
         * object, and a later duplicate key overwrites the earlier value.
         */
        private Map<String, Object> parseObj() {
            i++;
            Map<String, Object> m = new LinkedHashMap<>();
            skipWs();
            if (i < s.length() && s.charAt(i) == '}') {
                i++;
                return m;
            }
            while (i < s.length()) {
                skipWs();
                if (i >= s.length() || s.charAt(i) != '"') break;
                String k = parseStr();
                skipWs();
                if (i < s.length() && s.charAt(i) == ':') i++;
                Object v = parseValue();
                m.put(k, v);
                skipWs();
                if (i < s.length() && s.charAt(i) == ',') {
                    i++;
                    continue;
                }
                if (i < s.length() && s.charAt(i) == '}') i++;
                break;
            }
            return m;
        }

        /**
         * Stops at the first element not followed by a comma, whether or not a closing bracket
         * follows.
         */
        private java.util.List<Object> parseArr() {
            i++;
            java.util.List<Object> list = new java.util.ArrayList<>();
            skipWs();
            if (i < s.length() && s.charAt(i) == ']') {
                i++;
                return list;
            }
            while (i < s.length()) {
                Object v = parseValue();
                list.add(v);
                skipWs();
                if (i < s.length() && s.charAt(i) == ',') {
                    i++;
                    continue;
                }
                if (i < s.length() && s.charAt(i) == ']') i++;
                break;
            }
            return list;
        }

        private String parseStr() {
            i++;
            StringBuilder sb = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') break;
                if (c == '\\' && i < s.length()) {
                    char e = s.charAt(i++);
                    if (e == '"' || e == '\\' || e == '/') sb.append(e);
                    else if (e == 'n') sb.append('\n');
                    else if (e == 'r') sb.append('\r');
                    else if (e == 't') sb.append('\t');
                    else if (e == 'b') sb.append('\b');
                    else if (e == 'f') sb.append('\f');
                    else if (e == 'u' && i + 4 <= s.length()) {
                        try {
                            sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                            i += 4;
                        } catch (Throwable ignored) {}
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        /**
         * Takes digits, signs, dots and exponent letters. Any dot or exponent gives a Double,
         * otherwise a Long. "12" gives 12L and "1e3" gives 1000.0. Text that fails to parse, such
         * as a value beyond the long range, gives 0. An unexpected character consumes nothing and
         * also gives 0.
         */
        private Object parseNum() {
            int st = i;
            boolean isFloat = false;
            while (i < s.length()) {
                char c = s.charAt(i);
                if ((c >= '0' && c <= '9') || c == '-' || c == '+') {
                    i++;
                    continue;
                }
                if (c == '.' || c == 'e' || c == 'E') {
                    isFloat = true;
                    i++;
                    continue;
                }
                break;
            }
            String num = s.substring(st, i);
            try {
                return isFloat ? (Object) Double.valueOf(Double.parseDouble(num)) : Long.valueOf(Long.parseLong(num));
            } catch (Throwable e) {
                return Long.valueOf(0L);
            }
        }
    }

    /**
     * Builds the cache identity: add an https scheme when there is none, cut the query from
     * tiktok.com video or photo links, pass other links through CleanPasteHelper.cleanUrl, then
     * strip trailing slashes while more than 10 characters remain. Blank input gives "".
     */
    public static String normalizeUrlForCache(String url) {
        if (url == null) return "";
        String u = url.trim();
        if (u.isEmpty()) return "";
        if (!u.startsWith("http://") && !u.startsWith("https://")) {
            u = "https://" + u;
        }
        String lc = u.toLowerCase(Locale.US);
        if (lc.contains("tiktok.com") && (lc.contains("/video/") || lc.contains("/photo/"))) {
            int q = u.indexOf('?');
            if (q > 0) u = u.substring(0, q);
        } else {
            u = CleanPasteHelper.cleanUrl(u);
        }
        while (u.endsWith("/") && u.length() > 10) u = u.substring(0, u.length() - 1);
        return u;
    }

    /** Boolean overload: saver or auto tier, auto media type. */
    public static String hashUrlKey(String url, boolean saverQuality) {
        // Maps the boolean flag onto the saver or auto tier with the auto media type.
        return hashUrlKey(url, saverQuality ? QUALITY_SAVER : QUALITY_AUTO, MEDIA_AUTO);
    }

    /** Stable 24-hex-char cache key for URL + user quality/type overrides. */
    public static String hashUrlKey(String url, String qualityTier, String mediaType) {
        // Quality and type are part of the hashed text, so the same link with different overrides
        // gets separate cache entries.
        String q = qualityTier == null ? QUALITY_AUTO : qualityTier.toLowerCase(Locale.US);
        String t = mediaType == null ? MEDIA_AUTO : mediaType.toLowerCase(Locale.US);
        String base = q + ":" + t + ":" + normalizeUrlForCache(url);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(base.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Hex-encodes the first 12 digest bytes into 24 characters, with a leading zero for
            // small bytes (10 gives "0a"). If hashing fails, the hex of String.hashCode is used,
            // which has at most eight characters.
            for (int i = 0; i < Math.min(12, d.length); i++) {
                int v = d[i] & 0xff;
                if (v < 16) sb.append('0');
                sb.append(Integer.toHexString(v));
            }
            return sb.toString();
        } catch (Throwable ignored) {
            return Integer.toHexString(base.hashCode());
        }
    }

    /**
     * Deletes the file with the oldest modification time until at most maxEntries children remain.
     * It does at most 24 deletions per call and stops when a delete fails. Cache hits refresh the
     * timestamps, so this removes the least recently used files. Directories count toward the
     * total but are never deleted.
     */
    private static void pruneUrlCache(File dir, int maxEntries) {
        try {
            if (dir == null || !dir.isDirectory()) return;
            for (int round = 0; round < 24; round++) {
                File[] children = dir.listFiles();
                if (children == null || children.length <= maxEntries) return;
                File oldest = null;
                long oldestTs = Long.MAX_VALUE;
                for (File c : children) {
                    if (c == null || !c.isFile()) continue;
                    long ts = c.lastModified();
                    if (ts < oldestTs) {
                        oldestTs = ts;
                        oldest = c;
                    }
                }
                if (oldest == null || !oldest.delete()) return;
            }
        } catch (Throwable ignored) {}
    }

    /* ---------- Preferred public entry: multi-source + cache + user overrides ---------- */

    public static UrlMediaResult resolveAndDownloadFromUrl(android.content.Context ctx, String rawLink) {
        // Convenience overload with the auto tier and auto media type.
        return resolveAndDownloadFromUrl(ctx, rawLink, QUALITY_AUTO, MEDIA_AUTO);
    }

    /** Resolve + download URL media with quality overrides and disk cache. */
    public static UrlMediaResult resolveAndDownloadFromUrl(android.content.Context ctx,
                                                          String rawLink,
                                                          boolean saverQuality) {
        // Maps the boolean flag onto the saver or auto tier and keeps the auto media type.
        return resolveAndDownloadFromUrl(ctx, rawLink,
                saverQuality ? QUALITY_SAVER : QUALITY_AUTO, MEDIA_AUTO);
    }

    public static UrlMediaResult resolveAndDownloadFromUrl(android.content.Context ctx,
                                                          String rawLink,
                                                          String qualityTier,
                                                          String mediaType) {
        UrlMediaResult r = new UrlMediaResult();
        // Blank or null overrides become auto. Both values are trimmed and lowercased so cache
        // keys and comparisons match.
        String quality = (qualityTier == null || qualityTier.trim().isEmpty())
                ? QUALITY_AUTO : qualityTier.trim().toLowerCase(Locale.US);
        String type = (mediaType == null || mediaType.trim().isEmpty())
                ? MEDIA_AUTO : mediaType.trim().toLowerCase(Locale.US);
        r.qualityTier = quality;
        // Returns early with the user-facing prompt. No files are created.
        if (ctx == null || rawLink == null || rawLink.trim().isEmpty()) {
            r.error = "Masukkan link TikTok, video (.mp4), GIF, atau URL gambar terlebih dahulu.";
            return r;
        }
        String link = rawLink.trim();
        if (!link.startsWith("http://") && !link.startsWith("https://")) {
            link = "https://" + link;
        }
        String normalizedLink = normalizeUrlForCache(link);
        // The key uses the normalized link, so links that differ only in tracking query or
        // trailing slash share cache files.
        String keyBase = hashUrlKey(normalizedLink, quality, type);
        r.sourceUrl = normalizedLink;
        try {
            File cacheDir = new File(ctx.getFilesDir(), "url_cache");
            if (!cacheDir.exists()) cacheDir.mkdirs();

            // All four files share the same key prefix: one per media kind plus the meta file.
            File cachedMp4 = new File(cacheDir, "zb_" + keyBase + ".mp4");
            File cachedAnim = new File(cacheDir, "zb_" + keyBase + ".anim");
            File cachedImg = new File(cacheDir, "zb_" + keyBase + ".img");
            File cachedMeta = new File(cacheDir, "zb_" + keyBase + ".meta");
            // Checks the cache in a fixed order, video then animated then image. Minimum sizes are
            // 1024 bytes for video and 512 for the others. A hit refreshes the timestamps of the
            // media and meta files for LRU pruning and restores the stored labels.
            if (cachedMp4.exists() && cachedMp4.length() > 1024L) {
                cachedMp4.setLastModified(System.currentTimeMillis());
                cachedMeta.setLastModified(System.currentTimeMillis());
                applyCachedMeta(r, cachedMeta);
                r.ok = true;
                r.isVideo = true;
                r.fromCache = true;
                r.bytesSize = cachedMp4.length();
                r.file = cachedMp4;
                return r;
            }
            if (cachedAnim.exists() && cachedAnim.length() > 512L) {
                cachedAnim.setLastModified(System.currentTimeMillis());
                cachedMeta.setLastModified(System.currentTimeMillis());
                applyCachedMeta(r, cachedMeta);
                r.ok = true;
                r.isVideo = false;
                r.isAnimated = true;
                r.fromCache = true;
                r.bytesSize = cachedAnim.length();
                r.file = cachedAnim;
                return r;
            }
            if (cachedImg.exists() && cachedImg.length() > 512L) {
                cachedImg.setLastModified(System.currentTimeMillis());
                cachedMeta.setLastModified(System.currentTimeMillis());
                applyCachedMeta(r, cachedMeta);
                r.ok = true;
                r.isVideo = false;
                r.fromCache = true;
                r.bytesSize = cachedImg.length();
                r.file = cachedImg;
                return r;
            }

            boolean preferAnimatedGif = MEDIA_GIF.equals(type);
            String workUrl = link;
            String proxyUrl = "";
            String cookieHeader = "";
            boolean forceVideoProbe = false;
            // TikTok multi-source resolver (ZBoard Cloud + mobile HTML + tikwm + oEmbed fallback).
            if (link.toLowerCase(Locale.US).contains("tiktok.com")) {
                // Only tiktok.com links go through the resolvers. If none of them selects media,
                // the method returns an error without trying the page link itself.
                TikTokResolvedPayload resolved = resolveTikTokMultiSource(link, quality, type);
                if (resolved != null && resolved.ok && resolved.selectedUrl != null && !resolved.selectedUrl.isEmpty()) {
                    workUrl = resolved.selectedUrl;
                    proxyUrl = resolved.selectedProxyUrl != null ? resolved.selectedProxyUrl : "";
                    cookieHeader = resolved.cookieHeader != null ? resolved.cookieHeader : "";
                    r.title = resolved.title;
                    r.author = resolved.author;
                    r.mediaKind = resolved.selectedMediaType;
                    r.resolutionLabel = resolved.selectedLabel;
                    r.resolvedWidth = resolved.selectedWidth;
                    r.resolvedHeight = resolved.selectedHeight;
                    r.slideUrls = resolved.slideUrls;
                    r.slideProxyUrls = resolved.slideProxyUrls;
                    r.availableVariants = resolved.videoVariants;
                    // A resolver-selected GIF or WebP sets the animated preference, so a WebP
                    // content type is then treated as animated.
                    preferAnimatedGif = MEDIA_GIF.equals(resolved.selectedMediaType)
                            || "webp".equals(resolved.selectedMediaType);
                    forceVideoProbe = MEDIA_VIDEO.equals(resolved.selectedMediaType);
                } else {
                    r.error = "Media TikTok tidak dapat ditemukan (akun privat, dihapus, atau jaringan bermasalah).";
                    return r;
                }
            }

            // Downloads to a .part file, which is renamed to the final cache name only after the
            // type is known.
            File tmp = new File(cacheDir, "zb_" + keyBase + ".part");
            DownloadAttempt dl = downloadMediaWithProxyFallback(workUrl, proxyUrl, cookieHeader, tmp);
            if (!dl.ok) {
                try { tmp.delete(); } catch (Throwable ignored) {}
                r.error = dl.error != null ? dl.error : "Gagal mengunduh stream media.";
                return r;
            }

            String ctype = (dl.contentType != null) ? dl.contentType.toLowerCase(Locale.US) : "";
            boolean isAnim = false;
            boolean isVideo = false;

            // An HTML response is a web page, not media. The method reads up to 512 KiB, takes the
            // og:video or og:image meta value (image first when the type is image), deletes the
            // page and downloads the target once more without a proxy.
            if (ctype.contains("text/html") || ctype.contains("application/xhtml")) {
                String html = readFileTextBounded(tmp, 512 * 1024);
                try { tmp.delete(); } catch (Throwable ignored) {}
                String ogVideo = firstNonEmpty(
                        extractMetaContent(html, "og:video"),
                        extractMetaContent(html, "og:video:url")
                );
                String ogImage = firstNonEmpty(
                        extractMetaContent(html, "og:image"),
                        extractMetaContent(html, "twitter:image")
                );
                String probed = MEDIA_IMAGE.equals(type)
                        ? firstNonEmpty(ogImage, ogVideo)
                        : firstNonEmpty(ogVideo, ogImage);
                if (probed == null || probed.isEmpty()) {
                    r.error = "Tidak ditemukan stream video/gambar langsung pada tautan tersebut.";
                    return r;
                }
                // Meta attribute values are taken raw, so &amp; in query strings has to be
                // restored before the URL is used.
                workUrl = probed.replace("&amp;", "&");
                dl = downloadMediaWithProxyFallback(workUrl, "", cookieHeader, tmp);
                if (!dl.ok) {
                    try { tmp.delete(); } catch (Throwable ignored) {}
                    r.error = dl.error != null ? dl.error : "Gagal mengunduh target dari halaman web.";
                    return r;
                }
                ctype = (dl.contentType != null) ? dl.contentType.toLowerCase(Locale.US) : "";
            }

            // Animated detection wins over video. Video then needs a video MIME type, a resolver
            // video selection, ".mp4" or ".webm" in the URL, or a matching file signature.
            byte[] sniff = readFileHead(tmp, 64);
            isAnim = AnimatedBgHelper.isAnimatedGifOrWebpBytes(sniff, sniff.length)
                    || ctype.contains("image/gif")
                    || (preferAnimatedGif && ctype.contains("image/webp"));
            // Detect video signatures: mp4/mov (ftyp), webm/mkv (EBML 1A 45 DF A3).
            boolean mp4ByHeader = sniff.length >= 12
                    && sniff[4] == 0x66 && sniff[5] == 0x74 && sniff[6] == 0x79 && sniff[7] == 0x70;
            boolean webmByHeader = sniff.length >= 4
                    && (sniff[0] & 0xFF) == 0x1A && (sniff[1] & 0xFF) == 0x45
                    && (sniff[2] & 0xFF) == 0xDF && (sniff[3] & 0xFF) == 0xA3;
            boolean looksVideoByHeader = mp4ByHeader || webmByHeader;
            isVideo = !isAnim && (ctype.startsWith("video/")
                    || forceVideoProbe
                    || workUrl.toLowerCase(Locale.US).contains(".mp4")
                    || workUrl.toLowerCase(Locale.US).contains(".webm")
                    || looksVideoByHeader);

            File finalOut = tmp;
            // Picks the cache name by kind. Labels already set by the resolver are kept, and only
            // empty ones get a default kind.
            if (isAnim) {
                finalOut = cachedAnim;
                if (r.mediaKind == null || r.mediaKind.isEmpty()) r.mediaKind = MEDIA_GIF;
            } else if (isVideo) {
                finalOut = cachedMp4;
                if (r.mediaKind == null || r.mediaKind.isEmpty()) r.mediaKind = MEDIA_VIDEO;
                // Dimensions are probed from the temp file before it is moved.
                probeVideoDimensionsIntoResult(tmp, r);
            } else {
                finalOut = cachedImg;
                int maxDim = maxImageDimForQuality(quality);
                android.graphics.Bitmap probe = decodeSampledBitmap(ctx,
                        android.net.Uri.fromFile(tmp), maxDim);
                // A file that is not a decodable image is tried once more as a video through the
                // metadata retriever. Only if that also fails is the temp file deleted and an
                // error returned.
                if (probe == null) {
                    if (!probeVideoDimensionsIntoResult(tmp, r)) {
                        try { tmp.delete(); } catch (Throwable ignored) {}
                        r.error = "Tautan bukan video, GIF, atau gambar yang valid.";
                        return r;
                    }
                    finalOut = cachedMp4;
                    isVideo = true;
                    r.mediaKind = MEDIA_VIDEO;
                } else {
                    // Resolver dimensions take priority, and the decoded size fills in only when
                    // they are missing. The decoded bitmap is sampled to the quality cap, so these
                    // values can be smaller than the source.
                    if (r.resolvedWidth <= 0) r.resolvedWidth = probe.getWidth();
                    if (r.resolvedHeight <= 0) r.resolvedHeight = probe.getHeight();
                    try { probe.recycle(); } catch (Throwable ignored) {}
                    if (r.mediaKind == null || r.mediaKind.isEmpty()) r.mediaKind = MEDIA_IMAGE;
                }
            }

            // The old cache file is removed so renameTo can take its name. If renaming fails, the
            // bytes are copied and the temp file deleted.
            if (finalOut.exists()) finalOut.delete();
            if (!tmp.renameTo(finalOut)) {
                try (java.io.FileInputStream in = new java.io.FileInputStream(tmp);
                     java.io.FileOutputStream out = new java.io.FileOutputStream(finalOut)) {
                    byte[] b = new byte[16 * 1024];
                    int rr;
                    while ((rr = in.read(b)) > 0) out.write(b, 0, rr);
                }
                try { tmp.delete(); } catch (Throwable ignored) {}
            }

            // A label is built only when the resolver gave none, from the final dimensions, tier
            // and animated flag.
            if (r.resolutionLabel == null || r.resolutionLabel.isEmpty()) {
                r.resolutionLabel = buildResolutionBadge(r.resolvedWidth, r.resolvedHeight,
                        quality, isAnim);
            }
            // The meta file is written before pruning, so the new media and meta files have the
            // newest timestamps and older entries are removed first.
            saveCachedMeta(cachedMeta, r);
            pruneUrlCache(cacheDir, 18);
            r.ok = true;
            r.isVideo = isVideo;
            r.isAnimated = isAnim;
            r.fromCache = false;
            r.bytesSize = finalOut.length();
            r.file = finalOut;
            return r;
        } catch (Throwable t) {
            // Any unexpected exception ends up here, with its message appended to a generic
            // download error.
            r.error = "Gagal mengunduh media dari URL: " + t.getMessage();
            return r;
        }
    }

    /** Download one image slide from a prior TikTok carousel resolve. */
    public static UrlMediaResult downloadCarouselSlide(android.content.Context ctx,
                                                      UrlMediaResult context,
                                                      int slideIndex,
                                                      String qualityTier) {
        // Each slide gets its own key by using "slide" plus its index as the type. The slide is
        // downloaded again on every call straight into its cache file, then checked for at least
        // 512 bytes and decodability. A file that does not decode is deleted.
        UrlMediaResult r = new UrlMediaResult();
        // Unlike the main entry point, the tier is not lowercased here, so it goes into the key
        // and the decode cap exactly as given.
        String quality = qualityTier == null ? QUALITY_AUTO : qualityTier;
        r.qualityTier = quality;
        if (ctx == null || context == null || context.slideUrls == null
                || slideIndex < 0 || slideIndex >= context.slideUrls.size()) {
            r.error = "Slide tidak ditemukan.";
            return r;
        }
        String slideUrl = context.slideUrls.get(slideIndex);
        // The proxy list may be shorter than the slide list, and then an empty proxy means no
        // second attempt.
        String slideProxy = (context.slideProxyUrls != null
                && slideIndex < context.slideProxyUrls.size())
                ? context.slideProxyUrls.get(slideIndex) : "";
        File cacheDir = new File(ctx.getFilesDir(), "url_cache");
        if (!cacheDir.exists()) cacheDir.mkdirs();
        String key = hashUrlKey(slideUrl, quality, "slide" + slideIndex);
        File cachedImg = new File(cacheDir, "zb_" + key + ".img");
        DownloadAttempt dl = downloadMediaWithProxyFallback(slideUrl, slideProxy, "", cachedImg);
        if (!dl.ok || !cachedImg.exists() || cachedImg.length() < 512L) {
            r.error = dl.error != null ? dl.error : "Gagal mengunduh slide #" + (slideIndex + 1);
            return r;
        }
        android.graphics.Bitmap probe = decodeSampledBitmap(ctx,
                android.net.Uri.fromFile(cachedImg), maxImageDimForQuality(quality));
        if (probe == null) {
            try { cachedImg.delete(); } catch (Throwable ignored) {}
            r.error = "File slide rusak.";
            return r;
        }
        r.ok = true;
        r.isVideo = false;
        r.isAnimated = AnimatedBgHelper.isAnimatedFile(cachedImg);
        r.file = cachedImg;
        r.bytesSize = cachedImg.length();
        r.sourceUrl = slideUrl;
        // Both slide lists are carried over so the caller can move to the next slide with this
        // result as context.
        r.slideUrls = context.slideUrls;
        r.slideProxyUrls = context.slideProxyUrls;
        r.resolvedWidth = probe.getWidth();
        r.resolvedHeight = probe.getHeight();
        r.resolutionLabel = "Slide #" + (slideIndex + 1) + " (" + r.resolvedWidth + "x" + r.resolvedHeight + ")";
        try { probe.recycle(); } catch (Throwable ignored) {}
        return r;
    }

    /** Commit a downloaded UrlMediaResult as the keyboard background. */
    public static boolean quickSaveUrlMediaOffline(android.content.Context ctx, UrlMediaResult res) {
        // Commits in priority order: animated file, video (first 30 seconds, audio unless muted),
        // then a still image framed with the stored crop values and decoded with the result's tier
        // cap.
        if (ctx == null || res == null || !res.ok || res.file == null || !res.file.exists()) return false;
        try {
            if (res.isAnimated || AnimatedBgHelper.isAnimatedFile(res.file)) {
                return AnimatedBgHelper.saveAnimatedBackground(ctx, res.file);
            }
            android.net.Uri src = android.net.Uri.fromFile(res.file);
            if (res.isVideo) {
                return importVideoWithCropAndAudio(ctx, src, 0, 30_000, !isMuted(ctx));
            }
            int maxDim = maxImageDimForQuality(res.qualityTier);
            android.graphics.Bitmap bmp = decodeSampledBitmap(ctx, src, maxDim);
            if (bmp == null) return false;
            boolean okStatic = applyImageBitmapFraming(ctx, bmp, getPosY(ctx),
                    getPosX(ctx), getZoomPct(ctx), maxDim);
            try { if (!bmp.isRecycled()) bmp.recycle(); } catch (Throwable ignored) {}
            return okStatic;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /* ---------- Internal: TikTok multi-source ---------- */

    private static HttpFetchState openUrlWithCookies(String initialUrl, String initialCookie,
                                                    int maxRedirects) throws Exception {
        // Follows redirects by hand so cookies from every hop are collected and sent on the next
        // request. A relative Location is resolved against the current URL. maxRedirects hops are
        // allowed, so 2 permits three requests, and a third redirect throws.
        String cur = initialUrl;
        Map<String, String> jar = new LinkedHashMap<>();
        if (initialCookie != null && !initialCookie.trim().isEmpty()) {
            parseCookieStringIntoMap(initialCookie, jar);
        }
        int redirects = 0;
        while (redirects <= maxRedirects) {
            URL url = new URL(cur);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(12000);
            c.setReadTimeout(20000);
            // The same mobile User-Agent, Accept-Language and tiktok Referer go out on every
            // request, whatever the host.
            c.setRequestProperty("User-Agent", MOBILE_CHROME_UA);
            c.setRequestProperty("Accept", "*/*");
            c.setRequestProperty("Accept-Language", "id-ID,id;q=0.9,en-US;q=0.8,en;q=0.7");
            c.setRequestProperty("Referer", "https://www.tiktok.com/");
            String cookieHdr = cookieMapToString(jar);
            if (!cookieHdr.isEmpty()) c.setRequestProperty("Cookie", cookieHdr);
            // getResponseCode sends the request, and any Set-Cookie headers are read from that
            // response before the redirect check.
            int statusCode = c.getResponseCode();
            collectResponseCookies(c, jar);
            if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || statusCode == HttpURLConnection.HTTP_MOVED_PERM
                    || statusCode == HttpURLConnection.HTTP_SEE_OTHER
                    || statusCode == 307 || statusCode == 308) {
                String location = c.getHeaderField("Location");
                c.disconnect();
                if (location != null && !location.isEmpty()) {
                    if (location.startsWith("http")) cur = location;
                    else cur = new URL(new URL(cur), location).toString();
                    redirects++;
                    continue;
                }
                // Redirect without a Location header: return the (disconnected) response as-is.
            }
            // Non-redirect responses come back still connected, and the caller reads the body and
            // disconnects.
            HttpFetchState st = new HttpFetchState();
            st.conn = c;
            st.finalUrl = cur;
            st.cookieHeader = cookieMapToString(jar);
            return st;
        }
        throw new Exception("Terlalu banyak pengalihan URL");
    }

    /**
     * Tries four sources in order: cloud resolver, mobile page HTML, tikwm API, and oEmbed. The
     * first result with ok and a non-empty selectedUrl wins. oEmbed uses the HTML step's final URL
     * when there is one, e.g. a short link expanded by redirects, and its result is returned as it
     * is, even null.
     */
    private static TikTokResolvedPayload resolveTikTokMultiSource(String link, String quality, String type) {
        TikTokResolvedPayload cloud = resolveViaZBoardCloud(link, quality, type);
        if (cloud != null && cloud.ok && cloud.selectedUrl != null && !cloud.selectedUrl.isEmpty()) return cloud;

        TikTokResolvedPayload html = resolveViaTikTokMobileHtml(link, quality, type);
        if (html != null && html.ok && html.selectedUrl != null && !html.selectedUrl.isEmpty()) return html;

        TikTokResolvedPayload tikwm = resolveViaTikWmApi(link, quality, type);
        if (tikwm != null && tikwm.ok && tikwm.selectedUrl != null && !tikwm.selectedUrl.isEmpty()) return tikwm;

        String canon = (html != null && html.canonicalUrl != null) ? html.canonicalUrl : link;
        return resolveViaTikTokOembed(canon);
    }

    /**
     * Calls the cloud resolver with link, quality and type as encoded query parameters and allows
     * two redirects. A non-200 status, a body that is not an object, or a missing "ok": true gives
     * null. The server's selected_* fields are used as given. Variants are cleaned, watermarked
     * ones are dropped, and they are not ranked locally.
     */
    private static TikTokResolvedPayload resolveViaZBoardCloud(String link, String quality, String type) {
        try {
            String api = ZBOARD_API_BASE
                    + "/api/tiktok-resolve?url=" + URLEncoder.encode(link, "UTF-8")
                    + "&quality=" + URLEncoder.encode(quality, "UTF-8")
                    + "&type=" + URLEncoder.encode(type, "UTF-8");
            HttpFetchState st = openUrlWithCookies(api, "", 2);
            int sc = st.conn.getResponseCode();
            if (sc != 200) {
                st.conn.disconnect();
                return null;
            }
            String body;
            try {
                body = readSmallText(st.conn.getInputStream(), 512 * 1024);
            } finally {
                st.conn.disconnect();
            }
            if (!body.trim().startsWith("{")) return null;
            Map<String, Object> root = MiniJson.parseObject(body);
            if (root == null || !MiniJson.bool(root, "ok", false)) return null;
            TikTokResolvedPayload out = new TikTokResolvedPayload();
            out.ok = true;
            out.source = MiniJson.str(root, "source", "zboard_cloud");
            out.canonicalUrl = MiniJson.str(root, "canonical_url", link);
            out.title = MiniJson.str(root, "title", "");
            out.author = MiniJson.str(root, "author", "");
            out.mediaKind = MiniJson.str(root, "media_kind", "video");
            out.selectedMediaType = MiniJson.str(root, "selected_media_type", MEDIA_VIDEO);
            out.selectedUrl = MiniJson.str(root, "selected_url", "");
            out.selectedProxyUrl = MiniJson.str(root, "selected_proxy_url", "");
            out.selectedLabel = MiniJson.str(root, "selected_label", "");
            out.selectedWidth = MiniJson.numInt(root, "selected_width", 0);
            out.selectedHeight = MiniJson.numInt(root, "selected_height", 0);
            out.selectedSize = MiniJson.numLong(root, "selected_size", 0L);
            out.cookieHeader = MiniJson.str(root, "cookie_header", "");
            out.animatedCoverUrl = MiniJson.str(root, "animated_cover_url", "");
            out.animatedCoverProxyUrl = MiniJson.str(root, "animated_cover_proxy_url", "");
            out.coverUrl = MiniJson.str(root, "cover_url", "");
            java.util.List<Object> variants = MiniJson.asList(root.get("video_variants"));
            if (variants != null) {
                for (int vi = 0; vi < variants.size(); vi++) {
                    Map<String, Object> vm = MiniJson.asMap(variants.get(vi));
                    if (vm == null) continue;
                    TikTokVariant v = new TikTokVariant();
                    String vurl = sanitizeNoWatermarkUrl(MiniJson.str(vm, "url", ""));
                    if (vurl.isEmpty() || isWatermarkedTikTokUrl(vurl)) continue;
                    v.url = vurl;
                    v.proxyUrl = MiniJson.str(vm, "proxy_url", "");
                    v.tier = MiniJson.str(vm, "tier", "");
                    v.label = MiniJson.str(vm, "label", "");
                    v.width = MiniJson.numInt(vm, "width", 0);
                    v.height = MiniJson.numInt(vm, "height", 0);
                    v.bitrate = MiniJson.numInt(vm, "bitrate", 0);
                    v.dataSize = MiniJson.numLong(vm, "dataSize", 0L);
                    out.videoVariants.add(v);
                }
            }
            java.util.List<Object> images = MiniJson.asList(root.get("images"));
            if (images != null) {
                for (int ii = 0; ii < images.size(); ii++) {
                    Map<String, Object> im = MiniJson.asMap(images.get(ii));
                    if (im == null) continue;
                    String u = MiniJson.str(im, "url", "");
                    String px = MiniJson.str(im, "proxy_url", "");
                    // A proxy is added only when its slide URL is added, so both lists keep the
                    // same length and indices.
                    if (!u.isEmpty()) { out.slideUrls.add(u); out.slideProxyUrls.add(px); }
                }
            }
            return out;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Loads the page with up to six redirects and reads at most 2 MiB of any 2xx/3xx body. An
     * empty body still returns a payload with ok false and the final URL, so the oEmbed step can
     * use the canonical link.
     */
    private static TikTokResolvedPayload resolveViaTikTokMobileHtml(String link, String quality, String type) {
        try {
            HttpFetchState st = openUrlWithCookies(link, "", 6);
            int sc = st.conn.getResponseCode();
            String html = "";
            try {
                if (sc >= 200 && sc < 400) {
                    html = readSmallText(st.conn.getInputStream(), 2 * 1024 * 1024);
                }
            } finally {
                st.conn.disconnect();
            }
            if (html.isEmpty()) {
                TikTokResolvedPayload fallbackOut = new TikTokResolvedPayload();
                fallbackOut.canonicalUrl = st.finalUrl;
                return fallbackOut;
            }
            // The final URL and the cookies collected while loading the page are attached to the
            // parsed result so the media download can send them again.
            TikTokResolvedPayload parsed = parseTikTokHtmlForTest(html, quality, type);
            if (parsed != null) {
                parsed.canonicalUrl = st.finalUrl;
                parsed.cookieHeader = st.cookieHeader;
            }
            return parsed;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Pulls post data from the JSON embedded in a page, without network access. It returns null
     * when no marker, no object or no item structure is found. Otherwise it returns a payload
     * whose selection fields are set by selectFinalMediaFromPayload.
     */
    public static TikTokResolvedPayload parseTikTokHtmlForTest(String html, String quality, String type) {
        if (html == null || html.isEmpty()) return null;
        try {
            // Tries the newer rehydration marker first, then the older state marker.
            String rehydrate = extractMarkerJson(html, "__UNIVERSAL_DATA_FOR_REHYDRATION__");
            if (rehydrate == null) rehydrate = extractMarkerJson(html, "SIGI_STATE");
            if (rehydrate == null) return null;
            Map<String, Object> root = MiniJson.parseObject(rehydrate);
            if (root == null) return null;
            Map<String, Object> itemStruct = null;
            Map<String, Object> scope = MiniJson.asMap(root.get("__DEFAULT_SCOPE__"));
            if (scope != null) {
                // Known detail keys are checked first. Failing those, any scope value holding
                // itemInfo.itemStruct is used.
                String[] keys = new String[]{
                    "webapp.reflow.video.detail",
                    "webapp.video-detail",
                    "webapp.photo-detail"
                };
                for (String k : keys) {
                    Map<String, Object> detail = MiniJson.asMap(scope.get(k));
                    if (detail == null) continue;
                    Map<String, Object> itemInfo = MiniJson.asMap(detail.get("itemInfo"));
                    if (itemInfo == null) continue;
                    itemStruct = MiniJson.asMap(itemInfo.get("itemStruct"));
                    if (itemStruct != null) break;
                }
                if (itemStruct == null) {
                    for (Object v : scope.values()) {
                        Map<String, Object> detail = MiniJson.asMap(v);
                        if (detail == null) continue;
                        Map<String, Object> itemInfo = MiniJson.asMap(detail.get("itemInfo"));
                        if (itemInfo != null) {
                            itemStruct = MiniJson.asMap(itemInfo.get("itemStruct"));
                            if (itemStruct != null) break;
                        }
                    }
                }
            }
            // The older layout keeps items in ItemModule, and the first map value there is taken.
            if (itemStruct == null) {
                Map<String, Object> itemModule = MiniJson.asMap(root.get("ItemModule"));
                if (itemModule != null && !itemModule.isEmpty()) {
                    for (Object v : itemModule.values()) {
                        Map<String, Object> item = MiniJson.asMap(v);
                        if (item != null) { itemStruct = item; break; }
                    }
                }
            }
            if (itemStruct == null) return null;

            TikTokResolvedPayload out = new TikTokResolvedPayload();
            out.source = "tiktok_html";
            out.title = MiniJson.str(itemStruct, "desc", "");
            Map<String, Object> author = MiniJson.asMap(itemStruct.get("author"));
            if (author != null) {
                // Prefers the handle and falls back to the display name, then to an empty string.
                out.author = MiniJson.str(author, "uniqueId", MiniJson.str(author, "nickname", ""));
            }
            Map<String, Object> video = MiniJson.asMap(itemStruct.get("video"));
            int baseW = video != null ? MiniJson.numInt(video, "width", 0) : 0;
            int baseH = video != null ? MiniJson.numInt(video, "height", 0) : 0;
            // Reads one variant per bitrateInfo entry. Both capitalized and lowercase key
            // spellings are accepted, and missing width or height falls back to the video's base
            // size.
            if (video != null) {
                java.util.List<Object> bitrateInfo = MiniJson.asList(video.get("bitrateInfo"));
                if (bitrateInfo != null) {
                    for (int bi = 0; bi < bitrateInfo.size(); bi++) {
                        Map<String, Object> br = MiniJson.asMap(bitrateInfo.get(bi));
                        if (br == null) continue;
                        Map<String, Object> playAddr = MiniJson.asMap(br.get("PlayAddr"));
                        if (playAddr == null) playAddr = MiniJson.asMap(br.get("playAddr"));
                        if (playAddr == null) continue;
                        String u = extractFirstUrlFromField(playAddr);
                        if (u.isEmpty()) continue;
                        TikTokVariant v = new TikTokVariant();
                        v.url = u;
                        v.width = MiniJson.numInt(playAddr, "Width", 0);
                        if (v.width <= 0) v.width = MiniJson.numInt(playAddr, "width", baseW);
                        v.height = MiniJson.numInt(playAddr, "Height", 0);
                        if (v.height <= 0) v.height = MiniJson.numInt(playAddr, "height", baseH);
                        v.bitrate = MiniJson.numInt(br, "Bitrate", 0);
                        if (v.bitrate <= 0) v.bitrate = MiniJson.numInt(br, "bitrate", 0);
                        v.dataSize = MiniJson.numLong(playAddr, "DataSize", 0L);
                        if (v.dataSize <= 0) v.dataSize = MiniJson.numLong(playAddr, "dataSize", 0L);
                        v.label = buildResolutionBadge(v.width, v.height, "", false);
                        out.videoVariants.add(v);
                    }
                }
                // The plain playAddr becomes one more variant when it survives watermark cleaning.
                String playOnly = sanitizeNoWatermarkUrl(extractFirstUrlFromField(video.get("playAddr")));
                if (!playOnly.isEmpty() && !isWatermarkedTikTokUrl(playOnly)) {
                    TikTokVariant v = new TikTokVariant();
                    v.url = playOnly;
                    v.width = baseW; v.height = baseH;
                    v.bitrate = MiniJson.numInt(video, "bitrate", 0);
                    v.label = buildResolutionBadge(v.width, v.height, QUALITY_AUTO, false);
                    out.videoVariants.add(v);
                }
                // Walks backwards so removing an entry does not shift entries not yet visited.
                // Variants from bitrateInfo get the same watermark cleaning here.
                for (int vi = out.videoVariants.size() - 1; vi >= 0; vi--) {
                    TikTokVariant vv = out.videoVariants.get(vi);
                    String clean = sanitizeNoWatermarkUrl(vv.url);
                    if (clean.isEmpty() || isWatermarkedTikTokUrl(clean)) {
                        out.videoVariants.remove(vi);
                    } else {
                        vv.url = clean;
                    }
                }
                out.animatedCoverUrl = firstNonEmpty(MiniJson.str(video, "dynamicCover", ""),
                        MiniJson.str(video, "aiDynamicCover", ""));
                out.coverUrl = firstNonEmpty(MiniJson.str(video, "originCover", ""),
                        MiniJson.str(video, "cover", ""));
            }

            // Slides prefer imageURL and fall back to URL fields on the image map itself. No
            // proxies are recorded, so slide downloads from this source have no second attempt.
            Map<String, Object> imagePost = MiniJson.asMap(itemStruct.get("imagePost"));
            if (imagePost != null) {
                java.util.List<Object> images = MiniJson.asList(imagePost.get("images"));
                if (images != null) {
                    for (int ii = 0; ii < images.size(); ii++) {
                        Map<String, Object> im = MiniJson.asMap(images.get(ii));
                        if (im == null) continue;
                        String best = extractFirstUrlFromField(im.get("imageURL"));
                        if (best.isEmpty()) best = extractFirstUrlFromField(im);
                        if (!best.isEmpty()) out.slideUrls.add(best);
                    }
                }
            }

            selectFinalMediaFromPayload(out, quality, type);
            return out;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Sorts variants best-first for the tier, resolves the auto type, then picks in priority:
     * animated cover for gif, slides or cover for image, best video, any slides, cover. If nothing
     * matches, ok stays false.
     */
    private static void selectFinalMediaFromPayload(TikTokResolvedPayload payload, String quality, String type) {
        String q = quality == null ? QUALITY_AUTO : quality.toLowerCase(Locale.US);
        String t = type == null ? MEDIA_AUTO : type.toLowerCase(Locale.US);
        if (!payload.videoVariants.isEmpty()) {
            final String fq = q;
            Collections.sort(payload.videoVariants, new Comparator<TikTokVariant>() {
                @Override public int compare(TikTokVariant a, TikTokVariant b) {
                    // b is compared against a, so higher scores come first and index 0 is the best
                    // variant.
                    return Long.compare(scoreVariantLocal(b, fq), scoreVariantLocal(a, fq));
                }
            });
        }
        boolean wantVideo = MEDIA_AUTO.equals(t);
        if (wantVideo) {
            // Auto resolves to video whenever any variant exists, and otherwise to image.
            if (!payload.slideUrls.isEmpty() && payload.videoVariants.isEmpty()) t = MEDIA_IMAGE;
            else if (!payload.videoVariants.isEmpty()) t = MEDIA_VIDEO;
            else t = MEDIA_IMAGE;
        }
        // The gif type needs an animated cover. Without one it falls through, e.g. to the best
        // video when variants exist.
        if (MEDIA_GIF.equals(t) && payload.animatedCoverUrl != null && !payload.animatedCoverUrl.isEmpty()) {
            payload.ok = true;
            payload.selectedMediaType = MEDIA_GIF;
            payload.selectedUrl = payload.animatedCoverUrl;
            payload.selectedLabel = "GIF / WebP Animasi TikTok";
            return;
        }
        // Five slides give a carousel labelled with the count, a single slide a plain image, and
        // no slides the cover.
        if (MEDIA_IMAGE.equals(t) && (!payload.slideUrls.isEmpty() || (payload.coverUrl != null && !payload.coverUrl.isEmpty()))) {
            payload.ok = true;
            if (!payload.slideUrls.isEmpty()) {
                payload.selectedMediaType = payload.slideUrls.size() > 1 ? "carousel" : MEDIA_IMAGE;
                payload.selectedUrl = payload.slideUrls.get(0);
                payload.selectedLabel = payload.slideUrls.size() > 1
                        ? "Carousel (" + payload.slideUrls.size() + " Foto)" : "Foto Asli";
            } else {
                payload.selectedMediaType = MEDIA_IMAGE;
                payload.selectedUrl = payload.coverUrl;
                payload.selectedLabel = "Foto Cover HD TikTok";
            }
            return;
        }
        // This fallback chain also serves an image type that has neither slides nor cover but has
        // videos.
        if (!payload.videoVariants.isEmpty()) {
            TikTokVariant best = payload.videoVariants.get(0);
            payload.ok = true;
            payload.selectedMediaType = MEDIA_VIDEO;
            payload.selectedUrl = best.url;
            payload.selectedWidth = best.width;
            payload.selectedHeight = best.height;
            payload.selectedLabel = best.label;
            return;
        }
        if (!payload.slideUrls.isEmpty()) {
            payload.ok = true;
            payload.selectedMediaType = payload.slideUrls.size() > 1 ? "carousel" : MEDIA_IMAGE;
            payload.selectedUrl = payload.slideUrls.get(0);
            payload.selectedLabel = "Foto Carousel";
            return;
        }
        if (payload.coverUrl != null && !payload.coverUrl.isEmpty()) {
            payload.ok = true;
            payload.selectedMediaType = MEDIA_IMAGE;
            payload.selectedUrl = payload.coverUrl;
            payload.selectedLabel = "Gambar Cover TikTok";
        }
    }

    /**
     * minSide is the shorter edge and area holds the longer edge. Saver rewards a short side of
     * 576 or less and subtracts the size in KB, capped at 90,000, or minSide*100 when the size is
     * unknown. Example: 576x1024 at 4,000,000 bytes scores 996,000, while 720x1280 at 8,000,000
     * bytes scores -8,000.
     */
    private static long scoreVariantLocal(TikTokVariant v, String quality) {
        int minSide = Math.min(v.width, v.height);
        int area = Math.max(v.width, v.height);
        if (QUALITY_SAVER.equals(quality)) {
            long penalty = v.dataSize > 0 ? Math.min(v.dataSize, 90_000_000L) / 1000L : minSide * 100L;
            return (minSide > 0 && minSide <= 576 ? 1_000_000L : 0L) - penalty;
        }
        if (QUALITY_HD.equals(quality)) {
            // HD favours a short side of 680..800, adding bitrate in kbps. Other sizes lose 10 per
            // pixel of distance from 720, and an unknown size counts as 1080, giving 1,496,400.
            if (minSide >= 680 && minSide <= 800) return 2_000_000L + v.bitrate / 1000L;
            return 1_500_000L - Math.abs((minSide > 0 ? minSide : 1080) - 720) * 10L;
        }
        if (QUALITY_FHD.equals(quality)) {
            // FHD works the same way, centred on 1080 with a 1000..1200 band. An unknown size
            // counts as 720 here.
            if (minSide >= 1000 && minSide <= 1200) return 2_000_000L + v.bitrate / 1000L;
            return 1_500_000L - Math.abs((minSide > 0 ? minSide : 720) - 1080) * 10L;
        }
        // Auto and other tiers prefer bigger streams. Example: 720x1280 at 1,500,000 bps gives
        // 1,000,000 + 720,000 + 128,000 + 1,500 = 1,849,500.
        return 1_000_000L + minSide * 1000L + area * 100L + v.bitrate / 1000L;
    }

    /**
     * Queries the tikwm API with HD requested and needs code 0 and a data object. Relative paths
     * are made absolute. The HD and standard streams get fixed sizes of 720x1280 and 576x1024,
     * which drive both ranking and labels.
     */
    private static TikTokResolvedPayload resolveViaTikWmApi(String link, String quality, String type) {
        try {
            String api = "https://www.tikwm.com/api/?url=" + URLEncoder.encode(link, "UTF-8") + "&hd=1";
            HttpFetchState st = openUrlWithCookies(api, "", 2);
            if (st.conn.getResponseCode() != 200) {
                st.conn.disconnect();
                return null;
            }
            String body;
            try {
                body = readSmallText(st.conn.getInputStream(), 512 * 1024);
            } finally {
                st.conn.disconnect();
            }
            if (!body.trim().startsWith("{")) return null;
            Map<String, Object> root = MiniJson.parseObject(body);
            Map<String, Object> data = (root != null) ? MiniJson.asMap(root.get("data")) : null;
            if (root == null || MiniJson.numInt(root, "code", -1) != 0 || data == null) return null;
            TikTokResolvedPayload out = new TikTokResolvedPayload();
            out.source = "tikwm";
            out.title = MiniJson.str(data, "title", "");
            Map<String, Object> author = MiniJson.asMap(data.get("author"));
            if (author != null) {
                out.author = MiniJson.str(author, "unique_id", MiniJson.str(author, "nickname", ""));
            }
            java.util.List<Object> images = MiniJson.asList(data.get("images"));
            if (images != null) {
                for (int i = 0; i < images.size(); i++) {
                    Object raw = images.get(i);
                    String u = absTikWmUrl(raw != null ? String.valueOf(raw) : "");
                    if (u.startsWith("http")) out.slideUrls.add(u);
                }
            }
            String hd = sanitizeNoWatermarkUrl(absTikWmUrl(MiniJson.str(data, "hdplay", "")));
            String sd = sanitizeNoWatermarkUrl(absTikWmUrl(MiniJson.str(data, "play", "")));
            if (hd.startsWith("http") && !isWatermarkedTikTokUrl(hd)) {
                TikTokVariant v = new TikTokVariant();
                v.url = hd; v.width = 720; v.height = 1280;
                v.dataSize = MiniJson.numLong(data, "hd_size", 0L);
                v.label = "HD TikWM (Tanpa Watermark)";
                out.videoVariants.add(v);
            }
            if (sd.startsWith("http") && !isWatermarkedTikTokUrl(sd)) {
                TikTokVariant v = new TikTokVariant();
                v.url = sd; v.width = 576; v.height = 1024;
                v.dataSize = MiniJson.numLong(data, "size", 0L);
                v.label = "Standar / Ringan (Tanpa Watermark)";
                out.videoVariants.add(v);
            }
            out.animatedCoverUrl = absTikWmUrl(firstNonEmpty(MiniJson.str(data, "ai_dynamic_cover", ""),
                    MiniJson.str(data, "dynamic_cover", "")));
            out.coverUrl = absTikWmUrl(firstNonEmpty(MiniJson.str(data, "origin_cover", ""),
                    MiniJson.str(data, "cover", "")));
            selectFinalMediaFromPayload(out, quality, type);
            return out;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Last resort: the oEmbed response yields only the thumbnail as an image, and a thumbnail that
     * is not http means null.
     */
    private static TikTokResolvedPayload resolveViaTikTokOembed(String link) {
        try {
            String api = "https://www.tiktok.com/oembed?url=" + URLEncoder.encode(link, "UTF-8");
            HttpFetchState st = openUrlWithCookies(api, "", 2);
            if (st.conn.getResponseCode() != 200) {
                st.conn.disconnect();
                return null;
            }
            String body;
            try {
                body = readSmallText(st.conn.getInputStream(), 128 * 1024);
            } finally {
                st.conn.disconnect();
            }
            if (!body.trim().startsWith("{")) return null;
            Map<String, Object> root = MiniJson.parseObject(body);
            if (root == null) return null;
            String thumb = MiniJson.str(root, "thumbnail_url", "");
            if (!thumb.startsWith("http")) return null;
            TikTokResolvedPayload out = new TikTokResolvedPayload();
            out.ok = true;
            out.source = "oembed";
            out.title = MiniJson.str(root, "title", "");
            out.author = MiniJson.str(root, "author_unique_id", MiniJson.str(root, "author_name", ""));
            out.selectedMediaType = MEDIA_IMAGE;
            out.selectedUrl = thumb;
            out.selectedWidth = MiniJson.numInt(root, "thumbnail_width", 0);
            out.selectedHeight = MiniJson.numInt(root, "thumbnail_height", 0);
            out.selectedLabel = "Gambar Cover TikTok";
            out.coverUrl = thumb;
            return out;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Case-insensitive substring test against a fixed set of watermark markers. Null or blank
     * input counts as not watermarked.
     */
    public static boolean isWatermarkedTikTokUrl(String url) {
        if (url == null) return false;
        String u = url.trim().toLowerCase(Locale.US);
        if (u.isEmpty()) return false;
        return u.contains("wmplay")
                || u.contains("/playwm")
                || u.contains("playwm.")
                || u.contains("watermark=")
                || u.contains("watermark_type")
                || u.contains("logo_name=")
                || u.endsWith("_wm.mp4")
                || u.contains("_wm.mp4?");
    }

    /**
     * Rewrites the playwm path segment to play, e.g. a path ending "/playwm?id=1" becomes
     * "/play?id=1". It returns "" for non-http input or when markers remain, so callers can check
     * isEmpty.
     */
    public static String sanitizeNoWatermarkUrl(String url) {
        if (url == null) return "";
        String u = url.trim();
        if (!u.startsWith("http")) return "";
        String fixed = u
                .replace("/playwm?", "/play?")
                .replace("/playwm/", "/play/");
        if (fixed.toLowerCase(Locale.US).endsWith("/playwm")) {
            fixed = fixed.substring(0, fixed.length() - "/playwm".length()) + "/play";
        }
        if (isWatermarkedTikTokUrl(fixed)) return "";
        return fixed;
    }

    /**
     * Tries the primary URL with the cookies first. A proxy differing from it is tried next
     * without cookies. The proxy's error is reported when it has one, otherwise the primary's.
     * Both attempts write the same file.
     */
    private static DownloadAttempt downloadMediaWithProxyFallback(String primaryUrl, String proxyUrl,
                                                                String cookieHeader, File tmp) {
        DownloadAttempt d1 = downloadBinaryOnce(primaryUrl, cookieHeader, tmp);
        if (d1.ok) return d1;
        if (proxyUrl != null && !proxyUrl.isEmpty() && !proxyUrl.equals(primaryUrl)) {
            DownloadAttempt d2 = downloadBinaryOnce(proxyUrl, "", tmp);
            if (d2.ok) return d2;
            if (d2.error != null) return d2;
        }
        return d1;
    }

    /**
     * Allows five redirects and accepts status 200..399. A declared length over 85 MiB is refused
     * before reading, while an unknown length (-1) is allowed and the limit is then checked while
     * streaming. Fewer than 512 bytes deletes the file and fails.
     */
    private static DownloadAttempt downloadBinaryOnce(String downloadUrl, String cookieHeader, File tmp) {
        HttpFetchState st = null;
        DownloadAttempt out = new DownloadAttempt();
        try {
            st = openUrlWithCookies(downloadUrl, cookieHeader, 5);
            int sc = st.conn.getResponseCode();
            if (sc < 200 || sc >= 400) {
                st.conn.disconnect();
                out.error = "Server menolak unduhan (HTTP " + sc + ").";
                return out;
            }
            out.contentType = st.conn.getContentType();
            long declared = st.conn.getContentLengthLong();
            final long MAX_BYTES = 85L * 1024L * 1024L;
            if (declared > MAX_BYTES) {
                st.conn.disconnect();
                // Integer division gives whole MiB, e.g. a declared 125,829,120 bytes reports 120.
                out.error = "Ukuran file terlalu besar (" + (declared / (1024 * 1024)) + " MB > batas 85 MB).";
                return out;
            }
            if (tmp.exists()) tmp.delete();
            long total = 0;
            try (java.io.InputStream in = new java.io.BufferedInputStream(st.conn.getInputStream());
                 FileOutputStream fos = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    if (total > MAX_BYTES) throw new Exception("File melebihi batas aman 85 MB.");
                    fos.write(buf, 0, n);
                }
            } finally {
                st.conn.disconnect();
            }
            if (total < 512) {
                try { tmp.delete(); } catch (Throwable ignored) {}
                out.error = "File media dari URL terlalu kecil atau kosong.";
                return out;
            }
            out.ok = true;
            return out;
        } catch (Throwable t) {
            // Any exception, including the size-limit one thrown while streaming, disconnects and
            // reports the exception message.
            if (st != null && st.conn != null) {
                try { st.conn.disconnect(); } catch (Throwable ignored) {}
            }
            out.error = t.getMessage();
            return out;
        }
    }

    /** Human-readable resolution badge (1080p / 4K / GIF …). */
    private static String buildResolutionBadge(int w, int h, String qualityTier, boolean isAnimated) {
        // Animated media gets its own label. Otherwise the shorter side picks the tier: 1080x1920
        // gives "FHD 1080p · 1080x1920", 540x960 gives "540p · 540x960". With no dimensions the
        // label depends only on whether the tier is saver.
        if (isAnimated) {
            return "GIF / WebP Animasi" + (w > 0 && h > 0 ? " (" + w + "x" + h + ")" : "");
        }
        int side = Math.min(w, h);
        String tier;
        if (side >= 4000) tier = "8K UHD";
        else if (side >= 2000) tier = "4K UHD";
        else if (side >= 1350) tier = "2K QHD";
        else if (side >= 1000) tier = "FHD 1080p";
        else if (side >= 680) tier = "HD 720p";
        else if (side > 0) tier = side + "p";
        else tier = QUALITY_SAVER.equals(qualityTier) ? "Hemat Kuota" : "Sumber Asli";
        if (w > 0 && h > 0) {
            return tier + " · " + w + "x" + h;
        }
        return tier;
    }

    /** Maximum decoded image edge per quality tier (capped at 4096). */
    public static int maxImageDimForQuality(String qualityTier) {
        // Saver 720, HD 1280, FHD 1920, QHD 2560, 4K 3840, and 8K 4096.
        String q = qualityTier == null ? QUALITY_AUTO : qualityTier.toLowerCase(Locale.US);
        if (QUALITY_SAVER.equals(q)) return 720;
        if (QUALITY_HD.equals(q)) return 1280;
        if (QUALITY_FHD.equals(q)) return 1920;
        if (QUALITY_QHD.equals(q)) return 2560;
        if (QUALITY_4K.equals(q)) return 3840;
        if (QUALITY_8K.equals(q)) return 4096;
        // AUTO and unknown tiers share the 4096 cap.
        return 4096;
    }

    /**
     * Saves the dimensions, labels, title, author and any slide lists as JSON. Failures are
     * ignored, and a missing meta file only leaves those fields empty on the next cache hit.
     */
    private static void saveCachedMeta(File metaFile, UrlMediaResult r) {
        try {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("width", r.resolvedWidth);
            m.put("height", r.resolvedHeight);
            m.put("label", r.resolutionLabel != null ? r.resolutionLabel : "");
            m.put("kind", r.mediaKind != null ? r.mediaKind : "");
            m.put("title", r.title != null ? r.title : "");
            m.put("author", r.author != null ? r.author : "");
            if (r.slideUrls != null && !r.slideUrls.isEmpty()) {
                m.put("slides", r.slideUrls);
            }
            if (r.slideProxyUrls != null && !r.slideProxyUrls.isEmpty()) {
                m.put("slideProxies", r.slideProxyUrls);
            }
            try (FileOutputStream fos = new FileOutputStream(metaFile)) {
                fos.write(MiniJson.toJson(m).getBytes("UTF-8"));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Reads at most 64 KiB and overwrites the label fields. Slides are appended to the result's
     * existing lists, skipping empty ones, while null proxies become "".
     */
    private static void applyCachedMeta(UrlMediaResult r, File metaFile) {
        if (metaFile == null || !metaFile.exists()) return;
        try {
            String raw = readFileTextBounded(metaFile, 64 * 1024);
            Map<String, Object> m = MiniJson.parseObject(raw);
            if (m == null) return;
            r.resolvedWidth = MiniJson.numInt(m, "width", 0);
            r.resolvedHeight = MiniJson.numInt(m, "height", 0);
            r.resolutionLabel = MiniJson.str(m, "label", "");
            r.mediaKind = MiniJson.str(m, "kind", "");
            r.title = MiniJson.str(m, "title", "");
            r.author = MiniJson.str(m, "author", "");
            java.util.List<Object> slides = MiniJson.asList(m.get("slides"));
            if (slides != null) {
                for (int i = 0; i < slides.size(); i++) {
                    String u = slides.get(i) != null ? String.valueOf(slides.get(i)) : "";
                    if (!u.isEmpty()) r.slideUrls.add(u);
                }
            }
            java.util.List<Object> px = MiniJson.asList(m.get("slideProxies"));
            if (px != null) {
                for (int i = 0; i < px.size(); i++) {
                    r.slideProxyUrls.add(px.get(i) != null ? String.valueOf(px.get(i)) : "");
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns true when the retriever reports a video stream, even if width or height is missing.
     * Only positive dimensions are written, so earlier resolver values survive otherwise.
     */
    private static boolean probeVideoDimensionsIntoResult(File file, UrlMediaResult r) {
        android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
        try {
            mmr.setDataSource(file.getAbsolutePath());
            String hasVid = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            if (hasVid == null) return false;
            String ws = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String hs = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (ws != null && hs != null) {
                int w = Integer.parseInt(ws.trim());
                int h = Integer.parseInt(hs.trim());
                if (w > 0 && h > 0) {
                    r.resolvedWidth = w;
                    r.resolvedHeight = h;
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            try { mmr.release(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Stops after the chunk that reaches maxBytes, so the text can exceed the limit by up to 4095
     * bytes. The bytes are decoded as UTF-8.
     */
    private static String readSmallText(java.io.InputStream in, int maxBytes) throws Exception {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] tmp = new byte[4096];
        int total = 0;
        int len;
        while ((len = in.read(tmp)) > 0) {
            bos.write(tmp, 0, len);
            total += len;
            if (total >= maxBytes) break;
        }
        return bos.toString("UTF-8");
    }

    /**
     * Tries two attribute orders, property before content and content before property,
     * case-insensitively. The value cannot contain quotes, and entities come back undecoded.
     */
    private static String extractMetaContent(String html, String prop) {
        if (html == null || prop == null) return null;
        try {
            Pattern p1 = Pattern.compile(
                    "<meta[^>]+(?:property|name)=[\"']"
                    + Pattern.quote(prop) + "[\"'][^>]+content=[\"']([^\"']+)[\"']",
                    Pattern.CASE_INSENSITIVE);
            Matcher m = p1.matcher(html);
            if (m.find()) return m.group(1);
            Pattern p2 = Pattern.compile(
                    "<meta[^>]+content=[\"']([^\"']+)[\"'][^>]+(?:property|name)=[\"']"
                    + Pattern.quote(prop) + "[\"']",
                    Pattern.CASE_INSENSITIVE);
            Matcher m2 = p2.matcher(html);
            if (m2.find()) return m2.group(1);
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Finds the marker, the next '>', and an opening brace at most 40 characters later. It then
     * matches braces while skipping string contents and escaped quotes, so a "}" inside a string
     * does not end the object. Unbalanced input gives null.
     */
    private static String extractMarkerJson(String html, String marker) {
        int markerIdx = html.indexOf(marker);
        if (markerIdx < 0) return null;
        int gt = html.indexOf('>', markerIdx);
        if (gt < 0) return null;
        int brace = html.indexOf('{', gt);
        if (brace < 0 || brace - gt > 40) return null;
        int depth = 0;
        boolean inStr = false;
        boolean esc = false;
        for (int i = brace; i < html.length(); i++) {
            char ch = html.charAt(i);
            if (inStr) {
                if (esc) { esc = false; continue; }
                if (ch == '\\') { esc = true; continue; }
                if (ch == '"') inStr = false;
                continue;
            }
            if (ch == '"') { inStr = true; continue; }
            if (ch == '{') depth++;
            else if (ch == '}') {
                depth--;
                if (depth == 0) return html.substring(brace, i + 1);
            }
        }
        return null;
    }

    /**
     * Takes a plain string, or the first entry of UrlList, urlList or urls in a map. The result
     * must start with http, otherwise "".
     */
    private static String extractFirstUrlFromField(Object field) {
        if (field instanceof String) {
            String s = ((String) field).trim();
            return s.startsWith("http") ? s : "";
        }
        Map<String, Object> m = MiniJson.asMap(field);
        if (m == null) return "";
        java.util.List<Object> urls = MiniJson.asList(m.get("UrlList"));
        if (urls == null) urls = MiniJson.asList(m.get("urlList"));
        if (urls == null) urls = MiniJson.asList(m.get("urls"));
        if (urls != null && !urls.isEmpty()) {
            Object u0 = urls.get(0);
            String s = u0 != null ? String.valueOf(u0).trim() : "";
            return s.startsWith("http") ? s : "";
        }
        return "";
    }

    /**
     * A path starting with "/" gets the tikwm host prefixed. Full URLs and null (as "") pass
     * through.
     */
    private static String absTikWmUrl(String path) {
        if (path == null) return "";
        String p = path.trim();
        if (p.startsWith("/")) return "https://www.tikwm.com" + p;
        return p;
    }

    /**
     * Returns the first non-blank value trimmed, and "" rather than null when both are blank.
     */
    private static String firstNonEmpty(String a, String b) {
        if (a != null && !a.trim().isEmpty()) return a.trim();
        return b != null ? b.trim() : "";
    }

    /**
     * Splits on ';' into name=value pairs, skipping parts with no name. A later duplicate
     * overwrites the earlier value.
     */
    private static void parseCookieStringIntoMap(String cookieHeader, Map<String, String> jar) {
        for (String part : cookieHeader.split(";")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            String k = part.substring(0, eq).trim();
            String v = part.substring(eq + 1).trim();
            jar.put(k, v);
        }
    }

    /**
     * Keeps only the name=value part of each Set-Cookie header, dropping attributes such as Path.
     * A cookie set again replaces the earlier value.
     */
    private static void collectResponseCookies(HttpURLConnection c, Map<String, String> jar) {
        try {
            Map<String, java.util.List<String>> hdrs = c.getHeaderFields();
            if (hdrs == null) return;
            for (Map.Entry<String, java.util.List<String>> e : hdrs.entrySet()) {
                String key = e.getKey();
                if (key == null || !"set-cookie".equalsIgnoreCase(key)) continue;
                for (String raw : e.getValue()) {
                    if (raw == null) continue;
                    int semi = raw.indexOf(';');
                    String kv = (semi >= 0 ? raw.substring(0, semi) : raw).trim();
                    int eq = kv.indexOf('=');
                    if (eq > 0) {
                        jar.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Joins the jar in insertion order with "; ". An empty jar gives "", and then no Cookie header
     * is sent.
     */
    private static String cookieMapToString(Map<String, String> jar) {
        if (jar.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : jar.entrySet()) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * Uses a single read call, so the result holds at most maxBytes and fewer for short files.
     * Errors and empty files give an empty array.
     */
    private static byte[] readFileHead(File file, int maxBytes) {
        try (java.io.FileInputStream fis = new java.io.FileInputStream(file)) {
            byte[] buf = new byte[maxBytes];
            int n = fis.read(buf);
            if (n <= 0) return new byte[0];
            if (n == maxBytes) return buf;
            byte[] trimmed = new byte[n];
            System.arraycopy(buf, 0, trimmed, 0, n);
            return trimmed;
        } catch (Throwable ignored) {
            return new byte[0];
        }
    }

    /**
     * Returns "" on any error, so callers treat an unreadable file like an empty one.
     */
    private static String readFileTextBounded(File file, int maxBytes) {
        try (java.io.FileInputStream fis = new java.io.FileInputStream(file)) {
            return readSmallText(fis, maxBytes);
        } catch (Throwable ignored) {
            return "";
        }
    }
}
