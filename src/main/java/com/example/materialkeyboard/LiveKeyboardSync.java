/*
 * Keeps five change counters for keyboard settings (UI, keys, background, effects, sound effects)
 * in private SharedPreferences and applies each changed category to the running keyboard service.
 * The mark methods bump a counter and, if a service instance can be found by reflection, push that
 * one category to it on the main thread. onKeyboardShown compares the stored counters with the
 * last ones it applied, held in static fields, and applies the differences. applyToService reaches
 * the service's private methods and field by reflection and swallows every failure, so a missing
 * member just skips that step.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class LiveKeyboardSync {
    /**
     * Preference file and keys for the counters; writers and onKeyboardShown must use the same
     * names or changes are never detected.
     */
    private static final String PREF_SYNC = "zboard_live_sync_prefs";
    private static final String KEY_UI_REV = "rev_ui";
    private static final String KEY_KEYS_REV = "rev_keys";
    private static final String KEY_BG_REV = "rev_bg";
    private static final String KEY_FX_REV = "rev_fx";
    private static final String KEY_SFX_REV = "rev_sfx";

    /**
     * Last applied counters for this process; -1 means onKeyboardShown has not run yet, and the
     * fields start at -1 again whenever the process restarts.
     */
    private static long appliedUiRev = -1;
    private static long appliedKeysRev = -1;
    private static long appliedBgRev = -1;
    private static long appliedFxRev = -1;
    private static long appliedSfxRev = -1;

    /**
     * Because this path does not update the applied counters, the next onKeyboardShown also sees
     * the bumped counter and applies the UI category again.
     */
    public static void markUiDirty(Context ctx) {
        bump(ctx, KEY_UI_REV);
        triggerInService(true, false, false, false, false);
    }

    public static void markKeysDirty(Context ctx) {
        bump(ctx, KEY_KEYS_REV);
        triggerInService(false, true, false, false, false);
    }

    public static void markBgDirty(Context ctx) {
        bump(ctx, KEY_BG_REV);
        triggerInService(false, false, true, false, false);
    }

    public static void markFxDirty(Context ctx) {
        bump(ctx, KEY_FX_REV);
        triggerInService(false, false, false, true, false);
    }

    public static void markSfxDirty(Context ctx) {
        bump(ctx, KEY_SFX_REV);
        triggerInService(false, false, false, false, true);
    }

    /**
     * Reads the counter, defaulting to 0, and stores it plus one, so the first bump writes 1;
     * commit writes synchronously, so a read that follows sees the new value.
     */
    private static void bump(Context ctx, String key) {
        if (ctx == null) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREF_SYNC, Context.MODE_PRIVATE);
            long next = sp.getLong(key, 0) + 1;
            sp.edit().putLong(key, next).commit();
        } catch (Throwable ignored) {}
    }

    /**
     * Calls a static getInstance on the service class by name; any failure, such as a missing
     * class or method, gives null, and null also means nothing is pushed.
     */
    private static Object getRunningService() {
        try {
            Class<?> cls = Class.forName("com.example.materialkeyboard.KeyboardService");
            Method get = cls.getMethod("getInstance");
            return get.invoke(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The service object is cast to Context and used as both the context and the reflection
     * target. View work must run on the main thread, so it runs inline when already there and is
     * posted otherwise.
     */
    private static void triggerInService(final boolean ui, final boolean keys, final boolean bg, final boolean fx, final boolean sfx) {
        final Object svc = getRunningService();
        if (svc == null) return;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                applyToService((android.content.Context) svc, svc, ui, keys, bg, fx, sfx);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    public static void onKeyboardShown(Context ctx) {
        if (ctx == null) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREF_SYNC, Context.MODE_PRIVATE);
            long uiRev = sp.getLong(KEY_UI_REV, 0);
            long keysRev = sp.getLong(KEY_KEYS_REV, 0);
            long bgRev = sp.getLong(KEY_BG_REV, 0);
            long fxRev = sp.getLong(KEY_FX_REV, 0);
            long sfxRev = sp.getLong(KEY_SFX_REV, 0);

            // UI, keys and background count as changed only after a first show has recorded them,
            // so the first show skips them; effects and sound effects compare against -1, so the
            // first show always applies them. Example: applied fx -1, stored 0 gives fxChanged
            // true.
            boolean uiChanged = (appliedUiRev != -1 && uiRev != appliedUiRev);
            boolean keysChanged = (appliedKeysRev != -1 && keysRev != appliedKeysRev);
            boolean bgChanged = (appliedBgRev != -1 && bgRev != appliedBgRev);
            boolean fxChanged = (fxRev != appliedFxRev);
            boolean sfxChanged = (sfxRev != appliedSfxRev);

            appliedUiRev = uiRev;
            appliedKeysRev = keysRev;
            appliedBgRev = bgRev;
            appliedFxRev = fxRev;
            appliedSfxRev = sfxRev;

            applyToService(ctx, ctx, uiChanged, keysChanged, bgChanged, fxChanged, sfxChanged);
        } catch (Throwable ignored) {}
    }

    /**
     * Sound effects are preloaded first. A UI rebuild returns early, so keys, background and
     * effects are not applied in the same call.
     */
    private static void applyToService(android.content.Context ctx, Object target, boolean ui, boolean keys, boolean bg, boolean fx, boolean sfx) {
        if (target == null) return;

        if (sfx) {
            try { CustomKeycapSfxManager.preloadAll(ctx); } catch (Throwable ignored) {}
        }

        if (ui) {
            try {
                Method m = target.getClass().getDeclaredMethod("buildUi");
                m.setAccessible(true);
                View view = (View) m.invoke(target);
                // The new view is installed only when buildUi returned one and the target is an
                // InputMethodService; the layout-mode sync follows so it sees the new view.
                if (view != null && target instanceof InputMethodService) {
                    ((InputMethodService) target).setInputView(view);
                    ToolsMenuHelper.syncLayoutModesOnUiBuilt(
                        (InputMethodService) target);
                }
            } catch (Throwable ignored) {}
            return;
        }

        if (keys) {
            try {
                Method m = target.getClass().getDeclaredMethod("rebuildKeys");
                m.setAccessible(true);
                m.invoke(target);
            } catch (Throwable ignored) {}
        }

        if (bg) {
            try {
                Method m = target.getClass().getDeclaredMethod("applyBgLook");
                m.setAccessible(true);
                m.invoke(target);
            } catch (Throwable ignored) {}
            // Kept in its own try so a failing applyBgLook still lets the video player settings
            // apply.
            try {
                VideoBgHelper.applyLivePlayerSettings(ctx);
            } catch (Throwable ignored) {}
        }

        if (fx) {
            try {
                Field fld = target.getClass().getDeclaredField("fx");
                fld.setAccessible(true);
                Object fxView = fld.get(target);
                if (fxView != null) {
                    // Effects are restarted by calling public pause then resume on the object in
                    // the private fx field, then redrawn if it is a View.
                    fxView.getClass().getMethod("pause").invoke(fxView);
                    fxView.getClass().getMethod("resume").invoke(fxView);
                    if (fxView instanceof View) {
                        ((View) fxView).invalidate();
                    }
                }
            } catch (Throwable ignored) {}
        }
    }
}
