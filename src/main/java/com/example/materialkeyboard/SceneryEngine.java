/*
 * Runs a particle engine that draws onto an overlay view: ambient scenery particles drift across
 * the canvas, and short bursts of sparks fly out from each key tap. It also offers shared
 * color-contrast helpers. Settings are read from SharedPreferences and the effects catalog into
 * volatile cached fields, at most once per 1.8 s unless marked dirty, and onKeyTap, draw,
 * shouldAnimate and the setters all read that cache. onKeyTap fills the tap list, partly with
 * particles recycled from a capped free pool, and wakes the overlay. draw, given the overlay and
 * its canvas, remembers the view, moves and paints both lists by the elapsed frame time, and
 * returns expired sparks to the pool. The overlay's pause, resume and internal fields are reached
 * by reflection on a best-effort basis.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

/**
 * Particle engine for keyboard tap splashes and ambient scenery, with pooled particles
 * and a cached glyph bitmap.
 */
public class SceneryEngine {
    public static final String PREF_NAME = "zboard_effects";
    public static final String KEY_ENABLED = "effects_enabled";
    public static final String KEY_SCENERY = "active_scenery";
    public static final String KEY_POPUP = "popup_style";

    /**
     * Holds 100 names, taken from catalog ids 0, 64, 128 and so on up to 6336, so index i lines up
     * with the legacy scenery-to-preset mapping in getEffectivePresetId.
     */
    public static final String[] SCENERY_PRESETS = new String[100];
    static {
        for (int i = 0; i < SCENERY_PRESETS.length; i++) {
            // This runs during class initialization, so the catalog must be loadable at that
            // point, or the first use of this class fails.
            SCENERY_PRESETS[i] = Effects6000Catalog.getEffect(i * 64).name;
        }
    }

    /**
     * setPopupStyle clamps stored styles to an index of this array, 0 to 9.
     */
    public static final String[] POPUP_STYLES = {
            "Material You Rounded",
            "Square Sharp",
            "Bubble Cloud",
            "Cyber Neon Glow",
            "Badge Diamond",
            "Heart Love",
            "Star Burst",
            "Hexagon Tech",
            "Crystal Glass",
            "Futuristic Minimal"
    };

    /**
     * This is the fixed number of ambient particles; ensureAmbient rebuilds exactly this many
     * whenever the canvas size changes.
     */
    private static final int NUM_AMBIENT = 10;
    /**
     * This caps live tap sparks across all taps; onKeyTap evicts the oldest spark once the cap is
     * reached.
     */
    private static final int MAX_TAP_PARTICLES = 36;

    /**
     * A single mutable record serves both ambient and tap particles; isTapSplash tells them apart,
     * and life and maxLife are only advanced for tap sparks.
     */
    private static class Particle {
        float x, y, vx, vy;
        int color;
        float size;
        float life;
        float maxLife;
        String glyph;
        int alphaInt;
        int shapeKind;
        boolean isTapSplash;
    }

    /**
     * This list is rebuilt by ensureAmbient and cleared whenever the config is marked dirty or
     * effects are stopped; it is not guarded by a lock.
     */
    private static final List<Particle> ambientParticles = new ArrayList<>();
    /**
     * Every access to this list, and to freePool alongside it, takes the tapParticles monitor,
     * because taps and frames can come from different call paths.
     */
    private static final List<Particle> tapParticles = new ArrayList<>();
    /**
     * Recycled particles are added here only while the pool holds fewer than 48, so its size never
     * exceeds 48.
     */
    private static final List<Particle> freePool = new ArrayList<>();

    /**
     * These paint objects, the path and the rect are created lazily on the first draw and reused
     * every frame, so drawDistinctParticle must restore any paint style it changes.
     */
    private static Paint paint = null;
    private static Paint bitmapPaint = null;
    private static Path sharedPath = null;
    private static RectF sharedDstRect = null;
    /**
     * This is a one-entry cache keyed by glyph text and opaque color; baking a different glyph
     * recycles the previous bitmap.
     */
    private static Bitmap cachedGlyphBitmap = null;
    private static String cachedGlyphText = null;
    private static int cachedGlyphColor = 0;
    private static final Random rng = new Random();
    private static int lastWidth = 0;
    private static int lastHeight = 0;
    private static long lastTime = 0;

