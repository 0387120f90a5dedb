/*
 * Renders a named vector icon into any Drawable host. draw picks the icon by comparing the fixed
 * name against a chain of string branches, and each icon is laid out on a 24-unit square grid that
 * is scaled to the shorter side of the bounds and centered. Every branch builds its geometry with
 * one shared Path and one shared RectF, then fills it with fillPaint or strokes it with
 * strokePaint. setAlpha, setColorFilter and setTintColor change both paints together, and
 * setTintColor scales the color's own alpha by the alpha stored from setAlpha. Names with no
 * branch of their own, null included, fall to the last else shape.
 */
package com.example.materialkeyboard;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ExpressiveIconDrawable extends Drawable {
    /**
     * Never null after construction, and never reassigned, so every draw call on one instance
     * takes the same branch.
     */
    private final String name;
    /**
     * Only reported back by getTintColor; draw reads the color from the two paints, not from this
     * field.
     */
    private int tintColor;
    /**
     * Stroke style with round caps and joins, so line ends and corners in the line-based icons
     * come out rounded; its width is set again inside draw on each call.
     */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangle shared by every branch of draw; each use calls rf.set first, so nothing
     * carries over from an earlier shape or call.
     */
    private final RectF rf = new RectF();
    /**
     * Scratch path reused across draw calls; draw resets it before branching, and the brush branch
     * resets it again between its two shapes.
     */
    private final Path path = new Path();
    /**
     * Last value passed to setAlpha, starting fully opaque; setTintColor multiplies the new
     * color's alpha by it so a tint change keeps the drawable-level fade.
     */
    private int drawableAlpha = 255;

    /**
     * Lookup set for isKnownIcon only; draw does not consult it, and "settings" and "long_press"
     * are listed here yet have no branch, so they draw the fallback shape.
     */
    private static final Set<String> KNOWN_ICONS = new HashSet<>(Arrays.asList(
            "search", "puzzle", "whats_new", "themes", "palette", "image", "font", "shapes",
            "animations", "emoji", "keyboard", "size", "layout", "long_press", "toolbar",
            "languages", "gestures", "suggestions", "clipboard", "feedback", "dictionary",
            "power", "backup", "info", "settings", "back", "chevron", "check", "edit",
            "reset", "share", "trash", "key", "tune", "wifi", "sparkles", "mic", "update",
            "shield", "translate", "shortcut", "ai_rewrite", "brush", "grid", "add", "close",
            "sound", "calc", "note", "bolt", "pets", "lock", "history", "hand"
    ));

    /**
     * Returns false for null rather than passing it to the set, so callers can probe arbitrary
     * strings before building a drawable.
     */
    public static boolean isKnownIcon(String name) {
        return name != null && KNOWN_ICONS.contains(name);
    }

    /**
     * Any name is accepted, including ones not in KNOWN_ICONS; those reach the last else in draw.
     * Both paints get the full color, alpha included, so drawableAlpha starting at 255 matches the
     * paints' state.
     */
    public ExpressiveIconDrawable(String name, int color) {
        // A null name becomes "settings", which has no dedicated branch, so it draws the fallback
        // shape.
        this.name = name == null ? "settings" : name;
        this.tintColor = color;
        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
        cutPaint.setColor(0xFF181A22);
        cutPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect b = getBounds();
        // Returns before canvas.save, so an empty bounds leaves the save/restore count untouched.
        if (b.isEmpty()) return;
        // Icons are laid out on a 24x24 grid, scaled and centered in the bounds.
        float size = Math.min(b.width(), b.height());
        // Example: bounds 100 by 60 give size 60 and u 2.5, so grid point 12 maps to 30 px and
        // left is offset by (100 - 60) / 2 = 20.
        float u = size / 24f;
        float left = b.left + (b.width() - size) * 0.5f;
        float top = b.top + (b.height() - size) * 0.5f;
        // Paired with the restore at the end of draw; a branch must not return early, or the
        // translation would leak into the host's later drawing.
        canvas.save();
        canvas.translate(left, top);

        // Default width of 2.15 units for branches that stroke without setting their own; with u =
        // 2 this is 4.3 px. Reset on every call because many branches overwrite it.
        strokePaint.setStrokeWidth(u * 2.15f);
        // Clears the geometry left from the previous draw call, since the path field outlives each
        // call.
        path.reset();

        if ("search".equals(name)) {
            strokePaint.setStrokeWidth(u * 2.3f);
            canvas.drawCircle(10.5f * u, 10.5f * u, 6.2f * u, strokePaint);
            canvas.drawLine(15.2f * u, 15.2f * u, 20.0f * u, 20.0f * u, strokePaint);
        } else if ("puzzle".equals(name)) {
            // Under even-odd filling, areas covered an odd number of times are painted, so the
            // parts of a circle outside the rectangle become bumps while the parts inside it are
            // cut out. Example: the left circle spans x 2.2 to 6.6 and the rectangle starts at
            // 4.2, so 2.2 to 4.2 is filled and 4.2 to 6.6 is a notch. Path direction does not
            // affect this rule.
            path.setFillType(Path.FillType.EVEN_ODD);
            rf.set(4.2f * u, 6.4f * u, 17.6f * u, 19.8f * u);
            path.addRoundRect(rf, 2.2f * u, 2.2f * u, Path.Direction.CW);
            path.addCircle(10.9f * u, 5.2f * u, 2.5f * u, Path.Direction.CW);
            path.addCircle(18.8f * u, 13.1f * u, 2.5f * u, Path.Direction.CW);
            path.addCircle(4.4f * u, 13.1f * u, 2.2f * u, Path.Direction.CCW);
            path.addCircle(10.9f * u, 19.6f * u, 2.2f * u, Path.Direction.CCW);
            canvas.drawPath(path, fillPaint);
        } else if ("whats_new".equals(name)) {
            path.setFillType(Path.FillType.EVEN_ODD);
            // Samples 101 points; i = 100 gives t = 2π, landing back on the first point before
            // close.
            for (int i = 0; i <= 100; i++) {
                double t = (Math.PI * 2.0 * i) / 100.0;
                // cos(10t) gives ten lobes around the circle; the radius swings between 7.35 and
                // 10.25 units, so the outer edge stays inside the 24-unit grid at most 22.25 from
                // the origin.
                float r = (8.8f + (float) Math.cos(t * 10.0) * 1.45f) * u;
                float x = 12f * u + (float) Math.cos(t) * r;
                float y = 12f * u + (float) Math.sin(t) * r;
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close();
            // The bar and the dot lie inside the scalloped outline, so under even-odd they are
            // punched out as holes.
            rf.set(10.9f * u, 6.8f * u, 13.1f * u, 13.2f * u);
            path.addRoundRect(rf, 1.1f * u, 1.1f * u, Path.Direction.CCW);
            path.addCircle(12f * u, 16f * u, 1.25f * u, Path.Direction.CCW);
            canvas.drawPath(path, fillPaint);
        } else if ("themes".equals(name)) {
            // Only the back card is rotated, by -16 degrees about grid point (10, 17); restoring
            // before the front card keeps that card and its hole axis-aligned.
            canvas.save();
            canvas.rotate(-16f, 10f * u, 17f * u);
            rf.set(3.2f * u, 5.5f * u, 12.2f * u, 18.8f * u);
            canvas.drawRoundRect(rf, 2.2f * u, 2.2f * u, fillPaint);
            canvas.restore();
            path.setFillType(Path.FillType.EVEN_ODD);
            rf.set(8.6f * u, 4.2f * u, 19.8f * u, 19.8f * u);
            path.addRoundRect(rf, 2.4f * u, 2.4f * u, Path.Direction.CW);
            path.addCircle(12.2f * u, 8.2f * u, 1.45f * u, Path.Direction.CCW);
            canvas.drawPath(path, fillPaint);
        } else if ("palette".equals(name)) {
            // The closed cubic outline forms the body; the four circles added afterwards lie
            // inside it and become holes under even-odd filling.
            path.setFillType(Path.FillType.EVEN_ODD);
            path.moveTo(12f * u, 3f * u);
            path.cubicTo(6.9f * u, 3f * u, 2.8f * u, 7.0f * u, 2.8f * u, 12f * u);
            path.cubicTo(2.8f * u, 17.0f * u, 6.9f * u, 21f * u, 12f * u, 21f * u);
            path.cubicTo(13.5f * u, 21f * u, 14.5f * u, 20f * u, 14.5f * u, 18.8f * u);
            path.cubicTo(14.5f * u, 18.1f * u, 14.2f * u, 17.5f * u, 14.0f * u, 17.0f * u);
            path.cubicTo(13.8f * u, 16.4f * u, 14.3f * u, 15.6f * u, 15.2f * u, 15.6f * u);
            path.lineTo(17.2f * u, 15.6f * u);
            path.cubicTo(19.6f * u, 15.6f * u, 21.2f * u, 13.7f * u, 21.2f * u, 11.4f * u);
            path.cubicTo(21.2f * u, 6.6f * u, 17.1f * u, 3f * u, 12f * u, 3f * u);
            path.close();
            path.addCircle(6.8f * u, 11.2f * u, 1.45f * u, Path.Direction.CCW);
            path.addCircle(9.4f * u, 7.2f * u, 1.45f * u, Path.Direction.CCW);
            path.addCircle(14.6f * u, 7.2f * u, 1.45f * u, Path.Direction.CCW);
            path.addCircle(17.2f * u, 11.2f * u, 1.45f * u, Path.Direction.CCW);
            canvas.drawPath(path, fillPaint);
        } else if ("brush".equals(name)) {
            // Drawn with the default winding rule, since the path has no holes; the bristle tip is
            // filled first.
            path.moveTo(7.2f * u, 14f * u);
            path.cubicTo(5.2f * u, 14f * u, 3.8f * u, 15.6f * u, 3.8f * u, 17.4f * u);
            path.cubicTo(3.8f * u, 18.8f * u, 2.7f * u, 19.6f * u, 2.4f * u, 19.8f * u);
            path.cubicTo(3.6f * u, 20.8f * u, 5.2f * u, 21.2f * u, 6.8f * u, 21.2f * u);
            path.cubicTo(9.4f * u, 21.2f * u, 11.2f * u, 19.3f * u, 11.2f * u, 16.8f * u);
            path.cubicTo(11.2f * u, 15.1f * u, 9.4f * u, 14f * u, 7.2f * u, 14f * u);
            path.close();
            canvas.drawPath(path, fillPaint);
            // Clears the tip shape that was just drawn, so the handle is drawn as its own separate
            // path.
            path.reset();
            path.moveTo(19.8f * u, 4.2f * u);
            path.cubicTo(20.6f * u, 5f * u, 20.6f * u, 6.2f * u, 19.8f * u, 7f * u);
            path.lineTo(12.6f * u, 14.2f * u);
            path.lineTo(9.8f * u, 11.4f * u);
            path.lineTo(17f * u, 4.2f * u);
            path.cubicTo(17.8f * u, 3.4f * u, 19f * u, 3.4f * u, 19.8f * u, 4.2f * u);
            path.close();
            canvas.drawPath(path, fillPaint);
        } else if ("image".equals(name)) {
            // The frame is one rounded rectangle; the mountain polygon and the circle inside it
            // are both cut out as holes by the even-odd rule.
            path.setFillType(Path.FillType.EVEN_ODD);
            rf.set(3.2f * u, 3.8f * u, 20.8f * u, 20.2f * u);
            path.addRoundRect(rf, 2.8f * u, 2.8f * u, Path.Direction.CW);
            // A separate path is built for the mountain and merged with addPath, so its lines do
            // not join onto the frame's contour.
            Path mountain = new Path();
            mountain.moveTo(5.8f * u, 17.5f * u);
            mountain.lineTo(9.8f * u, 12.2f * u);
            mountain.lineTo(12.8f * u, 15.8f * u);
            mountain.lineTo(15.6f * u, 12.6f * u);
            mountain.lineTo(18.6f * u, 17.5f * u);
            mountain.close();
            path.addPath(mountain);
            path.addCircle(8.6f * u, 8.2f * u, 1.55f * u, Path.Direction.CCW);
            canvas.drawPath(path, fillPaint);
        } else if ("font".equals(name)) {
            // Four strokes drawn as two T shapes, the second smaller and offset to the right.
            strokePaint.setStrokeWidth(u * 2.6f);
            canvas.drawLine(3.2f * u, 5.8f * u, 15f * u, 5.8f * u, strokePaint);
            canvas.drawLine(9.1f * u, 5.8f * u, 9.1f * u, 18.8f * u, strokePaint);
            canvas.drawLine(13.8f * u, 11.4f * u, 21f * u, 11.4f * u, strokePaint);
            canvas.drawLine(17.4f * u, 11.4f * u, 17.4f * u, 18.8f * u, strokePaint);
        } else if ("shapes".equals(name)) {
            // Three independent filled shapes: a triangle from the path, a circle and a rounded
            // square, drawn one after another with no overlap.
            path.moveTo(12f * u, 3f * u);
            path.lineTo(16.6f * u, 10.6f * u);
            path.lineTo(7.4f * u, 10.6f * u);
            path.close();
            canvas.drawPath(path, fillPaint);
            canvas.drawCircle(7.4f * u, 16.6f * u, 3.6f * u, fillPaint);
            rf.set(13f * u, 13f * u, 20.2f * u, 20.2f * u);
            canvas.drawRoundRect(rf, 1.8f * u, 1.8f * u, fillPaint);
        } else if ("animations".equals(name)) {
            // Two hollow rings of growing radius lead into a filled disc, all centered on the line
            // y = 12.
            strokePaint.setStrokeWidth(u * 1.8f);
            canvas.drawCircle(6.2f * u, 12f * u, 2.2f * u, strokePaint);
            canvas.drawCircle(10.6f * u, 12f * u, 3.4f * u, strokePaint);
            canvas.drawCircle(16.2f * u, 12f * u, 4.9f * u, fillPaint);
        } else if ("emoji".equals(name)) {
            path.setFillType(Path.FillType.EVEN_ODD);
            // The face disc minus two eye holes and a mouth hole under even-odd filling.
            path.addCircle(12f * u, 12f * u, 9.2f * u, Path.Direction.CW);
            path.addCircle(8.8f * u, 9.6f * u, 1.45f * u, Path.Direction.CCW);
            path.addCircle(15.2f * u, 9.6f * u, 1.45f * u, Path.Direction.CCW);
            Path smile = new Path();
            rf.set(7.6f * u, 11.4f * u, 16.4f * u, 17.2f * u);
            // Android measures angles clockwise from the positive x axis with y pointing down, so
            // 10 to 170 degrees runs along the lower half of the oval; close adds the chord,
            // making a closed half-moon hole.
            smile.addArc(rf, 10f, 160f);
            smile.close();
            path.addPath(smile);
            canvas.drawPath(path, fillPaint);
        } else if ("keyboard".equals(name) || "key".equals(name)) {
            path.setFillType(Path.FillType.EVEN_ODD);
            rf.set(2.2f * u, 5.2f * u, 21.8f * u, 18.8f * u);
            path.addRoundRect(rf, 2.8f * u, 2.8f * u, Path.Direction.CW);
            // Five column starts times two rows cut ten key holes, each 1.8 units square, at y 7.6
            // to 9.4 and 10.6 to 12.4.
            float[] starts = new float[]{5f, 8.2f, 11.4f, 14.6f, 17.8f};
            for (int i = 0; i < starts.length; i++) {
                rf.set(starts[i] * u, 7.6f * u, (starts[i] + 1.8f) * u, 9.4f * u);
                path.addRoundRect(rf, 0.5f * u, 0.5f * u, Path.Direction.CCW);
                rf.set(starts[i] * u, 10.6f * u, (starts[i] + 1.8f) * u, 12.4f * u);
                path.addRoundRect(rf, 0.5f * u, 0.5f * u, Path.Direction.CCW);
            }
            // A wider slot below the key rows, also cut out by the even-odd rule.
            rf.set(7.5f * u, 14.4f * u, 16.5f * u, 16.4f * u);
            path.addRoundRect(rf, 0.8f * u, 0.8f * u, Path.Direction.CCW);
            canvas.drawPath(path, fillPaint);
        } else if ("size".equals(name)) {
            // A rounded bar with notches cut down from its top edge; the notches sit between x 6.2
            // and 17.9, clear of the 2.4-unit corner radius.
            path.setFillType(Path.FillType.EVEN_ODD);
            rf.set(2.2f * u, 6.8f * u, 21.8f * u, 17.2f * u);
            path.addRoundRect(rf, 2.4f * u, 2.4f * u, Path.Direction.CW);
            float[] xs = new float[]{6.2f, 9.6f, 13f, 16.4f};
            for (int i = 0; i < xs.length; i++) {
                // Even indices get long notches and odd ones short: i = 0 gives 4.4 units, i = 1
                // gives 3, and so on.
                float hh = i % 2 == 0 ? 4.4f : 3f;
                rf.set(xs[i] * u, 6.8f * u, (xs[i] + 1.5f) * u, (6.8f + hh) * u);
                path.addRect(rf, Path.Direction.CCW);
            }
            canvas.drawPath(path, fillPaint);
        } else if ("layout".equals(name)) {
            // Two arrows pointing in opposite directions, each drawn as a shaft line plus two head
            // lines meeting at its tip.
            strokePaint.setStrokeWidth(u * 2.4f);
            canvas.drawLine(5.5f * u, 8.8f * u, 18.5f * u, 8.8f * u, strokePaint);
            canvas.drawLine(15f * u, 5.4f * u, 18.5f * u, 8.8f * u, strokePaint);
            canvas.drawLine(15f * u, 12.2f * u, 18.5f * u, 8.8f * u, strokePaint);
            canvas.drawLine(18.5f * u, 15.6f * u, 5.5f * u, 15.6f * u, strokePaint);
            canvas.drawLine(9f * u, 12.2f * u, 5.5f * u, 15.6f * u, strokePaint);
            canvas.drawLine(9f * u, 19f * u, 5.5f * u, 15.6f * u, strokePaint);
        } else if ("toolbar".equals(name) || "grid".equals(name)) {
            // Grid and toolbar share a branch but draw different shapes: four 6.6-unit tiles with
            // a 2.8-unit gap, versus one wide bar above three dots.
            if ("grid".equals(name)) {
                rf.set(4f * u, 4f * u, 10.6f * u, 10.6f * u); canvas.drawRoundRect(rf, 2f * u, 2f * u, fillPaint);
                rf.set(13.4f * u, 4f * u, 20f * u, 10.6f * u); canvas.drawRoundRect(rf, 2f * u, 2f * u, fillPaint);
                rf.set(4f * u, 13.4f * u, 10.6f * u, 20f * u); canvas.drawRoundRect(rf, 2f * u, 2f * u, fillPaint);
                rf.set(13.4f * u, 13.4f * u, 20f * u, 20f * u); canvas.drawRoundRect(rf, 2f * u, 2f * u, fillPaint);
            } else {
                rf.set(3.2f * u, 5.2f * u, 20.8f * u, 10f * u); canvas.drawRoundRect(rf, 2.4f * u, 2.4f * u, fillPaint);
                canvas.drawCircle(6.2f * u, 15.6f * u, 2.1f * u, fillPaint);
                canvas.drawCircle(12f * u, 15.6f * u, 2.1f * u, fillPaint);
                canvas.drawCircle(17.8f * u, 15.6f * u, 2.1f * u, fillPaint);
            }
        } else if ("languages".equals(name)) {
            // An outer ring, a narrower oval for the meridian and two horizontal lines, all
            // stroked at 2 units.
            strokePaint.setStrokeWidth(u * 2f);
            canvas.drawCircle(12f * u, 12f * u, 8.6f * u, strokePaint);
            rf.set(8f * u, 3.4f * u, 16f * u, 20.6f * u); canvas.drawOval(rf, strokePaint);
            canvas.drawLine(3.8f * u, 9.2f * u, 20.2f * u, 9.2f * u, strokePaint);
            canvas.drawLine(3.8f * u, 14.8f * u, 20.2f * u, 14.8f * u, strokePaint);
        } else if ("gestures".equals(name)) {
            strokePaint.setStrokeWidth(u * 2.4f);
            // One open stroke made of two cubic segments; the path is never closed, so no line
            // joins its ends.
            path.moveTo(4.2f * u, 17.5f * u);
            path.cubicTo(7.5f * u, 6f * u, 11.5f * u, 18f * u, 15f * u, 9f * u);
            path.cubicTo(16.8f * u, 5.2f * u, 19.2f * u, 8f * u, 19.8f * u, 12.2f * u);
            canvas.drawPath(path, strokePaint);
        } else if ("suggestions".equals(name) || "shortcut".equals(name)) {
            if ("shortcut".equals(name)) {
                // The shortcut icon is a filled six-point polygon; the suggestions icon in the
                // else draws an A shape plus a check mark from strokes.
                path.moveTo(13.4f * u, 2.8f * u); path.lineTo(5.6f * u, 13.2f * u); path.lineTo(11.4f * u, 13.2f * u);
                path.lineTo(10f * u, 21.2f * u); path.lineTo(18.6f * u, 10.4f * u); path.lineTo(12.6f * u, 10.4f * u);
                path.close(); canvas.drawPath(path, fillPaint);
            } else {
                strokePaint.setStrokeWidth(u * 2.3f);
                canvas.drawLine(4.5f * u, 14f * u, 8.4f * u, 4.6f * u, strokePaint);
                canvas.drawLine(12.3f * u, 14f * u, 8.4f * u, 4.6f * u, strokePaint);
                canvas.drawLine(5.8f * u, 10.8f * u, 11f * u, 10.8f * u, strokePaint);
                canvas.drawLine(11.6f * u, 16.8f * u, 14.5f * u, 19.6f * u, strokePaint);
                canvas.drawLine(14.5f * u, 19.6f * u, 20.5f * u, 12.6f * u, strokePaint);
            }
        } else if ("clipboard".equals(name)) {
            // The clip rectangle (y 2.6 to 6.4) overlaps the top of the board (from 4.6), so
            // even-odd filling paints the clip above 4.6 and cuts the overlapping band, leaving a
            // gap between clip and board. The two text bars are holes.
            path.setFillType(Path.FillType.EVEN_ODD);
            rf.set(4.5f * u, 4.6f * u, 19.5f * u, 20.6f * u);
            path.addRoundRect(rf, 2.4f * u, 2.4f * u, Path.Direction.CW);
            rf.set(8.6f * u, 2.6f * u, 15.4f * u, 6.4f * u);
            path.addRoundRect(rf, 1.8f * u, 1.8f * u, Path.Direction.CW);
            rf.set(7.8f * u, 9.6f * u, 16.2f * u, 11.4f * u);
            path.addRoundRect(rf, 0.9f * u, 0.9f * u, Path.Direction.CCW);
            rf.set(7.8f * u, 13.4f * u, 14.2f * u, 15.2f * u);
            path.addRoundRect(rf, 0.9f * u, 0.9f * u, Path.Direction.CCW);
            canvas.drawPath(path, fillPaint);
        } else if ("feedback".equals(name) || "sound".equals(name)) {
            // Five filled bars, mirrored about x = 12, with the tallest in the middle and shorter
            // ones toward each side.
            rf.set(8f * u, 4f * u, 16f * u, 20f * u); canvas.drawRoundRect(rf, 2.2f * u, 2.2f * u, fillPaint);
            rf.set(4.6f * u, 6.8f * u, 6.6f * u, 17.2f * u); canvas.drawRoundRect(rf, 1f * u, 1f * u, fillPaint);
            rf.set(17.4f * u, 6.8f * u, 19.4f * u, 17.2f * u); canvas.drawRoundRect(rf, 1f * u, 1f * u, fillPaint);
            rf.set(1.8f * u, 9.2f * u, 3.6f * u, 14.8f * u); canvas.drawRoundRect(rf, 0.9f * u, 0.9f * u, fillPaint);
            rf.set(20.4f * u, 9.2f * u, 22.2f * u, 14.8f * u); canvas.drawRoundRect(rf, 0.9f * u, 0.9f * u, fillPaint);
        } else if ("dictionary".equals(name)) {
            // Two closed subpaths form the two pages, separated by a 1.6-unit gap between x 11.2
            // and 12.8.
            path.moveTo(11.2f * u, 6.4f * u);
            path.cubicTo(9f * u, 4.8f * u, 5.4f * u, 4.6f * u, 3f * u, 5.6f * u);
            path.lineTo(3f * u, 18.2f * u);
            path.cubicTo(5.4f * u, 17.2f * u, 9f * u, 17.6f * u, 11.2f * u, 19.2f * u);
            path.close();
            path.moveTo(12.8f * u, 6.4f * u);
            path.cubicTo(15f * u, 4.8f * u, 18.6f * u, 4.6f * u, 21f * u, 5.6f * u);
            path.lineTo(21f * u, 18.2f * u);
            path.cubicTo(18.4f * u, 17.2f * u, 15f * u, 17.6f * u, 12.8f * u, 19.2f * u);
            path.close();
            canvas.drawPath(path, fillPaint);
        } else if ("backup".equals(name)) {
            // Set explicitly to winding, since the path field may carry even-odd from earlier use;
            // the overlapping clockwise circles and rectangle then merge into one solid shape
            // instead of cancelling each other.
            path.setFillType(Path.FillType.WINDING);
            path.addCircle(9f * u, 12f * u, 4.6f * u, Path.Direction.CW);
            path.addCircle(14f * u, 10.4f * u, 5.2f * u, Path.Direction.CW);
            path.addCircle(17.2f * u, 13.8f * u, 3.8f * u, Path.Direction.CW);
            rf.set(6.2f * u, 12.2f * u, 17.8f * u, 17.6f * u);
            path.addRoundRect(rf, 2.2f * u, 2.2f * u, Path.Direction.CW);
            Path arrow = new Path();
            arrow.moveTo(12f * u, 9.2f * u); arrow.lineTo(15.2f * u, 12.8f * u); arrow.lineTo(13.2f * u, 12.8f * u);
            arrow.lineTo(13.2f * u, 16f * u); arrow.lineTo(10.8f * u, 16f * u); arrow.lineTo(10.8f * u, 12.8f * u);
            arrow.lineTo(8.8f * u, 12.8f * u); arrow.close();
            // Path.op replaces path with the shape minus the arrow, so the arrow is carved out
            // regardless of the fill rule.
            path.op(arrow, Path.Op.DIFFERENCE);
            canvas.drawPath(path, fillPaint);
        } else if ("info".equals(name)) {
            // A disc with a dot hole and a rounded bar hole, cut out by the even-odd rule.
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addCircle(12f * u, 12f * u, 9.2f * u, Path.Direction.CW);
            path.addCircle(12f * u, 7.8f * u, 1.3f * u, Path.Direction.CCW);
            rf.set(10.8f * u, 10.6f * u, 13.2f * u, 17.2f * u);
            path.addRoundRect(rf, 1.2f * u, 1.2f * u, Path.Direction.CCW);
            canvas.drawPath(path, fillPaint);
        } else if ("back".equals(name)) {
            strokePaint.setStrokeWidth(u * 2.4f);
            // A horizontal shaft plus two head lines meeting at (5.5, 12), so the arrow points
            // left.
            canvas.drawLine(19f * u, 12f * u, 5.5f * u, 12f * u, strokePaint);
            canvas.drawLine(11.4f * u, 6.2f * u, 5.5f * u, 12f * u, strokePaint);
            canvas.drawLine(11.4f * u, 17.8f * u, 5.5f * u, 12f * u, strokePaint);
        } else if ("chevron".equals(name)) {
            strokePaint.setStrokeWidth(u * 2.3f);
            // Two strokes meeting at (14.8, 12), giving a right-pointing angle.
            canvas.drawLine(9.2f * u, 6.8f * u, 14.8f * u, 12f * u, strokePaint);
            canvas.drawLine(14.8f * u, 12f * u, 9.2f * u, 17.2f * u, strokePaint);
        } else if ("check".equals(name)) {
            strokePaint.setStrokeWidth(u * 2.6f);
            canvas.drawLine(5f * u, 12.4f * u, 9.8f * u, 17.2f * u, strokePaint);
            canvas.drawLine(9.8f * u, 17.2f * u, 19.2f * u, 7.2f * u, strokePaint);
        } else if ("add".equals(name)) {
            strokePaint.setStrokeWidth(u * 2.5f);
            canvas.drawLine(12f * u, 5.2f * u, 12f * u, 18.8f * u, strokePaint);
            canvas.drawLine(5.2f * u, 12f * u, 18.8f * u, 12f * u, strokePaint);
        } else if ("close".equals(name)) {
            strokePaint.setStrokeWidth(u * 2.4f);
            canvas.drawLine(6.4f * u, 6.4f * u, 17.6f * u, 17.6f * u, strokePaint);
            canvas.drawLine(17.6f * u, 6.4f * u, 6.4f * u, 17.6f * u, strokePaint);
        } else if ("sparkles".equals(name) || "ai_rewrite".equals(name)) {
            // Both the sparkles and ai_rewrite names draw one large star and one small star toward
            // the upper right.
            drawFourPointStar(canvas, 10.2f * u, 12.2f * u, 7.6f * u, 2.3f * u);
            drawFourPointStar(canvas, 18.4f * u, 6.6f * u, 3.6f * u, 1.1f * u);
        } else if ("translate".equals(name)) {
            strokePaint.setStrokeWidth(u * 2.1f);
            canvas.drawLine(4f * u, 7.2f * u, 12.2f * u, 7.2f * u, strokePaint);
            canvas.drawLine(8.1f * u, 4.4f * u, 8.1f * u, 7.2f * u, strokePaint);
            // A quadratic curve stands in for the curved stroke of the left glyph; the path is
            // stroked, not filled, so it stays open.
            path.moveTo(10.8f * u, 7.2f * u); path.quadTo(9.4f * u, 13f * u, 4.6f * u, 15.8f * u);
            canvas.drawPath(path, strokePaint);
            canvas.drawLine(6f * u, 10.4f * u, 10.8f * u, 14.8f * u, strokePaint);
            canvas.drawLine(13.2f * u, 19.2f * u, 16.4f * u, 11.2f * u, strokePaint);
            canvas.drawLine(19.6f * u, 19.2f * u, 16.4f * u, 11.2f * u, strokePaint);
            canvas.drawLine(14.5f * u, 16.5f * u, 18.3f * u, 16.5f * u, strokePaint);
        } else if ("update".equals(name)) {
            strokePaint.setStrokeWidth(u * 2.4f);
            canvas.drawLine(12f * u, 4.8f * u, 12f * u, 15.2f * u, strokePaint);
            canvas.drawLine(7.6f * u, 11.2f * u, 12f * u, 15.6f * u, strokePaint);
            canvas.drawLine(16.4f * u, 11.2f * u, 12f * u, 15.6f * u, strokePaint);
            // A stroked down arrow over a filled rounded bar; the head lines end at y 15.6, just
            // past the shaft end at 15.2, so the round caps overlap.
            rf.set(4.5f * u, 17.8f * u, 19.5f * u, 20f * u); canvas.drawRoundRect(rf, 1.1f * u, 1.1f * u, fillPaint);
        } else if ("edit".equals(name)) {
            path.moveTo(4.2f * u, 16.6f * u); path.lineTo(15.6f * u, 5.2f * u); path.lineTo(18.8f * u, 8.4f * u);
            path.lineTo(7.4f * u, 19.8f * u); path.lineTo(4f * u, 20f * u); path.close(); canvas.drawPath(path, fillPaint);
        } else if ("reset".equals(name) || "history".equals(name)) {
            strokePaint.setStrokeWidth(u * 2.3f);
            // Starts at -55 degrees and sweeps 285 clockwise, ending at 230, which leaves a
            // 75-degree gap at the upper left, where the two short lines form the arrow head.
            rf.set(4.8f * u, 4.8f * u, 19.2f * u, 19.2f * u); canvas.drawArc(rf, -55f, 285f, false, strokePaint);
            canvas.drawLine(5.4f * u, 9.2f * u, 5.6f * u, 4.6f * u, strokePaint);
            canvas.drawLine(5.4f * u, 9.2f * u, 10f * u, 9.2f * u, strokePaint);
        } else if ("share".equals(name)) {
            strokePaint.setStrokeWidth(u * 2f);
            // Only the connector lines use this 2-unit stroke width; the three nodes are filled
            // discs.
            canvas.drawCircle(17.2f * u, 6.2f * u, 2.5f * u, fillPaint);
            canvas.drawCircle(6.8f * u, 12f * u, 2.5f * u, fillPaint);
            canvas.drawCircle(17.2f * u, 17.8f * u, 2.5f * u, fillPaint);
            canvas.drawLine(9f * u, 10.8f * u, 15f * u, 7.4f * u, strokePaint);
            canvas.drawLine(9f * u, 13.2f * u, 15f * u, 16.6f * u, strokePaint);
        } else if ("trash".equals(name)) {
            // Body, lid bar and handle are separate filled rounded rectangles stacked from bottom
            // to top.
            rf.set(6f * u, 7.8f * u, 18f * u, 20.2f * u); canvas.drawRoundRect(rf, 2f * u, 2f * u, fillPaint);
            rf.set(4.2f * u, 5.2f * u, 19.8f * u, 7f * u); canvas.drawRoundRect(rf, 0.9f * u, 0.9f * u, fillPaint);
            rf.set(9.2f * u, 3.2f * u, 14.8f * u, 5.6f * u); canvas.drawRoundRect(rf, 1f * u, 1f * u, fillPaint);
        } else if ("tune".equals(name)) {
            strokePaint.setStrokeWidth(u * 2.1f);
            canvas.drawLine(4f * u, 7.2f * u, 20f * u, 7.2f * u, strokePaint);
            canvas.drawLine(4f * u, 12f * u, 20f * u, 12f * u, strokePaint);
            canvas.drawLine(4f * u, 16.8f * u, 20f * u, 16.8f * u, strokePaint);
            // Each knob is a filled disc drawn after its line, so it covers the stroke at a
            // different x on each of the three lines.
            canvas.drawCircle(9f * u, 7.2f * u, 2.2f * u, fillPaint);
            canvas.drawCircle(15.2f * u, 12f * u, 2.2f * u, fillPaint);
            canvas.drawCircle(10.6f * u, 16.8f * u, 2.2f * u, fillPaint);
        } else if ("mic".equals(name)) {
            rf.set(8.8f * u, 3.4f * u, 15.2f * u, 13.2f * u); canvas.drawRoundRect(rf, 3.2f * u, 3.2f * u, fillPaint);
            strokePaint.setStrokeWidth(u * 2.1f);
            // 0 to 180 degrees is the lower half of the oval in Android's clockwise angles, giving
            // a cradle under the capsule.
            rf.set(6.2f * u, 7.6f * u, 17.8f * u, 16.4f * u); canvas.drawArc(rf, 0f, 180f, false, strokePaint);
            canvas.drawLine(12f * u, 16.4f * u, 12f * u, 20.2f * u, strokePaint);
            canvas.drawLine(8.8f * u, 20.2f * u, 15.2f * u, 20.2f * u, strokePaint);
        } else if ("shield".equals(name) || "lock".equals(name)) {
            // Shield and lock share this single filled outline: straight upper sides and two
            // cubics meeting at the bottom point (12, 21.2).
            path.moveTo(12f * u, 3f * u); path.lineTo(19.2f * u, 6.2f * u); path.lineTo(19.2f * u, 12f * u);
            path.cubicTo(19.2f * u, 16.6f * u, 15.6f * u, 19.6f * u, 12f * u, 21.2f * u);
            path.cubicTo(8.4f * u, 19.6f * u, 4.8f * u, 16.6f * u, 4.8f * u, 12f * u);
            path.lineTo(4.8f * u, 6.2f * u); path.close(); canvas.drawPath(path, fillPaint);
        } else if ("power".equals(name) || "bolt".equals(name)) {
            // Power and bolt draw the same filled six-point zigzag polygon.
            path.moveTo(13.2f * u, 2.6f * u); path.lineTo(5.8f * u, 13.2f * u); path.lineTo(11.6f * u, 13.2f * u);
            path.lineTo(10.4f * u, 21.4f * u); path.lineTo(18.2f * u, 10.6f * u); path.lineTo(12.4f * u, 10.6f * u);
            path.close(); canvas.drawPath(path, fillPaint);
        } else if ("calc".equals(name)) {
            // A body outline with a display slot and six button holes in two rows of three, all
            // cut out by the even-odd rule.
            path.setFillType(Path.FillType.EVEN_ODD);
            rf.set(4.5f * u, 3f * u, 19.5f * u, 21f * u);
            path.addRoundRect(rf, 2.4f * u, 2.4f * u, Path.Direction.CW);
            rf.set(7f * u, 5.5f * u, 17f * u, 8.8f * u);
            path.addRoundRect(rf, 1f * u, 1f * u, Path.Direction.CCW);
            path.addCircle(8.5f * u, 12.2f * u, 1.3f * u, Path.Direction.CCW);
            path.addCircle(12f * u, 12.2f * u, 1.3f * u, Path.Direction.CCW);
            path.addCircle(15.5f * u, 12.2f * u, 1.3f * u, Path.Direction.CCW);
            path.addCircle(8.5f * u, 16.4f * u, 1.3f * u, Path.Direction.CCW);
            path.addCircle(12f * u, 16.4f * u, 1.3f * u, Path.Direction.CCW);
            path.addCircle(15.5f * u, 16.4f * u, 1.3f * u, Path.Direction.CCW);
            canvas.drawPath(path, fillPaint);
        } else if ("note".equals(name)) {
            // A rounded sheet with two line-shaped holes, the second shorter than the first.
            path.setFillType(Path.FillType.EVEN_ODD);
            rf.set(4.2f * u, 4.2f * u, 19.8f * u, 19.8f * u);
            path.addRoundRect(rf, 2.4f * u, 2.4f * u, Path.Direction.CW);
            rf.set(7.4f * u, 8.2f * u, 16.6f * u, 10f * u);
            path.addRoundRect(rf, 0.9f * u, 0.9f * u, Path.Direction.CCW);
            rf.set(7.4f * u, 12.2f * u, 14f * u, 14f * u);
            path.addRoundRect(rf, 0.9f * u, 0.9f * u, Path.Direction.CCW);
            canvas.drawPath(path, fillPaint);
        } else if ("pets".equals(name)) {
            // Four toe discs in an arc over one oval pad, all filled with no holes.
            canvas.drawCircle(6.4f * u, 9.2f * u, 2.1f * u, fillPaint);
            canvas.drawCircle(10f * u, 6.2f * u, 2.1f * u, fillPaint);
            canvas.drawCircle(14f * u, 6.2f * u, 2.1f * u, fillPaint);
            canvas.drawCircle(17.6f * u, 9.2f * u, 2.1f * u, fillPaint);
            rf.set(6.8f * u, 10.8f * u, 17.2f * u, 19.2f * u); canvas.drawOval(rf, fillPaint);
        } else if ("hand".equals(name)) {
            rf.set(6f * u, 5.2f * u, 18f * u, 19.8f * u);
            // A single rounded rectangle with a large 4.2-unit corner radius.
            canvas.drawRoundRect(rf, 4.2f * u, 4.2f * u, fillPaint);
        } else if ("wifi".equals(name)) {
            strokePaint.setStrokeWidth(u * 2.2f);
            // Each arc starts at 225 and sweeps 90 degrees, passing through 270, which points
            // straight up on Android, so both arcs open upward above the dot.
            rf.set(3.5f * u, 6f * u, 20.5f * u, 23f * u); canvas.drawArc(rf, 225f, 90f, false, strokePaint);
            rf.set(7.2f * u, 9.8f * u, 16.8f * u, 19.4f * u); canvas.drawArc(rf, 225f, 90f, false, strokePaint);
            canvas.drawCircle(12f * u, 17.8f * u, 1.6f * u, fillPaint);
        } else {
            // Fallback for every name not matched above, including "settings", "long_press" and
            // the null default.
            path.setFillType(Path.FillType.EVEN_ODD);
            for (int i = 0; i <= 120; i++) {
                double t = (Math.PI * 2.0 * i) / 120.0;
                // Scaling cos(6t) by 2.2 and clamping to -1..1 flattens the six lobes. Example: at
                // t = 0, 2.2 clamps to 1, giving r = 9.6 units; at a trough r = 5.7 units.
                float petal = (float) Math.max(-1.0, Math.min(1.0, Math.cos(6.0 * t) * 2.2));
                float r = (7.65f + petal * 1.95f) * u;
                float x = 12f * u + (float) Math.cos(t) * r;
                float y = 12f * u + (float) Math.sin(t) * r;
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close();
            // The center circle sits inside the smallest radius of 5.7, so even-odd filling always
            // cuts it out as a round hole.
            path.addCircle(12f * u, 12f * u, 3.45f * u, Path.Direction.CCW);
            canvas.drawPath(path, fillPaint);
        }
        // Undoes the translation from the top of draw; every branch reaches this line.
        canvas.restore();
    }

    /**
     * Builds a four-pointed star whose tips are outer units from the center along each axis. Each
     * side is a quadratic curve bent toward the center, so the sides are concave. A new Path is
     * made on each call rather than using the shared path field, which the calling branch may
     * still be using.
     */
    private void drawFourPointStar(@NonNull Canvas canvas, float cx, float cy, float outer, float inner) {
        Path p = new Path();
        p.moveTo(cx, cy - outer);
        // The control point sits 0.4 × inner along the diagonal. Example: for the large sparkle,
        // inner 2.3 gives an offset of 0.92 units from the center.
        p.quadTo(cx + inner * 0.4f, cy - inner * 0.4f, cx + outer, cy);
        p.quadTo(cx + inner * 0.4f, cy + inner * 0.4f, cx, cy + outer);
        p.quadTo(cx - inner * 0.4f, cy + inner * 0.4f, cx - outer, cy);
        p.quadTo(cx - inner * 0.4f, cy - inner * 0.4f, cx, cy - outer);
        p.close();
        canvas.drawPath(p, fillPaint);
    }

    @Override
    public void setAlpha(int alpha) { drawableAlpha = alpha; strokePaint.setAlpha(alpha); fillPaint.setAlpha(alpha); }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) { strokePaint.setColorFilter(colorFilter); fillPaint.setColorFilter(colorFilter); }

    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    /**
     * setColor also overwrites each paint's alpha, so the combined alpha is applied after it;
     * invalidateSelf then asks the host to redraw with the new color.
     */
    public void setTintColor(int c) {
        tintColor = c;
        strokePaint.setColor(c);
        fillPaint.setColor(c);
        // Integer scaling of the color alpha by the drawable alpha. Example: color alpha 128 with
        // drawableAlpha 128 gives 16384 / 255 = 64; with drawableAlpha 255 the color alpha is kept
        // as is.
        int a = Color.alpha(c) * drawableAlpha / 255;
        strokePaint.setAlpha(a);
        fillPaint.setAlpha(a);
        invalidateSelf();
    }
    /**
     * Returns the last color passed to the constructor or to setTintColor, with its original
     * alpha, not the alpha scaled by drawableAlpha.
     */
    public int getTintColor() { return tintColor; }
}
