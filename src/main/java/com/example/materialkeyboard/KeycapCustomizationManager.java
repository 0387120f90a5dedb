/*
 * Keeps user keycap styling in one preference file, as a global background, foreground, shape and
 * alpha plus per-key entries stored as a JSON object keyed by slot name, and applies it to key
 * views. The writers (presets, global style, per-key style, reset) commit with apply() and then
 * call LiveKeyboardSync.markKeysDirty so keys get restyled. applyHook is the read side: it
 * resolves a view's label to a slot with normalizeSlot, layers that slot's entry over the global
 * values, and pushes the result through setters found by reflection. Parsed per-key JSON is cached
 * by its raw string so repeated hooks skip parsing.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Stores custom keycap styles and applies them to key views.
 */
public class KeycapCustomizationManager {

    public static final String PREF_NAME = "zboard_custom_keycaps_prefs";
    public static final String KEY_ENABLED = "kc_custom_enabled";
    /**
     * A global bg or fg of 0 and a negative shape mean no override, matching the checks in
     * applyHook.
     */
    public static final String KEY_GLOBAL_BG = "kc_global_bg";
    public static final String KEY_GLOBAL_FG = "kc_global_fg";
    public static final String KEY_GLOBAL_SHAPE = "kc_global_shape";
    public static final String KEY_GLOBAL_ALPHA = "kc_global_alpha";
    public static final String KEY_PER_KEY_JSON = "kc_per_key_json";

    /**
     * Names line up with KEY_PRESET_COLORS by index; both arrays have eight entries, and index 0
     * means reset rather than a style.
     */
    public static final String[] KEY_PRESET_NAMES = new String[]{
            "Default Tema", "Sakura Milk", "Cyber Neon", "Matcha Cream",
            "Glassmorphism", "Galaxy Dark", "Sunset Glow", "Pastel Candy"
    };

    // Colors: {bgColor, fgColor, shapeMode, alphaPercent}
    private static final int[][] KEY_PRESET_COLORS = new int[][]{
            {0x00000000, 0x00000000, -1, 100}, // Default Tema
            {0xFFFFE4EC, 0xFF831843, 0, 95},   // Sakura Milk
            {0xFF0F172A, 0xFF22D3EE, 2, 95},   // Cyber Neon
            {0xFFDCFCE7, 0xFF14532D, 0, 95},   // Matcha Cream
            {0x55FFFFFF, 0xFFFFFFFF, 0, 65},   // Glassmorphism
            {0xFF1E1B4B, 0xFFC4B5FD, 0, 95},   // Galaxy Dark
            {0xFF7C2D12, 0xFFFDE68A, 1, 95},   // Sunset Glow
            {0xFFFAE8FF, 0xFF701A75, 0, 95}    // Pastel Candy
    };

    /**
     * Hold the last raw per-key string and its parsed object; a cache hit is decided by string
     * equality, not by reference.
     */
    private static volatile String cachedPerKeyJsonRaw = null;
    private static volatile JSONObject cachedPerKeyJsonObj = null;

    /**
     * Rules are tried in a fixed order, so earlier ones win: "Backspace" gives "del", "?123" or
     * "ABC" give "sym", "Q" gives "q", and "Caps Lock" gives "caps_lock". Null gives "all", while
     * an empty or blank label gives "space".
     */
    public static String normalizeSlot(String label) {
        if (label == null) return "all";
        String l = label.trim().toLowerCase(Locale.US);
        if (l.contains("back") || l.equals("del") || l.equals("⌫")) return "del";
        // Checks the untrimmed label for a newline, since trim() has already removed it from l.
        if (label.equals("\n") || l.contains("enter")) return "enter";
        if (l.contains("shift") || l.equals("⇧")) return "shift";
        if (l.isEmpty() || l.equals(" ") || l.equals("spasi") || l.contains("space") || l.equals("english") || l.equals("indonesia") || l.equals("id")) return "space";
        if (l.equals("?123") || l.equals("abc")) return "sym";
        // Single characters come back lowercased as they are, punctuation included, before the
        // catch-all that turns other characters into underscores.
        if (l.length() == 1) return l;
        return l.replaceAll("[^a-z0-9_]", "_");
    }

    public static boolean isEnabled(Context context) {
        if (context == null) return false;
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
    }