    /**
     * A weak reference lets forceStopAll and wakeOverlay reach the most recently drawn overlay
     * without keeping a detached view alive.
     */
    private static WeakReference<View> overlayRef = null;

    /** Reflective handles into the overlay view's resume()/pause() and internal state. */
    private static boolean fxReflectChecked = false;
    /**
     * Any of these handles stays null if its lookup fails; because one exception ends the try
     * block, a missing field also leaves every later handle null.
     */
    private static Method fxResumeMethod = null;
    private static Method fxPauseMethod = null;
    private static Field fxRunningField = null;
    private static Field fxPetsField = null;
    private static Field fxSceneField = null;

    /**
     * Lookup runs only once, for the first non-null view it is given; later views reuse the same
     * handles even if their class differs.
     */
    private static void ensureFxReflect(View v) {
        if (fxReflectChecked || v == null) return;
        fxReflectChecked = true;
        try {
            Class<?> c = v.getClass();
            fxResumeMethod = c.getMethod("resume");
            fxPauseMethod = c.getMethod("pause");
            fxRunningField = c.getDeclaredField("running");
            fxRunningField.setAccessible(true);
            fxPetsField = c.getDeclaredField("pets");
            fxPetsField.setAccessible(true);
            fxSceneField = c.getDeclaredField("sceneDrawable");
            fxSceneField.setAccessible(true);
        } catch (Throwable ignored) {
            /* Optional internals — best-effort only */
        }
    }

    /** Master on/off set explicitly at runtime; used when no context is available. */
    private static volatile Boolean testMasterOverride = null;

    /* ── Perf: avoid hitting SharedPreferences on every touchdown / spark tick ── */
    private static volatile boolean configDirty = true;
    /**
     * The timestamp comes from uptimeMillis, so a wall-clock change cannot stall or skip a
     * refresh.
     */
    private static volatile long lastConfigSyncMs = 0L;
    private static final long CONFIG_CACHE_TTL_MS = 1800L;
    private static volatile boolean cachedMasterEnabled = true;
    private static volatile boolean cachedTapEnabled = true;
    private static volatile boolean cachedAmbientActive = false;
    private static volatile int cachedPresetId = 0;
    private static volatile Effects6000Catalog.EffectPreset cachedPreset = null;
    private static volatile float cachedSpeedMul = 1.0f;
    private static volatile float cachedSizeScale = 1.0f;
    /**
     * This cached value is always between 4 and 7 once a sync has run; see syncConfigIfNeeded.
     */
    private static volatile int cachedTapCount = 6;

    /**
     * With no context, only the master and tap flags are derived, from the runtime override or
     * true by default, and ambient is forced off. With a context, the cache refreshes when it is
     * dirty, has no preset yet, or is at least 1.8 s old. The dirty flag is cleared before
     * reading, so a read that throws keeps the remaining old values until the next refresh.
     */
    private static void syncConfigIfNeeded(Context ctx) {
        if (ctx == null) {
            cachedMasterEnabled = (testMasterOverride != null) ? testMasterOverride : true;
            cachedTapEnabled = cachedMasterEnabled;
            cachedAmbientActive = false;
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Example: a sync at 10 000 ms followed by a call at 11 000 ms returns here; a call at 11
        // 800 ms reloads.
        if (!configDirty && cachedPreset != null && now - lastConfigSyncMs < CONFIG_CACHE_TTL_MS) return;
        lastConfigSyncMs = now;
        configDirty = false;
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            cachedMasterEnabled = RemoteControlManager.isFeatureEnabled(ctx, "effects");
            if (!cachedMasterEnabled) {
                cachedTapEnabled = false;
                cachedAmbientActive = false;
            } else {
                int scenery = p.getInt(KEY_SCENERY, 0);
                boolean ambientFx = Effects6000Catalog.isAmbientEnabled(ctx);
                // Ambient runs if either a legacy scenery index above 0 is stored or the catalog's
                // ambient switch is on.
                cachedAmbientActive = (scenery > 0) || ambientFx;
                cachedTapEnabled = Effects6000Catalog.isTapSplashEnabled(ctx);
            }
            cachedPresetId = getEffectivePresetId(ctx);
            cachedPreset = Effects6000Catalog.getEffect(cachedPresetId);
            // Speed is a percentage clamped to a multiplier of 0.2 to 2.0; for example, 150 gives
            // 1.5 and 300 gives 2.0.
            cachedSpeedMul = Math.max(0.2f, Math.min(2.0f, Effects6000Catalog.getSpeed(ctx) / 100f));
            cachedSizeScale = Math.max(0.4f, Math.min(2.0f, Effects6000Catalog.getSizeScale(ctx) / 100f));
            int ints = Effects6000Catalog.getIntensity(ctx);
            // Integer division means an intensity of 100 gives 4, 154 gives 7, and 50 gives 2,
            // which is raised to the floor of 4.
            cachedTapCount = Math.max(4, Math.min(7, ints / 22));
        } catch (Throwable ignored) {}
    }

