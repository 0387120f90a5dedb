/*
 * Draws one choice of the shape picker: each onDraw centers a square inset by 8 dp, has
 * PopupShapes.build trace the shape id into a reused Path, fills it with on when selected or off
 * otherwise, then strokes a 2 dp outline in off over the selected one.
 */
package com.example.materialkeyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

// ======================================================================
//  Seletor visual de formato: desenha a forma
// ======================================================================

/** Uma forma do seletor, desenhada por PopupShapes. */
class PopupShapeTile(ctx: Context, private val id: Int, private val sel: Boolean,
                     private val on: Int, private val off: Int) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val bounds = RectF()
    override fun onDraw(c: Canvas) {
        val d = resources.displayMetrics.density
        // Example: a 48×40 px view at density 2 gives s = 40 − 16 = 24, so bounds span 12..36 by
        // 8..32.
        val s = minOf(width, height) - 8 * d
        bounds.set((width - s) / 2f, (height - s) / 2f, (width + s) / 2f, (height + s) / 2f)
        // build appends to the path, so without rewind each redraw would add another copy.
        path.rewind()
        PopupShapes.build(path, bounds, d, id)
        paint.style = Paint.Style.FILL
        paint.color = if (sel) on else off
        c.drawPath(path, paint)
        if (sel) { // contorno para destacar a forma escolhida
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f * d
            paint.color = off
            c.drawPath(path, paint)
        }
    }
}
