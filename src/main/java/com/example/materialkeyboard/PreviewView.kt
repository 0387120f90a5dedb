/*
 * Draws one preview swatch: an outline filled with opaque bg, stroked with faint fg and centred
 * text. shapeId picks a fixed shape or PopupShapes.badge, and otherwise shape chooses a rounded
 * rectangle or a KeyShapes outline. The fields do not trigger a redraw themselves, so callers must
 * invalidate after changing them.
 */
package com.example.materialkeyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import androidx.core.graphics.ColorUtils
import kotlin.math.min

class PreviewView(ctx: Context) : View(ctx) {
    var bg: Int = 0
    var fg: Int = 0
    var text: String = ""
    var textPx = 40f
    var shape: Int = 0
    var shapeId: Int = 0
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val path = Path()
    private val r = RectF()

    override fun onDraw(c: Canvas) {
        val d = resources.displayMetrics.density
        val w = width.toFloat(); val h = height.toFloat()
        val m = min(w, h)
        // The 1.2 dp inset matches the stroke width, so the outline stays inside the view bounds.
        r.set(1.2f * d, 1.2f * d, w - 1.2f * d, h - 1.2f * d)
        path.rewind()
        when (shapeId) {
            1 -> path.addOval(r, Path.Direction.CW)
            2 -> path.addRoundRect(r, 8f * d, 8f * d, Path.Direction.CW)
            // A radius of half the shorter side gives a pill or capsule outline.
            3 -> path.addRoundRect(r, m / 2f, m / 2f, Path.Direction.CW)
            4, 5, 6 -> PopupShapes.badge(path, r, shapeId)
            else -> if (shape == 0) path.addRoundRect(r, m * 0.32f, m * 0.32f, Path.Direction.CW)
                    else KeyShapes.build(path, r, m * 0.32f, shape)
        }
        p.style = Paint.Style.FILL
        // The fill is forced opaque whatever alpha bg has, while the stroke uses fg at alpha 50 of
        // 255.
        p.color = ColorUtils.setAlphaComponent(bg, 255)
        c.drawPath(path, p)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1.2f * d
        p.color = ColorUtils.setAlphaComponent(fg, 50)
        c.drawPath(path, p)
        tp.color = fg
        tp.textSize = textPx
        // Ascent is negative, so subtracting half of (ascent + descent) moves the baseline down
        // and centres the glyphs vertically.
        c.drawText(text, w / 2f, h / 2f - (tp.ascent() + tp.descent()) / 2f, tp)
    }
}