    /**
     * Resetting lastWidth and clearing the ambient list makes the next draw rebuild ambient
     * particles with the newly selected preset.
     */
    public static void markConfigDirty() {
        configDirty = true;
        lastConfigSyncMs = 0L;
        lastWidth = 0;
        ambientParticles.clear();
    }

    /**
     * A null context bypasses the cache entirely and reports the runtime override, or true if none
     * was set.
     */
    public static boolean isMasterEffectsEnabled(Context ctx) {
        if (ctx == null) {
            return testMasterOverride != null ? testMasterOverride : true;
        }
        syncConfigIfNeeded(ctx);
        return cachedMasterEnabled;
    }

    public static boolean isMasterEffectsEnabledForView(View v) {
        Context c = v != null ? v.getContext() : null;
        return isMasterEffectsEnabled(c);
    }

    /**
     * Master toggle for all particle effects.
     * When false, immediately pauses animation + clears spark pools.
     */
    public static void setMasterEffectsEnabled(Context ctx, boolean enabled) {
        setMasterEffectsEnabledInternal(ctx, enabled);
        if (ctx != null) {
            com.example.materialkeyboard.FeatureControlSettingsBuilder.syncEffectsFlagFromEngine(ctx, enabled);
        }
    }

    /**
     * The override is stored so that later checks without a context report the same state. The
     * preference write uses apply, so it may finish after this method returns. Turning effects off
     * stops all particles and pauses the overlay, and turning them on tries to resume it.
     */
    static void setMasterEffectsEnabledInternal(Context ctx, boolean enabled) {
        testMasterOverride = enabled;
        cachedMasterEnabled = enabled;
        configDirty = true;
        lastConfigSyncMs = 0L;
        if (ctx != null) {
            try {
                ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_ENABLED, enabled).apply();
            } catch (Throwable ignored) {}
        }
        if (!enabled) {
            forceStopAll();
        } else {
            wakeOverlay();
        }
        if (ctx != null) {
            com.example.materialkeyboard.LiveKeyboardSync.markFxDirty(ctx);
        }
    }

    /** True if spark particles are still alive (used to keep animation alive after typing). */
    public static boolean hasActiveParticles() {
        // A lock is needed because onKeyTap and draw change this list under the same monitor.
        synchronized (tapParticles) {
            return !tapParticles.isEmpty();
        }
    }

    /**
     * Moves live sparks into the free pool up to its 48-particle cap before clearing; any sparks
     * beyond the cap are simply dropped.
     */
    public static void clearTapParticles() {
        synchronized (tapParticles) {
            for (int i = 0; i < tapParticles.size(); i++) {
                if (freePool.size() < 48) freePool.add(tapParticles.get(i));
            }
            tapParticles.clear();
        }
    }

    /** Full stop — called when Effects power is OFF. */
    public static void forceStopAll() {
        // Clearing lastTime makes the first frame after a restart use the fixed start step instead
        // of a long gap.
        clearTapParticles();
        ambientParticles.clear();
        lastTime = 0L;
        configDirty = true;
        lastConfigSyncMs = 0L;
        View ov = overlayRef != null ? overlayRef.get() : null;
        if (ov != null) {
            pauseOverlayQuietly(ov);
            // An invalidate after pausing lets the view redraw once, and draw then returns early
            // because the master flag is off.
            ov.postInvalidate();
        }
    }

    /** Whether overlay invalidate loop should keep running right now. */
    public static boolean shouldAnimate(Context ctx) {
        // Ambient-only scenery keeps the loop running indefinitely, while taps alone keep it
        // running only until the last spark expires.
        syncConfigIfNeeded(ctx);
        if (!cachedMasterEnabled) return false;
        synchronized (tapParticles) {
            if (!tapParticles.isEmpty()) return true;
        }
        return cachedAmbientActive;
    }

    /**
     * The overlay's own pets collection is checked before the master switch, so a non-empty
     * collection keeps frames coming even with effects off. A non-null scene drawable also keeps
     * them, but only while effects are on.
     */
    public static boolean shouldKeepOverlayFrame(View ov) {
        if (ov == null || !ov.isAttachedToWindow()) return false;
        ensureFxReflect(ov);
        try {
            if (fxPetsField != null) {
                Object pets = fxPetsField.get(ov);
                if (pets instanceof Collection && !((Collection<?>) pets).isEmpty()) {
                    return true;
                }
            }
        } catch (Throwable ignored) {}
        Context ctx = ov.getContext();
        if (!isMasterEffectsEnabled(ctx)) return false;
        try {
            if (fxSceneField != null && fxSceneField.get(ov) != null) return true;
        } catch (Throwable ignored) {}
        return shouldAnimate(ctx);
    }

    private static void pauseOverlayQuietly(View v) {
        if (v == null) return;
        ensureFxReflect(v);
        try {
            if (fxPauseMethod != null) fxPauseMethod.invoke(v);
        } catch (Throwable ignored) {}
    }

    /** Resumes the overlay if it is not running; falls back to an invalidate on failure. */
    private static void wakeOverlay() {
        // If the running flag can't be read, it counts as not running and resume is attempted. Any
        // reflective failure falls back to one invalidate on the next animation frame.
        View ov = overlayRef != null ? overlayRef.get() : null;
        if (ov == null) return;
        ensureFxReflect(ov);
        try {
            boolean running = fxRunningField != null && fxRunningField.getBoolean(ov);
            if (!running && fxResumeMethod != null) fxResumeMethod.invoke(ov);
        } catch (Throwable ignored) {
            ov.postInvalidateOnAnimation();
        }
    }

    /**
     * The rebuild is skipped while particles exist and the canvas size is unchanged. An unknown
     * size falls back to 1080 by 800. Each new particle gets a random height so the first frame is
     * already filled, instead of every particle entering from the top edge.
     */
    private static void ensureAmbient(Context ctx, int w, int h) {
        if (!cachedAmbientActive) {
            if (!ambientParticles.isEmpty()) ambientParticles.clear();
            return;
        }
        if (w <= 0) w = 1080;
        if (h <= 0) h = 800;
        if (!ambientParticles.isEmpty() && lastWidth == w && lastHeight == h) return;
        lastWidth = w;
        lastHeight = h;
        ambientParticles.clear();
        Effects6000Catalog.EffectPreset p = (cachedPreset != null)
            ? cachedPreset
            : Effects6000Catalog.getEffect(cachedPresetId);
        for (int i = 0; i < NUM_AMBIENT; i++) {
            Particle pt = new Particle();
            resetAmbientParticle(pt, w, h, p);
            pt.y = rng.nextFloat() * h;
            ambientParticles.add(pt);
        }
    }

    /**
     * Catalog presets win whenever a preset id is stored or manual mode is set; otherwise the
     * legacy scenery index is used, with negative values raised to 0.
     */
    private static int getEffectivePresetId(Context ctx) {
        if (ctx == null) return 0;
        SharedPreferences fxPrefs = ctx.getSharedPreferences("zboard_6000_fx_prefs", Context.MODE_PRIVATE);
        if (fxPrefs.contains("fx_preset_id") || fxPrefs.getBoolean("fx_manual_mode", false)) {
            return Effects6000Catalog.getActivePresetId(ctx);
        }
        SharedPreferences p = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int legacy = Math.max(0, p.getInt(KEY_SCENERY, 0));
        // This maps a legacy scenery index to a preset id, 64 ids per step, matching
        // SCENERY_PRESETS. For example, scenery 2 becomes preset 128.
        return legacy * 64;
    }

    /**
     * A particle starts just above the top edge at a random x, with one of the preset's three
     * colors and an alpha of 89 to 203 out of 255 baked into its color. When the preset's
     * engineIdx is 12, the glyph is one of 96 consecutive characters from a fixed code point.
     */
    private static void resetAmbientParticle(Particle pt, int w, int h, Effects6000Catalog.EffectPreset preset) {
        pt.x = rng.nextFloat() * w;
        pt.y = -10 - rng.nextFloat() * 40;
        int r = rng.nextInt(3);
        int baseColor = (r == 0) ? preset.primaryColor : (r == 1 ? preset.secondaryColor : preset.accentColor);
        float alpha = rng.nextFloat() * 0.45f + 0.35f;
        pt.alphaInt = (int)(alpha * 255);
        pt.color = (pt.alphaInt << 24) | (baseColor & 0xFFFFFF);
        pt.size = rng.nextFloat() * 10.0f + 6.0f;
        pt.shapeKind = preset.shapeKind;
        pt.glyph = preset.engineIdx == 12 ? String.valueOf((char)(0x30A0 + rng.nextInt(96))) : preset.glyph;

        // Motion 1 rises from just below the bottom edge; 0 falls with symmetric drift; 2 and 3
        // fall with drift skewed to the right, because the offset is 0.3 rather than 0.5.
        int motion = preset.motionIdx % 4;
        if (motion == 0) {
            pt.vx = (rng.nextFloat() - 0.5f) * 2.2f;
            pt.vy = 1.8f + rng.nextFloat() * 3.8f;
        } else if (motion == 1) {
            pt.vx = (rng.nextFloat() - 0.5f) * 3.8f;
            pt.vy = -1.4f - rng.nextFloat() * 3.0f;
            pt.y = h + 10;
        } else {
            pt.vx = (rng.nextFloat() - 0.3f) * 2.8f;
            pt.vy = 1.4f + rng.nextFloat() * 3.2f;
        }
        pt.isTapSplash = false;
    }

    /**
     * Reuses the most recently freed particle; every field used for drawing is overwritten by
     * onKeyTap, so stale values don't leak through.
     */
    private static Particle obtainParticle() {
        if (freePool.size() > 0) {
            return freePool.remove(freePool.size() - 1);
        }
        return new Particle();
    }

    /** Tap bloom — own spark cap, synced to active preset accent/primary colors. */
    public static void onKeyTap(View overlay, float x, float y) {
        // Coordinates of zero or less fall back to the overlay center, and values under 8 are
        // pushed to 20; for example, x = 0 on a 1080-wide overlay gives 540.
        if (overlay == null) return;
        syncConfigIfNeeded(overlay.getContext());
        if (!cachedMasterEnabled || !cachedTapEnabled) return;
        float px = x > 0 ? x : overlay.getWidth() * 0.5f;
        float py = y > 0 ? y : overlay.getHeight() * 0.5f;
        if (px < 8f) px = 20f;
        if (py < 8f) py = 20f;

        // x and y are in the key host the overlay fills; the splash is drawn in the overlay's own
        // space, so the parent's Y (the toolbar above the keys) is not added.
        float finalX = overlay.getX() + px;
        float finalY = overlay.getY() + py;

        // Preset, scale and count are read once before the loop, so a config refresh mid-burst
        // can't mix two presets in one splash.
        Effects6000Catalog.EffectPreset p = cachedPreset != null ? cachedPreset : Effects6000Catalog.getEffect(cachedPresetId);
        float scale = cachedSizeScale;
        int numTap = cachedTapCount;

        synchronized (tapParticles) {
            for (int i = 0; i < numTap; i++) {
                // Sparks are appended, so index 0 is always the oldest and is evicted first.
                if (tapParticles.size() >= MAX_TAP_PARTICLES) {
                    Particle old = tapParticles.remove(0);
                    if (freePool.size() < 48) freePool.add(old);
                }
                Particle pt = obtainParticle();
                // Sparks are spread evenly around the circle with up to 0.45 rad of jitter; with 6
                // sparks, they sit about 60 degrees apart.
                double ang = (2.0 * Math.PI * i / (double) numTap) + rng.nextDouble() * 0.45;
                float spd = (3.8f + rng.nextFloat() * 6.5f) * scale;
                pt.x = finalX;
                pt.y = finalY;
                pt.vx = (float) Math.cos(ang) * spd;
                pt.vy = (float) Math.sin(ang) * spd;
                pt.size = (9.0f + rng.nextFloat() * 11f) * scale;
                pt.life = 0.0f;
                // Each spark lives 0.34 to 0.54 seconds of scaled frame time before draw recycles
                // it.
                pt.maxLife = 0.34f + rng.nextFloat() * 0.20f;
                int cCol = (i % 3 == 0) ? p.primaryColor : (i % 3 == 1 ? p.secondaryColor : p.accentColor);
                pt.color = cCol;
                pt.alphaInt = 230;
                pt.shapeKind = p.shapeKind;
                // Only the first spark carries the preset glyph; the others use the dot string,
                // which drawDistinctParticle renders as a plain circle.
                pt.glyph = (i == 0) ? p.glyph : "•";
                pt.isTapSplash = true;
                tapParticles.add(pt);
            }
        }
        wakeOverlay();
    }

    public static void draw(View overlayView, Canvas canvas) {
        if (overlayView == null || canvas == null) return;
        // A new reference is stored on every frame so that forceStopAll and wakeOverlay always
        // reach the view that drew last.
        overlayRef = new WeakReference<>(overlayView);

        Context ctx = overlayView.getContext();
        if (ctx == null) return;
        syncConfigIfNeeded(ctx);

        if (!cachedMasterEnabled) return;

        boolean hasTap;
        synchronized (tapParticles) { hasTap = !tapParticles.isEmpty(); }
        if (!cachedAmbientActive && !hasTap) return;

        int w = canvas.getWidth();
        int h = canvas.getHeight();
        if (w <= 0 || h <= 0) return;

        if (paint == null) paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (bitmapPaint == null) bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (sharedPath == null) sharedPath = new Path();
        if (sharedDstRect == null) sharedDstRect = new RectF();

        ensureAmbient(ctx, w, h);

        long now = SystemClock.uptimeMillis();
        // The step is the real frame gap in seconds, capped at 0.06 and then scaled by speed, so a
        // 16 ms frame at speed 1.0 gives 0.016, and a 200 ms stall gives 0.06. The first frame
        // after idle uses a fixed 0.028.
        float dt = lastTime > 0 ? Math.min(0.06f, (now - lastTime) / 1000f) * cachedSpeedMul : 0.028f;
        lastTime = now;

        Effects6000Catalog.EffectPreset preset = (cachedPreset != null)
            ? cachedPreset
            : Effects6000Catalog.getEffect(cachedPresetId);
        float sizeScale = cachedSizeScale;

        if (cachedAmbientActive) {
        for (int i = 0; i < ambientParticles.size(); i++) {
            Particle pt = ambientParticles.get(i);
            // Positions advance in pixels as velocity times dt times 42; for example, vy 3.0 at dt
            // 0.016 moves about 2 px.
            pt.x += pt.vx * dt * 42.0f;
            pt.y += pt.vy * dt * 42.0f;
            // A particle that leaves the canvas by more than its margin is respawned with the
            // current preset, which also lets preset changes roll in gradually.
            if (pt.y > h + 28 || pt.y < -45 || pt.x < -36 || pt.x > w + 36) {
                resetAmbientParticle(pt, w, h, preset);
            }
            paint.setColor(pt.color);
            drawDistinctParticle(canvas, paint, pt, pt.size * 0.55f, sizeScale, 1.0f, pt.alphaInt);
        }
        }

        boolean anyTap = false;
        synchronized (tapParticles) {
            // The loop walks backward so that removing index i doesn't skip the next particle.
            for (int i = tapParticles.size() - 1; i >= 0; i--) {
                Particle pt = tapParticles.get(i);
                pt.life += dt;
                if (pt.life >= pt.maxLife) {
                    tapParticles.remove(i);
                    if (freePool.size() < 48) freePool.add(pt);
                    continue;
                }
                anyTap = true;
                float pct = pt.life / pt.maxLife;
                pt.x += pt.vx * dt * 38.0f;
                pt.y += pt.vy * dt * 38.0f;
                // A constant downward acceleration makes sparks arc; it is applied after moving,
                // so it takes effect on the next frame.
                pt.vy = pt.vy + (6.5f * dt);
                // The fade is linear over the spark's life: at half its life, an alpha of 230
                // draws at 115, and the size shrinks to 0.775 of its start.
                int renderAlpha = (int)(pt.alphaInt * (1.0f - pct));
                renderAlpha = Math.max(0, Math.min(255, renderAlpha));
                int drawColor = (pt.color & 0x00FFFFFF) | (renderAlpha << 24);
                paint.setColor(drawColor);
                drawDistinctParticle(canvas, paint, pt, pt.size, sizeScale, 1.0f - (pct * 0.45f), renderAlpha);
            }
        }

        // Resetting the clock once nothing is left means the next burst starts with the fixed
        // 0.028 step.
        if (!cachedAmbientActive && !anyTap) {
            lastTime = 0L;
        }
    }

    // --- Shared math helpers ---

    public static double fastLuminanceOpaque(int color) {
        // Computes the relative luminance, from 0 to 1, of the RGB channels with the standard
        // linear-light weights, ignoring alpha.
        return SRGB_TO_LINEAR_LUT[(color >> 16) & 0xFF] * 0.2126d
             + SRGB_TO_LINEAR_LUT[(color >> 8) & 0xFF] * 0.7152d
             + SRGB_TO_LINEAR_LUT[color & 0xFF] * 0.0722d;
    }

    /**
     * Precomputes sRGB-to-linear values for all 256 channel levels, so luminance takes three
     * lookups instead of three pow calls.
     */
    private static final double[] SRGB_TO_LINEAR_LUT = new double[256];
    static {
        for (int i = 0; i < 256; i++) {
            double v = i / 255.0d;
            SRGB_TO_LINEAR_LUT[i] = (v < 0.04045d) ? v / 12.92d : Math.pow((v + 0.055d) / 1.055d, 2.4d);
        }
    }

    /**
     * Luminance above 0.40 counts as light; for example, opaque white is 1.0 and opaque black is
     * 0.
     */
    public static boolean isLightKeyColor(int color) {
        return fastLuminanceOpaque(color) > 0.40d;
    }

    /**
     * The contrast ratio is (lighter + 0.05) / (darker + 0.05); for example, equal colors give
     * 1.0. Below 1.6, one fixed color is returned for light backgrounds and another for dark ones;
     * otherwise the preferred color is kept.
     */
    public static int computeSafeFg(int bgOpaque, int preferredFg) {

        double bgLum = fastLuminanceOpaque(bgOpaque);
        double fgLum = fastLuminanceOpaque(preferredFg);
        double contrast = (fgLum >= bgLum)
            ? ((fgLum + 0.05d) / (bgLum + 0.05d))
            : ((bgLum + 0.05d) / (fgLum + 0.05d));
        if (contrast < 1.6d) {
           return (bgLum > 0.40d) ? 0xFF111114 : 0xFFF4F2F7;
        }
        return preferredFg;
    }

    /**
     * Widening to double before squaring keeps large inputs from overflowing float, and the cast
     * back happens only after the square root.
     */
    public static float fastHypot(float x, float y) {
        return (float) Math.sqrt((double) x * x + (double) y * y);
    }

    private static Bitmap getOrBakeGlyphBitmap(String text, int colorArgb) {
        // A null or empty glyph, or the dot string, has no bitmap, so the caller draws a circle
        // instead.
        if (text == null || text.isEmpty() || "•".equals(text)) return null;

        // Alpha is forced opaque so the cache key ignores per-frame fading; the fade is applied
        // later through bitmapPaint.
        int fullColorArgb = colorArgb | 0xFF000000;

        if (cachedGlyphBitmap != null && !cachedGlyphBitmap.isRecycled()
                && text.equals(cachedGlyphText) && cachedGlyphColor == fullColorArgb) {
            return cachedGlyphBitmap;
        }

        try {
            if (cachedGlyphBitmap != null && !cachedGlyphBitmap.isRecycled()) {
                cachedGlyphBitmap.recycle();
            }
            // The glyph is baked once at 48 px with 32 px text near the vertical middle, then
            // scaled into place by the destination rect.
            int bs = 48;
            Bitmap bmp = Bitmap.createBitmap(bs, bs, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(fullColorArgb);
            p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(32.0f);
            c.drawText(text, bs * 0.5f, 34.56f, p);
            cachedGlyphBitmap = bmp;
            cachedGlyphText = text;
            cachedGlyphColor = fullColorArgb;
            return cachedGlyphBitmap;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void drawDistinctParticle(Canvas canvas, Paint paint, Particle pt,
            float baseSize, float sizeScale, float sizeMul, int renderAlpha) {
        int shape = pt.shapeKind;
        // A floor of 3 px keeps tiny or heavily scaled particles visible.
        float size = Math.max(3.0f, baseSize * sizeScale * sizeMul);
        if (shape == 1) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2.0f, size * 0.25f));
            canvas.drawCircle(pt.x, pt.y, size * 1.35f, paint);
            paint.setStyle(Paint.Style.FILL);
        } else if (shape == 2) {
            paint.setStyle(Paint.Style.FILL);
            sharedPath.rewind();
            sharedPath.moveTo(pt.x, pt.y - size * 1.4f);
            sharedPath.lineTo(pt.x + size, pt.y);
            sharedPath.lineTo(pt.x, pt.y + size * 1.4f);
            sharedPath.lineTo(pt.x - size, pt.y);
            sharedPath.close();
            canvas.drawPath(sharedPath, paint);
        } else if (shape == 3) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(Math.max(2.5f, size * 0.35f));
            // The streak runs along the velocity vector, so faster particles draw longer lines.
            canvas.drawLine(pt.x - pt.vx * 1.5f, pt.y - pt.vy * 1.5f,
                    pt.x + pt.vx * 1.3f, pt.y + pt.vy * 1.3f, paint);
            paint.setStyle(Paint.Style.FILL);
        } else if (shape == 5) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(pt.x - size * 0.8f, pt.y - size * 0.8f,
                    pt.x + size * 0.8f, pt.y + size * 0.8f, paint);
        } else if (shape == 4) {
            // The color is saved so it can be restored after the halo, since the caller owns the
            // shared paint.
            int drawColor = paint.getColor();
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(pt.x, pt.y, size * 1.25f, paint);
            // The halo uses a third of the current alpha; for example, a spark at 230 gets a halo
            // at 76.
            int glowAlpha = Math.min(255, (drawColor >>> 24) / 3);
            paint.setColor((glowAlpha << 24) | (drawColor & 0x00FFFFFF));
            canvas.drawCircle(pt.x, pt.y, size * 1.9f, paint);
            paint.setColor(drawColor);
        } else {
            paint.setStyle(Paint.Style.FILL);
            if (pt.glyph != null && !"•".equals(pt.glyph)) {
                Bitmap baked = getOrBakeGlyphBitmap(pt.glyph, pt.color);
                if (baked != null) {
                    float ds = size * 1.35f;
                    sharedDstRect.set(pt.x - ds, pt.y - ds, pt.x + ds, pt.y + ds);
                    // The bitmap's color was baked opaque, so fading relies only on this alpha.
                    bitmapPaint.setAlpha(renderAlpha);
                    canvas.drawBitmap(baked, null, sharedDstRect, bitmapPaint);
                    return;
                }
            }
            canvas.drawCircle(pt.x, pt.y, size * 0.85f, paint);
        }
    }

    public static int getActiveScenery(Context ctx) {
        if (ctx == null) return 0;
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(KEY_SCENERY, 0);
    }

    public static void setActiveScenery(Context ctx, int scenery) {
        if (ctx == null) return;
        // Stored values are clamped to 0 through 6399; marking the config dirty makes the next
        // draw pick up the change immediately.
        scenery = Math.max(0, Math.min(6399, scenery));
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_SCENERY, scenery).apply();
        markConfigDirty();
        LiveKeyboardSync.markFxDirty(ctx);
    }

    public static int getPopupStyle(Context ctx) {
        if (ctx == null) return 0;
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(KEY_POPUP, 0);
    }

    public static void setPopupStyle(Context ctx, int style) {
        if (ctx == null) return;
        // An out-of-range style is clamped to the nearest index of POPUP_STYLES rather than
        // rejected.
        style = Math.max(0, Math.min(POPUP_STYLES.length - 1, style));
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_POPUP, style).apply();
        markConfigDirty();
        LiveKeyboardSync.markFxDirty(ctx);
    }
}
