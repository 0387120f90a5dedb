/*
 * Reads and writes keyboard settings, resets them, and starts activity pickers or sound previews,
 * all through reflection with no compile-time link to the Kotlin side. Every getter reads the
 * "keyboard_prefs" SharedPreferences file directly and returns the default on a null context or
 * any error. Each setter first asks getPrefsInstance for a Prefs object and calls the method of
 * the same name on it. Only when no object is found or the call throws does the setter write the
 * file itself. A LiveKeyboardSync mark call always follows, even when both paths failed.
 * REAL_PRESETS lists the built-in theme presets.
 */
package com.example.materialkeyboard;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * ZBoardPrefsBridge
 * =================
 *
 * Lapisan reflektif ke Prefs Kotlin. Class ini TIDAK pernah melakukan
 * compile-time link terhadap method Kotlin; semua dipanggil lewat reflection
 * dengan fallback ke SharedPreferences.
 */
public class ZBoardPrefsBridge {

    /**
     * This is the file used by every getter and every direct-write fallback, and resetAll clears
     * it.
     */
    public static final String KB_PREFS = "keyboard_prefs";

    /* ---------------- Prefs reflective accessors ---------------- */

    public static Object getPrefsInstance(Context ctx) {
        // An Activity's own "prefs" field is tried first. getDeclaredField searches only the
        // runtime class, so a field declared in a superclass is not found and the Companion path
        // is used instead.
        if (ctx instanceof Activity) {
            try {
                Field f = ctx.getClass().getDeclaredField("prefs");
                f.setAccessible(true);
                Object o = f.get(ctx);
                if (o != null) return o;
            } catch (Throwable ignore) {}
        }
        try {
            // The second source is the static Companion field of Prefs, whose get(Context) result
            // is returned as is. If either step throws, null is returned.
            Class<?> cls = Class.forName("com.example.materialkeyboard.Prefs");
            Field companion = cls.getDeclaredField("Companion");
            companion.setAccessible(true);
            Object comp = companion.get(null);
            if (comp != null) {
                Method get = comp.getClass().getMethod("get", Context.class);
                return get.invoke(comp, ctx);
            }
        } catch (Throwable ignore) {}
        return null;
    }

    public static int getInt(Context ctx, String key, int def) {
        if (ctx == null) return def;
        try {
            // Reads never go through the Prefs object, so they see exactly what is in the file,
            // including values written by the fallbacks below.
            return ctx.getSharedPreferences(KB_PREFS, Context.MODE_PRIVATE).getInt(key, def);
        } catch (Throwable ignore) { return def; }
    }

    public static boolean getBool(Context ctx, String key, boolean def) {
        if (ctx == null) return def;
        try {
            return ctx.getSharedPreferences(KB_PREFS, Context.MODE_PRIVATE).getBoolean(key, def);
        } catch (Throwable ignore) { return def; }
    }

    public static String getString(Context ctx, String key, String def) {
        if (ctx == null) return def;
        try {
            String v = ctx.getSharedPreferences(KB_PREFS, Context.MODE_PRIVATE).getString(key, def);
            // A null read is replaced by def, so a caller that passes a non-null def never gets
            // null.
            return v != null ? v : def;
        } catch (Throwable ignore) { return def; }
    }

    public static void putInt(Context ctx, String key, int v) {
        if (ctx == null || key == null) return;
        // used becomes true only when the reflective putInt returns without throwing. Otherwise
        // the value is written straight to the file, so the two paths never both store it.
        boolean used = false;
        try {
            Object p = getPrefsInstance(ctx);
            if (p != null) {
                Method m = p.getClass().getMethod("putInt", String.class, int.class);
                m.invoke(p, key, v);
                used = true;
            }
        } catch (Throwable ignore) {}
        if (!used) {
            try { ctx.getSharedPreferences(KB_PREFS, Context.MODE_PRIVATE).edit().putInt(key, v).apply(); } catch (Throwable ignore) {}
        }
        LiveKeyboardSync.markUiDirty(ctx);
    }

    public static void putBool(Context ctx, String key, boolean v) {
        if (ctx == null || key == null) return;
        boolean used = false;
        try {
            Object p = getPrefsInstance(ctx);
            if (p != null) {
                Method m = p.getClass().getMethod("putBool", String.class, boolean.class);
                m.invoke(p, key, v);
                used = true;
            }
        } catch (Throwable ignore) {}
        if (!used) {
            try { ctx.getSharedPreferences(KB_PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, v).apply(); } catch (Throwable ignore) {}
        }
        LiveKeyboardSync.markUiDirty(ctx);
    }

