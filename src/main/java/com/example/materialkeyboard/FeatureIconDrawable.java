/*
 * Draws a set of line-style feature icons in code, choosing the artwork from a string id, and
 * offers static helpers to normalize ids, test whether an id has its own artwork, and attach a new
 * drawable to an ImageView. The constructor stores the normalized id and sets up three paints
 * (stroke, fill, text). Each draw pass centers a square in the bounds, maps a 24-unit grid onto
 * it, refreshes the paints' color while keeping their alpha, and then hands off to one private
 * routine. Those routines share the scratch path and rect fields, and each routine sets them again
 * before use.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Locale;

public class FeatureIconDrawable extends Drawable {
    /**
     * Already normalized, so draw compares it only against the key strings it uses, never against
     * the aliases.
     */
    private final String id;
    /**
     * Reapplied to every paint at the start of each draw, so the color the icon shows comes from
     * this field.
     */
    private int tintColor;
    /**
     * Its stroke width is set again on every draw from the current scale, so the value set here is
     * only a starting point.
     */
    private final Paint strokePaint;
    private final Paint fillPaint;
    /**
     * Horizontally centered, so the x passed to drawText is the middle of the glyphs and the y is
     * their baseline.
     */
    private final Paint textPaint;
    /**
     * Shared scratch objects: each routine calls reset or set before using them, so leftover
     * geometry from an earlier icon never carries over.
     */
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final Matrix matrix = new Matrix();

    public FeatureIconDrawable(String id, int color) {
        // Normalizing here means aliases like "voice" or "menu" draw the same artwork as their
        // target keys.
        this.id = normalizeId(id);
        this.tintColor = color;

        // Round caps and joins keep short strokes and sharp turns looking soft at any scale.
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(color);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(color);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Maps raw ids to the keys that draw and isKnownFeatureId use. Null becomes "tools". Other
     * input is trimmed and lower-cased with Locale.US, so " Menu " becomes "tools" on any device
     * locale. Anything that is not an alias is returned unchanged, so an unknown key passes
     * through and draw later falls back to the tools grid.
     */
    public static String normalizeId(String id) {
        if (id == null) {
            return "tools";
        }
        String key = id.trim().toLowerCase(Locale.US);
        if ("menu".equals(key)) {
            return "tools";
        }
        if ("arrange".equals(key)) {
            return "position";
        }
        if ("profile".equals(key)) {
            return "autofill";
        }
        if ("voice".equals(key)) {
            return "masukan";
        }
        // Three different aliases all fold into the same key.
        if ("rewrite".equals(key) || "sparkles".equals(key) || "ai".equals(key)) {
            return "ai_rewrite";
        }
        return key;
    }

    /**
     * Normalizes first, so aliases count as known: "Voice" becomes "masukan" and returns true,
     * while null becomes "tools" and also returns true. An empty or blank string normalizes to ""
     * and returns false. Every key in this list has its own branch in draw, so adding an icon
     * means updating both places.
     */
    public static boolean isKnownFeatureId(String id) {
        String key = normalizeId(id);
        return "translate".equals(key)
                || "tools".equals(key)
                || "position".equals(key)
                || "resize".equals(key)
                || "emoji".equals(key)
                || "onehand".equals(key)
                || "floating".equals(key)
                || "calc".equals(key)
                || "keycaps".equals(key)
                || "font".equals(key)
                || "note".equals(key)
                || "transform".equals(key)
                || "undo".equals(key)
                || "redo".equals(key)
                || "timemachine".equals(key)
                || "autofill".equals(key)
                || "clip".equals(key)
                || "copy".equals(key)
                || "paste".equals(key)
                || "selectall".equals(key)
                || "settings".equals(key)
                || "lang".equals(key)
                || "hide".equals(key)
                || "update".equals(key)
                || "stiker".equals(key)
                || "gif".equals(key)
                || "masukan".equals(key)
                || "theme".equals(key)
                || "currency".equals(key)
                || "pin".equals(key)
                || "pin_filled".equals(key)
                || "multiselect".equals(key)
                || "video".equals(key)
                || "upload_media".equals(key)
                || "trash".equals(key)
                || "share".equals(key)
                || "text_edit".equals(key)
                || "textedit".equals(key)
                || "ai_rewrite".equals(key);
    }

    /**
     * Returns the base Drawable type, so callers need not depend on this class.
     */
    public static Drawable create(String id, int color) {
        return new FeatureIconDrawable(id, color);
    }

    /**
     * A null view is ignored. The view's color filter and image tint list are cleared before the
     * new drawable is set, so tint settings left on a reused view do not change the icon's own
     * color.
     */
    public static void applyToImageView(ImageView imageView, String id, int color) {
        if (imageView == null) {
            return;
        }
        imageView.clearColorFilter();
        imageView.setImageTintList(null);
        imageView.setImageDrawable(new FeatureIconDrawable(id, color));
    }

    /**
     * Builds a square icon view. When sizePx is zero or negative, no layout params are set and the
     * parent decides the size. FIT_CENTER keeps the 1:1 intrinsic size undistorted.
     */
    public static ImageView createIconView(Context context, String id, int color, int sizePx) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageDrawable(new FeatureIconDrawable(id, color));
        if (sizePx > 0) {
            // Square LinearLayout params sized sizePx by sizePx.
            imageView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(sizePx, sizePx));
        }
        return imageView;
    }

    @Override
    public int getIntrinsicWidth() {
        // Default pixel size when a container asks for intrinsic size. 64 / 24 gives a grid scale
        // of about 2.67.
        return 64;
    }

    @Override
    public int getIntrinsicHeight() {
        return 64;
    }

    @Override
    public void setAlpha(int alpha) {
        strokePaint.setAlpha(alpha);
        fillPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        strokePaint.setColorFilter(colorFilter);
        fillPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        float size = Math.min(bounds.width(), bounds.height());
        float left = bounds.left + (bounds.width() - size) * 0.5f;
        float top = bounds.top + (bounds.height() - size) * 0.5f;
        // Icons are laid out on a 24x24 grid, scaled to the centered square.
        float scale = size / 24f;

        // Paired with restore at the end, so the translate does not leak into the caller's canvas.
        canvas.save();
        canvas.translate(left, top);
        strokePaint.setStrokeWidth(1.85f * scale);
        // setColor also replaces a paint's alpha with the color's own alpha. The alpha last given
        // to setAlpha is therefore read first and then put back on all three paints. For example,
        // after setAlpha(128) with an opaque tint, the icon still draws at half opacity.
        int alpha = strokePaint.getAlpha();
        strokePaint.setColor(tintColor);
        fillPaint.setColor(tintColor);
        textPaint.setColor(tintColor);
        strokePaint.setAlpha(alpha);
        fillPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);

        // Each key here matches one entry in isKnownFeatureId. Any other id, such as "" or an
        // unrecognized key, takes the final else branch and draws the tools grid.
        if ("translate".equals(id)) {
            drawTranslate(canvas, scale);
        } else if ("tools".equals(id)) {
            drawToolsMenu(canvas, scale);
        } else if ("position".equals(id)) {
            drawPosition(canvas, scale);
        } else if ("resize".equals(id)) {
            drawResize(canvas, scale);
        } else if ("emoji".equals(id)) {
            drawEmoji(canvas, scale);
        } else if ("onehand".equals(id)) {
            drawOneHanded(canvas, scale);
        } else if ("floating".equals(id)) {
            drawFloating(canvas, scale);
        } else if ("calc".equals(id)) {
            drawCalculator(canvas, scale);
        } else if ("keycaps".equals(id)) {
            drawKeycaps(canvas, scale);
        } else if ("font".equals(id)) {
            drawFontStyle(canvas, scale);
        } else if ("note".equals(id)) {
            drawNote(canvas, scale);
        } else if ("transform".equals(id)) {
            drawTransform(canvas, scale);
        } else if ("undo".equals(id)) {
            drawUndo(canvas, scale);
        } else if ("redo".equals(id)) {
            drawRedo(canvas, scale);
        } else if ("timemachine".equals(id)) {
            drawTimeMachine(canvas, scale);
        } else if ("autofill".equals(id)) {
            drawAutofill(canvas, scale);
        } else if ("clip".equals(id)) {
            drawClipboard(canvas, scale);
        } else if ("copy".equals(id)) {
            drawCopy(canvas, scale);
        } else if ("paste".equals(id)) {
            drawPaste(canvas, scale);
        } else if ("selectall".equals(id)) {
            drawSelectAll(canvas, scale);
        } else if ("settings".equals(id)) {
            drawSettings(canvas, scale);
        } else if ("lang".equals(id)) {
            drawGlobe(canvas, scale);
        } else if ("hide".equals(id)) {
            drawHide(canvas, scale);
        } else if ("update".equals(id)) {
            drawUpdate(canvas, scale);
        } else if ("stiker".equals(id)) {
            drawSticker(canvas, scale);
        } else if ("gif".equals(id)) {
            drawGif(canvas, scale);
        } else if ("masukan".equals(id)) {
            drawMic(canvas, scale);
        } else if ("theme".equals(id)) {
            drawTheme(canvas, scale);
        } else if ("currency".equals(id)) {
            drawCurrency(canvas, scale);
        } else if ("pin".equals(id)) {
            // One routine covers both pin keys. The flag only picks the paint for the pin head.
            drawPin(canvas, scale, false);
        } else if ("pin_filled".equals(id)) {
            drawPin(canvas, scale, true);
        } else if ("multiselect".equals(id)) {
            drawMultiSelect(canvas, scale);
        } else if ("video".equals(id)) {
            drawVideo(canvas, scale);
        } else if ("upload_media".equals(id)) {
            drawUploadMedia(canvas, scale);
        } else if ("trash".equals(id)) {
            drawTrash(canvas, scale);
        } else if ("share".equals(id)) {
            drawShare(canvas, scale);
        } else if ("text_edit".equals(id) || "textedit".equals(id)) {
            drawTextEdit(canvas, scale);
        } else if ("ai_rewrite".equals(id)) {
            drawAiSparkles(canvas, scale);
        } else {
            drawToolsMenu(canvas, scale);
        }

        canvas.restore();
    }

    /**
     * Two rounded boxes in opposite corners, each holding a centered glyph, with a curved arrow
     * running between them. The arrowhead meets the curve's end near (19.5, 8.5). Text size is set
     * before each glyph because the two glyphs use different sizes.
     */
    private void drawTranslate(Canvas canvas, float s) {
        rect.set(2.5f * s, 3f * s, 13f * s, 13.5f * s);
        canvas.drawRoundRect(rect, 2.2f * s, 2.2f * s, strokePaint);
        textPaint.setTextSize(8.2f * s);
        canvas.drawText("A", 7.75f * s, 11.1f * s, textPaint);

        rect.set(11f * s, 10.5f * s, 21.5f * s, 21f * s);
        canvas.drawRoundRect(rect, 2.2f * s, 2.2f * s, strokePaint);
        textPaint.setTextSize(7.6f * s);
        canvas.drawText("文", 16.25f * s, 18.4f * s, textPaint);

        path.reset();
        path.moveTo(15.5f * s, 4.5f * s);
        path.quadTo(19.5f * s, 4.5f * s, 19.5f * s, 8.2f * s);
        canvas.drawPath(path, strokePaint);
        canvas.drawLine(17.7f * s, 6.8f * s, 19.5f * s, 8.5f * s, strokePaint);
        canvas.drawLine(21.1f * s, 6.8f * s, 19.5f * s, 8.5f * s, strokePaint);
    }

    /**
     * A 2x2 grid of 7-unit rounded squares with a 3-unit gap. Three are outlined and the
     * bottom-right one is filled.
     */
    private void drawToolsMenu(Canvas canvas, float s) {
        rect.set(3.5f * s, 3.5f * s, 10.5f * s, 10.5f * s);
        canvas.drawRoundRect(rect, 2f * s, 2f * s, strokePaint);
        rect.set(13.5f * s, 3.5f * s, 20.5f * s, 10.5f * s);
        canvas.drawRoundRect(rect, 2f * s, 2f * s, strokePaint);
        rect.set(3.5f * s, 13.5f * s, 10.5f * s, 20.5f * s);
        canvas.drawRoundRect(rect, 2f * s, 2f * s, strokePaint);
        rect.set(13.5f * s, 13.5f * s, 20.5f * s, 20.5f * s);
        canvas.drawRoundRect(rect, 2f * s, 2f * s, fillPaint);
    }

    /**
     * Three horizontal tracks, each with a filled knob at a different x (9, 15.5 and 10.5).
     */
    private void drawPosition(Canvas canvas, float s) {
        canvas.drawLine(4f * s, 6.5f * s, 20f * s, 6.5f * s, strokePaint);
        canvas.drawCircle(9f * s, 6.5f * s, 2f * s, fillPaint);
        canvas.drawLine(4f * s, 12f * s, 20f * s, 12f * s, strokePaint);
        canvas.drawCircle(15.5f * s, 12f * s, 2f * s, fillPaint);
        canvas.drawLine(4f * s, 17.5f * s, 20f * s, 17.5f * s, strokePaint);
        canvas.drawCircle(10.5f * s, 17.5f * s, 2f * s, fillPaint);
    }

    /**
     * A rounded frame with a diagonal from (8, 15.5) to (16, 8.5). Each end gets an L-shaped pair
     * of short lines, forming two arrowheads that point outward.
     */
    private void drawResize(Canvas canvas, float s) {
        rect.set(3.5f * s, 4.5f * s, 20.5f * s, 19.5f * s);
        canvas.drawRoundRect(rect, 2.5f * s, 2.5f * s, strokePaint);
        canvas.drawLine(8f * s, 15.5f * s, 16f * s, 8.5f * s, strokePaint);
        canvas.drawLine(12.2f * s, 8.5f * s, 16f * s, 8.5f * s, strokePaint);
        canvas.drawLine(16f * s, 8.5f * s, 16f * s, 12.2f * s, strokePaint);
        canvas.drawLine(8f * s, 15.5f * s, 11.8f * s, 15.5f * s, strokePaint);
        canvas.drawLine(8f * s, 15.5f * s, 8f * s, 11.8f * s, strokePaint);
    }

    /**
     * Face outline plus two filled eyes. The mouth is an arc from 20° to 160°. Android measures
     * angles clockwise from 3 o'clock, so this sweep passes 90°, the bottom of the oval, and reads
     * as a smile.
     */
    private void drawEmoji(Canvas canvas, float s) {
        canvas.drawCircle(12f * s, 12f * s, 8.8f * s, strokePaint);
        canvas.drawCircle(9f * s, 10f * s, 1.25f * s, fillPaint);
        canvas.drawCircle(15f * s, 10f * s, 1.25f * s, fillPaint);
        rect.set(7.5f * s, 8.5f * s, 16.5f * s, 17.2f * s);
        canvas.drawArc(rect, 20f, 140f, false, strokePaint);
    }

    /**
     * A tall outer frame with a smaller frame sharing its bottom-right corner. A right-pointing
     * arrow sits in the upper part.
     */
    private void drawOneHanded(Canvas canvas, float s) {
        rect.set(4f * s, 2.8f * s, 17.5f * s, 21.2f * s);
        canvas.drawRoundRect(rect, 2.4f * s, 2.4f * s, strokePaint);
        rect.set(8.5f * s, 12.5f * s, 17.5f * s, 21.2f * s);
        canvas.drawRoundRect(rect, 1.6f * s, 1.6f * s, strokePaint);
        canvas.drawLine(7f * s, 8f * s, 13.5f * s, 8f * s, strokePaint);
        canvas.drawLine(11f * s, 5.8f * s, 13.8f * s, 8f * s, strokePaint);
        canvas.drawLine(11f * s, 10.2f * s, 13.8f * s, 8f * s, strokePaint);
    }

    /**
     * An outer frame with a filled inner panel and a short bar below it.
     */
    private void drawFloating(Canvas canvas, float s) {
        rect.set(2.8f * s, 4f * s, 21.2f * s, 20f * s);
        canvas.drawRoundRect(rect, 2.5f * s, 2.5f * s, strokePaint);
        rect.set(5.5f * s, 7.2f * s, 18.5f * s, 15.6f * s);
        canvas.drawRoundRect(rect, 2f * s, 2f * s, fillPaint);
        canvas.drawLine(9.5f * s, 17.5f * s, 14.5f * s, 17.5f * s, strokePaint);
    }

    /**
     * Body, display box, then plus, minus and equals marks, each built from short lines.
     */
    private void drawCalculator(Canvas canvas, float s) {
        rect.set(4.5f * s, 2.8f * s, 19.5f * s, 21.2f * s);
        canvas.drawRoundRect(rect, 2.4f * s, 2.4f * s, strokePaint);
        rect.set(6.8f * s, 5f * s, 17.2f * s, 9f * s);
        canvas.drawRoundRect(rect, 1f * s, 1f * s, strokePaint);
        canvas.drawLine(8.2f * s, 11.2f * s, 8.2f * s, 14.2f * s, strokePaint);
        canvas.drawLine(6.7f * s, 12.7f * s, 9.7f * s, 12.7f * s, strokePaint);
        canvas.drawLine(14f * s, 12.7f * s, 17f * s, 12.7f * s, strokePaint);
        canvas.drawLine(7f * s, 17.5f * s, 10f * s, 17.5f * s, strokePaint);
        canvas.drawLine(14f * s, 16.5f * s, 17f * s, 16.5f * s, strokePaint);
        canvas.drawLine(14f * s, 18.6f * s, 17f * s, 18.6f * s, strokePaint);
    }

    /**
     * A keyboard outline with 2 rows of 4 filled keys. Key x positions are 5 + col × 3.8, giving
     * 5, 8.8, 12.6 and 16.4, so the last key ends at 18.8, inside the frame edge at 21.4. Rows
     * start at y = 8.3 and 11.7. A wider filled bar at y = 15 sits below them.
     */
    private void drawKeycaps(Canvas canvas, float s) {
        rect.set(2.6f * s, 5.5f * s, 21.4f * s, 18.5f * s);
        canvas.drawRoundRect(rect, 2.2f * s, 2.2f * s, strokePaint);
        for (int row = 0; row < 2; row++) {
            float y = (8.3f + row * 3.4f) * s;
            for (int col = 0; col < 4; col++) {
                float x = (5f + col * 3.8f) * s;
                rect.set(x, y, x + 2.4f * s, y + 2f * s);
                canvas.drawRoundRect(rect, 0.6f * s, 0.6f * s, fillPaint);
            }
        }
        rect.set(7.5f * s, 15f * s, 16.5f * s, 16.7f * s);
        canvas.drawRoundRect(rect, 0.8f * s, 0.8f * s, fillPaint);
    }

    /**
     * Switches the shared text paint to bold-italic serif for this routine only. It is set back to
     * DEFAULT_BOLD right after drawing; otherwise every later text icon would inherit the serif
     * style.
     */
    private void drawFontStyle(Canvas canvas, float s) {
        textPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));
        textPaint.setTextSize(13.5f * s);
        canvas.drawText("Aa", 11.8f * s, 16.5f * s, textPaint);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawLine(4f * s, 19.5f * s, 20f * s, 19.5f * s, strokePaint);
    }

    /**
     * A page with three text lines. A diagonal pen stroke ends in a filled dot at (20.2, 12.8).
     */
    private void drawNote(Canvas canvas, float s) {
        rect.set(4.5f * s, 3.2f * s, 17.5f * s, 20.8f * s);
        canvas.drawRoundRect(rect, 2f * s, 2f * s, strokePaint);
        canvas.drawLine(7.5f * s, 8f * s, 14.5f * s, 8f * s, strokePaint);
        canvas.drawLine(7.5f * s, 11.8f * s, 14.5f * s, 11.8f * s, strokePaint);
        canvas.drawLine(7.5f * s, 15.6f * s, 12f * s, 15.6f * s, strokePaint);
        canvas.drawLine(14.5f * s, 18.5f * s, 20.2f * s, 12.8f * s, strokePaint);
        canvas.drawCircle(20.2f * s, 12.8f * s, 1f * s, fillPaint);
    }

    /**
     * An uppercase letter top-left and a lowercase one bottom-right. The top arrow points right
     * and the bottom arrow points left.
     */
    private void drawTransform(Canvas canvas, float s) {
        textPaint.setTextSize(8.2f * s);
        canvas.drawText("A", 6.5f * s, 10.5f * s, textPaint);
        canvas.drawText("a", 17.5f * s, 19.2f * s, textPaint);
        canvas.drawLine(10.5f * s, 6.8f * s, 19f * s, 6.8f * s, strokePaint);
        canvas.drawLine(16.5f * s, 4.6f * s, 19f * s, 6.8f * s, strokePaint);
        canvas.drawLine(16.5f * s, 9f * s, 19f * s, 6.8f * s, strokePaint);
        canvas.drawLine(5f * s, 17f * s, 13.5f * s, 17f * s, strokePaint);
        canvas.drawLine(7.5f * s, 14.8f * s, 5f * s, 17f * s, strokePaint);
        canvas.drawLine(7.5f * s, 19.2f * s, 5f * s, 17f * s, strokePaint);
    }

    /**
     * The path runs right along y = 9.5 and then curves down and back to (12.5, 19.2). The two
     * lines meeting at (5.2, 9.5) form the arrowhead. drawRedo is its mirror image: each x there
     * equals 24 − x here, for example 5.5 ↔ 18.5.
     */
    private void drawUndo(Canvas canvas, float s) {
        path.reset();
        path.moveTo(5.5f * s, 9.5f * s);
        path.lineTo(13.5f * s, 9.5f * s);
        path.cubicTo(17.8f * s, 9.5f * s, 19.8f * s, 12.2f * s, 19.5f * s, 15.2f * s);
        path.cubicTo(19.2f * s, 17.8f * s, 16.5f * s, 19.2f * s, 12.5f * s, 19.2f * s);
        canvas.drawPath(path, strokePaint);
        canvas.drawLine(5.2f * s, 9.5f * s, 9.5f * s, 5.6f * s, strokePaint);
        canvas.drawLine(5.2f * s, 9.5f * s, 9.5f * s, 13.4f * s, strokePaint);
    }

    private void drawRedo(Canvas canvas, float s) {
        path.reset();
        path.moveTo(18.5f * s, 9.5f * s);
        path.lineTo(10.5f * s, 9.5f * s);
        path.cubicTo(6.2f * s, 9.5f * s, 4.2f * s, 12.2f * s, 4.5f * s, 15.2f * s);
        path.cubicTo(4.8f * s, 17.8f * s, 7.5f * s, 19.2f * s, 11.5f * s, 19.2f * s);
        canvas.drawPath(path, strokePaint);
        canvas.drawLine(18.8f * s, 9.5f * s, 14.5f * s, 5.6f * s, strokePaint);
        canvas.drawLine(18.8f * s, 9.5f * s, 14.5f * s, 13.4f * s, strokePaint);
    }

    /**
     * The arc starts at 195° and sweeps 290° clockwise, ending at 125°, so it leaves an open gap
     * on the left. The two lines at x = 4.2 form an arrowhead near that gap. The clock hands meet
     * at (12, 12.4).
     */
    private void drawTimeMachine(Canvas canvas, float s) {
        rect.set(4.2f * s, 4.2f * s, 19.8f * s, 19.8f * s);
        canvas.drawArc(rect, 195f, 290f, false, strokePaint);
        canvas.drawLine(4.2f * s, 5.2f * s, 4.2f * s, 9.8f * s, strokePaint);
        canvas.drawLine(4.2f * s, 9.8f * s, 8.8f * s, 9.8f * s, strokePaint);
        canvas.drawLine(12f * s, 7.8f * s, 12f * s, 12.4f * s, strokePaint);
        canvas.drawLine(12f * s, 12.4f * s, 15.5f * s, 14.2f * s, strokePaint);
    }

    /**
     * A head circle and shoulder curve on the left. On the right, a small circle on a stem with
     * one side tooth.
     */
    private void drawAutofill(Canvas canvas, float s) {
        canvas.drawCircle(9.5f * s, 7.6f * s, 3.2f * s, strokePaint);
        path.reset();
        path.moveTo(4f * s, 18.8f * s);
        path.quadTo(4f * s, 13.5f * s, 9.5f * s, 13.5f * s);
        path.quadTo(15f * s, 13.5f * s, 15f * s, 18.8f * s);
        canvas.drawPath(path, strokePaint);
        canvas.drawCircle(18.2f * s, 9f * s, 2.2f * s, strokePaint);
        canvas.drawLine(18.2f * s, 11.2f * s, 18.2f * s, 18.5f * s, strokePaint);
        canvas.drawLine(18.2f * s, 15.5f * s, 20.6f * s, 15.5f * s, strokePaint);
    }

    /**
     * A board outline with a filled clip across its top edge and three text lines, the last one
     * shorter.
     */
    private void drawClipboard(Canvas canvas, float s) {
        rect.set(5f * s, 5f * s, 19f * s, 20.8f * s);
        canvas.drawRoundRect(rect, 2f * s, 2f * s, strokePaint);
        rect.set(8.5f * s, 2.8f * s, 15.5f * s, 6.2f * s);
        canvas.drawRoundRect(rect, 1.2f * s, 1.2f * s, fillPaint);
        canvas.drawLine(8f * s, 10.5f * s, 16f * s, 10.5f * s, strokePaint);
        canvas.drawLine(8f * s, 14.5f * s, 16f * s, 14.5f * s, strokePaint);
        canvas.drawLine(8f * s, 18f * s, 13f * s, 18f * s, strokePaint);
    }

    /**
     * Two equal-size outlined sheets, offset by (4.5, 4) so they overlap.
     */
    private void drawCopy(Canvas canvas, float s) {
        rect.set(4f * s, 3.5f * s, 14.5f * s, 15.5f * s);
        canvas.drawRoundRect(rect, 1.8f * s, 1.8f * s, strokePaint);
        rect.set(8.5f * s, 7.5f * s, 19f * s, 19.5f * s);
        canvas.drawRoundRect(rect, 1.8f * s, 1.8f * s, strokePaint);
    }

    /**
     * An outlined board with a filled clip, plus a filled sheet that overlaps its lower right.
     */
    private void drawPaste(Canvas canvas, float s) {
        rect.set(4.5f * s, 4.5f * s, 16.5f * s, 19.5f * s);
        canvas.drawRoundRect(rect, 2f * s, 2f * s, strokePaint);
        rect.set(7.5f * s, 2.6f * s, 13.5f * s, 5.5f * s);
        canvas.drawRoundRect(rect, 1f * s, 1f * s, fillPaint);
        rect.set(11.5f * s, 10.5f * s, 20f * s, 20.5f * s);
        canvas.drawRoundRect(rect, 1.6f * s, 1.6f * s, fillPaint);
    }

    /**
     * Each row holds a corner point followed by the ends of its horizontal and vertical arms. The
     * two lines from that point form one L-shaped bracket, 4 units per arm, at each corner of the
     * 4..20 square.
     */
    private void drawSelectAll(Canvas canvas, float s) {
        float[][] corners = {
                {4f, 4f, 8f, 4f, 4f, 8f},
                {20f, 4f, 16f, 4f, 20f, 8f},
                {4f, 20f, 8f, 20f, 4f, 16f},
                {20f, 20f, 16f, 20f, 20f, 16f}
        };
        for (float[] corner : corners) {
            canvas.drawLine(corner[0] * s, corner[1] * s, corner[2] * s, corner[3] * s, strokePaint);
            canvas.drawLine(corner[0] * s, corner[1] * s, corner[4] * s, corner[5] * s, strokePaint);
        }
        rect.set(8f * s, 8f * s, 16f * s, 16f * s);
        canvas.drawRoundRect(rect, 1.2f * s, 1.2f * s, fillPaint);
    }

    /**
     * An inner ring and an outer ring, plus 8 spokes at 45° steps, each running from radius 6.8 to
     * 9.5. At i = 90, cos is 0 and sin is 1, so the spoke runs from (12, 18.8) to (12, 21.5). The
     * math is done in double and cast to float before scaling.
     */
    private void drawSettings(Canvas canvas, float s) {
        canvas.drawCircle(12f * s, 12f * s, 3.3f * s, strokePaint);
        canvas.drawCircle(12f * s, 12f * s, 6.8f * s, strokePaint);
        for (int i = 0; i < 360; i += 45) {
            double a = Math.toRadians(i);
            float x1 = (float) (12d + Math.cos(a) * 6.8d) * s;
            float y1 = (float) (12d + Math.sin(a) * 6.8d) * s;
            float x2 = (float) (12d + Math.cos(a) * 9.5d) * s;
            float y2 = (float) (12d + Math.sin(a) * 9.5d) * s;
            canvas.drawLine(x1, y1, x2, y2, strokePaint);
        }
    }

    /**
     * A circle with a horizontal and a vertical line through its center. A narrow oval of the same
     * height forms the meridian.
     */
    private void drawGlobe(Canvas canvas, float s) {
        canvas.drawCircle(12f * s, 12f * s, 8.8f * s, strokePaint);
        canvas.drawLine(3.2f * s, 12f * s, 20.8f * s, 12f * s, strokePaint);
        canvas.drawLine(12f * s, 3.2f * s, 12f * s, 20.8f * s, strokePaint);
        rect.set(7.5f * s, 3.2f * s, 16.5f * s, 20.8f * s);
        canvas.drawOval(rect, strokePaint);
    }

    /**
     * A flat rounded box with a downward chevron below it, whose point is at (12, 20.2).
     */
    private void drawHide(Canvas canvas, float s) {
        rect.set(4f * s, 5f * s, 20f * s, 13.5f * s);
        canvas.drawRoundRect(rect, 2f * s, 2f * s, strokePaint);
        canvas.drawLine(8f * s, 16.5f * s, 12f * s, 20.2f * s, strokePaint);
        canvas.drawLine(16f * s, 16.5f * s, 12f * s, 20.2f * s, strokePaint);
    }

    /**
     * A circle containing an upward arrow. The shaft top at 7.5 sits just under the chevron tip at
     * 7.2.
     */
    private void drawUpdate(Canvas canvas, float s) {
        canvas.drawCircle(12f * s, 12f * s, 8.8f * s, strokePaint);
        canvas.drawLine(12f * s, 7.5f * s, 12f * s, 16.5f * s, strokePaint);
        canvas.drawLine(8.2f * s, 11.3f * s, 12f * s, 7.2f * s, strokePaint);
        canvas.drawLine(15.8f * s, 11.3f * s, 12f * s, 7.2f * s, strokePaint);
    }

    /**
     * A heavily rounded square (corner radius 5.5) holding two dots and a smile curve.
     */
    private void drawSticker(Canvas canvas, float s) {
        rect.set(4f * s, 4f * s, 20f * s, 20f * s);
        canvas.drawRoundRect(rect, 5.5f * s, 5.5f * s, strokePaint);
        canvas.drawCircle(9.5f * s, 10f * s, 1.1f * s, fillPaint);
        canvas.drawCircle(14.5f * s, 10f * s, 1.1f * s, fillPaint);
        path.reset();
        path.moveTo(9f * s, 14f * s);
        path.quadTo(12f * s, 16.5f * s, 15f * s, 14f * s);
        canvas.drawPath(path, strokePaint);
    }

    /**
     * A rounded frame with the text "GIF" centered at x = 12 and baseline y = 15.
     */
    private void drawGif(Canvas canvas, float s) {
        rect.set(2.5f * s, 5.5f * s, 21.5f * s, 18.5f * s);
        canvas.drawRoundRect(rect, 2.6f * s, 2.6f * s, strokePaint);
        textPaint.setTextSize(8.2f * s);
        canvas.drawText("GIF", 12f * s, 15f * s, textPaint);
    }

    /**
     * A filled capsule. Its radius of 2.8 is half of its 5.6 width, so the top and bottom ends are
     * fully round. Under it is a 0° to 180° arc, the lower half of the oval, plus a stem and a
     * base line.
     */
    private void drawMic(Canvas canvas, float s) {
        rect.set(9.2f * s, 3.2f * s, 14.8f * s, 13.5f * s);
        canvas.drawRoundRect(rect, 2.8f * s, 2.8f * s, fillPaint);
        rect.set(6.5f * s, 8.5f * s, 17.5f * s, 16.8f * s);
        canvas.drawArc(rect, 0f, 180f, false, strokePaint);
        canvas.drawLine(12f * s, 16.8f * s, 12f * s, 20.5f * s, strokePaint);
        canvas.drawLine(8.5f * s, 20.5f * s, 15.5f * s, 20.5f * s, strokePaint);
    }

    /**
     * A circle with three filled dots and one small outlined ring.
     */
    private void drawTheme(Canvas canvas, float s) {
        canvas.drawCircle(12f * s, 12f * s, 8.8f * s, strokePaint);
        canvas.drawCircle(8.5f * s, 10f * s, 1.3f * s, fillPaint);
        canvas.drawCircle(12f * s, 7.6f * s, 1.3f * s, fillPaint);
        canvas.drawCircle(15.5f * s, 10f * s, 1.3f * s, fillPaint);
        canvas.drawCircle(15f * s, 15.2f * s, 2f * s, strokePaint);
    }

    /**
     * A circle with a dollar sign centered inside.
     */
    private void drawCurrency(Canvas canvas, float s) {
        canvas.drawCircle(12f * s, 12f * s, 8.8f * s, strokePaint);
        textPaint.setTextSize(10.5f * s);
        canvas.drawText("$", 12f * s, 15.8f * s, textPaint);
    }

    /**
     * The canvas is rotated 32° about the grid center inside its own save/restore pair, so the
     * tilt stays within this icon. The closed six-point outline forms the pin head, drawn filled
     * or outlined according to the flag. The needle is always stroked, from y = 13.5 to 21.
     */
    private void drawPin(Canvas canvas, float s, boolean filled) {
        canvas.save();
        canvas.rotate(32f, 12f * s, 12f * s);
        path.reset();
        path.moveTo(8.5f * s, 4.2f * s);
        path.lineTo(15.5f * s, 4.2f * s);
        path.lineTo(14.5f * s, 10.5f * s);
        path.lineTo(17.2f * s, 13.5f * s);
        path.lineTo(6.8f * s, 13.5f * s);
        path.lineTo(9.5f * s, 10.5f * s);
        path.close();
        canvas.drawPath(path, filled ? fillPaint : strokePaint);
        canvas.drawLine(12f * s, 13.5f * s, 12f * s, 21f * s, strokePaint);
        canvas.restore();
    }

    /**
     * A check box drawn with a check mark. The open path below it traces the bottom and right
     * edges of a second box set behind it.
     */
    private void drawMultiSelect(Canvas canvas, float s) {
        rect.set(3.5f * s, 3.5f * s, 16.5f * s, 16.5f * s);
        canvas.drawRoundRect(rect, 2.5f * s, 2.5f * s, strokePaint);
        canvas.drawLine(6.8f * s, 10.2f * s, 9.5f * s, 13f * s, strokePaint);
        canvas.drawLine(9.5f * s, 13f * s, 13.8f * s, 7.6f * s, strokePaint);
        path.reset();
        path.moveTo(7.5f * s, 19.8f * s);
        path.lineTo(19.8f * s, 19.8f * s);
        path.lineTo(19.8f * s, 7.5f * s);
        canvas.drawPath(path, strokePaint);
    }

    /**
     * A rounded frame with a filled, right-pointing triangle whose tip is at (16, 12).
     */
    private void drawVideo(Canvas canvas, float s) {
        rect.set(3.2f * s, 5.2f * s, 20.8f * s, 18.8f * s);
        canvas.drawRoundRect(rect, 2.8f * s, 2.8f * s, strokePaint);
        path.reset();
        path.moveTo(10f * s, 8.8f * s);
        path.lineTo(16f * s, 12f * s);
        path.lineTo(10f * s, 15.2f * s);
        path.close();
        canvas.drawPath(path, fillPaint);
    }

    /**
     * A picture frame with a filled sun dot. An open zigzag path traces two mountain peaks across
     * the bottom.
     */
    private void drawUploadMedia(Canvas canvas, float s) {
        rect.set(3.5f * s, 4.2f * s, 20.5f * s, 19.8f * s);
        canvas.drawRoundRect(rect, 2.6f * s, 2.6f * s, strokePaint);
        canvas.drawCircle(8.4f * s, 9f * s, 1.5f * s, fillPaint);
        path.reset();
        path.moveTo(5f * s, 17.5f * s);
        path.lineTo(9.8f * s, 13f * s);
        path.lineTo(13f * s, 16f * s);
        path.lineTo(16.2f * s, 11.5f * s);
        path.lineTo(19.2f * s, 17.5f * s);
        canvas.drawPath(path, strokePaint);
    }

    /**
     * A lid line with a short handle above it, a body hanging from the lid, and two vertical ribs.
     */
    private void drawTrash(Canvas canvas, float s) {
        canvas.drawLine(4.5f * s, 6.5f * s, 19.5f * s, 6.5f * s, strokePaint);
        canvas.drawLine(9.5f * s, 4f * s, 14.5f * s, 4f * s, strokePaint);
        rect.set(6.5f * s, 6.5f * s, 17.5f * s, 20f * s);
        canvas.drawRoundRect(rect, 2f * s, 2f * s, strokePaint);
        canvas.drawLine(10f * s, 10f * s, 10f * s, 16.8f * s, strokePaint);
        canvas.drawLine(14f * s, 10f * s, 14f * s, 16.8f * s, strokePaint);
    }

    /**
     * Three node circles of radius 2.4. The two connecting lines start and end about 2.4 units
     * from the circle centers, so they touch the rims without crossing into the circles.
     */
    private void drawShare(Canvas canvas, float s) {
        canvas.drawCircle(17.5f * s, 5.5f * s, 2.4f * s, strokePaint);
        canvas.drawCircle(6.5f * s, 12f * s, 2.4f * s, strokePaint);
        canvas.drawCircle(17.5f * s, 18.5f * s, 2.4f * s, strokePaint);
        canvas.drawLine(8.6f * s, 10.8f * s, 15.4f * s, 6.7f * s, strokePaint);
        canvas.drawLine(8.6f * s, 13.2f * s, 15.4f * s, 17.3f * s, strokePaint);
    }

    /**
     * A vertical caret from y = 4 to 20, with arrows pointing left and right from its middle.
     */
    private void drawTextEdit(Canvas canvas, float s) {
        canvas.drawLine(12f * s, 4f * s, 12f * s, 20f * s, strokePaint);
        canvas.drawLine(12f * s, 12f * s, 7f * s, 12f * s, strokePaint);
        canvas.drawLine(7f * s, 12f * s, 9.5f * s, 9.5f * s, strokePaint);
        canvas.drawLine(7f * s, 12f * s, 9.5f * s, 14.5f * s, strokePaint);
        canvas.drawLine(12f * s, 12f * s, 17f * s, 12f * s, strokePaint);
        canvas.drawLine(17f * s, 12f * s, 14.5f * s, 9.5f * s, strokePaint);
        canvas.drawLine(17f * s, 12f * s, 14.5f * s, 14.5f * s, strokePaint);
    }

    /**
     * Each quadTo uses the star's center as its control point, so the sides bow inward and form a
     * four-point sparkle. The big star has tips 7.5 units from its center (10.5, 10.5).
     */
    private void drawAiSparkles(Canvas canvas, float s) {
        path.reset();
        path.moveTo(10.5f * s, 3f * s);
        path.quadTo(10.5f * s, 10.5f * s, 18f * s, 10.5f * s);
        path.quadTo(10.5f * s, 10.5f * s, 10.5f * s, 18f * s);
        path.quadTo(10.5f * s, 10.5f * s, 3f * s, 10.5f * s);
        path.quadTo(10.5f * s, 10.5f * s, 10.5f * s, 3f * s);
        path.close();
        canvas.drawPath(path, fillPaint);

        // A smaller sparkle with tips 3.5 units from (18.5, 17.5). Its right tip reaches x = 22
        // and its bottom tip y = 21, still inside the 24-unit grid.
        path.reset();
        path.moveTo(18.5f * s, 14f * s);
        path.quadTo(18.5f * s, 17.5f * s, 22f * s, 17.5f * s);
        path.quadTo(18.5f * s, 17.5f * s, 18.5f * s, 21f * s);
        path.quadTo(18.5f * s, 17.5f * s, 15f * s, 17.5f * s);
        path.quadTo(18.5f * s, 17.5f * s, 18.5f * s, 14f * s);
        path.close();
        canvas.drawPath(path, fillPaint);
    }
}
