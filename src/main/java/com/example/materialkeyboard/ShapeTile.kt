/*
 * Rebuilds the shape path on every draw from the view's current size, so the preview follows
 * layout changes.
 */
package com.example.materialkeyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/** A small tile that previews a key shape, outlined when selected. */
class ShapeTile(ctx: Context, private val shape: Int, private val selected: Boolean, private val onColor: Int, private val off: Int) : View(ctx) {
    /**
     * Paint, path and rect are reused on each draw instead of being allocated every time.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val r = RectF()

    override fun onDraw(c: Canvas) {
        val d = resources.displayMetrics.density
        val inset = 4f * d
        r.set(inset, inset, width - inset, height - inset)
        path.rewind()
        // The corner radius is 12dp, scaled by the display density.
        KeyShapes.build(path, r, 12 * d, shape)
        paint.style = Paint.Style.FILL
        paint.color = if (selected) onColor else off
        c.drawPath(path, paint)
        // A selected tile gets a 2dp outline in the off colour around its on-colour fill, so the
        // border stands out.
        if (selected) { paint.style = Paint.Style.STROKE; paint.strokeWidth = 2 * d; paint.color = off; c.drawPath(path, paint) }
    }
}
