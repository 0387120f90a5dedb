/*
 * Draws a looping keyboard preview from the seconds elapsed since start. onDraw lays out the keys
 * and the space bar, gives each one a delayed spring from pop, and then calls drawSwitch or
 * drawBadge for the matching mode. It then schedules the next frame. Every step reuses one Paint
 * and one RectF, so each step sets its own colour and returns a STROKE style to FILL.
 */
package com.example.materialkeyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import androidx.core.graphics.ColorUtils
import com.google.android.material.color.MaterialColors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Animated preview art drawn directly on the canvas.
 * Every mode draws a keyboard whose keys spring into place;
 *   1 = toggle – adds a switch below it that turns on and off,
 *   2 = badge  – adds a rotating scalloped badge with a check mark and a burst of dots.
 */
class KeyboardArtView(
    ctx: Context,
    private val mode: Int,
) : View(ctx) {

    /**
     * Time origin for every animation; restart rewinds it so the entrance plays again.
     */
    private var start = SystemClock.uptimeMillis()

    fun restart() { start = SystemClock.uptimeMillis(); invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val check = Path()
    private val density = resources.displayMetrics.density

    private val cKey = MaterialColors.getColor(this, com.google.android.material.R.attr.colorSurfaceContainerHighest)
    private val cKeyAlt = MaterialColors.getColor(this, com.google.android.material.R.attr.colorSecondaryContainer)
    private val cPrimary = MaterialColors.getColor(this, com.google.android.material.R.attr.colorPrimary)
    private val cOnPrimary = MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnPrimary)
    private val cTrack = MaterialColors.getColor(this, com.google.android.material.R.attr.colorOutline)

    // Key counts per row on a 10-column grid.
    private val rows = intArrayOf(10, 9, 7)

    /** Underdamped spring step response: 0 for t ≤ 0, then overshoots and settles at 1. */
    private fun pop(tRaw: Float): Float {
        // With z = 0.45 and w0 = 16, wd ≈ 14.3, and the curve peaks near 1.2 at about 0.22 s.
        // Callers clamp the result wherever overshoot would look wrong.
        if (tRaw <= 0f) return 0f
        val z = 0.45f; val w0 = 16f
        val wd = w0 * sqrt(1f - z * z)
        val e = exp(-z * w0 * tRaw)
        return 1f - e * (cos(wd * tRaw) + (z * w0 / wd) * sin(wd * tRaw))
    }

    private val measure = android.graphics.PathMeasure()
    private val seg = Path()

    override fun onDraw(c: Canvas) {
        val t = (SystemClock.uptimeMillis() - start) / 1000f
        val w = width.toFloat(); val h = height.toFloat()
        // Before layout the width is zero. Returning here also skips the frame request, so the
        // loop resumes only on the next draw.
        if (w <= 0f) return

        val kbW = min(w, 360f * density)
        val gap = 6f * density
        // Four rows (three key rows and the space bar) share 62% of the height after three gaps,
        // and each is capped at 46 dp.
        val keyH = min((h * 0.62f - 3f * gap) / 4f, 46f * density)
        val kbH = 4 * keyH + 3f * gap
        val kx = (w - kbW) / 2f
        val ky = (h - kbH) / 2f - if (mode == 0) 0f else 18f * density

        // Gentle idle bob that eases in after 1.2 s.
        val levit = sin(t * 1.7f) * 3.5f * density * (t - 1.2f).coerceIn(0f, 1f)
        val ky2 = ky + levit
        // Shadow springs in as the keyboard lands and widens with the bob.
        val appear = pop(t - 0.7f).coerceIn(0f, 1f)
        paint.color = ColorUtils.setAlphaComponent(cPrimary, (34 * appear).toInt())
        // The oval is anchored to the unbobbed ky and only its width follows levit.
        rect.set(kx + 0.14f * kbW - levit, ky + kbH + 16f * density, kx + 0.86f * kbW + levit, ky + kbH + 26f * density)
        c.drawOval(rect, paint)

        // Keys drop in with a delay growing with distance from the keyboard centre;
        // after 1.7 s a ring sweeps outward and tints and rounds the keys it passes.
        val keyW = (kbW - 9f * gap) / 10f
        var idx = 0
        for (r in rows.indices) {
            val n = rows[r]
            val offX = (10 - n) * 0.5f   // center shorter rows
            for (col in 0 until n) {
                val cx = offX + col + 0.5f
                // hero is the squared distance from the grid centre (column 5, row 1), with a row
                // weighted 1.7 columns. The top-left key gives 20.25 + 2.89 ≈ 23.1, a distance of
                // 4.81 and a delay of about 0.34 s. The middle key of row 1 starts at 0.05 s.
                val hero = (cx - 5f) * (cx - 5f) + (r - 1f) * 1.7f * ((r - 1f) * 1.7f)
                val lt = t - (0.05f + kotlin.math.sqrt(hero.toDouble()).toFloat() * 0.06f)
                val s = pop(lt).coerceAtLeast(0f)
                val a = min(1f, lt * 8f).coerceAtLeast(0f)
                val sweep = if (t <= 1.7f) 0f else {
                    // The ring radius grows 5.5 units per second and wraps at 14, about every 2.5
                    // s. sweep is 1 where the radius equals 1.2 × the key's distance and reaches 0
                    // at 1.8 units away.
                    val rr = (t - 1.7f) * 5.5f % 14f
                    (1f - abs(rr - kotlin.math.sqrt(hero.toDouble()).toFloat() * 1.2f) / 1.8f).coerceIn(0f, 1f)
                }
                val x = kx + (offX + col) * (keyW + gap)
                // Clamping s keeps the overshoot from pushing the key below its row. The overshoot
                // shows as size instead, since swell uses the unclamped s.
                val y = ky2 + r * (gap + keyH) - (1f - s.coerceAtMost(1f)) * 26f * density
                // Keys under the ring swell slightly.
                val swell = s * (1f + 0.12f * sweep)
                val cxk = x + keyW / 2f; val cyk = y + keyH / 2f
                rect.set(cxk - keyW / 2f * swell, cyk - keyH / 2f * swell, cxk + keyW / 2f * swell, cyk + keyH / 2f * swell)
                val base = if (idx % 7 == 3) cKeyAlt else cKey
                paint.color = ColorUtils.setAlphaComponent(
                    ColorUtils.blendARGB(base, cPrimary, 0.85f * sweep), (255 * a).toInt())
                // The corner radius goes from a full pill at sweep 0 to 65% of that at sweep 1.
                val rad = keyH / 2f * (1f - 0.35f * sweep)
                c.drawRoundRect(rect, rad, rad, paint)
                idx++
            }
        }
        // Space bar
        run {
            // The space bar enters at 0.55 s and fades in over 1/7 s. It grows from the view's
            // centre with an unclamped s, so it briefly overshoots its full 62% width.
            val lt = t - 0.55f
            val s = pop(lt).coerceAtLeast(0f)
            val a = min(1f, 7f * lt).coerceAtLeast(0f)
            val y = ky2 + 3f * (gap + keyH) - (1f - s.coerceAtMost(1f)) * 26f * density
            val sw = kbW * 0.62f
            val cxs = w / 2f; val cys = y + keyH / 2f
            rect.set(cxs - sw / 2f * s, cys - keyH / 2f * s, cxs + sw / 2f * s, cys + keyH / 2f * s)
            paint.color = ColorUtils.setAlphaComponent(cKey, (255 * a).toInt())
            c.drawRoundRect(rect, keyH / 2f, keyH / 2f, paint)
        }

        // Mode extras sit below the keyboard's resting position and don't follow the bob.
        val under = ky + kbH + 34f * density
        when (mode) {
            1 -> drawSwitch(c, w / 2f, under + 20f * density, t)
            2 -> drawBadge(c, w / 2f, under + 20f * density, t)
        }

        // Requests the next frame unconditionally, so drawing continues for as long as the view
        // keeps being drawn.
        postInvalidateOnAnimation()
    }

    /** Switch that springs on, stays on, then springs off again every 4 s; pulses a ring while off. */
    private fun drawSwitch(c: Canvas, cx: Float, cy: Float, t: Float) {
        // In each 4 s cycle p springs on from 1 s and back off from 3.4 s. At 3.4 s, pop(2.4) and
        // 1 − pop(0) are both about 1, so the switch does not jump.
        val cyc = t % 4f
        val p = (if (cyc >= 3.4f) 1f - pop(cyc - 3.4f) else pop(cyc - 1f)).coerceIn(0f, 1f)
        val enter = pop(t - 0.9f).coerceIn(0f, 1.2f)
        val tw = 76f * density
        val th = 44f * density
        val sc = enter
        if (p < 0.4f && enter > 0.9f) {
            // Every 1.6 s the ring grows 14 dp outward while its alpha falls from 130 to 0.
            val ph = t % 1.6f / 1.6f
            val grow = 14f * ph * density
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f * density
            paint.color = ColorUtils.setAlphaComponent(cPrimary, ((1f - ph) * 130f).toInt())
            rect.set(cx - tw / 2f - grow, cy - th / 2f - grow, cx + tw / 2f + grow, cy + th / 2f + grow)
            c.drawRoundRect(rect, th / 2f + grow, th / 2f + grow, paint)
            paint.style = Paint.Style.FILL
        }
        rect.set(cx - tw / 2f * sc, cy - th / 2f * sc, cx + tw / 2f * sc, cy + th / 2f * sc)
        paint.color = ColorUtils.blendARGB(cTrack, cPrimary, p)
        c.drawRoundRect(rect, th / 2f, th / 2f, paint)
        val kr = (4f * p + 12f) * density * sc
        // The knob centre starts th/2 in from the left end and travels tw − th = 32 dp as p goes
        // to 1, all scaled by sc.
        val knobX = cx + (-tw / 2f + th / 2f + (tw - th) * p) * sc
        paint.color = ColorUtils.blendARGB(Color.WHITE, cOnPrimary, p)
        c.drawCircle(knobX, cy, kr, paint)
    }

    /** Rotating scalloped badge that pops in every 4 s, draws a check mark and bursts dots outward. */
    private fun drawBadge(c: Canvas, cx: Float, cy: Float, t: Float) {
        val cyc = t % 4f
        val s = (if (cyc >= 3.5f) 1f - pop(cyc - 3.5f) else pop(cyc - 0.8f)).coerceAtLeast(0f)
        val r = 30f * density * s
        // save and restore confine the rotation of 24° per second to the badge outline, so the
        // check mark and the dots stay upright.
        c.save()
        c.rotate(t * 24f, cx, cy)
        rect.set(cx - r, cy - r, cx + r, cy + r)
        check.reset()
        PopupShapes.scallop(check, rect, 10, 0.13f, false)
        paint.color = cPrimary
        c.drawPath(check, paint)
        c.restore()

        // Check mark drawn progressively with ease-out.
        val q = ((cyc - 1.05f) / 0.45f).coerceIn(0f, 1f)
        val prog = 1f - (1f - q) * (1f - q)
        if (cyc < 3.5f && prog > 0f) {
            check.reset()
            check.moveTo(cx - 12f * density, cy + 1f * density)
            check.lineTo(cx - 3f * density, cy + 10f * density)
            check.lineTo(cx + 13f * density, cy - 9f * density)
            measure.setPath(check, false)
            seg.reset()
            measure.getSegment(0f, measure.length * prog, seg, true)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 4f * density
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            paint.color = cOnPrimary
            c.drawPath(seg, paint)
            paint.style = Paint.Style.FILL
        }

        // Ten dots fly outward and fade during the second after the badge appears.
        val ct = cyc - 0.9f
        if (ct in 0f..1f) {
            val ease = 1f - (1f - ct) * (1f - ct)
            for (i in 0 until 10) {
                val ang = i * 36f * PI.toFloat() / 180f
                val dist = (44f * ease + 24f) * density
                paint.color = ColorUtils.setAlphaComponent(
                    if (i % 2 == 0) cPrimary else cKeyAlt, ((1f - ct) * 255f).toInt())
                c.drawCircle(cos(ang) * dist + cx, sin(ang) * dist + cy,
                    density * ((1f - ct) * 3f + 1f), paint)
            }
        }
    }

}
