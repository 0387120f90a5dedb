/*
 * Animates a fixed set of particles over the drawable's bounds. Their positions are stored as 0..1
 * fractions of width and height, so a resize does not move them. Either a Choreographer loop,
 * started by setVisible(true), or an outside caller of tick advances them through step. draw then
 * maps them to pixels using the w and h cached by onBoundsChange. The rounded clip path built
 * there also gives the storm flash its shape. Bounds must be set first, because a zero size makes
 * draw return early.
 */
package com.example.materialkeyboard

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.Choreographer
import android.view.View
import kotlin.math.sin
import kotlin.random.Random

/**
 * Seasonal + storm particle scenes, optionally self-driven via [Choreographer] while visible.
 * Particles are kept out of the keyboard top's rounded top corners.
 *
 * Kinds: 1 autumn (falling leaves) · 2 winter (drifting snow) · 3 storm (rain + lightning)
 * (0 = none). The storm occasionally flashes the whole scene.
 */
class SceneDrawable(
    private val kind: Int,
    private val topR: Float,
    private val dens: Float,
    private val selfDriven: Boolean = true,
) : Drawable() {
    /**
     * Seeding from kind gives each scene the same starting layout every time, and respawn
     * positions continue the same sequence.
     */
    private val rnd = Random(kind * 977 + 13)
    /**
     * Kind 3, and any value other than 1 or 2, takes the storm count.
     */
    private val count = when (kind) { AUTUMN -> 16; WINTER -> 34; else -> 48 }
    /**
     * Positions are fractions, not pixels: step moves them and draw multiplies them by w and h.
     */
    private val px = FloatArray(count) { rnd.nextFloat() }
    private val py = FloatArray(count) { rnd.nextFloat() }
    /**
     * Size factor in 0.6..1.4; winter uses 1.1 to split stroked flakes from filled dots.
     */
    private val sz = FloatArray(count) { 0.6f + rnd.nextFloat() * 0.8f }
    private val sp = FloatArray(count) { 0.7f + rnd.nextFloat() * 0.8f }
    /**
     * Phase in 0..2π offsets each particle's sine sway so they do not sway in step.
     */
    private val ph = FloatArray(count) { rnd.nextFloat() * 6.2832f }
    private val rot = FloatArray(count) { rnd.nextFloat() * 360f }
    /**
     * A colour is picked for every kind, but only the autumn drawing reads it.
     */
    private val col = IntArray(count) { LEAF[rnd.nextInt(LEAF.size)] }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clip = Path()
    /**
     * Leaf outline spans -1..1 vertically; at a size factor of 1 and density 2, draw scales it to
     * about 32px tall and 10px wide.
     */
    private val leaf = Path().apply {
        moveTo(0f, -1f)
        quadTo(1f, -0.25f, 0f, 1f)
        quadTo(-1f, -0.25f, 0f, -1f)
        close()
    }
    private var w = 0f
    private var h = 0f
    private var time = 0f
    /**
     * Last frame timestamp in nanoseconds; 0 marks the first frame after start.
     */
    private var last = 0L
    private var running = false
    private var flash = 0f
    /**
     * Seconds until the next lightning, so the first flash comes 4 s in.
     */
    private var nextFlash = 4f

    /**
     * Lets a host with selfDriven false advance the scene from its own clock; dt is in seconds.
     */
    fun tick(dt: Float) { if (kind > 0) step(dt) }

    private val frame = object : Choreographer.FrameCallback {
        override fun doFrame(now: Long) {
            if (!running) return
            val cb = callback
            // Ends the loop once there is no callback or the host view is detached, so frames stop
            // being posted.
            if (cb == null || (cb is View && !cb.isAttachedToWindow)) { running = false; return }
            // Converts nanoseconds to seconds and caps the result at 0.05, so a 200 ms stall
            // advances only 50 ms; the first frame assumes 16 ms.
            val dt = if (last == 0L) 0.016f else ((now - last) / 1_000_000_000f).coerceIn(0f, 0.05f)
            last = now
            step(dt); invalidateSelf()
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    /**
     * Resetting last keeps the time spent hidden from being fed to step.
     */
    private fun start() { if (selfDriven && !running && kind > 0) { running = true; last = 0L; Choreographer.getInstance().postFrameCallback(frame) } }
    private fun stop() { running = false; Choreographer.getInstance().removeFrameCallback(frame) }
    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        val changed = super.setVisible(visible, restart)
        if (visible) start() else stop()
        return changed
    }

    override fun onBoundsChange(b: Rect) {
        w = b.width().toFloat(); h = b.height().toFloat()
        // An empty size leaves the previous clip path in place.
        if (w <= 0f || h <= 0f) return
        // Only the first four radii, the top-left and top-right x,y pairs, are set, so the bottom
        // corners stay square.
        clip.rewind(); clip.addRoundRect(RectF(0f, 0f, w, h), floatArrayOf(topR, topR, topR, topR, 0f, 0f, 0f, 0f), Path.Direction.CW)
    }

    private fun step(dt: Float) {
        time += dt
        // Multiplying the storm drift by h/w makes the sideways pixel movement 0.2 of the fall,
        // the same slope as the drawn streak, whatever the aspect ratio.
        val slant = if (w > 0f) h / w else 1f
        for (i in 0 until count) {
            when (kind) {
                AUTUMN -> {
                    // At speed 1 a leaf falls 0.12 of the height per second, so crossing from
                    // -0.08 to 1.08 takes about 9.7 s.
                    py[i] += sp[i] * 0.12f * dt
                    px[i] += sin(time * 1.1f + ph[i]) * 0.06f * dt + 0.008f * dt
                    rot[i] += (if (i % 2 == 0) 55f else -55f) * sp[i] * dt
                    // Respawns just above the top edge at a random x, so the leaf enters from
                    // off-screen.
                    if (py[i] > 1.08f) { py[i] = -0.08f; px[i] = rnd.nextFloat() }
                }
                WINTER -> {
                    py[i] += sp[i] * 0.06f * dt
                    px[i] += sin(time * 0.7f + ph[i]) * 0.035f * dt
                    rot[i] += 20f * dt
                    if (py[i] > 1.05f) { py[i] = -0.05f; px[i] = rnd.nextFloat() }
                }
                else -> {                                          // storm
                    py[i] += sp[i] * 1.15f * dt
                    px[i] -= sp[i] * 0.23f * dt * slant
                    // Respawn x reaches 1.3 so drops drifting left still cover the right edge.
                    if (py[i] > 1.05f) { py[i] = -0.1f; px[i] = rnd.nextFloat() * 1.3f }
                }
            }
            // Wraps with a margin so a particle fully leaves before reappearing; storm drops skip
            // both wraps and recycle only through the bottom reset.
            if (px[i] > 1.06f && kind != STORM) px[i] = -0.06f
            else if (px[i] < -0.3f && kind != STORM) px[i] = 1.06f
        }
        if (kind == STORM) {
            nextFlash -= dt
            // Each flash starts at alpha 0.2, and the next comes 5 to 11 s later.
            if (nextFlash <= 0f) { flash = 0.2f; nextFlash = 5f + rnd.nextFloat() * 6f }
            // Fading at 1.1 per second, a flash lasts about 0.18 s.
            if (flash > 0f) flash = (flash - 1.1f * dt).coerceAtLeast(0f)
        }
    }

    override fun draw(c: Canvas) {
        if (w <= 0f || h <= 0f) return
        // clipRect keeps rotated leaves and long streaks inside the bounds.
        c.save(); c.translate(bounds.left.toFloat(), bounds.top.toFloat()); c.clipRect(0f, 0f, w, h)
        paint.shader = null
        when (kind) {
            AUTUMN -> for (i in 0 until count) {
                val x = px[i] * w; val y = py[i] * h
                if (corner(x, y)) continue
                // The x scale of 0.62 narrows the leaf; stroke widths below are in these scaled
                // units.
                c.save(); c.translate(x, y); c.rotate(rot[i]); val s = dens * 8f * sz[i]; c.scale(s * 0.62f, s)
                paint.style = Paint.Style.FILL; paint.color = col[i]; c.drawPath(leaf, paint)
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 0.09f; paint.color = Color.argb(110, 60, 0, 0)
                c.drawLine(0f, -0.9f, 0f, 0.95f, paint); c.restore()
            }
            WINTER -> for (i in 0 until count) {
                val r = dens * 1.7f * sz[i]
                val x = px[i] * w; val y = py[i] * h
                if (corner(x, y)) continue
                paint.color = Color.argb(if (sz[i] > 1.1f) 235 else 175, 255, 255, 255)
                // Large flakes are three lines rotated 60° apart, giving six arms.
                if (sz[i] > 1.1f) {
                    paint.style = Paint.Style.STROKE; paint.strokeWidth = dens * 0.9f; paint.strokeCap = Paint.Cap.ROUND
                    c.save(); c.translate(x, y); c.rotate(rot[i])
                    repeat(3) { c.drawLine(-r * 1.9f, 0f, r * 1.9f, 0f, paint); c.rotate(60f) }
                    c.restore()
                } else { paint.style = Paint.Style.FILL; c.drawCircle(x, y, r, paint); paint.style = Paint.Style.STROKE; paint.strokeWidth = dens * 0.6f; paint.color = Color.argb(90, 110, 140, 190); c.drawCircle(x, y, r, paint) }
            }
            else -> {
                paint.style = Paint.Style.STROKE; paint.strokeWidth = dens * 1.1f; paint.strokeCap = Paint.Cap.ROUND
                paint.color = Color.argb(125, 190, 215, 255)
                for (i in 0 until count) {
                    // With size 0.6..1.4, streaks are 14.4 to 21.6 times dens long.
                    val len = dens * (9f + sz[i] * 9f)
                    val x = px[i] * w; val y = py[i] * h
                    if (corner(x, y)) continue
                    c.drawLine(x, y, x - len * 0.2f, y + len, paint)
                }
                // Filling the clip path keeps the flash out of the rounded top corners; it starts
                // at alpha 51.
                if (flash > 0f) { paint.style = Paint.Style.FILL; paint.color = Color.argb((flash * 255).toInt().coerceIn(0, 255), 235, 242, 255); c.drawPath(clip, paint) }
            }
        }
        // Winter and storm set round caps on the shared paint, so the cap is reset for the next
        // draw.
        paint.strokeCap = Paint.Cap.BUTT
        c.restore()
    }

    /**
     * Tests the topR-sized square at each top corner, which covers more than the rounded cut.
     */
    private fun corner(x: Float, y: Float) = topR > 0f && y < topR && (x < topR || x > w - topR)
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(cf: ColorFilter?) {}
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    companion object {
        const val AUTUMN = 1
        const val WINTER = 2
        const val STORM = 3
        private val LEAF = intArrayOf(
            0xFFC62828.toInt(),
            0xFFB71C1C.toInt(),
            0xFFD84315.toInt(),
            0xFFE53935.toInt(),
            0xFF8E1B14.toInt(),
        )
    }
}
