/*
 * Fills one shape outline in a single colour: each bounds change rebuilds a cached path from the
 * largest square centred in the bounds via BarShapes.build, and draw only fills that path, so
 * nothing shows until bounds are set.
 */
package com.example.materialkeyboard

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** Single-colour drawable of the chosen BarShapes outline, fitted as a
 *  centred square into the bounds. */
class BadgeDrawable(
    private val color: Int,
    private val shape: Int,
) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = this@BadgeDrawable.color }
    private val path = Path()
    private val rc = RectF()

    override fun onBoundsChange(b: Rect) {
        // BarShapes.build adds to the path rather than replacing it, so clearing first stops old
        // outlines piling up.
        path.rewind()
        // For 100x60 bounds, s is 60, giving a 60x60 square centred in the bounds.
        val s = minOf(b.width(), b.height()).toFloat()
        rc.set(b.exactCenterX() - s / 2, b.exactCenterY() - s / 2,
               b.exactCenterX() + s / 2, b.exactCenterY() + s / 2)
        BarShapes.build(path, rc, shape)
    }

    override fun draw(c: Canvas) { c.drawPath(path, p) }
    /**
     * Alpha and the colour filter act on the paint alone, so they apply without rebuilding the
     * path.
     */
    override fun setAlpha(a: Int) { p.alpha = a }
    override fun setColorFilter(f: ColorFilter?) { p.colorFilter = f }
    @Suppress("DEPRECATION")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