    /**
     * SharedPreferences.apply() updates the in-memory value at once, so readers marked dirty in
     * the same process see the new flag even before it reaches disk.
     */
    public static void setEnabled(Context context, boolean enabled) {
        if (context == null) return;
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_ENABLED, enabled).apply();
        LiveKeyboardSync.markKeysDirty(context);
    }

    /**
     * Out-of-range indexes do nothing, and index 0 resets everything, including per-key entries.
     * Other presets store the row's bg, fg, shape and alpha directly and leave per-key entries in
     * place.
     */
    public static void applyPreset(Context context, int index) {
        if (context == null || index < 0 || index >= KEY_PRESET_COLORS.length) return;
        if (index == 0) {
            resetAll(context);
            return;
        }
        int[] p = KEY_PRESET_COLORS[index];
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_ENABLED, true)
                .putInt(KEY_GLOBAL_BG, p[0])
                .putInt(KEY_GLOBAL_FG, p[1])
                .putInt(KEY_GLOBAL_SHAPE, p[2])
                .putInt(KEY_GLOBAL_ALPHA, p[3])
                .apply();
        LiveKeyboardSync.markKeysDirty(context);
    }

    /**
     * Alpha is clamped to 20 to 100, so 5 becomes 20 and 150 becomes 100; colors and shape are
     * stored as given.
     */
    public static void setGlobalStyle(Context context, int bgColor, int fgColor, int shapeMode, int alphaPct) {
        if (context == null) return;
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_ENABLED, true)
                .putInt(KEY_GLOBAL_BG, bgColor)
                .putInt(KEY_GLOBAL_FG, fgColor)
                .putInt(KEY_GLOBAL_SHAPE, shapeMode)
                .putInt(KEY_GLOBAL_ALPHA, Math.max(20, Math.min(100, alphaPct)))
                .apply();
        LiveKeyboardSync.markKeysDirty(context);
    }

    /**
     * Rewrites the whole JSON string on each call, and the slot is normalized first so it matches
     * what applyHook looks up. A new entry replaces any earlier one for that slot. A bg or fg of 0
     * or a negative shape is stored but later ignored in favour of the global value. If parsing
     * fails, nothing is written.
     */
    public static void setPerKeyStyle(Context context, String slot, int bgColor, int fgColor, int shapeMode) {
        if (context == null) return;
        String s = normalizeSlot(slot);
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String rawJson = prefs.getString(KEY_PER_KEY_JSON, "{}");
            org.json.JSONObject obj = new org.json.JSONObject(rawJson);
            
            org.json.JSONObject keyConfig = new org.json.JSONObject();
            keyConfig.put("bg", bgColor);
            keyConfig.put("fg", fgColor);
            keyConfig.put("shape", shapeMode);
            obj.put(s, keyConfig);
            
            prefs.edit()
                    .putBoolean(KEY_ENABLED, true)
                    .putString(KEY_PER_KEY_JSON, obj.toString())
                    .apply();
            LiveKeyboardSync.markKeysDirty(context);
        } catch (Throwable ignored) {}
    }

    /**
     * Removing a slot that is absent just rewrites the same object; KEY_ENABLED is left as it was.
     */
    public static void clearPerKeyStyle(Context context, String slot) {
        if (context == null) return;
        String s = normalizeSlot(slot);
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String rawJson = prefs.getString(KEY_PER_KEY_JSON, "{}");
            org.json.JSONObject obj = new org.json.JSONObject(rawJson);
            obj.remove(s);
            prefs.edit()
                    .putString(KEY_PER_KEY_JSON, obj.toString())
                    .apply();
            LiveKeyboardSync.markKeysDirty(context);
        } catch (Throwable ignored) {}
    }

    /**
     * Restores the no-override values that applyHook checks for: zero colors, shape -1, alpha 100
     * and an empty JSON object.
     */
    public static void resetAll(Context context) {
        if (context == null) return;
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_ENABLED, false)
                .putInt(KEY_GLOBAL_BG, 0)
                .putInt(KEY_GLOBAL_FG, 0)
                .putInt(KEY_GLOBAL_SHAPE, -1)
                .putInt(KEY_GLOBAL_ALPHA, 100)
                .putString(KEY_PER_KEY_JSON, "{}")
                .apply();
        LiveKeyboardSync.markKeysDirty(context);
    }

    public static int getGlobalBg(Context context) {
        if (context == null) return 0;
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(KEY_GLOBAL_BG, 0);
    }

    public static int getGlobalFg(Context context) {
        if (context == null) return 0;
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(KEY_GLOBAL_FG, 0);
    }

    /**
     * Returns 100 for a null context or when nothing is stored; KeyboardThemeResolver treats any
     * positive result as the key alpha percentage.
     */
    public static int getGlobalAlpha(Context context) {
        if (context == null) return 100;
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(KEY_GLOBAL_ALPHA, 100);
    }

    /**
     * Strings of length two or less, such as "{}", return null without parsing, which means no
     * per-key styles. A parse failure also returns null and keeps the previous cache. The returned
     * object is shared across calls, and applyHook only reads it.
     */
    private static JSONObject getCachedPerKeyJson(String raw) {
        if (raw == null || raw.length() <= 2) return null;
        if (raw.equals(cachedPerKeyJsonRaw)) {
            return cachedPerKeyJsonObj;
        }
        try {
            JSONObject obj = new JSONObject(raw);
            cachedPerKeyJsonRaw = raw;
            cachedPerKeyJsonObj = obj;
            return obj;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Applies the customized style to a key view through reflective calls.
     */
    public static void applyHook(View v) {
        if (v == null) return;
        Context context = v.getContext();
        if (context == null) return;
        
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns before any reflection when customization is off, so views keep their own
        // styling.
        if (!prefs.getBoolean(KEY_ENABLED, false)) return;

        int bgOverride = prefs.getInt(KEY_GLOBAL_BG, 0);
        int fgOverride = prefs.getInt(KEY_GLOBAL_FG, 0);
        int shapeOverride = prefs.getInt(KEY_GLOBAL_SHAPE, -1);
        int alphaPct = prefs.getInt(KEY_GLOBAL_ALPHA, 100);

        String labelOverride = null;
        // A view without a public getLabel, or one whose getLabel does not return a String, leaves
        // the label null, which normalizes to "all".
        try {
            java.lang.reflect.Method mLabel = v.getClass().getMethod("getLabel");
            labelOverride = (String) mLabel.invoke(v);
        } catch (Throwable ignored) {}

        String slot = normalizeSlot(labelOverride);
        try {
            String rawJson = prefs.getString(KEY_PER_KEY_JSON, "{}");
            org.json.JSONObject perKeyObj = getCachedPerKeyJson(rawJson);
            // Per-key values replace the global ones only when they are nonzero colors or shapes
            // of 0 or more, so an entry with bg 0 keeps the global background.
            if (perKeyObj != null && perKeyObj.has(slot)) {
                org.json.JSONObject cfg = perKeyObj.getJSONObject(slot);
                if (cfg.optInt("bg", 0) != 0) bgOverride = cfg.optInt("bg", 0);
                if (cfg.optInt("fg", 0) != 0) fgOverride = cfg.optInt("fg", 0);
                if (cfg.optInt("shape", -1) >= 0) shapeOverride = cfg.optInt("shape", -1);
            }
        } catch (Throwable ignored) {}

        try {
            // An explicit color has its own alpha scaled by alphaPct: an alpha of 255 at 65% gives
            // 165, and an alpha of 85 at 20% gives 17, which is raised to the floor of 25.
            if (bgOverride != 0) {
                int finalBg = bgOverride;
                if (alphaPct < 100) {
                    int targetAlpha = Math.max(25, Math.min(255, (Color.alpha(bgOverride) * alphaPct) / 100));
                    finalBg = (bgOverride & 0x00FFFFFF) | (targetAlpha << 24);
                }
                java.lang.reflect.Method mSetBg = v.getClass().getMethod("setBg", int.class);
                mSetBg.invoke(v, finalBg);
                // Clear any gradient so the solid background shows
                java.lang.reflect.Method mSetGrad = v.getClass().getMethod("setGradColors", int[].class);
                // The cast to Object passes null as the single array argument rather than as the
                // varargs array itself.
                mSetGrad.invoke(v, (Object) null);
            } else if (alphaPct < 100) {
                // Scale the existing key background alpha when alpha is below 100%
                java.lang.reflect.Method mGetBg = v.getClass().getMethod("getBg");
                // getBg must return a non-null Integer; anything else throws and skips the
                // remaining steps.
                int currentBg = (Integer) mGetBg.invoke(v);
                int targetAlpha = Math.max(25, Math.min(255, (Color.alpha(currentBg) * alphaPct) / 100));
                java.lang.reflect.Method mSetBg = v.getClass().getMethod("setBg", int.class);
                mSetBg.invoke(v, (currentBg & 0x00FFFFFF) | (targetAlpha << 24));
            }

            // A foreground of 0 means the view keeps its own text color.
            if (fgOverride != 0) {
                java.lang.reflect.Method mSetFg = v.getClass().getMethod("setFg", int.class);
                mSetFg.invoke(v, fgOverride);
            }

            // Shape 0 is a valid override; only negative values, such as the reset value -1, leave
            // the shape unchanged.
            if (shapeOverride >= 0) {
                java.lang.reflect.Method mSetShape = v.getClass().getMethod("setShape", int.class);
                mSetShape.invoke(v, shapeOverride);
            }
        } catch (Throwable ignored) {}
    }
}