    public static void putString(Context ctx, String key, String v) {
        if (ctx == null || key == null) return;
        boolean used = false;
        try {
            Object p = getPrefsInstance(ctx);
            if (p != null) {
                Method m = p.getClass().getMethod("putString", String.class, String.class);
                // A null value is stored as an empty string on both paths, so after a fallback
                // write a later getString returns "" rather than def.
                m.invoke(p, key, v != null ? v : "");
                used = true;
            }
        } catch (Throwable ignore) {}
        if (!used) {
            try { ctx.getSharedPreferences(KB_PREFS, Context.MODE_PRIVATE).edit().putString(key, v == null ? "" : v).apply(); } catch (Throwable ignore) {}
        }
        LiveKeyboardSync.markUiDirty(ctx);
    }

    public static void putCustomColor(Context ctx, int v) {
        if (ctx == null) return;
        boolean used = false;
        try {
            Object p = getPrefsInstance(ctx);
            if (p != null) {
                Method m = p.getClass().getMethod("putCustomColor", int.class);
                m.invoke(p, v);
                used = true;
            }
        } catch (Throwable ignore) {}
        if (!used) {
            try {
                // Without a Prefs object, the fallback writes the color and also sets
                // useCustomColor to true, so setting a color enables it.
                ctx.getSharedPreferences(KB_PREFS, Context.MODE_PRIVATE).edit()
                        .putInt("customColor", v).putBoolean("useCustomColor", true).apply();
            } catch (Throwable ignore) {}
        }
        LiveKeyboardSync.markUiDirty(ctx);
    }

    public static void putFontColor(Context ctx, int v) {
        if (ctx == null) return;
        boolean used = false;
        try {
            Object p = getPrefsInstance(ctx);
            if (p != null) {
                Method m = p.getClass().getMethod("putFontColor", int.class);
                m.invoke(p, v);
                used = true;
            }
        } catch (Throwable ignore) {}
        if (!used) {
            try {
                // This uses the same pairing as putCustomColor: fontColor is written together with
                // fontColorOn set to true.
                ctx.getSharedPreferences(KB_PREFS, Context.MODE_PRIVATE).edit()
                        .putInt("fontColor", v).putBoolean("fontColorOn", true).apply();
            } catch (Throwable ignore) {}
        }
        LiveKeyboardSync.markUiDirty(ctx);
    }

    public static void clearImage(Context ctx) {
        if (ctx == null) return;
        // The two steps sit in separate try blocks, so a failing Prefs.clearImage does not skip
        // the ThemeImage delete(Context) call. ThemeImage is reached through its static INSTANCE
        // field.
        try {
            Object p = getPrefsInstance(ctx);
            if (p != null) {
                Method m = p.getClass().getMethod("clearImage");
                m.invoke(p);
            }
        } catch (Throwable ignore) {}
        try {
            Class<?> ti = Class.forName("com.example.materialkeyboard.ThemeImage");
            Field inst = ti.getDeclaredField("INSTANCE");
            inst.setAccessible(true);
            Object o = inst.get(null);
            if (o != null) {
                Method del = o.getClass().getMethod("delete", Context.class);
                del.invoke(o, ctx);
            }
        } catch (Throwable ignore) {}
        // Only the background mark is set here, whereas the setters mark the UI.
        LiveKeyboardSync.markBgDirty(ctx);
    }

    public static void removePatch(Context ctx) {
        if (ctx == null) return;
        try {
            // Like clearKeyRows, this has no file fallback. Without a Prefs object nothing stored
            // changes, but the dirty mark is still set.
            Object p = getPrefsInstance(ctx);
            if (p != null) p.getClass().getMethod("removePatch").invoke(p);
        } catch (Throwable ignore) {}
        LiveKeyboardSync.markUiDirty(ctx);
    }

    public static void clearKeyRows(Context ctx) {
        if (ctx == null) return;
        try {
            Object p = getPrefsInstance(ctx);
            if (p != null) p.getClass().getMethod("clearKeyRows").invoke(p);
        } catch (Throwable ignore) {}
        LiveKeyboardSync.markKeysDirty(ctx);
    }

