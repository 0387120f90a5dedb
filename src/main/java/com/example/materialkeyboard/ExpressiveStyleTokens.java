/*
 * Supplies the keyboard's shared visual tokens: a color palette, a rounded variable font, spring
 * timing curves, procedurally drawn shape and glass drawables, and helpers that animate views on
 * tap, press and entrance. resolveTokens reads the user's palette choice from SharedPreferences
 * and returns a PaletteTokens. It fills that object from the system wallpaper accents on API 31+
 * or from the stored custom colors, blending them with mixColors and setAlpha. The drawables and
 * GradientDrawable factories turn colors into surfaces. The animation helpers reuse the
 * ExpressiveSpringInterpolator presets, so a change to a preset changes every animation that uses
 * it.
 */
package com.example.materialkeyboard;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class ExpressiveStyleTokens {

    /**
     * Name of the SharedPreferences file that resolveTokens reads palette_mode, shape_mode,
     * button_shape and the custom_* colors from.
     */
    public static final String PREF_EXPRESSIVE = "zboard_expressive_prefs";
    public static final String PREF_LIQUID = "zboard_liquid_glass";
    /**
     * resolveTokens compares the stored palette_mode only against this value. Any other stored
     * mode, PALETTE_CUSTOM included, takes the custom-color branch.
     */
    public static final String PALETTE_WALLPAPER = "wallpaper";
    public static final String PALETTE_CUSTOM = "custom";

    /**
     * Shape ids are positions in SHAPE_NAMES and the values ScallopedShapeDrawable switches on.
     * The ids run from 0 to 34 with no gaps, so a new shape needs the next id and a name appended
     * at that same index.
     */
    public static final int SHAPE_COOKIE = 0;
    public static final int SHAPE_SUN = 1;
    public static final int SHAPE_FLOWER = 2;
    public static final int SHAPE_CLOVER = 3;
    public static final int SHAPE_CIRCLE = 4;
    public static final int SHAPE_SQUARE = 5;
    public static final int SHAPE_TILT = 6;
    public static final int SHAPE_ARCH = 7;
    public static final int SHAPE_SEMICIRCLE = 8;
    public static final int SHAPE_OVAL = 9;
    public static final int SHAPE_PILL = 10;
    public static final int SHAPE_TRIANGLE = 11;
    public static final int SHAPE_DIAMOND = 12;
    public static final int SHAPE_PENTAGON = 13;
    public static final int SHAPE_BURST = 14;
    public static final int SHAPE_HEART = 15;
    public static final int SHAPE_COOKIE_4 = 16;
    public static final int SHAPE_COOKIE_6 = 17;
    public static final int SHAPE_COOKIE_7 = 18;
    public static final int SHAPE_COOKIE_9 = 19;
    public static final int SHAPE_VERY_SUNNY = 20;
    public static final int SHAPE_SOFT_BURST = 21;
    public static final int SHAPE_CLOVER_8 = 22;
    public static final int SHAPE_ARROW = 23;
    public static final int SHAPE_FAN = 24;
    public static final int SHAPE_CLAMSHELL = 25;
    public static final int SHAPE_GEM = 26;
    public static final int SHAPE_SOFT_BOOM = 27;
    public static final int SHAPE_BOOM = 28;
    public static final int SHAPE_PUFFY = 29;
    public static final int SHAPE_PUFFY_DIAMOND = 30;
    public static final int SHAPE_GHOST = 31;
    public static final int SHAPE_PIXEL_CIRCLE = 32;
    public static final int SHAPE_PIXEL_TRIANGLE = 33;
    public static final int SHAPE_BUN = 34;

    /**
     * Display names indexed by the SHAPE_* ids: 35 entries for ids 0 to 34. For example SHAPE_TILT
     * (6) shows as "Slanted" and SHAPE_COOKIE (0) as "Cookie 12".
     */
    public static final String[] SHAPE_NAMES = {
            "Cookie 12", "Sunny", "Flower", "Clover 4", "Circle", "Square", "Slanted", "Arch", "Semicircle",
            "Oval", "Pill", "Triangle", "Diamond", "Pentagon", "Burst", "Heart", "Cookie 4", "Cookie 6",
            "Cookie 7", "Cookie 9", "Very Sunny", "Soft Burst", "Clover 8", "Arrow", "Fan", "Clamshell",
            "Gem", "Soft Boom", "Boom", "Puffy", "Puffy Diamond", "Ghost", "Pixel Circle", "Pixel Triangle", "Bun"
    };

    // Shape operating modes
    public static final String SHAPE_MODE_NONE = "none";
    public static final String SHAPE_MODE_ACCENTS = "accents";
    public static final String SHAPE_MODE_LOTS = "lots";

    /**
     * Maps a clamped font weight (300 to 800) to its built Typeface, so each weight is loaded from
     * assets at most once per successful build. Access is guarded by synchronizing on the map
     * itself.
     */
    private static final Map<Integer, Typeface> FONT_CACHE = new HashMap<>();

    /**
     * Values for the variable font's 'wght' axis. In the static fallback, SEMIBOLD and BOLD reach
     * the synthetic-bold threshold of 600, while REGULAR and MEDIUM do not.
     */
    public static final int WEIGHT_REGULAR = 450;
    public static final int WEIGHT_MEDIUM = 520;
    public static final int WEIGHT_SEMIBOLD = 620;
    public static final int WEIGHT_BOLD = 700;

    public static Typeface getRoundedTypeface(Context ctx) {
        return getRoundedTypeface(ctx, WEIGHT_REGULAR);
    }

    /**
     * Tries a variable-font instance first, then the plain asset, then SANS_SERIF. The cache is
     * checked and filled under the lock, but the build happens outside it. Two threads asking for
     * the same uncached weight may each build one, and the later put replaces the earlier.
     */
    public static Typeface getRoundedTypeface(Context ctx, int weight) {
        // Clamps the weight into 300..800 before both the cache lookup and the variation setting.
        // For example, 900 and 800 share one cache entry.
        int resolvedWeight = Math.max(300, Math.min(800, weight));
        synchronized (FONT_CACHE) {
            Typeface cached = FONT_CACHE.get(resolvedWeight);
            if (cached != null) return cached;
        }

        Typeface tf = null;
        // A null context skips every asset load and goes straight to SANS_SERIF.
        if (ctx != null) {
            try {
                // Any Throwable from the variation path is swallowed and leaves tf null, which
                // hands off to the static-asset attempt below.
                tf = new Typeface.Builder(ctx.getAssets(), "fonts/rounded.ttf")
                        .setFontVariationSettings("'wght' " + resolvedWeight)
                        .build();
            } catch (Throwable ignored) {
            }

            try {
                if (tf == null) {
                    // Static fallback: synthesize bold for heavier weights
                    tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/rounded.ttf");
                    // The static font has no weight axis, so weights of 600 and above only get
                    // synthesized bold. For example, 520 renders as regular and 620 as bold.
                    if (tf != null && resolvedWeight >= 600) {
                        tf = Typeface.create(tf, Typeface.BOLD);
                    }
                }
                // Only a font built from the asset is cached. The SANS_SERIF fallback is never
                // stored, so a later call retries the asset.
                if (tf != null) {
                    synchronized (FONT_CACHE) {
                        FONT_CACHE.put(resolvedWeight, tf);
                    }
                    return tf;
                }
            } catch (Throwable ignored) {
            }
        }

        return Typeface.SANS_SERIF;
    }

    /**
     * The presets differ in damping ratio, stiffness and settle time. This one is underdamped
     * (0.80) with omega = sqrt(380) ≈ 19.5 over 0.34 s, so animations overshoot slightly before
     * resting on 1.
     */
    public static TimeInterpolator defaultSpatialInterpolator() {
        return new ExpressiveSpringInterpolator(0.80f, 380f, 0.34f);
    }

    /**
     * The lowest damping (0.62) and stiffness 800 (omega ≈ 28.3) over 0.28 s give the quickest
     * curve with the most visible overshoot. The tap and press-release animations below use it.
     */
    public static TimeInterpolator fastSpatialInterpolator() {
        return new ExpressiveSpringInterpolator(0.62f, 800f, 0.28f);
    }

    public static TimeInterpolator slowSpatialInterpolator() {
        return new ExpressiveSpringInterpolator(0.80f, 200f, 0.45f);
    }

    /**
     * A damping of 1.0 selects the critically damped branch, so this curve never overshoots. With
     * omega = 40 over 0.22 s, the raw curve already reaches about 0.9985 at the end, so the end
     * correction is tiny.
     */
    public static TimeInterpolator defaultEffectsInterpolator() {
        return new ExpressiveSpringInterpolator(1.0f, 1600f, 0.22f);
    }

    /**
     * A mutable bag of ARGB colors plus shape settings. The field initializers are the defaults
     * returned when there is no context, when reading preferences fails, and for any field a
     * resolveTokens branch does not overwrite (for example bgCanvas in wallpaper mode or the text
     * colors in both modes).
     */
    public static final class PaletteTokens {
        public int bgCanvas = 0xFF000000;
        public int cardSurface = 0xFF181A22;
        public int cardSurfaceAlt = 0xFF262A38;
        public int headerBtnBg = 0xFF3E4456;
        public int heroSurface = 0xFF4B334E;
        public int heroRowSurface = 0xFF5D4361;
        public int heroIconBg = 0xFFEFCEF6;
        public int heroIconTint = 0xFF381E3E;
        public int accentPillBg = 0xFFB8CCFF;
        public int accentPillText = 0xFF13244C;
        public int accentSoftBg = 0xFF283A63;
        public int searchBarBg = 0xFF252A37;          // tonal input/search bar fill
        public int floatingBarBg = 0xEA1B1E28;        // semi-transparent floating bar fill
        public int floatingFabBg = 0xEA363B4A;        // semi-transparent floating button fill
        /**
         * Both badge arrays hold six entries. resolveTokens replaces badgeColors in both branches,
         * but replaces badgeIconTints only in the wallpaper branch, so custom palettes keep these
         * default tints.
         */
        public int[] badgeColors = {                   // badge fill colors
            0xFF2D4573, 0xFF3C4359, 0xFF553459,
            0xFF274A66, 0xFF2D4C45, 0xFF473A69
        };
        public int[] badgeIconTints = {                // tint shown on badge glyphs
            0xFFD8E4FF, 0xFFE2E6F2, 0xFFF7D7FA,
            0xFFCEE9FF, 0xFFCCF2E8, 0xFFE5DBFF
        };
        public int textPrimary = 0xFFF4F6FC;           // primary text on dark surfaces
        public int textSecondary = 0xFFA2A8B8;         // supporting text on dark surfaces
        public int outlineSubtle = 0x1FFFFFFF;         // very low alpha outlines + dividers
        public int glassRimTop = 0x52FFFFFF;           // top inner rim (alpha-soft)
        public int glassRimBottom = 0x26A8C7FA;        // bottom inner rim (alpha-soft)
        public int shapeButtonBg = 0xFF2E3342;         // shape preview fill
        public int switchTrackOff = 0xFF292D3A;        // switch OFF track
        public int switchOutlineOff = 0xFF8E94A6;      // switch OFF outline
        public int sliderTrackInactive = 0xFF343948;   // slider inactive track
        /**
         * shapeMode holds one of the SHAPE_MODE_* strings and buttonShape a SHAPE_* id.
         * resolveTokens loads both from preferences before choosing a palette branch.
         */
        public String shapeMode = SHAPE_MODE_LOTS;
        public int buttonShape = SHAPE_FLOWER;
    }

    /**
     * Paints a rounded rectangle in three layers: a solid tint, a diagonal white sheen and a
     * two-pixel gradient rim. The three percentages are fixed at construction. Only the tint and
     * corner radius can change later.
     */
    public static final class LiquidGlassDrawable extends Drawable {
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private float radiusPx;
        private final int highlightPct;
        private final int rimPct;
        private final int rainbowPct;
        /**
         * Size of the last shader build. The -1 start forces a build on the first draw.
         */
        private int lastW = -1;
        private int lastH = -1;
        private int baseTint;

        /**
         * Each percentage is clamped to 0..100, and draw scales it down to an alpha. For example,
         * a highlightPct of 150 is treated as 100.
         */
        public LiquidGlassDrawable(int baseTint, int highlightPct, int rimPct, int rainbowPct, float radiusPx) {
            this.baseTint = baseTint;
            this.highlightPct = Math.max(0, Math.min(100, highlightPct));
            this.rimPct = Math.max(0, Math.min(100, rimPct));
            this.rainbowPct = Math.max(0, Math.min(100, rainbowPct));
            this.radiusPx = radiusPx;

            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(baseTint);

            sheenPaint.setStyle(Paint.Style.FILL);

            rimPaint.setStyle(Paint.Style.STROKE);
            rimPaint.setStrokeWidth(2f);
        }

        /**
         * Invalidates so the next draw uses the new radius. The shaders are untouched, since they
         * depend only on size.
         */
        public void setCornerRadiusPx(float px) {
            this.radiusPx = px;
            invalidateSelf();
        }

        public float getCornerRadiusPx() {
            return radiusPx;
        }

        /**
         * Paint.setColor also resets the fill's alpha to the tint's own alpha, replacing any value
         * set earlier through setAlpha.
         */
        public void setBaseTint(int tint) {
            this.baseTint = tint;
            fillPaint.setColor(tint);
            invalidateSelf();
        }

        public int getBaseTint() {
            return baseTint;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Empty bounds draw nothing and leave the cached shader size unchanged.
            if (b.isEmpty()) return;
            int w = b.width();
            int h = b.height();

            // Insets by one pixel on every side, so the 2 px rim stroke, which is centered on the
            // rectangle's edge, stays inside the bounds.
            r.set(b.left + 1f, b.top + 1f, b.right - 1f, b.bottom - 1f);

            // Shaders depend on size only; rebuild when bounds change
            if (w != lastW || h != lastH) {
                lastW = w;
                lastH = h;

                // highlightPct 0..100 maps to a sheen alpha of 0..40. For example, 60 gives alpha
                // 24 at the top-left, fading to alpha 8 at 45% of the gradient and to transparent
                // at the far end.
                int sheenA = Math.round(highlightPct * 0.4f);
                sheenPaint.setShader(new LinearGradient(0, 0, w * 0.45f, h,
                        new int[] { ExpressiveStyleTokens.setAlpha(0xFFFFFFFF, sheenA),
                                ExpressiveStyleTokens.setAlpha(0xFFFFFFFF, 8), 0x00FFFFFF },
                        new float[] { 0f, 0.45f, 1f }, Shader.TileMode.CLAMP));

                // rimPct 0..100 maps to a white rim alpha of 0..85. For example, 40 gives
                // round(34.0) = 34.
                int rimA = ExpressiveStyleTokens.setAlpha(0xFFFFFFFF, Math.round(rimPct * 0.85f));
                // Above 15%, the rim's middle and end stops take a blue and a lilac tint with
                // alpha rainbowPct×0.55 and ×0.42. For example, 40 gives 22 and 17. At 15% or
                // below, both become faint white at alpha 20 and 26.
                int rainbowA1 = rainbowPct > 15
                        ? ExpressiveStyleTokens.setAlpha(0xFFB4C8FF, Math.round(rainbowPct * 0.55f))
                        : ExpressiveStyleTokens.setAlpha(0xFFFFFFFF, 20);
                int rainbowA2 = rainbowPct > 15
                        ? ExpressiveStyleTokens.setAlpha(0xFFE6C2FF, Math.round(rainbowPct * 0.42f))
                        : ExpressiveStyleTokens.setAlpha(0xFFFFFFFF, 26);
                rimPaint.setShader(new LinearGradient(0, 0, w, h,
                        new int[] { rimA, rainbowA1, rainbowA2 },
                        new float[] { 0f, 0.5f, 1f }, Shader.TileMode.CLAMP));
            }

            // Caps the radius at half the shorter side so opposite corners never overlap. For
            // example, a 100 px radius on an 80×40 bound becomes 20.
            float rr = Math.min(radiusPx, Math.min(w, h) * 0.5f);
            // Fill, then sheen, then rim, so the highlight and the edge sit on top of the tint.
            canvas.drawRoundRect(r, rr, rr, fillPaint);
            canvas.drawRoundRect(r, rr, rr, sheenPaint);
            canvas.drawRoundRect(r, rr, rr, rimPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            // All three paints take the alpha. On the sheen and rim it scales the gradient colors,
            // so the layers fade together.
            fillPaint.setAlpha(alpha);
            sheenPaint.setAlpha(alpha);
            rimPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fillPaint.setColorFilter(colorFilter);
            sheenPaint.setColorFilter(colorFilter);
            rimPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the tint and all gradient stops may carry alpha.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Draws one of the SHAPE_* outlines centered in its bounds, with an optional outline stroke
     * and check mark. Circle, square, pill, oval and slanted shapes are drawn directly and return
     * early. Every other id builds the reused path p and draws it once at the end.
     */
    public static final class ScallopedShapeDrawable extends Drawable {
        private final int shapeType;
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean hasStroke;
        private final Path p = new Path();
        private final RectF r = new RectF();
        private boolean drawCheck = false;
        private int checkColor = 0xFF13244C;

        public ScallopedShapeDrawable(int shapeType, int fillColor, int strokeColor) {
            this.shapeType = shapeType;
            fillPaint.setColor(fillColor);
            fillPaint.setStyle(Paint.Style.FILL);

            // A strokeColor of 0 turns the outline off. Any other value, even with zero alpha,
            // still draws a stroke.
            hasStroke = strokeColor != 0;
            strokePaint.setColor(strokeColor);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(2f);
        }

        /**
         * Returns this so it can be chained onto the constructor.
         */
        public ScallopedShapeDrawable withCheckMark(boolean show, int color) {
            this.drawCheck = show;
            this.checkColor = color;
            return this;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (b.isEmpty()) return;

            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            // The base radius is 47% of the shorter side, which leaves room for shapes that reach
            // past r. For example, the heart's tip reaches 1.03r, about 0.485 of the side.
            float r = Math.min(b.width(), b.height()) * 0.47f;

            p.reset();

            // The five directly drawn shapes each return early. Each still calls
            // drawCheckMarkIfNeeded before returning, so the mark appears on every shape.
            if (shapeType == SHAPE_CIRCLE) {
                canvas.drawCircle(cx, cy, r, fillPaint);
                if (hasStroke) canvas.drawCircle(cx, cy, r, strokePaint);
                drawCheckMarkIfNeeded(canvas, cx, cy, r);
                return;
            }

            if (shapeType == SHAPE_SQUARE) {
                this.r.set(cx - r, cy - r, cx + r, cy + r);
                canvas.drawRoundRect(this.r, r * 0.44f, r * 0.44f, fillPaint);
                if (hasStroke) canvas.drawRoundRect(this.r, r * 0.44f, r * 0.44f, strokePaint);
                drawCheckMarkIfNeeded(canvas, cx, cy, r);
                return;
            }

            if (shapeType == SHAPE_PILL) {
                this.r.set(cx - r * 1.06f, cy - r * 0.68f, cx + r * 1.06f, cy + r * 0.68f);
                canvas.drawRoundRect(this.r, r * 0.68f, r * 0.68f, fillPaint);
                if (hasStroke) canvas.drawRoundRect(this.r, r * 0.68f, r * 0.68f, strokePaint);
                drawCheckMarkIfNeeded(canvas, cx, cy, r);
                return;
            }

            if (shapeType == SHAPE_OVAL) {
                this.r.set(cx - r * 1.04f, cy - r * 0.78f, cx + r * 1.04f, cy + r * 0.78f);
                canvas.drawOval(this.r, fillPaint);
                if (hasStroke) canvas.drawOval(this.r, strokePaint);
                drawCheckMarkIfNeeded(canvas, cx, cy, r);
                return;
            }

            // Arch: fully rounded top, slightly rounded bottom
            if (shapeType == SHAPE_ARCH) {
                this.r.set(cx - r * 0.92f, cy - r * 0.94f, cx + r * 0.92f, cy + r * 0.94f);
                // Path radii go in pairs clockwise from top-left. Here the top two corners get r
                // and the bottom two get 0.28r.
                p.addRoundRect(this.r,
                        new float[] { r * 1f, r * 1f, r * 1f, r * 1f, r * 0.28f, r * 0.28f, r * 0.28f, r * 0.28f },
                        Path.Direction.CW);
            } else if (shapeType == SHAPE_SEMICIRCLE) {
                // Flat at bottom, fully round dome at top
                this.r.set(cx - r, cy - r * 0.46f, cx + r, cy + r * 0.88f);
                // The rectangle is 2r wide, so top radii of r meet in the middle as a full
                // half-dome. The rectangle spans from 0.46r above center to 0.88r below it, which
                // leaves a 0.16r-rounded flat base.
                p.addRoundRect(this.r,
                        new float[] { r * 1f, r * 1f, r * 1f, r * 1f, r * 0.16f, r * 0.16f, r * 0.16f, r * 0.16f },
                        Path.Direction.CW);
            } else if (shapeType == SHAPE_TILT) {
                // Slanted rounded rectangle
                canvas.save();
                // Rotates the canvas by -10° about the center, then save/restore undoes it, so the
                // check mark drawn afterward stays upright.
                canvas.rotate(-10f, cx, cy);
                this.r.set(cx - r * 0.92f, cy - r * 0.84f, cx + r * 0.92f, cy + r * 0.84f);
                canvas.drawRoundRect(this.r, r * 0.36f, r * 0.36f, fillPaint);
                if (hasStroke) canvas.drawRoundRect(this.r, r * 0.36f, r * 0.36f, strokePaint);
                canvas.restore();
                drawCheckMarkIfNeeded(canvas, cx, cy, r);
                return;
            } else if (shapeType == SHAPE_TRIANGLE) {
                // A start angle of -π/2 puts the first vertex straight up, since canvas y grows
                // downward. The center is moved down by 0.08r.
                buildRoundedPolygon(3, cx, cy + r * 0.08f, r, 0.22f, -Math.PI / 2f);
            } else if (shapeType == SHAPE_DIAMOND) {
                // A start angle of 0 puts a vertex at the right, so the square stands on a corner.
                buildRoundedPolygon(4, cx, cy, r, 0.20f, 0f);
            } else if (shapeType == SHAPE_PENTAGON) {
                buildRoundedPolygon(5, cx, cy, r, 0.20f, -Math.PI / 2f);
            } else if (shapeType == SHAPE_GEM) {
                // Six sides starting at -π/6 give a hexagon with flat top and bottom edges.
                buildRoundedPolygon(6, cx, cy, r, 0.16f, -Math.PI / 6f);
            } else if (shapeType == SHAPE_HEART) {
                // Traces the parametric heart x = 16 sin³t, y = 13cos t − 5cos 2t − 2cos 3t − cos
                // 4t with 96 steps. y is negated for canvas coordinates, and both are divided by
                // 17.5 to fit r. For example, at t = π, y = 17 gives the tip at 0.97r below
                // center.
                int samples = 96;
                for (int i = 0; i <= samples; i++) {
                    double t = (Math.PI * 2d * i) / samples;
                    float x = (float) (16d * Math.pow(Math.sin(t), 3d));
                    float y = -(float) (13d * Math.cos(t) - 5d * Math.cos(2d * t)
                            - 2d * Math.cos(3d * t) - Math.cos(4d * t));
                    float px = cx + ((x / 17.5f) * r);
                    // Moves the heart down by 0.06r. The top cleft (t = 0, y = −5) then lands at
                    // about 0.23r above center, and the tip at 1.03r below.
                    float py = cy + ((y / 17.5f) * r) + (r * 0.06f);
                    if (i == 0) p.moveTo(px, py);
                    else p.lineTo(px, py);
                }
                p.close();
            } else if (shapeType == SHAPE_ARROW) {
                // An arrowhead: apex at the top, two back corners at 0.82r below center, and a
                // notch pulled up to 0.36r below center.
                p.moveTo(cx, cy - r);
                p.lineTo(cx + r * 0.92f, cy + r * 0.82f);
                p.lineTo(cx, cy + (r * 0.36f));
                p.lineTo(cx - r * 0.92f, cy + r * 0.82f);
                p.close();
            } else if (shapeType == SHAPE_FAN) {
                // Fan: one fully rounded corner, the rest softly rounded
                this.r.set(cx - r, cy - r, cx + r, cy + r);
                // The first radii pair is the top-left corner, so only that corner gets the full r
                // and the other three get 0.25r.
                p.addRoundRect(this.r,
                        new float[] { r, r, r * 0.25f, r * 0.25f, r * 0.25f, r * 0.25f, r * 0.25f, r * 0.25f },
                        Path.Direction.CW);
            } else if (shapeType == SHAPE_CLAMSHELL) {
                // Five gentle lobes, stretched 5% wider and squashed to 86% height.
                buildWaveShape(cx, cy, r, 5, 0.09f, 0, 1.05f, 0.86f);
            } else if (shapeType == SHAPE_BUN) {
                // Bun: rounder top corners than bottom corners
                this.r.set(cx - r, cy - r * 0.72f, cx + r, cy + r * 0.72f);
                // The rectangle is 1.44r tall, so top radii of 0.72r round the top into a full
                // half-height curve, while the bottom uses 0.42r.
                p.addRoundRect(this.r,
                        new float[] { r*0.72f, r*0.72f, r*0.72f, r*0.72f, r*0.42f, r*0.42f, r*0.42f, r*0.42f },
                        Path.Direction.CW);
            } else if (shapeType == SHAPE_GHOST) {
                // Three lobes with a -π/2 rotation put the peaks at 90°, 210° and 330°. Since
                // canvas y points down, that is one lobe at the bottom and two at the upper sides.
                // The shape is slightly narrow and tall.
                buildWaveShape(cx, cy, r, 3, 0.11f, -Math.PI / 2f, 0.92f, 1.02f);
            } else if (shapeType == SHAPE_PIXEL_CIRCLE) {
                buildPixelatedCircle(cx, cy, r);
            } else if (shapeType == SHAPE_PIXEL_TRIANGLE) {
                // Uses the triangle's placement with a zone of only 0.06, so the edges stay almost
                // straight. The mid-edge radius is 0.53r against 0.61r for SHAPE_TRIANGLE.
                buildRoundedPolygon(3, cx, cy + (r * 0.08f), r, 0.06f, -Math.PI / 2f);
            } else {
                // These defaults equal Cookie 12, so any id not matched here, including
                // out-of-range ids, draws as Cookie 12.
                int waves = 12;
                double rotation = 0;
                float amp = 0.075f;
                float sx = 1f, sy = 1f;
                if (shapeType == SHAPE_SUN) {
                    waves = 8; amp = 0.105f;
                } else if (shapeType == SHAPE_VERY_SUNNY) {
                    waves = 12; amp = 0.135f;
                } else if (shapeType == SHAPE_FLOWER) {
                    waves = 6; amp = 0.125f;
                } else if (shapeType == SHAPE_COOKIE) {
                    waves = 12; amp = 0.075f;
                } else if (shapeType == SHAPE_CLOVER) {
                    // A π/4 rotation moves the four lobe peaks from the axes onto the diagonals.
                    waves = 4; rotation = Math.PI / 4d; amp = 0.145f;
                } else if (shapeType == SHAPE_CLOVER_8) {
                    waves = 8; amp = 0.135f;
                } else if (shapeType == SHAPE_SOFT_BURST) {
                    waves = 10; amp = 0.115f;
                } else if (shapeType == SHAPE_BURST) {
                    waves = 14; amp = 0.165f;
                } else if (shapeType == SHAPE_COOKIE_4) {
                    waves = 4; amp = 0.095f;
                } else if (shapeType == SHAPE_COOKIE_6) {
                    waves = 6; amp = 0.085f;
                } else if (shapeType == SHAPE_COOKIE_7) {
                    waves = 7; amp = 0.085f;
                } else if (shapeType == SHAPE_COOKIE_9) {
                    waves = 9; amp = 0.080f;
                } else if (shapeType == SHAPE_SOFT_BOOM) {
                    waves = 16; amp = 0.120f;
                } else if (shapeType == SHAPE_BOOM) {
                    waves = 16; amp = 0.180f;
                } else if (shapeType == SHAPE_PUFFY) {
                    // The only wave preset with non-uniform scale: 5% wider and 88% tall.
                    waves = 6; sx = 1.05f; sy = 0.88f; amp = 0.100f;
                } else if (shapeType == SHAPE_PUFFY_DIAMOND) {
                    waves = 4; amp = 0.160f;
                }
                buildWaveShape(cx, cy, r, waves, amp, rotation, sx, sy);
            }

            // Fill, then stroke, so the outline sits on top of the fill.
            canvas.drawPath(p, fillPaint);
            if (hasStroke) canvas.drawPath(p, strokePaint);

            drawCheckMarkIfNeeded(canvas, cx, cy, r);
        }

        /**
         * Plots 121 points around the center. The radius swings between r(1 − 2·amp) at valleys
         * and r at peaks, with one peak per wave, and is then scaled by sx and sy. For example,
         * Cookie 12 (amp 0.075) varies from 0.85r to r with 12 bumps. The last point repeats the
         * first, so the outline closes cleanly.
         */
        private void buildWaveShape(float cx, float cy, float r, int waves, float amp, double rotation, float sx, float sy) {
            int segments = 120;
            for (int i = 0; i <= segments; i++) {
                double a = (Math.PI * 2d * i) / segments;
                // At every peak the cosine is 1, so the amplitude cancels and the lobe tips sit
                // exactly on r, whatever amp is.
                float rr = r * (1f - amp + (float) Math.cos(waves * (a + rotation)) * amp);
                float x = cx + (rr * sx) * (float) Math.cos(a);
                float y = cy + (rr * sy) * (float) Math.sin(a);
                if (i == 0) p.moveTo(x, y);
                else p.lineTo(x, y);
            }
            p.close();
        }

        /**
         * The three rectangles are all added clockwise, and Path's default winding fill covers
         * their overlaps solidly. The result is one stepped blob.
         */
        private void buildPixelatedCircle(float cx, float cy, float r) {
            // Approximate a circle with three overlapping rectangles: tall, wide and a centered square
            float half = r * 0.5f;
            this.r.set(cx - half, cy - r, cx + half, cy + r);
            p.addRect(this.r, Path.Direction.CW);
            this.r.set(cx - r, cy - half, cx + r, cy + half);
            p.addRect(this.r, Path.Direction.CW);
            // The inner square has a half-size of 0.78r, which fills the diagonal gaps left by the
            // 2r×r and r×2r bars.
            float inner = r * 0.78f;
            this.r.set(cx - inner, cy - inner, cx + inner, cy + inner);
            p.addRect(this.r, Path.Direction.CW);
            if (r * 0.28f < 0f) {
                p.close();
            }
        }

        /**
         * Walks sides×18 points around the circle. At each point it blends a straight-edge radius
         * with the circle radius r. Vertices always land on r, while the zone share of the circle
         * bows each edge outward: larger zone values give fuller sides.
         */
        private void buildRoundedPolygon(int sides, float cx, float cy, float r, float zone, double startAngle) {
            int segments = sides * 18;
            for (int i = 0; i <= segments; i++) {
                // Inside this method p is the 0..1 fraction of the way around, so the shared path
                // is reached as this.p.
                double p = (double) i / segments;
                double theta = startAngle + (Math.PI * 2d * p);
                double nearest = (Math.PI * 2d) / sides;
                // local is the angle already covered within the current side, from 0 at one vertex
                // to the full side span at the next.
                double local = ((p * sides) % 1d) * nearest;
                // The polar form of a chord, scaled so vertices are 1. It is cos(half span) at the
                // middle of an edge. For a triangle, the half span is 60°, so the mid-edge value
                // is 0.5.
                float wf = (float) (Math.cos(nearest * 0.5d) / Math.cos(local - (nearest * 0.5d)));
                // For example, a triangle with zone 0.22 has a mid-edge radius of r(0.22 +
                // 0.78×0.5) = 0.61r, against 0.5r for a straight edge.
                float rr2 = r * (zone + (1f - zone) * wf);
                float x = cx + (float) Math.cos(theta) * rr2;
                float y = cy + (float) Math.sin(theta) * rr2;
                if (i == 0) this.p.moveTo(x, y);
                else this.p.lineTo(x, y);
            }
            this.p.close();
        }

        /**
         * Builds a fresh paint and path on every draw. The mark is stroked after the shape, using
         * checkColor as given, so it sits on top.
         */
        private void drawCheckMarkIfNeeded(Canvas canvas, float cx, float cy, float r) {
            if (!drawCheck) return;

            Paint check = new Paint(Paint.ANTI_ALIAS_FLAG);
            check.setColor(checkColor);
            check.setStyle(Paint.Style.STROKE);
            check.setStrokeCap(Paint.Cap.ROUND);
            check.setStrokeJoin(Paint.Join.ROUND);
            // The stroke width scales with r but never drops below 3 px. For example, r = 40 gives
            // 6.8 px, and r = 10 gives 3 px.
            check.setStrokeWidth(Math.max(3f, r * 0.17f));

            Path mark = new Path();
            mark.moveTo(cx - r * 0.34f, cy + r * 0.02f);
            mark.lineTo(cx - r * 0.08f, cy + r * 0.28f);
            mark.lineTo(cx + r * 0.38f, cy - r * 0.26f);
            canvas.drawPath(mark, check);
        }

        @Override
        public void setAlpha(int alpha) {
            fillPaint.setAlpha(alpha);
            strokePaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fillPaint.setColorFilter(colorFilter);
            strokePaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Maps animation progress to a mass-spring step response with unit mass: omega is
     * sqrt(stiffness), and the damping ratio picks the formula. durationSec is how much spring
     * time the 0..1 input spans.
     */
    public static final class ExpressiveSpringInterpolator implements TimeInterpolator {
        private final float damping;
        private final float omega;
        private final float durationSec;

        /**
         * Clamps damping to at least 0.2, stiffness to at least 1, and duration to at least 0.12
         * s. This keeps omega positive and the time span non-zero.
         */
        public ExpressiveSpringInterpolator(float dampingRatio, float stiffness, float durationSec) {
            this.damping = Math.max(0.2f, dampingRatio);
            this.omega = (float) Math.sqrt(Math.max(1f, stiffness));
            this.durationSec = Math.max(0.12f, durationSec);
        }

        @Override
        public float getInterpolation(float t) {
            // Inputs outside 0..1 are pinned, so the ends are exact and the spring is never
            // evaluated there.
            if (t <= 0f) return 0f;
            if (t >= 1f) return 1f;

            float time = t * durationSec;
            float omegaD = omega;

            // The linear t-term lifts the curve so it lands exactly on 1 at t = 1
            if (damping < 1f) {
                // The damped frequency is only defined below a ratio of 1. For example, 0.62 with
                // omega 28.3 gives omegaD ≈ 22.2.
                omegaD = omega * (float) Math.sqrt(1f - (damping * damping));
                float exp = (float) Math.exp(-damping * omega * time);
                float cos = (float) Math.cos(omegaD * time);
                float sin = (float) Math.sin(omegaD * time);
                // The standard underdamped step response. It rises past 1, then oscillates inward
                // as the exponential decays.
                float value = 1f - exp * (cos + ((damping * omega / omegaD) * sin));
                float endValue = 1f - (float) Math.exp(-damping * omega * durationSec)
                        * ((float) Math.cos(omegaD * durationSec)
                        + ((damping * omega / omegaD) * (float) Math.sin(omegaD * durationSec)));
                // endValue is the raw curve at t = 1. Adding t·(1 − endValue) ramps in the
                // leftover gap linearly, so the return is 0 at t = 0 and exactly 1 at t = 1.
                return value + t * (1f - endValue);
            }

            // Ratios of 1 and above both use the critically damped response 1 − e^(−ωt)(1 + ωt),
            // which rises to 1 without overshoot.
            float value = 1f - ((float) Math.exp(-omega * time) * (1f + omega * time));
            float endValue = 1f - ((float) Math.exp(-omega * durationSec) * (1f + omega * durationSec));
            return value + t * (1f - endValue);
        }
    }

    /**
     * Blends each channel, alpha included, linearly by amount, which is clamped to 0..1 and is the
     * share taken from to. For example, black to white at 0.5 gives 127.5 per channel, rounded to
     * 0xFF808080.
     */
    public static int mixColors(int from, int to, float amount) {
        float t = Math.max(0f, Math.min(1f, amount));
        float inv = 1f - t;
        int a = Math.round(((from >>> 24) & 0xFF) * inv + ((to >>> 24) & 0xFF) * t);
        int r = Math.round(((from >>> 16) & 0xFF) * inv + ((to >>> 16) & 0xFF) * t);
        int g = Math.round(((from >>> 8) & 0xFF) * inv + ((to >>> 8) & 0xFF) * t);
        int b = Math.round((from & 0xFF) * inv + (to & 0xFF) * t);
        // Each channel is rounded into 0..255, so the repacked value needs no masking.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Starts from the PaletteTokens defaults and overwrites them field by field. The whole read is
     * inside a catch-all, so any failure returns the fields set so far, with defaults for the
     * rest.
     */
    public static PaletteTokens resolveTokens(Context ctx) {
        // Wallpaper-derived tokens on Android 12+, otherwise tokens derived from the custom colors.
        PaletteTokens t = new PaletteTokens();
        // Without a context nothing can be read, so the defaults come back unchanged, including
        // shapeMode LOTS and buttonShape FLOWER.
        if (ctx == null) return t;

        try {
            SharedPreferences p = ctx.getSharedPreferences(PREF_EXPRESSIVE, Context.MODE_PRIVATE);
            // A missing key counts as wallpaper mode.
            String mode = p.getString("palette_mode", "wallpaper");
            t.shapeMode = p.getString("shape_mode", SHAPE_MODE_LOTS);
            t.buttonShape = p.getInt("button_shape", SHAPE_FLOWER);

            // The system_accent and system_neutral color resources exist from API 31. Below that,
            // wallpaper mode also falls through to the custom branch.
            if (PALETTE_WALLPAPER.equals(mode) && Build.VERSION.SDK_INT >= 31) {
                int accent1_100 = ctx.getColor(android.R.color.system_accent1_100);
                int accent1_200 = ctx.getColor(android.R.color.system_accent1_200);
                int accent1_500 = ctx.getColor(android.R.color.system_accent1_500);
                int accent1_700 = ctx.getColor(android.R.color.system_accent1_700);
                int accent1_800 = ctx.getColor(android.R.color.system_accent1_800);
                int accent1_900 = ctx.getColor(android.R.color.system_accent1_900);
                int accent2_100 = ctx.getColor(android.R.color.system_accent2_100);
                int accent2_600 = ctx.getColor(android.R.color.system_accent2_600);
                int accent2_700 = ctx.getColor(android.R.color.system_accent2_700);
                int accent3_100 = ctx.getColor(android.R.color.system_accent3_100);
                int accent3_500 = ctx.getColor(android.R.color.system_accent3_500);
                int accent3_700 = ctx.getColor(android.R.color.system_accent3_700);
                int neutral1_800 = ctx.getColor(android.R.color.system_neutral1_800);
                int neutral1_900 = ctx.getColor(android.R.color.system_neutral1_900);

                // Surfaces stay dark, accents stay pastel
                t.accentPillBg = accent1_200;
                t.accentPillText = accent1_900;
                t.accentSoftBg = mixColors(accent1_700, accent1_500, 0.22f);
                t.headerBtnBg = mixColors(neutral1_800, accent1_700, 0.34f);
                t.heroIconBg = accent3_100;
                // Pulling accent3 halfway toward black gives a dark glyph tint that reads on the
                // pale accent3_100 icon background.
                t.heroIconTint = mixColors(accent3_700, 0xFF000000, 0.50f);
                t.heroSurface = mixColors(accent3_700, neutral1_900, 0.28f);
                t.heroRowSurface = mixColors(accent3_700, accent3_500, 0.14f);
                // Mixes the darkest neutral with a little accent, then forces alpha 0xEC (236).
                // The floating bar then stays slightly see-through, whatever the system color's
                // own alpha.
                t.floatingBarBg = setAlpha(mixColors(neutral1_900, accent1_900, 0.24f), 0xEC);
                t.floatingFabBg = setAlpha(mixColors(neutral1_800, accent2_700, 0.32f), 0xEE);
                t.searchBarBg = mixColors(neutral1_800, accent1_800, 0.30f);
                t.cardSurface = mixColors(neutral1_900, 0xFF181A22, 0.42f);
                t.cardSurfaceAlt = mixColors(neutral1_800, accent1_800, 0.28f);
                t.glassRimBottom = setAlpha(accent1_200, 54);
                t.badgeColors = new int[] {
                        mixColors(accent1_700, accent1_500, 0.24f),
                        mixColors(accent2_700, accent2_600, 0.28f),
                        mixColors(accent3_700, accent3_500, 0.24f),
                        mixColors(accent1_700, accent2_600, 0.35f),
                        mixColors(accent2_700, accent3_700, 0.35f),
                        mixColors(accent1_700, accent3_500, 0.28f)
                };
                // Repeats the three pale accent tones twice, so tints line up index by index with
                // the six badgeColors.
                t.badgeIconTints = new int[] { accent1_100, accent2_100, accent3_100, accent1_100, accent2_100, accent3_100 };
            } else {
                // Custom palette: derive tokens from the user's chosen colors
                int customAccent = p.getInt("custom_accent", 0xFFB8CCFF);
                // Custom colors default to the same values as the PaletteTokens fields they
                // replace, so an unset custom palette looks like the built-in one.
                int customBg = p.getInt("custom_bg", 0xFF000000);
                int customHero = p.getInt("custom_hero", 0xFF4B334E);

                // Build a tonal ramp from the chosen accent
                int pill = customAccent;
                // The pill text takes near-black on a light accent and white otherwise. For
                // example, the default 0xFFB8CCFF scores a luma of about 204, so its text is dark.
                int pillText = isLightColor(pill) ? 0xFF111827 : 0xFFFFFFFF;
                t.accentPillBg = pill;
                t.accentPillText = pillText;
                // Most surfaces blend the accent heavily toward a fixed dark color. For example,
                // 0.56 here, or 0.74 for the search bar, keeps surfaces dark with a hint of accent
                // hue.
                t.accentSoftBg = mixColors(pill, 0xFF141824, 0.56f);
                t.headerBtnBg = mixColors(pill, 0xFF2A2E3D, 0.68f);

                t.bgCanvas = customBg;
                t.heroSurface = customHero;
                t.heroRowSurface = mixColors(customHero, 0xFFFFFFFF, 0.13f);
                t.heroIconBg = mixColors(pill, 0xFFFFFFFF, 0.42f);
                t.heroIconTint = mixColors(customHero, 0xFF000000, 0.62f);

                t.searchBarBg = mixColors(pill, 0xFF1B1F2C, 0.74f);
                t.floatingBarBg = setAlpha(mixColors(pill, 0xFF151822, 0.84f), 0xEC);
                t.floatingFabBg = setAlpha(mixColors(pill, 0xFF282D3C, 0.72f), 0xEE);
                t.cardSurface = mixColors(customBg, 0xFF1A1D26, 0.88f);
                t.cardSurfaceAlt = mixColors(pill, 0xFF242836, 0.74f);
                t.glassRimBottom = setAlpha(pill, 54);

                // Four entries derive from the accent or hero colors. Two are fixed colors that
                // stay the same across custom palettes.
                t.badgeColors = new int[] {
                        mixColors(pill, 0xFF1C2640, 0.55f),
                        0xFF3A4157,
                        mixColors(customHero, 0xFF2A1D33, 0.20f),
                        mixColors(pill, 0xFF193044, 0.55f),
                        0xFF2B4B44,
                        mixColors(pill, customHero, 0.45f)
                };
            }
        } catch (Throwable ignored) {
            // Fall back to defaults if anything fails
        }

        // Also reached after a swallowed exception, with whatever fields were filled before it.
        return t;
    }

    /**
     * Weights the RGB channels with Rec. 601 luma coefficients, ignores alpha, and compares the
     * result to a 148 threshold. For example, pure red scores 76 (dark) and pure green scores 150
     * (light).
     */
    public static boolean isLightColor(int color) {
        double luma = ((color >>> 16) & 0xFF) * 0.299d
                + ((color >>> 8) & 0xFF) * 0.587d
                + (color & 0xFF) * 0.114d;
        return luma > 148d;
    }

    /**
     * Clamps alpha to 0..255 and replaces only the top byte. For example, an alpha of 300 becomes
     * 255 and -5 becomes 0.
     */
    public static int setAlpha(int color, int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /** Build a card drawable whose top and bottom corners are large when the card
     *  is the first or last of a group and small otherwise.
     *
     *  Corner ordering matches GradientDrawable: [TL_x, TL_y, TR_x, TR_y,
     *  BR_x, BR_y, BL_x, BL_y]. We pass uniform per-side radii for clarity. */
    public static android.graphics.drawable.GradientDrawable createSegmentedCardBg(
            int fillColor, boolean top, boolean bottom, float density) {
        android.graphics.drawable.GradientDrawable d =
                new android.graphics.drawable.GradientDrawable();
        d.setColor(fillColor);
        // Radii scale with density. For example, at density 2.0 outer corners are 48 px and inner
        // ones 12 px, so a card in the middle of a stack gets 12 px on all four corners.
        float largeR = 24f * density;     // outer corners for top of group / bottom of group
        float smallR = 6f * density;      // inner corners when in middle of a stack
        float tr = top    ? largeR : smallR;
        float tl = top    ? largeR : smallR;
        float br = bottom ? largeR : smallR;
        float bl = bottom ? largeR : smallR;
        // The top flag sets both top corners and the bottom flag both bottom corners, so a card
        // that is alone in its group (top and bottom) is fully rounded.
        float[] radii = new float[] { tr,tr, tl,tl, br,br, bl,bl };
        d.setCornerRadii(radii);
        return d;
    }

    public static android.graphics.drawable.GradientDrawable createPillBg(
            int fillColor, float heightPx, float radiusFactor) {
        android.graphics.drawable.GradientDrawable d =
                new android.graphics.drawable.GradientDrawable();
        d.setColor(fillColor);
        // The radius is height × factor. A factor of 0.5 gives fully round ends. For example, a 48
        // px height with 0.5 gives a 24 px radius.
        d.setCornerRadius(heightPx * radiusFactor);
        return d;
    }

    /** Build a gradient scrim fading from the opaque base color to fully transparent. */
    public static android.graphics.drawable.GradientDrawable createEdgeFadeScrim(
            int baseColor, boolean topToBottom) {
        // Four stops at alpha 255, 221, 102 and 0 (100%, about 87%, 40%, 0%). GradientDrawable
        // spaces them evenly, so most of the fade happens in the second half.
        int c100 = setAlpha(baseColor, 255);
        int c86 = setAlpha(baseColor, 221);
        int c40 = setAlpha(baseColor, 102);
        int c0 = setAlpha(baseColor, 0);
        android.graphics.drawable.GradientDrawable.Orientation orientation = topToBottom
                ? android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM
                : android.graphics.drawable.GradientDrawable.Orientation.BOTTOM_TOP;
        // topToBottom puts the opaque end at the top, and false puts it at the bottom.
        return new android.graphics.drawable.GradientDrawable(
                orientation,
                new int[] { c100, c86, c40, c0 });
    }

    public static LiquidGlassDrawable createLiquidGlassDrawable(int baseTint,
                                                                int highlightPct,
                                                                int rimPct,
                                                                int rainbowPct,
                                                                float cornerPx) {
        // The clamping of the percentages happens in the constructor.
        return new LiquidGlassDrawable(baseTint, highlightPct, rimPct, rainbowPct, cornerPx);
    }

    public static void applyBlurIfSupported(android.view.View container, float radiusPx) {
        // Intentionally a no-op.
    }

    /** Spring-style scale tap pulse: 1.0 → 0.945 → 1.0. */
    public static void animateSpringTap(android.view.View v) {
        // The tap, press and entrance helpers all ignore a null view and swallow any Throwable, so
        // a failed animation never reaches the caller.
        if (v == null) return;
        try {
            // Cancels only animations started through View.animate(), such as the press glow's, so
            // they don't fight these scale animators.
            v.animate().cancel();
            android.animation.AnimatorSet set = new android.animation.AnimatorSet();
            android.animation.ObjectAnimator sx1 = android.animation.ObjectAnimator
                    .ofFloat(v, "scaleX", 1f, 0.945f);
            android.animation.ObjectAnimator sy1 = android.animation.ObjectAnimator
                    .ofFloat(v, "scaleY", 1f, 0.945f);
            sx1.setDuration(70); sy1.setDuration(70);

            android.animation.ObjectAnimator sx2 = android.animation.ObjectAnimator
                    .ofFloat(v, "scaleX", 0.945f, 1f);
            android.animation.ObjectAnimator sy2 = android.animation.ObjectAnimator
                    .ofFloat(v, "scaleY", 0.945f, 1f);
            sx2.setDuration(260); sy2.setDuration(260);
            // Only the release uses the fast spring, so the scale briefly passes 1 before
            // settling. The 70 ms press keeps the ObjectAnimator default timing.
            sx2.setInterpolator(fastSpatialInterpolator());
            sy2.setInterpolator(fastSpatialInterpolator());

            set.play(sx1).with(sy1);
            // The release pair starts when the press pair ends, for a total of 330 ms.
            set.play(sx2).with(sy2).after(sx1);
            set.start();
        } catch (Throwable ignored) {}
    }

    /** Ripple + scale pulse on press. Adds RippleDrawable foreground for Material feedback. */
    public static void attachPressGlow(android.view.View v, int rippleColorArgb) {
        if (v == null) return;
        try {
            // The given color is used at alpha 82 (about 32%), whatever alpha it arrived with.
            android.content.res.ColorStateList ripple =
                    android.content.res.ColorStateList.valueOf(setAlpha(rippleColorArgb, 82));
            // The current background is passed as the ripple's mask, not its content. The ripple
            // is clipped to the background's shape and draws nothing else, and the background
            // itself is still drawn by the view.
            android.graphics.drawable.RippleDrawable rd =
                    new android.graphics.drawable.RippleDrawable(ripple, null, v.getBackground());
            v.setForeground(rd);
            // The listener replaces any touch listener already on the view.
            v.setOnTouchListener(new android.view.View.OnTouchListener() {
                @Override
                public boolean onTouch(android.view.View view, android.view.MotionEvent e) {
                    int action = e.getActionMasked();
                    if (action == android.view.MotionEvent.ACTION_DOWN) {
                        view.animate().cancel();
                        // Press shrinks to 96.5% and dims to 90% over 90 ms. Up and cancel spring
                        // back to full size and opacity over 240 ms.
                        view.animate().scaleX(0.965f).scaleY(0.965f).alpha(0.90f)
                                .setDuration(90).start();
                    } else if (action == android.view.MotionEvent.ACTION_UP
                            || action == android.view.MotionEvent.ACTION_CANCEL) {
                        view.animate().cancel();
                        view.animate().scaleX(1f).scaleY(1f).alpha(1f)
                                .setDuration(240)
                                .setInterpolator(fastSpatialInterpolator())
                                .start();
                    }
                    // Returning false leaves the event to the view's own handling, so clicks and
                    // the ripple's pressed state still work.
                    return false;
                }
            });
        } catch (Throwable ignored) {}
    }

    /** Smooth entrance: alpha 0→1 + slide-up. Use on first render. */
    public static void animateEntrance(android.view.View v, long delayMs) {
        if (v == null) return;
        try {
            // The starting state is applied at once, so the view stays invisible and 22 px lower
            // during delayMs. It then rises and fades in over 300 ms on the default spring.
            v.setAlpha(0f);
            v.setTranslationY(22f);
            v.animate().alpha(1f).translationY(0f)
                    .setStartDelay(delayMs)
                    .setDuration(300)
                    .setInterpolator(defaultSpatialInterpolator())
                    .start();
        } catch (Throwable ignored) {}
    }
}
