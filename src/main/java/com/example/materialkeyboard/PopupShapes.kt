package com.example.materialkeyboard

import android.graphics.Path
import android.graphics.RectF
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

// ======================================================================
//  Formas dos botões do popup.
// ======================================================================

object PopupShapes {
    /** Nomes das formas, indexados pelo id. */
    val NAMES = listOf("Arredondado", "Círculo", "Quadrado", "Pílula",
        "Cookie", "Flor", "Selo")
    /** Primeiro id das formas "emblema", desenhadas por [badge]. */
    const val FIRST_BADGE = 4

    /** Contorno ondulado: a distância do centro varia com o cosseno de
     *  `lobes * t` (depth 0..1). Com petal, os lobos ficam arredondados. */
    fun scallop(p: Path, rc: RectF, lobes: Int, depth: Float, petal: Boolean) {
        val cx = rc.centerX(); val cy = rc.centerY()
        val rx = rc.width() / 2f; val ry = rc.height() / 2f
        val samples = 240
        // The range is inclusive, so 241 points are drawn. The last point repeats the first,
        // closing the outline.
        for (i in 0..samples) {
            val t = 2.0 * Math.PI * i / samples
            // For the plain scallop, w runs from -1 to 1, so k runs from 1 - depth to 1. With
            // depth 0.13, the radius swings between 87% and 100%.
            val w = cos(lobes * t).toFloat()
            val k = if (petal) {
                // Flor: dentes arredondados, unidos por concavidade macia.
                val m = (w + 1f) / 2f
                // m runs from 0 to 1, and raising it to the power 0.6 lifts values near the peaks.
                // This gives the flatter, rounded petal tips.
                1f - (1f - m.toDouble().pow(0.6).toFloat()) * depth
            } else 1f - (1f - w) * depth / 2f
            // The angle is shifted by a quarter turn so the first lobe peak sits at the top.
            val a = t - Math.PI / 2.0
            val px = (rx * k * cos(a)).toFloat() + cx
            val py = (ry * k * sin(a)).toFloat() + cy
            if (i == 0) p.moveTo(px, py) else p.lineTo(px, py)
        }
        p.close()
    }

    fun badge(p: Path, rc: RectF, id: Int) = when (id) {
        4 -> scallop(p, rc, 9, 0.13f, false)   // Cookie
        5 -> scallop(p, rc, 6, 0.30f, true)    // Flor
        else -> scallop(p, rc, 12, 0.09f, false) // Selo
    }

    /**
     * Ids 0, 7 and above, and negative ids all get the default rounded square with 32% corners.
     */
    fun build(p: Path, rc: RectF, d: Float, id: Int) {
        val m = minOf(rc.width(), rc.height())
        when {
            id == 1 -> p.addOval(rc, Path.Direction.CW)
            id == 2 -> p.addRoundRect(rc, 8f * d, 8f * d, Path.Direction.CW)
            id == 3 -> p.addRoundRect(rc, m / 2f, m / 2f, Path.Direction.CW)
            // This range starts at FIRST_BADGE and ends at the size of NAMES, so it covers only
            // Cookie, Flor and Selo.
            id in 4 until 7 -> badge(p, rc, id)
            else -> p.addRoundRect(rc, m * 0.32f, m * 0.32f, Path.Direction.CW)
        }
    }
}
