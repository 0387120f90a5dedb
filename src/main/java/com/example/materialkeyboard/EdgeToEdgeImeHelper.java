/*
 * Prepares the input method window to draw under the navigation bar and sets the keyboard root's
 * padding from window insets. Full-background mode applies only when the "full_keyboard_bg" flag
 * is on and ToolsMenuHelper does not report floating mode. applyImeWindowBar sets decor fitting
 * and navigation bar colors, and adjustRootForFullBg flattens the root background's bottom corners
 * and clears ancestor bottom padding. Insets are read through reflection into WindowInsetsCompat,
 * or from the platform WindowInsets, and passed to the pure computeRootPaddingPx, which returns
 * [L, T, R, B]. resetDockedPaddingBeforeInsets gives a first padding before insets arrive, and
 * refreshImeWindow re-runs the service's own private setup by reflection.
 */
package com.example.materialkeyboard;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Хелпер системных инсетов для окна клавиатуры: настройка навигационной панели,
 * режим отрисовки под системными панелями и паддинг корня по WindowInsets.
 */
public class EdgeToEdgeImeHelper {

    /* ====================================================================================== */
    /* ===== FullKeyboardBg Feature =========================================================== */
    /* ====================================================================================== */

    /**
     * Проверка включения фичи "Заполнение под нав. панель" (full_keyboard_bg).
     * По умолчанию — true (fail-safe).
     */
    public static boolean isFullKeyboardBgEnabled(Context ctx) {
        // A null context counts as enabled, the same as any failure in the lookup below, so the
        // feature is on by default.
        if (ctx == null) return true;
        try {
            // The flag is read again on every call and nothing is cached here, so a remote change
            // takes effect on the next window or insets pass.
            return RemoteControlManager.isFeatureEnabled(ctx, "full_keyboard_bg");
        } catch (Throwable ignored) {
            return true;
        }
    }

    /* ====================================================================================== */
    /* ===== Window applications ============================================================ */
    /* ====================================================================================== */

    /**
     * Настраивает навигационную панель окна IME.
     * В режиме полного фона (не плавающий режим) окно рисуется под системными панелями,
     * а панель становится прозрачной; иначе панель окрашивается в navBarColor.
     */
    public static void applyImeWindowBar(InputMethodService ime, Window w, int navBarColor) {
        if (ime == null || w == null) return;
        // Full background needs both the flag and docked mode. A floating keyboard always keeps a
        // colored bar and a fitting decor.
        boolean fullBg = isFullKeyboardBgEnabled(ime) && !ToolsMenuHelper.isFloatingMode(ime);

        // 1. При полном фоне окно не подгоняется под системные панели
        boolean decorFits = true;
        // The decor stops fitting system windows only in full-background mode, which lets content
        // extend under the navigation bar.
        if (fullBg) {
            decorFits = false;
        }

        try {
            // WindowCompat is found by reflection, so this compiles and runs without androidx
            // core. Any failure here (missing class, missing method or invoke error) falls through
            // to the platform call.
            Class.forName("androidx.core.view.WindowCompat")
                    .getMethod("setDecorFitsSystemWindows", Window.class, boolean.class)
                    .invoke(null, w, decorFits);
        } catch (Throwable ignore) {
            // Fallback API 30+
            if (Build.VERSION.SDK_INT >= 30) {
                // Below API 30, if reflection also failed, decor fitting is left as it is.
                try { w.setDecorFitsSystemWindows(decorFits); } catch (Throwable ignore2) {}
            }
        }

        // 2. Навигационная панель
        try {
            // The two branches differ only in the bar color, transparent or navBarColor. Both
            // clear the divider and turn off contrast enforcement.
            if (fullBg) {
                w.setNavigationBarColor(Color.TRANSPARENT);
                if (Build.VERSION.SDK_INT >= 28) {
                    // setNavigationBarDividerColor exists from API 28.
                    w.setNavigationBarDividerColor(Color.TRANSPARENT);
                }
                if (Build.VERSION.SDK_INT >= 29) {
                    // With contrast enforcement off (API 29+), the system does not add its own
                    // scrim over a transparent bar, so the keyboard background shows through.
                    w.setNavigationBarContrastEnforced(false);
                }
            } else {
                w.setNavigationBarColor(navBarColor);
                if (Build.VERSION.SDK_INT >= 28) {
                    w.setNavigationBarDividerColor(Color.TRANSPARENT);
                }
                if (Build.VERSION.SDK_INT >= 29) {
                    w.setNavigationBarContrastEnforced(false);
                }
            }
        } catch (Throwable ignore) {}

        // 3. PerformanceOptimizer
        try { PerformanceOptimizer.boostWindowRefreshRate(ime, w); } catch (Throwable ignore) {}
    }

