/*
 * Turns a key's rectangle and a shape index into a Path outline. build caps the corner radius and
 * then works in one of three ways: it adds a rounded rectangle itself, or it hands off to organic,
 * which samples a superellipse with an optional lobed wave, or to poly, which rounds the corners
 * of a point list. Sizes derive from the shorter side m. Outlines are appended to the caller's
 * Path, which is never reset here.
 */
package com.example.materialkeyboard

import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin

/**
 * Geometry for the selectable key shapes.
 *
 * `build(p, r, radius, shape)` outlines `r` into `p` using shape index `shape`;
 * `radius` is the key's corner radius, capped at half the shorter side.
 * [NAMES] holds the display name of each shape index.
 */
object KeyShapes {

    val NAMES = listOf(
        "Arredondada", "Pílula", "Squircle", "Chanfrada",
        "Hexágono", "Cookie", "Folha", "Ingresso", "Inclinada", "Flor",
    )

    /**
     * Closed superellipse inscribed in `r`: x = a·sign(cos θ)|cos θ|^(2/n),
     * y = b·sign(sin θ)|sin θ|^(2/n). Larger `n` gives squarer sides.
     *
     * `lobes`/`amp`: radial wave k = 1 − amp·(1 − cos(2π·lobes·s/L))/2, where s is
     * the arc length along the outline and L its total length; 0 lobes or no
     * amplitude leaves the plain superellipse.
     */
    private fun organic(p: Path, r: RectF, lobes: Int, amp: Float, n: Float) {
        val cx = r.centerX(); val cy = r.centerY()
        val a = r.width() / 2f; val b = r.height() / 2f
        val SEG = 240
        val bx = FloatArray(SEG + 1); val by = FloatArray(SEG + 1); val cum = FloatArray(SEG + 1)
        // With n = 4, e = 0.5, so at θ = 45° a point sits at 0.707^0.5 ≈ 0.84 of the half-width,
        // where an ellipse would give 0.707.
        val e = 2.0 / n
        for (i in 0..SEG) {
            val t = i * 2 * PI / SEG
            val cT = cos(t); val sT = sin(t)
            bx[i] = (a * sign(cT) * abs(cT).pow(e)).toFloat()
            by[i] = (b * sign(sT) * abs(sT).pow(e)).toFloat()
            // Arc length is measured on the unwaved curve, so lobes are spaced by distance along
            // the edge rather than by angle.
            if (i > 0) cum[i] = cum[i - 1] + hypot(bx[i] - bx[i - 1], by[i] - by[i - 1])
        }
        val perim = cum[SEG].coerceAtLeast(1f)
        for (i in 0..SEG) {
            // Because lobes is whole and cum[SEG] equals perim, the last sample returns to k = 1
            // and the outline closes without a seam. With amp 0.05 the dips reach 95% of the
            // radius.
            val k = if (lobes <= 0 || amp <= 0f) 1f
                    else 1f - (1f - cos(2.0 * PI * lobes * cum[i] / perim).toFloat()) * amp / 2f
            val x = cx + bx[i] * k; val y = cy + by[i] * k
            if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        p.close()
    }

    /** Polygon through `pts` with each corner rounded (quadTo through the vertex). */
    private fun poly(p: Path, pts: List<PointF>, rad: Float) {
        val n = pts.size
        for (i in 0 until n) {
            val v = pts[i]
            val pv = pts[(i - 1 + n) % n]
            val nx = pts[(i + 1) % n]
            // The floor avoids dividing by zero when neighbouring points coincide.
            val l1 = hypot(pv.x - v.x, pv.y - v.y).coerceAtLeast(0.01f)
            val l2 = hypot(nx.x - v.x, nx.y - v.y).coerceAtLeast(0.01f)
            // Rounding spans at most half of either adjacent edge, so arcs from neighbouring
            // corners never cross.
            val rr = min(rad, min(l1, l2) / 2f)
            val ax = v.x + (pv.x - v.x) * rr / l1; val ay = v.y + (pv.y - v.y) * rr / l1
            val bx = v.x + (nx.x - v.x) * rr / l2; val by = v.y + (nx.y - v.y) * rr / l2
            // lineTo draws the straight part of each edge, and close supplies the final edge back
            // to the first corner.
            if (i == 0) p.moveTo(ax, ay) else p.lineTo(ax, ay)
            p.quadTo(v.x, v.y, bx, by)
        }
        p.close()
    }

    fun build(p: Path, r: RectF, radius: Float, shape: Int) {
        val w = r.width(); val h = r.height(); val m = min(w, h)
        // A 100 × 50 key has m = 50, so any radius above 25 becomes 25.
        val rad = radius.coerceAtMost(m / 2f)
        val l = r.left; val t = r.top; val ri = r.right; val b = r.bottom; val my = r.centerY()
        // A 100 × 50 key has a ratio of 2 and counts as long.
        val long = max(w, h) / m > 1.7f
        // Approximate perimeter, used to pick the lobe count.
        val per = (w + h) * 2f * 0.9f
        // Lobe counts divide per by a lobe width. A 60 × 50 key gives per = 198, so Cookie gets
        // round(198 / 35) = 6, and Flower gets round(198 / 57.5) = 3, which is raised to its floor
        // of 5.
        when (shape) {
            // Plain rounded rect.
            0 -> p.addRoundRect(r, rad, rad, Path.Direction.CW)
            // Pill — fully rounded ends (radius = half the shorter side).
            1 -> p.addRoundRect(r, m / 2f, m / 2f, Path.Direction.CW)
            // Squircle — superellipse with n = 4.
            2 -> organic(p, r, 0, 0f, 4f)
            // Chamfered — octagon cutting all four corners.
            3 -> {
                val c = 0.3f * m
                poly(p, listOf(
                    PointF(l + c, t), PointF(ri - c, t), PointF(ri, t + c), PointF(ri, b - c),
                    PointF(ri - c, b), PointF(l + c, b), PointF(l, b - c), PointF(l, t + c),
                ), 0.55f * rad)
            }
            // Hexagon — pointed at the vertical centre of the left and right sides.
            4 -> {
                val c = min(h * 0.3f, 0.28f * w)
                poly(p, listOf(PointF(l + c, t), PointF(ri - c, t), PointF(ri, my),
                               PointF(ri - c, b), PointF(l + c, b), PointF(l, my)), rad * 0.9f)
            }
            // Cookie — many shallow scallops; long keys get a plain rounded blob instead.
            5 -> if (long) organic(p, r, 0, 0f, 3.2f)
                 else organic(p, r, Math.round(per / (0.7f * m)).coerceIn(6, 14), 0.05f, 2.8f)
            // Leaf — large radii on the top-left and bottom-right corners, small on the others.
            6 -> {
                // big equals half the shorter side, which makes those corners full quarter
                // circles.
                val big = 0.5f * m; val sm = 0.3f * rad
                p.addRoundRect(r, floatArrayOf(big, big, sm, sm, big, big, sm, sm), Path.Direction.CW)
            }
            // Ticket — rounded rect with circular notches cut from the centres of both sides.
            7 -> {
                p.addRoundRect(r, rad, rad, Path.Direction.CW)
                val cut = Path()
                // The circles are centred on the side edges, so each notch is ccr deep.
                val ccr = 0.17f * m
                cut.addCircle(l, my, ccr, Path.Direction.CW)
                cut.addCircle(ri, my, ccr, Path.Direction.CW)
                p.op(cut, Path.Op.DIFFERENCE)
            }
            // Slanted — parallelogram.
            8 -> {
                // On a 100 × 50 key s = 13, so the top edge starts 13 in from the left and the
                // bottom edge stops 13 short of the right.
                val s = 0.26f * m
                poly(p, listOf(PointF(l + s, t), PointF(ri, t), PointF(ri - s, b), PointF(l, b)), rad * 0.6f)
            }
            // Flower — fewer, deeper lobes than Cookie; long keys get a plain rounded blob instead.
            9 -> if (long) organic(p, r, 0, 0f, 3.2f)
                 else organic(p, r, Math.round(per / (1.15f * m)).coerceIn(5, 8), 0.085f, 2.4f)
            else -> p.addRoundRect(r, rad, rad, Path.Direction.CW)
        }
    }
}
