/*
 * Stores the settings screen's appearance choices in one private SharedPreferences file and turns
 * them into colors, rounded backgrounds and touch or entrance animations. These choices are visual
 * style, dark mode, classic layout and keyboard preview. Every color getter reads the stored style
 * and mode again on each call, so a value saved through a setter applies to the next view built,
 * while existing views keep their colors. isDarkActive is the shared decision point that the color
 * and drawable helpers call. A null Context is accepted everywhere and falls back to the liquid
 * glass style in dark mode.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

public class AppUiStyleManager {

    /**
     * All keys below live in this one file. The setters write with apply(), so the disk write is
     * asynchronous, but the new value reads back at once.
     */
    public static final String PREFS_NAME = "zboard_app_ui";
    public static final String KEY_UI_STYLE = "app_ui_style";
    public static final String KEY_DARK_MODE = "app_dark_mode";
    public static final String KEY_CLASSIC_LAYOUT = "classic_settings_layout";
    public static final String KEY_SHOW_KB_PREVIEW = "show_kb_preview";
    public static final String KEY_GLASS_TINT = "glass_tint";

    /**
     * These are the values stored under KEY_UI_STYLE. Any other stored string falls through to
     * each getter's final default branch.
     */
    public static final String STYLE_LIQUID_GLASS = "liquid_glass";
    public static final String STYLE_MATERIAL_YOU = "material_you";
    public static final String STYLE_NEUMORPHISM = "neumorphism";
    public static final String STYLE_CLASSIC = "classic";
    /** Pure black backgrounds. */
    public static final String STYLE_AMOLED = "amoled";

    public static String getUiStyle(Context context) {
        if (context == null) return STYLE_LIQUID_GLASS;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_UI_STYLE, STYLE_LIQUID_GLASS);
    }

    public static void setUiStyle(Context context, String style) {
        if (context == null || style == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_UI_STYLE, style).apply();
    }

    public static String getDarkMode(Context context) {
        // Dark is the default both when context is null and when nothing has been stored.
        if (context == null) return "dark";
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_DARK_MODE, "dark");
    }

    public static void setDarkMode(Context context, String mode) {
        if (context == null || mode == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_DARK_MODE, mode).apply();
    }

    public static boolean isClassicLayout(Context context) {
        if (context == null) return false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_CLASSIC_LAYOUT, false);
    }

    public static void setClassicLayout(Context context, boolean classic) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_CLASSIC_LAYOUT, classic).apply();
    }

    public static boolean isShowKbPreview(Context context) {
        if (context == null) return false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_SHOW_KB_PREVIEW, false);
    }

    public static void setShowKbPreview(Context context, boolean show) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_SHOW_KB_PREVIEW, show).apply();
    }

    /**
     * Explicit modes win: "light" is always false, and "dark" and "amoled" are always true. Any
     * other stored string follows the system configuration and returns true only when the night
     * bits equal UI_MODE_NIGHT_YES.
     */
    public static boolean isDarkActive(Context context) {
        String mode = getDarkMode(context);
        if ("light".equals(mode)) return false;
        if ("dark".equals(mode) || "amoled".equals(mode)) return true;
        // Without resources the system setting can't be read, so dark is assumed.
        if (context == null || context.getResources() == null) return true;
        int night = context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return night == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    public static int getBackgroundColor(Context context) {
        String style = getUiStyle(context);
        String mode = getDarkMode(context);
        // Light mode ignores amoled entirely. Only material you gets its own light background, and
        // every other style shares one.
        if (!isDarkActive(context)) {
            return STYLE_MATERIAL_YOU.equals(style) ? 0xFFF4F2F8 : 0xFFF2F4F8;
        }
        // Pure black is chosen when either the mode or the style is "amoled", so it can be reached
        // from either setting.
        if ("amoled".equals(mode) || "amoled".equals(style)) return 0xFF000000;
        if (STYLE_LIQUID_GLASS.equals(style)) return 0xFF0B0D14;
        if (STYLE_MATERIAL_YOU.equals(style)) return 0xFF121118;
        return 0xFF0F1117;
    }

    public static int getCardColor(Context context) {
        String style = getUiStyle(context);
        if (!isDarkActive(context)) {
            // An alpha of 0xCC here and 0xB8 below leaves liquid glass cards translucent over the
            // background, while all other styles use opaque cards.
            if (STYLE_LIQUID_GLASS.equals(style)) return 0xCCFFFFFF;
            return 0xFFFFFFFF;
        }
        if ("amoled".equals(style) || "amoled".equals(getDarkMode(context))) return 0xFF101116;
        if (STYLE_LIQUID_GLASS.equals(style)) return 0xB8191C28;
        if (STYLE_MATERIAL_YOU.equals(style)) return 0xFF1E1C26;
        return 0xFF181A22;
    }

    /**
     * The accent does not depend on dark mode. Neumorphism, classic and amoled all share the last
     * color.
     */
    public static int getAccentColor(Context context) {
        String style = getUiStyle(context);
        if (STYLE_LIQUID_GLASS.equals(style)) return 0xFF7FB2FF;
        if (STYLE_MATERIAL_YOU.equals(style)) return 0xFFD0BCFF;
        return 0xFF60A5FA;
    }

    public static int getOnAccentColor(Context context) {
        return 0xFF0B0E18;
    }

    public static int getTextPrimary(Context context) {
        return isDarkActive(context) ? 0xFFF5F5F7 : 0xFF111827;
    }

    public static int getTextSecondary(Context context) {
        return isDarkActive(context) ? 0xFFA1A6B8 : 0xFF6B7280;
    }

    /**
     * radiusDp is scaled by display density, which is 2 when context is null. The border width is
     * the density truncated to whole pixels but never under 1. At density 2.625, liquid glass and
     * neumorphism get a 2 px border, while other styles use 0.75 of the density: 1.97 truncates to
     * 1. Light mode swaps the white hairline tints for black ones.
     */
    public static GradientDrawable makeCardDrawable(Context context, float radiusDp) {
        float density = context != null ? context.getResources().getDisplayMetrics().density : 2f;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radiusDp * density);
        drawable.setColor(getCardColor(context));
        String style = getUiStyle(context);
        boolean dark = isDarkActive(context);
        if (STYLE_LIQUID_GLASS.equals(style)) {
            drawable.setStroke((int) Math.max(1f, density), dark ? 0x26FFFFFF : 0x33000000);
        } else if (STYLE_NEUMORPHISM.equals(style)) {
            drawable.setStroke((int) Math.max(1f, density), dark ? 0x1AFFFFFF : 0x14000000);
        } else {
            drawable.setStroke((int) Math.max(1f, density * 0.75f), dark ? 0x12FFFFFF : 0x0F000000);
        }
        return drawable;
    }

    /**
     * The 999 dp radius exceeds any realistic pill height, which gives fully rounded ends. A
     * strokeColor of 0, fully transparent, means no border is drawn.
     */
    public static GradientDrawable makePillDrawable(Context context, int fillColor, int strokeColor) {
        float density = context != null ? context.getResources().getDisplayMetrics().density : 2f;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(999f * density);
        drawable.setColor(fillColor);
        if (strokeColor != 0) {
            drawable.setStroke((int) Math.max(1f, density), strokeColor);
        }
        return drawable;
    }

    /**
     * Replaces any touch listener already set on the view. A press shrinks the view to 96.5% over
     * 110 ms, and release or cancel springs it back over 220 ms with overshoot. Returning false
     * leaves the event unconsumed, so the view's own click and press handling still run.
     */
    public static void attachFluidPressAnimation(View view) {
        if (view == null) return;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate().scaleX(0.965f).scaleY(0.965f).setDuration(110)
                                .setInterpolator(new DecelerateInterpolator()).start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.animate().scaleX(1f).scaleY(1f).setDuration(220)
                                .setInterpolator(new OvershootInterpolator(1.6f)).start();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Alpha and offset are reset before the animation starts, so a view that is already visible
     * jumps out and animates in again. The 24 offset is in pixels, not dp, and delayMs staggers
     * several views.
     */
    public static void animateFadeSlideIn(View view, long delayMs) {
        if (view == null) return;
        view.setAlpha(0f);
        view.setTranslationY(24f);
        view.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(delayMs)
                .setDuration(260)
                .setInterpolator(new DecelerateInterpolator(1.5f))
                .start();
    }
}