    /* ====================================================================================== */
    /* ===== Root View management (Full bg) ================================================= */
    /* ====================================================================================== */

    /**
     * В закреплённом режиме убирает нижние радиусы фона корня при полном фоне и обнуляем нижний
     * паддинг у ближайших родительских контейнеров.
     */
    public static void adjustRootForFullBg(InputMethodService ime, View rootView) {
        if (ime == null || rootView == null) return;
        boolean floating = false;
        // If the mode lookup throws, the keyboard is treated as docked.
        try { floating = ToolsMenuHelper.isFloatingMode(ime); } catch (Throwable ignore) {}
        boolean fullBg = isFullKeyboardBgEnabled(ime) && !floating;
        try {
            // 1. Фон корня — убрать нижние радиусы при fullBg (только вне плавающего режима)
            if (!floating) {
                // This runs even when fullBg is false, so an AnimatedBgDrawable gets
                // setFullBleed(false) back. Other drawables are changed only when fullBg is true.
                flattenBottomCornersIfFull(rootView.getBackground(), fullBg);
            }
            // 2. Нижний паддинг inputArea и первых двух родителей (просматриваются до пяти уровней)
            ViewParent cur = rootView.getParent();
            int depth = 0;
            // The walk visits at most five ancestors and stops at the first parent that is not a
            // View, such as the view root.
            while (cur instanceof View && depth < 5) {
                View v = (View) cur;
                // Only in full-background mode: the two nearest ancestors (depth 0 and 1), plus
                // any ancestor up to depth 4 whose id is inputArea, lose their bottom padding.
                // Nothing is restored when fullBg is false.
                if (fullBg && (v.getId() == android.R.id.inputArea ||
                        (depth < 2))) {
                    // setPadding is skipped when the bottom is already zero.
                    if (v.getPaddingBottom() != 0) {
                        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
                                v.getPaddingRight(), 0);
                    }
                    // With clipToPadding off, children may draw into the padding area instead of
                    // being clipped at it.
                    if (v instanceof ViewGroup) {
                        ((ViewGroup) v).setClipToPadding(false);
                    }
                }
                cur = v.getParent();
                depth++;
            }
            // 3. Запрос повторного применения инсетов:
            rootView.requestApplyInsets();
        } catch (Throwable ignore) {}
    }

    /* ====================================================================================== */
    /* ===== Bottom inset helpers =========================================================== */
    /* ====================================================================================== */

    /**
     * @param fullKeyboardBgOn — в режиме full-keyboard-bg возвращается неотрицательный инсет; иначе 0.
     * @param sysInsetBottom   — сырой нижний инсет.
     * @return bottomNavInset в px (>= 0).
     */
    public static int resolveBottomNavInset(boolean fullKeyboardBgOn, int sysInsetBottom) {
        // Negative insets clamp to zero. For example, (true, 48) gives 48, (true, -5) gives 0 and
        // (false, 48) gives 0.
        return fullKeyboardBgOn ? Math.max(0, sysInsetBottom) : 0;
    }

    /**
     * Контекстная версия resolveBottomNavInset: читает fullKeyboardBgOn через
     * isFullKeyboardBgEnabled(ctx); в плавающем режиме инсет не применяется.
     */
    public static int resolveBottomNavInset(Context ctx, int sysBottom) {
        // A null context returns the clamped raw inset and checks no flags, unlike floating mode,
        // which returns 0.
        if (ctx == null) return Math.max(0, sysBottom);
        try {
            // Floating mode is checked before the feature flag and overrides it.
            if (ToolsMenuHelper.isFloatingMode(ctx)) return 0;
            return resolveBottomNavInset(isFullKeyboardBgEnabled(ctx), sysBottom);
        } catch (Throwable t) {
            // On failure the clamped inset is returned, which is the same as treating the feature
            // as on.
            return Math.max(0, sysBottom);
        }
    }

    /**
     * Чистая функция — вычисляет паддинг корня в px в порядке [L, T, R, B].
     *
     * <ol>
     *   <li><b>floatingOn = true</b>: [side, 4dp, side, 4dp], инсеты не учитываются.</li>
     *   <li><b>fullBg = false</b>: [L, top, R, fallbackBottom].</li>
     *   <li><b>fullBg = true</b>: низ = max(инсеты, минимум) + 22dp (портрет) / 14dp (ландшафт);
     *       без инсетов — max(fallbackBottom, 14dp / 10dp).</li>
     * </ol>
     * L и R дополняются наибольшим из боковых инсетов навигации и выреза.
     */
    public static int[] computeRootPaddingPx(boolean fullBg, boolean floatingOn, boolean land,
            float density, int sidePad, int topPad, int fallbackBottom,
            int navLeft, int navRight, int navBottom, int gestureBottom, int sysBarsBottom,
            int cutLeft, int cutRight, int cutBottom, int sysNavRes) {
        // !(density > 0f) also catches NaN, so zero, negative or NaN density becomes 1.
        if (!(density > 0f)) density = 1f;
        int side = Math.max(0, sidePad);
        int top = Math.max(0, topPad);

        // In floating mode all insets are ignored. At density 2.0, p4 is 8, giving [side, 8, side,
        // 8].
        if (floatingOn) {
            int p4 = Math.round(4f * density);
            return new int[]{side, p4, side, p4};
        }

        // Each side adds the larger of the navigation and cutout insets, each clamped at zero. For
        // example, side 16, navLeft 0 and cutLeft 80 give L = 96.
        int L = side + Math.max(Math.max(0, navLeft), Math.max(0, cutLeft));
        int R = side + Math.max(Math.max(0, navRight), Math.max(0, cutRight));

        // Without full background the top stays topPad and the bottom is fallbackBottom clamped at
        // zero. Bottom insets play no part.
        if (!fullBg) {
            return new int[]{L, top, R, Math.max(0, fallbackBottom)};
        } else {
            // bottomSafe is the largest of the four bottom insets, so whichever of gesture area,
            // bar or cutout reaches highest decides the reserve.
            int bottomSafe = Math.max(Math.max(0, navBottom),
                    Math.max(Math.max(0, gestureBottom),
                            Math.max(Math.max(0, sysBarsBottom), Math.max(0, cutBottom))));
            int bottom;
            // Example in portrait at density 2.75 with bottomSafe 66 and sysNavRes 132: 44dp is
            // 121 and min(132, 48dp = 132) is 132, so minNav is 132. Bottom is max(66, 132) +
            // round(60.5) = 132 + 61 = 193.
            if (bottomSafe > 0) {
                // Минимальная высота зоны навигации: 28dp в ландшафте, иначе не меньше 44dp
                // (или системной высоты панели, ограниченной 48dp)
                int minNav = land ? Math.round(28f * density)
                        : Math.max(Math.round(44f * density),
                                sysNavRes > 0 ? Math.min(sysNavRes, Math.round(48f * density)) : 0);
                // In landscape at density 2.75, minNav is round(77) = 77 and the extra is
                // round(38.5) = 39, so any bottomSafe up to 77 gives 116.
                bottom = Math.max(bottomSafe, minNav) + Math.round((land ? 14f : 22f) * density);
            } else {
                // With no bottom inset, the floor is 14dp in portrait or 10dp in landscape. For
                // example, fallbackBottom 22 at density 2.75 gives max(22, 39) = 39.
                bottom = Math.max(fallbackBottom, Math.round((land ? 10f : 14f) * density));
            }
            return new int[]{L, top, R, bottom};
        }
    }

    /**
     * Начальный нижний паддинг корня до прихода инсетов.
     * Плавающий режим: 4dp. Без полного фона: baseSettingsDp.
     * Иначе — по текущим инсетам окна через computeRootPaddingPx.
     */
    public static int resolveInitialBottomPadding(Context ctx, int baseSettingsDp) {
        // baseSettingsDp is used directly as a pixel value here and in the calls below.
        if (ctx == null) return Math.max(0, baseSettingsDp);
        try {
            if (ToolsMenuHelper.isFloatingMode(ctx)) {
                // Floating mode returns 4dp converted to pixels, matching the floating branch of
                // computeRootPaddingPx.
                return Math.round(ctx.getResources().getDisplayMetrics().density * 4f);
            }
            if (!isFullKeyboardBgEnabled(ctx)) {
                return Math.max(0, baseSettingsDp);
            }
            float density = ctx.getResources().getDisplayMetrics().density;
            boolean land = isLandscape(ctx);
            // The result is all zeros when ctx is not an InputMethodService or the decor has no
            // root insets yet. The no-inset branch then gives max(baseSettingsDp, 14dp or 10dp).
            int[] ri = readWindowRootNavAndCutout(ctx);
            int sysNavH = readSysResourceNavHeight(ctx, land);
            // The side (6dp) and top (4dp) values have no effect on the bottom, the only element
            // used.
            int[] p = computeRootPaddingPx(true, false, land,
                    density,
                    Math.round(6f * density),
                    Math.round(4f * density),
                    baseSettingsDp,
                    ri[0], ri[1], ri[2], ri[3], ri[4], ri[5], ri[6], ri[7], sysNavH);
            return p[3];
        } catch (Throwable t) {
            return Math.max(0, baseSettingsDp);
        }
    }

    /** Читает системный ресурс высоты навигационной панели (0, если не найден). */
    private static int readSysResourceNavHeight(Context ctx, boolean land) {
        if (ctx == null) return 0;
        try {
            Resources r = ctx.getResources();
            // The landscape resource is tried first and the portrait name second. A result of 0
            // makes sysNavRes drop out of the minNav calculation.
            int id = r.getIdentifier(land
                    ? "navigation_bar_height_landscape" : "navigation_bar_height", "dimen", "android");
            if (id <= 0 && land) {
                id = r.getIdentifier("navigation_bar_height", "dimen", "android");
            }
            return id > 0 ? r.getDimensionPixelSize(id) : 0;
        } catch (Throwable ignore) { return 0; }
    }

    /* ====================================================================================== */
    /* ===== Root padding от WindowInsets =================================================== */
    /* ====================================================================================== */

    /**
     * Применяет паддинг корня с актуальными инсетами через {@link View#setPadding(int, int, int, int)}.
     *
     * @param ctx          — для флагов fullBg/floating и плотности (может быть null).
     * @param v            — корневой View.
     * @param insetsObj    — объект WindowInsetsCompat (null — инсеты не учитываются).
     * @param fallbackP6Dp — боковой паддинг в px.
     * @param fallbackP4Dp — верхний паддинг в px.
     */
    public static void applyRootWindowInsetsPadding(Context ctx, View v,
            Object insetsObj, int fallbackP6Dp, int fallbackP4Dp) {
        if (v == null) return;

        boolean floatingOn = false;
        // These defaults apply when ctx is null. Because the assignments run in sequence inside
        // one try, an exception partway keeps the defaults for every field not yet assigned.
        float density = 2.75f;
        boolean fullBg = true;
        boolean land = false;
        int resSysNavH = 0;
        if (ctx != null) {
            try {
                density = ctx.getResources().getDisplayMetrics().density;
                land = isLandscape(ctx);
                fullBg = isFullKeyboardBgEnabled(ctx);
                floatingOn = ToolsMenuHelper.isFloatingMode(ctx);
                resSysNavH = readSysResourceNavHeight(ctx, land);
            } catch (Throwable ignore) {}
        }

        int navLeft = 0, navRight = 0, navBottom = 0, gestureBottom = 0, sysBottom = 0,
                cutLeft = 0, cutRight = 0, cutBottom = 0;

        // With null insets every inset stays zero, so in full-background mode the bottom comes
        // from the no-inset branch with an 8dp fallback.
        if (insetsObj != null) {
            try {
                // Type.navigationBars() and the others return int masks. getInsets returns an
                // androidx Insets object whose left, right and bottom are public fields, read with
                // readIntField.
                Class<?> typeCls = Class.forName("androidx.core.view.WindowInsetsCompat$Type");
                Method getInsets = insetsObj.getClass().getMethod("getInsets", int.class);
                Object navInsets = getInsets.invoke(insetsObj,
                        ((Integer) typeCls.getMethod("navigationBars").invoke(null)).intValue());
                if (navInsets != null) {
                    // A missing or unreadable field reads as 0 instead of aborting the whole read.
                    navLeft = readIntField(navInsets, "left");
                    navRight = readIntField(navInsets, "right");
                    navBottom = readIntField(navInsets, "bottom");
                }
                Object sysInsets = getInsets.invoke(insetsObj,
                        ((Integer) typeCls.getMethod("systemBars").invoke(null)).intValue());
                sysBottom = sysInsets != null ? readIntField(sysInsets, "bottom") : 0;
                Object mgInsets = getInsets.invoke(insetsObj,
                        ((Integer) typeCls.getMethod("mandatorySystemGestures").invoke(null)).intValue());
                gestureBottom = mgInsets != null ? readIntField(mgInsets, "bottom") : 0;
                Object ctInsets = getInsets.invoke(insetsObj,
                        ((Integer) typeCls.getMethod("displayCutout").invoke(null)).intValue());
                if (ctInsets != null) {
                    cutLeft = readIntField(ctInsets, "left");
                    cutRight = readIntField(ctInsets, "right");
                    cutBottom = readIntField(ctInsets, "bottom");
                }
            } catch (Throwable ignore) {
                // Рефлексия недоступна — читаем инсеты напрямую из View
                int[] rootInsets = readViewRootInsets(v);
                // Any exception in the reflective block, even after some values were set, replaces
                // all eight values with the view's root insets. These are zeros if the view is not
                // attached.
                navLeft = rootInsets[0]; navRight = rootInsets[1]; navBottom = rootInsets[2];
                gestureBottom = rootInsets[3]; sysBottom = rootInsets[4];
                cutLeft = rootInsets[5]; cutRight = rootInsets[6]; cutBottom = rootInsets[7];
            }
        }

        // fallbackP6Dp and fallbackP4Dp become side and top in pixels, and 8dp is the fallback
        // bottom.
        int[] p = computeRootPaddingPx(fullBg, floatingOn, land, density,
                fallbackP6Dp, fallbackP4Dp, Math.round(8f * density),
                navLeft, navRight, navBottom, gestureBottom, sysBottom,
                cutLeft, cutRight, cutBottom, resSysNavH);
        try { v.setPadding(p[0], p[1], p[2], p[3]); } catch (Throwable ignore) {}
    }

    /**
     * Any orientation other than landscape, a null context or an error counts as portrait.
     */
    private static boolean isLandscape(Context ctx) {
        if (ctx == null) return false;
        try { return ctx.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE; }
        catch (Throwable ignore) { return false; }
    }

    private static int[] readWindowRootNavAndCutout(Context ctx) {
        try {
            // Only an InputMethodService has the Dialog whose window decor view carries the
            // keyboard's root insets.
            if (ctx instanceof InputMethodService) {
                Dialog d = ((InputMethodService) ctx).getWindow();
                if (d != null && d.getWindow() != null) {
                    return readViewRootInsets(d.getWindow().getDecorView());
                }
            }
        } catch (Throwable ignore) {}
        // Eight zeros, in the same layout readViewRootInsets returns.
        return new int[8];
    }

    /**
     * Инсеты корневого окна View:
     * [navLeft, navRight, navBottom, gestureBottom, sysBarsBottom, cutLeft, cutRight, cutBottom].
     */
    private static int[] readViewRootInsets(View root) {
        // Index order: navLeft, navRight, navBottom, gestureBottom, sysBarsBottom, cutLeft,
        // cutRight, cutBottom. Any slot not reached stays 0.
        int[] r = new int[8];
        if (root == null) return r;
        try {
            WindowInsets rootInsets = root.getRootWindowInsets();
            if (rootInsets == null) return r;
            // API 30 and above give separate typed insets for each of the four kinds.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets nav = rootInsets.getInsets(WindowInsets.Type.navigationBars());
                Insets sys = rootInsets.getInsets(WindowInsets.Type.systemBars());
                Insets mg  = rootInsets.getInsets(WindowInsets.Type.mandatorySystemGestures());
                Insets cu  = rootInsets.getInsets(WindowInsets.Type.displayCutout());
                r[0] = nav.left; r[1] = nav.right; r[2] = nav.bottom;
                r[3] = mg.bottom; r[4] = sys.bottom;
                r[5] = cu.left; r[6] = cu.right; r[7] = cu.bottom;
            } else {
                // Before API 30, system window insets stand in for the navigation bar, the stable
                // bottom inset stands in for system bars, and the gesture bottom stays 0.
                r[0] = rootInsets.getSystemWindowInsetLeft();
                r[1] = rootInsets.getSystemWindowInsetRight();
                r[2] = rootInsets.getSystemWindowInsetBottom();
                r[4] = rootInsets.getStableInsetBottom();
                // Cutout safe insets exist from API 28; on older versions the cutout slots stay 0.
                if (Build.VERSION.SDK_INT >= 28) {
                    DisplayCutout cu = rootInsets.getDisplayCutout();
                    if (cu != null) {
                        r[5] = cu.getSafeInsetLeft();
                        r[6] = cu.getSafeInsetRight();
                        r[7] = cu.getSafeInsetBottom();
                    }
                }
            }
        } catch (Throwable ignore) {}
        return r;
    }

    private static int readIntField(Object obj, String field) {
        // Only public fields are found. A null object or any failure gives 0.
        try { return obj.getClass().getField(field).getInt(obj); }
        catch (Throwable ignore) { return 0; }
    }

    /**
     * Сбрасывает паддинг корня в закреплённом режиме до прихода onApplyWindowInsets:
     * 6dp по бокам, 4dp сверху, низ — resolveInitialBottomPadding.
     */
    public static void resetDockedPaddingBeforeInsets(Context ctx, View v) {
        // Either argument being null leaves the padding untouched.
        if (ctx == null || v == null) return;
        try {
            float density = ctx.getResources().getDisplayMetrics().density;
            int p6 = Math.round(6f * density);
            int p4 = Math.round(4f * density);
            // For example, at density 3 the sides are 18 and the top is 12. The bottom comes from
            // resolveInitialBottomPadding with an 8dp (24px) base.
            v.setPadding(p6, p4, p6, resolveInitialBottomPadding(ctx, Math.round(8f * density)));
        } catch (Throwable ignore) {}
    }

    /* ====================================================================================== */
    /* ===== Повторное применение цветов окна, фона и паддинга корня ======================== */
    /* ====================================================================================== */

    public static void refreshImeWindow(InputMethodService ime) {
        if (ime == null) return;
        try {
            // getDeclaredMethod searches only the runtime class and not its superclasses. If that
            // class does not declare the method, the step is skipped silently.
            Method m = ime.getClass().getDeclaredMethod("applyWindowColors");
            m.setAccessible(true);
            m.invoke(ime);
        } catch (Throwable ignore) {}
        // Each reflective step has its own try, so a missing method does not stop the steps after
        // it.
        try {
            Method m = ime.getClass().getDeclaredMethod("applyBgLook");
            m.setAccessible(true);
            m.invoke(ime);
        } catch (Throwable ignore) {}
        try {
            // The root adjustment runs after both method calls, so it sees whatever background
            // they leave on the root. Only a View value is passed on.
            Field f = ime.getClass().getDeclaredField("rootView");
            f.setAccessible(true);
            Object rv = f.get(ime);
            if (rv instanceof View) adjustRootForFullBg(ime, (View) rv);
        } catch (Throwable ignore) {}
    }

    /* ====================================================================================== */
    /* ===== Helper: flatten bottom corners ================================================= */
    /* ====================================================================================== */

    /**
     * При полном фоне обнуляет нижние радиусы фона (GradientDrawable, слои LayerDrawable);
     * для AnimatedBgDrawable переключает setFullBleed.
     */
    public static void flattenBottomCornersIfFull(Drawable bg, boolean fullOn) {
        if (bg == null) return;
        // AnimatedBgDrawable is handled before the fullOn check, so full bleed is switched both on
        // and off. Every other type is changed only when fullOn is true.
        if (bg instanceof AnimatedBgDrawable) {
            try { ((AnimatedBgDrawable) bg).setFullBleed(fullOn); } catch (Throwable ignore) {}
            return;
        }
        if (!fullOn) return;
        if (bg instanceof GradientDrawable) {
            try {
                GradientDrawable g = (GradientDrawable) bg;
                // The radii array holds x/y pairs for top-left, top-right, bottom-right and
                // bottom-left, so indices 4 to 7 are the two bottom corners.
                float[] r = g.getCornerRadii();
                // With no per-corner array, a uniform radius keeps the top corners and zeroes the
                // bottom ones; r0 = 24 gives {24, 24, 24, 24, 0, 0, 0, 0}. A radius of 0 leaves
                // the drawable unchanged.
                if (r == null || r.length != 8) {
                    float r0 = g.getCornerRadius();
                    if (r0 > 0) g.setCornerRadii(new float[]{r0, r0, r0, r0, 0, 0, 0, 0});
                } else if (r[4] != 0 || r[5] != 0 || r[6] != 0 || r[7] != 0) {
                    g.setCornerRadii(new float[]{r[0], r[1], r[2], r[3], 0, 0, 0, 0});
                }
            } catch (Throwable ignore) {}
        } else if (bg instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) bg;
            // Each layer is visited with fullOn true, so nested LayerDrawables are flattened and
            // AnimatedBgDrawable layers get full bleed on.
            for (int i = 0; i < ld.getNumberOfLayers(); i++) {
                flattenBottomCornersIfFull(ld.getDrawable(i), true);
            }
        }
    }
}
