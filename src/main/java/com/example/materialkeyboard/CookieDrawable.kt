/*
 * Fills a soft, lobed circle with one solid color. The outline is built into a cached path
 * whenever the bounds change, and draw only fills that path. Alpha and color filter changes go to
 * the same paint, so they affect the next draw.
 */
package com.example.materialkeyboard

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.sin

/** Formato de "cookie macio": círculo com lobos suaves. */
class CookieDrawable(private val color: Int, private val lobes: Int = 8) : Drawable() {
    /**
     * The labeled this is needed because inside apply, a plain color would refer to the Paint's
     * own color property.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = this@CookieDrawable.color }
    private val path = Path()

    override fun onBoundsChange(bounds: Rect) {
        path.rewind()
        val cx = bounds.exactCenterX()
        val cy = bounds.exactCenterY()
        // Uses half the shorter side so the shape fits inside non-square bounds.
        val r = minOf(bounds.width(), bounds.height()) / 2f
        val steps = 180
        // Goes from 0 to steps inclusive, so the last point lands back on the first. The radius
        // then swings between 0.82r and r: with r = 50 it runs from 41 to 50.
        for (i in 0..steps) {
            val a = 2 * Math.PI * i / steps
            // raio modulado suavemente -> bolhas redondas (cookie), não estrela dura
            val rr = r * (0.91f + 0.09f * kotlin.math.cos(lobes * a).toFloat())
            val x = cx + rr * cos(a).toFloat()
            val y = cy + rr * sin(a).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
    }

    override fun draw(c: Canvas) {
        c.drawPath(path, p)
    }

    override fun setAlpha(a: Int) { p.alpha = a }
    override fun setColorFilter(f: ColorFilter?) { p.colorFilter = f }
    @Suppress("DEPRECATION")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
