package com.example.materialkeyboard

import android.graphics.Path
import android.graphics.RectF

/**
 * Toolbar button-badge shapes, selected by id.
 */
object BarShapes {
    /** Display names, indexed by shape id. */
    val NAMES = listOf("Cookie", "Flor", "Círculo", "Squircle", "Quadrado", "Selo")

    /**
     * Outline for [id] fitted to [rc], added to [p]: 0 cookie, 1 flower,
     * 2 circle, 3 squircle, 4 rounded square, 5 seal. Unknown ids fall back
     * to the cookie.
     */
    fun build(p: Path, rc: RectF, id: Int) {
        // Radii scale with the shorter side. At 100 px the squircle uses 36 and the rounded square
        // 18.
        val m = minOf(rc.width(), rc.height())
        // Ids 0..5 match NAMES. Any other id, including negatives, draws the cookie.
        when (id) {
            1 -> PopupShapes.scallop(p, rc, 6, 0.3f, true) // flower
            2 -> p.addOval(rc, Path.Direction.CW)            // circle
            3 -> p.addRoundRect(rc, m * 0.36f, m * 0.36f, Path.Direction.CW)   // squircle
            4 -> p.addRoundRect(rc, m * 0.18f, m * 0.18f, Path.Direction.CW)   // rounded square
            5 -> PopupShapes.scallop(p, rc, 12, 0.09f, false)    // seal
            else -> PopupShapes.scallop(p, rc, 8, 0.18f, false)       // cookie
        }
    }
}