    public static void resetAll(Context ctx) {
        if (ctx == null) return;
        try {
            Object p = getPrefsInstance(ctx);
            // The file is cleared directly if no Prefs object is found or this reflective call throws.
            if (p != null) p.getClass().getMethod("resetAll").invoke(p);
            else ctx.getSharedPreferences(KB_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        } catch (Throwable t) {
            try { ctx.getSharedPreferences(KB_PREFS, Context.MODE_PRIVATE).edit().clear().apply(); } catch (Throwable ignore) {}
        }
        // This runs after the keyboard file is cleared. It calls Prefs.clearImage and ThemeImage
        // delete, and then marks the background dirty.
        clearImage(ctx);
        // The separate translator_prefs file is cleared as well, and then the UI, keys and
        // background are all marked dirty.
        try { ctx.getSharedPreferences("translator_prefs", Context.MODE_PRIVATE).edit().clear().apply(); } catch (Throwable ignore) {}
        LiveKeyboardSync.markUiDirty(ctx);
        LiveKeyboardSync.markKeysDirty(ctx);
        LiveKeyboardSync.markBgDirty(ctx);
    }

    /* ---------------- UI launch helpers ---------------- */

    /**
     * Try to call launch(input) on the launcher stored in the activity's field
     * {@code fieldName}. Returns true if the launcher exists and was invoked,
     * false otherwise.
     */
    public static boolean launchActivityPicker(Activity act, String fieldName, Object defaultValue) {
        // The result is false on null arguments, a missing or null field, a missing launch method
        // or a throwing call. Only a completed invoke returns true.
        if (act == null || fieldName == null) return false;
        try {
            Field f = act.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            Object launcher = f.get(act);
            if (launcher == null) return false;
            // The lookup uses an Object parameter, which matches a generic launch(I) whose
            // parameter erases to Object. A launch declared with a narrower parameter type is not
            // found, and false is returned.
            Method m = launcher.getClass().getMethod("launch", Object.class);
            m.invoke(launcher, defaultValue);
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Try to trigger the activity's `preview.play(...)` once.
     */
    public static void playSoundPreview(Activity act, int resId, float leftVol, float rightVol, boolean loop) {
        if (act == null) return;
        try {
            Field f = act.getClass().getDeclaredField("preview");
            f.setAccessible(true);
            Object snd = f.get(act);
            if (snd == null) return;
            // The play signature must match exactly (int, String, float, float, boolean). An empty
            // string fills the String argument. A missing field, a null value or another signature
            // makes the call a silent no-op.
            Method m = snd.getClass().getMethod("play", int.class, String.class,
                float.class, float.class, boolean.class);
            m.invoke(snd, resId, "", leftVol, rightVol, loop);
        } catch (Throwable ignore) {}
    }

    /* ---------------- Theme parameters ---------------- */

    /**
     * Mini data class describing a theme preset. Plain POJO with public fields.
     */
    public static final class PresetDef {
        /**
         * presetIndex is not the array position. Entry 0 has 0 and entry 1 has -1, and from entry
         * 2 on each presetIndex is the position minus one, so an array index cannot stand in for a
         * presetIndex.
         */
        public final int presetIndex;
        public final String name;
        public final boolean dark;
        public final int bg, key, mod, accent, text;
        /**
         * glass is true only for entry 1 of REAL_PRESETS.
         */
        public final boolean glass;
        public PresetDef(int presetIndex, String name, boolean dark, int bg, int key, int mod, int accent, int text, boolean glass) {
            this.presetIndex = presetIndex; this.name = name; this.dark = dark;
            this.bg = bg; this.key = key; this.mod = mod; this.accent = accent; this.text = text; this.glass = glass;
        }
    }

    /** Preset tema bawaan. */
    public static final PresetDef[] REAL_PRESETS = new PresetDef[]{
        /* 0 */ new PresetDef(0, "Dynamic Monet", true,  -15460576, -14275525, -13353904, -4666113, -854790, false),
        /* 1 */ new PresetDef(-1, "Liquid Glass", true,  -15262160, -13879212, -13023640, -5715974, -722945, true),
        /* 2 */ new PresetDef(1, "Meia-noite", true,  -16777216, -15066596, -13882320, -7686913, -855310, false),
        /* 3 */ new PresetDef(2, "Oceano", true,  -16244690, -15582641, -14985616, -11546136, -1509637, false),
        /* 4 */ new PresetDef(3, "Floresta", true,  -15787502, -14930399, -13940941, -8660849, -1641752, false),
        /* 5 */ new PresetDef(4, "Pôr do sol", true,  -14020064, -12378054, -9818299, -24988, -4122, false),
        /* 6 */ new PresetDef(5, "Dracula", true,  -14144970, -12960434, -12302502, -4353031, -460558, false),
        /* 7 */ new PresetDef(6, "Nord", true,  -13749184, -12893614, -11774358, -7814960, -1249292, false),
        /* 8 */ new PresetDef(7, "Café", true,  -13951722, -12702943, -10862542, -2051974, -661027, false),
        /* 9 */ new PresetDef(8, "Neon", true,  -16119276, -15395542, -14607553, -16714284, -1644801, false),
        /* 10 */ new PresetDef(9, "Sakura", false,  -202513, -1, -538151, -2739348, -12972000, false),
        /* 11 */ new PresetDef(10, "Lavanda", false,  -1119749, -1, -2502667, -9679912, -14739914, false),
        /* 12 */ new PresetDef(11, "Menta", false,  -1837588, -1, -3872555, -14705301, -15848930, false),
        /* 13 */ new PresetDef(12, "Papel", false,  -1055022, -264470, -1911368, -7643596, -13753322, false),
        /* 14 */ new PresetDef(13, "Expressive", true,  -15461608, -13948624, -12961983, -4667393, -1646359, false),
    };
}
