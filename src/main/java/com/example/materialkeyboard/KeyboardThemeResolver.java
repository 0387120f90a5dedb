/*
 * Builds an immutable snapshot of keyboard colors, key radius, transparency flags and glass and
 * shape settings for drawing code to read. from() starts from Builder defaults and overlays values
 * pulled by reflection from the service's "pal" and "prefs" objects, then adjusts alpha when there
 * is a custom background or transparent keys. fallback() instead picks one of two fixed palettes
 * from a dark-theme check. Both paths end in readExpressivePrefs, which must run after isDark is
 * settled because the default glass tint depends on it. Each read falls back to a default on
 * failure, so a theme is always returned.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;

public class KeyboardThemeResolver {

    /**
     * Colors are packed ARGB ints; a value of 0, which panelBgColor gets under a custom
     * background, is fully transparent.
     */
    public final int panelBgColor;
    public final int cardBgColor;
    public final int activeKeyBgColor;
    public final int normalKeyBgColor;
    public final int keyTextColor;
    public final int specialTextColor;
    public final int accentTextColor;
    public final int dimmedTextColor;
    public final int accentColor;
    public final int outlineColor;
    public final float keyRadiusDp;
    public final boolean isDark;
    public final boolean hasCustomBg;
    public final boolean isTransparentKeys;
    public final boolean liquidGlassEnabled;
    /**
     * The liquid percentages and blur dp are taken as stored in preferences, with no clamping
     * here.
     */
    public final int liquidHighlightPct;
    public final int liquidRimPct;
    public final int liquidRainbowPct;
    public final int liquidBlurDp;
    public final int liquidTintColor;
    public final String expressiveShapeMode;
    public final int expressiveButtonShape;

    /**
     * Copies each Builder field one to one; instances come only from Builder.build(), so all
     * defaults live in the Builder.
     */
    private KeyboardThemeResolver(Builder builder) {
        this.panelBgColor = builder.panelBgColor;
        this.cardBgColor = builder.cardBgColor;
        this.activeKeyBgColor = builder.activeKeyBgColor;
        this.normalKeyBgColor = builder.normalKeyBgColor;
        this.keyTextColor = builder.keyTextColor;
        this.specialTextColor = builder.specialTextColor;
        this.accentTextColor = builder.accentTextColor;
        this.dimmedTextColor = builder.dimmedTextColor;
        this.accentColor = builder.accentColor;
        this.outlineColor = builder.outlineColor;
        this.keyRadiusDp = builder.keyRadiusDp;
        this.isDark = builder.isDark;
        this.hasCustomBg = builder.hasCustomBg;
        this.isTransparentKeys = builder.isTransparentKeys;
        this.liquidGlassEnabled = builder.liquidGlassEnabled;
        this.liquidHighlightPct = builder.liquidHighlightPct;
        this.liquidRimPct = builder.liquidRimPct;
        this.liquidRainbowPct = builder.liquidRainbowPct;
        this.liquidBlurDp = builder.liquidBlurDp;
        this.liquidTintColor = builder.liquidTintColor;
        this.expressiveShapeMode = builder.expressiveShapeMode;
        this.expressiveButtonShape = builder.expressiveButtonShape;
    }

    /** Read current theme state from a live InputMethodService instance. */
    public static KeyboardThemeResolver from(InputMethodService service) {
        Builder b = new Builder();
        // A null service yields pure Builder defaults and skips even the preference reads.
        if (service == null) return b.build();

        // Any Throwable below is swallowed and the fields already set are kept, so a failure
        // midway gives a partly filled theme rather than an exception.
        try {
            // Read existing MaterialKeyboard runtime fields via reflection
            Object pal = getField(service, "pal");
            // Each getter call passes the current Builder value as its default, so a missing or
            // non-numeric method leaves that color unchanged; a null pal leaves every color at its
            // default.
            if (pal != null) {
                b.isDark = callBool(pal, "isDark", b.isDark);
                b.keyTextColor = callInt(pal, "getOnNormal", b.keyTextColor);
                b.specialTextColor = callInt(pal, "getOnSpecial", b.specialTextColor);
                b.accentTextColor = callInt(pal, "getOnAccent", b.accentTextColor);
                b.accentColor = callInt(pal, "getKeyAccent", b.accentColor);
                b.cardBgColor = callInt(pal, "getKeySpecial", b.cardBgColor);
                b.normalKeyBgColor = callInt(pal, "getKeyNormal", b.normalKeyBgColor);
                // Must come after the accent read above, otherwise the active key would keep the
                // Builder's default accent.
                b.activeKeyBgColor = b.accentColor; // accent for active key
                b.outlineColor = callInt(pal, "getOutline", b.outlineColor);
                b.panelBgColor = callInt(pal, "getSurface", b.panelBgColor);
            }

            Object prefs = getField(service, "prefs");
            if (prefs != null) {
                // Key style 3 is treated as transparent keys; any other value, or a failed read
                // returning 0, is not.
                int keyStyle = callInt(prefs, "getKeyStyle", 0);
                b.isTransparentKeys = (keyStyle == 3);
                b.keyRadiusDp = callFloat(prefs, "getKeyRadius", b.keyRadiusDp);
                int bgOpacity = callInt(prefs, "getBgOpacity", 100);
                int keyAlpha = callInt(prefs, "getKeyAlpha", 100);
                boolean hasThemeImg = callBool(prefs, "getThemeImage", false);
                boolean isVid = callBool(prefs, "getVideoBg", false);
                // A positive stored global keycap alpha replaces the preference value; because
                // getGlobalAlpha returns 100 when nothing is stored, keyAlpha normally ends up as
                // that stored or default global value.
                try {
                    int globalAlpha = KeycapCustomizationManager.getGlobalAlpha(service);
                    if (globalAlpha > 0) {
                        keyAlpha = globalAlpha;
                    }
                } catch (Throwable ignored) {
                }
                boolean animatedBgActive = false;
                try {
                    animatedBgActive = AnimatedBgHelper.isAnimatedBgActive(service);
                } catch (Throwable ignored) {
                }
                // Any one of theme image, video or animated background counts as a custom
                // background.
                b.hasCustomBg = (hasThemeImg || isVid || animatedBgActive);

                // The panel is cleared to 0 and key fills get a clamped alpha: keyAlpha 100 gives
                // 255, capped to 220; keyAlpha 50 gives 127; keyAlpha 10 gives 25, raised to 30.
                if (b.hasCustomBg || b.isTransparentKeys) {
                    b.panelBgColor = 0;
                    int alpha8 = Math.max(30, Math.min(220, (keyAlpha * 255) / 100));
                    // Tinting runs only when a card color is set; the active key is pointed back
                    // at the accent so it keeps the accent's own alpha.
                    if (b.cardBgColor != 0) {
                        b.cardBgColor = setAlpha(b.cardBgColor, alpha8);
                        b.normalKeyBgColor = setAlpha(b.normalKeyBgColor, alpha8);
                        b.activeKeyBgColor = b.accentColor;
                    }
                } else if (bgOpacity < 100) {
                    // Reached only without a custom background or transparent keys; bgOpacity 80
                    // gives alpha 204 on the panel color, while 100 or more leaves it as read.
                    int alpha8 = (bgOpacity * 255) / 100;
                    b.panelBgColor = setAlpha(b.panelBgColor, alpha8);
                }
                // Derived from the special text color with alpha 153 of 255, so it follows
                // whatever specialTextColor was read; when prefs is null the Builder default
                // stays.
                b.dimmedTextColor = setAlpha(b.specialTextColor, 153);
            }

            // Read expressive prefs
            readExpressivePrefs(service, b);

        } catch (Throwable ignored) {}

        return b.build();
    }

    /**
     * Stored values win, and the defaults mirror the Builder's, except the tint default, which
     * depends on b.isDark and so needs isDark set before this call.
     */
    private static void readExpressivePrefs(Context ctx, Builder b) {
        if (ctx == null || b == null) return;
        try {
            SharedPreferences lp = ctx.getSharedPreferences("zboard_liquid_glass", Context.MODE_PRIVATE);
            b.liquidGlassEnabled = lp.getBoolean("panels_liquid_glass", true);
            b.liquidHighlightPct = lp.getInt("highlight_pct", 75);
            b.liquidRimPct = lp.getInt("rim_pct", 80);
            b.liquidRainbowPct = lp.getInt("rainbow_edge_pct", 79);
            b.liquidBlurDp = lp.getInt("glass_blur_dp", 16);
            b.liquidTintColor = lp.getInt("glass_tint_argb", b.isDark ? 0xB8181B24 : 0xBCFFFFFF);

            SharedPreferences ep = ctx.getSharedPreferences("zboard_expressive_prefs", Context.MODE_PRIVATE);
            b.expressiveShapeMode = ep.getString("shape_mode", "accents");
            b.expressiveButtonShape = ep.getInt("button_shape", 1);
        } catch (Throwable ignored) {}
    }

    /**
     * Replaces the top byte of color with alpha; alpha is expected in 0 to 255, since higher bits
     * are shifted out of the int.
     */
    private static int setAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    // Reflection helpers
    private static java.lang.Object getField(java.lang.Object obj, java.lang.String name) {
        // Walks from the runtime class up through its superclasses so fields declared on a parent
        // are found; setAccessible allows reading private fields, and any failure yields null.
        try {
            java.lang.Class<?> c = obj.getClass();
            while (c != null) {
                try {
                    java.lang.reflect.Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(obj);
                } catch (java.lang.NoSuchFieldException ignored) {}
                c = c.getSuperclass();
            }
        } catch (java.lang.Throwable ignored) {}
        return null;
    }
    /**
     * getMethod finds only public no-argument methods, inherited ones included; a non-Number
     * result or any exception returns def.
     */
    private static int callInt(java.lang.Object obj, java.lang.String m, int def) {
        try { java.lang.Object r = obj.getClass().getMethod(m).invoke(obj);
            if (r instanceof java.lang.Number) return ((java.lang.Number) r).intValue();
        } catch (java.lang.Throwable ignored) {} return def;
    }
    private static float callFloat(java.lang.Object obj, java.lang.String m, float def) {
        try { java.lang.Object r = obj.getClass().getMethod(m).invoke(obj);
            if (r instanceof java.lang.Number) return ((java.lang.Number) r).floatValue();
        } catch (java.lang.Throwable ignored) {} return def;
    }
    /**
     * Accepts only a Boolean result; a numeric or null result returns def.
     */
    private static boolean callBool(java.lang.Object obj, java.lang.String m, boolean def) {
        try { java.lang.Object r = obj.getClass().getMethod(m).invoke(obj);
            if (r instanceof java.lang.Boolean) return (Boolean) r;
        } catch (java.lang.Throwable ignored) {} return def;
    }

    /** Fallback from system day/night */
    public static KeyboardThemeResolver fallback(Context ctx) {
        // No reflection is used here: transparency flags and key radius keep Builder defaults, and
        // only the colors depend on the dark check.
        Builder b = new Builder();
        b.isDark = DynamicBarHelper.isDarkTheme(ctx);

        if (b.isDark) {
            b.panelBgColor = 0xCC13161E;
            b.cardBgColor = 0xBB1D222E;
            b.normalKeyBgColor = 0xBB1D222E;
            b.activeKeyBgColor = 0xFF3B82F6;
            b.accentColor = 0xFF3B82F6;
            b.keyTextColor = 0xFFF8FAFC;
            b.specialTextColor = 0xFF94A3B8;
            b.accentTextColor = 0xFFFFFFFF;
            b.dimmedTextColor = 0xFF64748B;
            b.outlineColor = 0xFF1E293B;
        } else {
            b.panelBgColor = 0xFFEEF1F5;
            b.cardBgColor = 0xFFDDEAF2;
            b.normalKeyBgColor = 0xFFDDEAF2;
            b.activeKeyBgColor = 0xFF3B82F6;
            b.accentColor = 0xFF3B82F6;
            b.keyTextColor = 0xFF0F172A;
            b.specialTextColor = 0xFF475569;
            b.accentTextColor = 0xFFFFFFFF;
            b.dimmedTextColor = 0xFF94A3B8;
            b.outlineColor = 0xFFCBD5E1;
        }

        // Called after isDark is set so the glass tint default matches the chosen palette.
        readExpressivePrefs(ctx, b);
        return b.build();
    }

    /**
     * Mutable holder whose field initializers are the theme used when nothing else can be read;
     * from() and fallback() overwrite fields, and build() copies them into the final instance.
     */
    private static class Builder {
        int panelBgColor = 0xCC1A1A2E;
        int cardBgColor = 0xBB1D222E;
        int activeKeyBgColor = 0xFF3B82F6;
        int normalKeyBgColor = 0xBB1D222E;
        int keyTextColor = 0xFFFFFFFF;
        int specialTextColor = 0xFF94A3B8;
        int accentTextColor = 0xFFFFFFFF;
        int dimmedTextColor = 0xFF64748B;
        int accentColor = 0xFF3B82F6;
        int outlineColor = 0xFF1E293B;
        float keyRadiusDp = 10f;
        boolean isDark = true;
        boolean hasCustomBg = false;
        boolean isTransparentKeys = false;
        boolean liquidGlassEnabled = true;
        int liquidHighlightPct = 75;
        int liquidRimPct = 80;
        int liquidRainbowPct = 79;
        int liquidBlurDp = 16;
        int liquidTintColor = 0xB8181B24;
        String expressiveShapeMode = "accents";
        int expressiveButtonShape = 1;

        KeyboardThemeResolver build() { return new KeyboardThemeResolver(this); }
    }
}
