/*
 * Draws a transparent overlay that animates optional scenery and up to three hand-drawn roaming
 * pets, and lets the user poke them. A Choreographer frame callback adds up elapsed time and,
 * about every 30 ms, calls step, which ticks the scene drawable and updates each pet; it then
 * invalidates so that onDraw paints the scenery, then all pets, then their name labels or speech
 * bubbles. Attach, detach and visibility callbacks start and stop that loop through resume and
 * pause. A touch is claimed only when it lands on a pet or a bubble; all other touches are
 * declined. Three quick pokes make a pet speak, and a tap on its bubble shows the translation.
 */
package com.example.materialkeyboard

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils
import kotlin.math.abs
import kotlin.random.Random

/**
 * The only constructor takes extra arguments, so the view is built in code and not inflated. A
 * positive scene creates a SceneDrawable. petsVisible is queried on every draw and touch down, so
 * the caller can hide the pets without rebuilding the view.
 */
@SuppressLint("ViewConstructor")
class FxOverlay(
    ctx: Context,
    private val scene: Int,
    topR: Float,
    private val prefs: Prefs,
    private val pal: Palette,
    private val petsVisible: () -> Boolean
) : View(ctx) {

    /**
     * Holds the two laid-out text blocks of one spoken line, plus their widest line widths, so
     * drawLabel can size the bubble without measuring again. until is an uptime-millis deadline
     * that a tap on the bubble can extend.
     */
    private class Bubble(
        val sound: StaticLayout,
        val trans: StaticLayout,
        val soundW: Float,
        val transW: Float,
        var until: Long
    ) {
        /**
         * Starts false, so only the sound line and a "?" badge show. A clean tap on the bubble
         * sets it to true.
         */
        var showTrans = false
        /**
         * Rewritten on every drawLabel call and read by dispatchTouchEvent, so hit testing uses
         * the bubble's position from the last frame drawn.
         */
        val rect = RectF()
    }

    /**
     * kind indexes the three-entry prefs arrays and selects the drawing. x and y are the
     * ground-centre point in view pixels, and dir is +1 or -1 to mirror the figure.
     */
    private class Pet(val kind: Int) {
        var x = 0f
        var y = 0f
        var dir = 1f
        /**
         * Walk target, meaningful only while moving is true.
         */
        var tx = 0f
        var ty = 0f
        /**
         * Seconds left to stand still before pickTarget is called.
         */
        var idle = 1f
        /**
         * Set to 1 by a poke and decayed at 2.2 per second, so the poke bounce lasts about 0.45 s.
         */
        var hop = 0f
        var phase = 0f
        var wag = 0f
        var blink = 0f
        /**
         * Seconds until the next blink; while blink is above zero the eyes are drawn closed.
         */
        var nextBlink = 2f
        var moving = false
        var placed = false

        var bubble: Bubble? = null
        /**
         * Index of the last spoken line; speak uses it to avoid an immediate repeat.
         */
        var lastLine = -1
        /**
         * tapCount counts pokes that come less than 700 ms apart, and lastTap holds the time of
         * the latest poke.
         */
        var tapCount = 0
        var lastTap = 0L
        var speak = 0f         // speaking timer → mouth animation
        var nameUntil = 0L     // label floats right after taps
    }

    private val dens = resources.displayMetrics.density
    private val rnd = Random(System.nanoTime())

    private val sceneDrawable: SceneDrawable? =
        if (scene > 0) SceneDrawable(scene, topR, dens, false) else null

    // ---- roaming pets ----
    private val pets = ArrayList<Pet>()
    /**
     * Pixel height of a pet. Figures are drawn in a 100-unit space scaled by petPx/100, and
     * onSizeChanged replaces this starting value.
     */
    private var petPx = dens * 34f

    // ---- paints ----
    private val fp = Paint(Paint.ANTI_ALIAS_FLAG)
    private val sp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.6f
        strokeJoin = Paint.Join.ROUND
    }
    private val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val bubblePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Text sizes are multiplied by density, so they follow dp and not the user's font scale.
     */
    private val tpSound = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = dens * 12f; isFakeBoldText = true
    }
    private val tpTrans = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = dens * 11f }
    /**
     * Centred text paint, shared by the name label and the "?" badge; each sets its colour before
     * drawing.
     */
    private val tpName = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = dens * 10f; isFakeBoldText = true; textAlign = Paint.Align.CENTER
    }
    /**
     * r and path are scratch objects reused by every primitive so onDraw allocates nothing; their
     * contents do not survive the next primitive call.
     */
    private val r = RectF()
    private val path = Path()
    private var outline = Color.BLACK

    // ---- animation loop ----
    private var running = false
    /**
     * Timestamp in ns of the previous frame; 0 means the first frame after resume.
     */
    private var last = 0L
    /**
     * Seconds accumulated but not yet passed to step.
     */
    private var acc = 0f

    /**
     * Counts steps so the y-sort runs on every 20th step only.
     */
    private var sortTick = 0

    init {
        // Adds one pet per enabled kind, in kind order. The view itself is neither clickable nor
        // focusable and is hidden from accessibility services.
        for (k in 0 until 3) if (prefs.petOn[k]) pets.add(Pet(k))
        isClickable = false; isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * One-shot callback that re-posts itself while running is true and the view stays attached.
     */
    private val frame = object : Choreographer.FrameCallback {
        override fun doFrame(now: Long) {
            if (!running) return
            if (!isAttachedToWindow) {
                running = false
                return
            }
            // The first frame assumes 16 ms. Later gaps are clamped to 0–50 ms, so a stall cannot
            // jump pets across the strip.
            val dt = if (last == 0L) 0.016f
            else ((now - last) / 1_000_000_000f).coerceIn(0f, 0.05f)
            last = now
            // Simulates only once at least 30 ms have built up. At 60 Hz, two 16.7 ms frames give
            // acc = 0.033, and step receives 0.033 as one chunk.
            acc += dt
            if (acc >= 0.03f) {
                val d = acc; acc = 0f
                step(d); invalidate()
            }
            // SceneryEngine decides whether frames continue. When it says no, the loop stays
            // stopped until the next resume.
            if (!SceneryEngine.shouldKeepOverlayFrame(this@FxOverlay)) {
                running = false
                return
            }
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    /**
     * Removes any pending callback first, because attach, window-visibility and
     * aggregated-visibility events can all call resume for one change, and this keeps at most one
     * callback queued.
     */
    fun resume() {
        Choreographer.getInstance().removeFrameCallback(frame)
        running = false
        if (!isAttachedToWindow) return
        // Scenery needs frames only when master effects are on for this view and there is either a
        // scene drawable or SceneryEngine asks for animation; pets alone also keep the loop alive.
        val wantsScenery = SceneryEngine.isMasterEffectsEnabledForView(this) &&
            (sceneDrawable != null || SceneryEngine.shouldAnimate(context))
        if (pets.isNotEmpty() || wantsScenery) {
            running = true
            // Resetting last and acc makes the first frame after a pause use the 16 ms default
            // instead of the pause length.
            last = 0L
            acc = 0f
            Choreographer.getInstance().postFrameCallback(frame)
        }
    }

    fun pause() {
        running = false
        Choreographer.getInstance().removeFrameCallback(frame)
    }

    /**
     * Every lifecycle and visibility hook funnels into resume or pause, and both of these tolerate
     * being called repeatedly.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); resume() }
    override fun onDetachedFromWindow() { pause(); super.onDetachedFromWindow() }
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == VISIBLE) resume() else pause()
    }
    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (isVisible) resume() else pause()
    }

    /**
     * Takes the full offered width, but a height only when the parent gives an exact one;
     * otherwise the height is 0, so the overlay never asks for space itself.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            MeasureSpec.getSize(heightMeasureSpec) else 0
        setMeasuredDimension(w, h)
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        sceneDrawable?.setBounds(0, 0, w, h)
        // Preferred size in dp, capped at 40% of the height, with a 16 dp floor that wins last.
        // With dens 2 and petSize 34, this gives 68 px at h 200 (cap 80), 40 px at h 100, and 32
        // px at h 50.
        petPx = (prefs.petSize * dens).coerceAtMost(h * 0.4f).coerceAtLeast(dens * 16f)
        // Each pet is placed once, on the first positive size. Later resizes do not re-place it;
        // updatePet clamps it instead. x falls in [petPx, w − petPx] and y starts at 1.1 petPx,
        // which leaves head room.
        for (p in pets) if (!p.placed && w > 0 && h > 0) {
            p.placed = true
            p.x = petPx + rnd.nextFloat() * (w - 2 * petPx).coerceAtLeast(1f)
            p.y = petPx * 1.1f + rnd.nextFloat() * (h - petPx * 1.2f).coerceAtLeast(1f)
            p.dir = if (rnd.nextBoolean()) 1f else -1f
            p.idle = 0.4f + rnd.nextFloat() * 1.5f
        }
    }

    // ---------------------------------------------------------------- sim
    private fun step(dt: Float) {
        sceneDrawable?.tick(dt)
        if (pets.isEmpty()) return
        val now = SystemClock.uptimeMillis()
        for (p in pets) updatePet(p, dt, now)
        // Sorting by y makes lower pets draw later and so in front. dispatchTouchEvent walks the
        // list reversed, so the front-most pet is hit-tested first.
        if (++sortTick % 20 == 0 && pets.size > 1) pets.sortBy { it.y }
    }

    /**
     * Chooses a random point inside the strip, inset 0.6 petPx at the sides, with 1.1 petPx of
     * head room above and 6 dp below.
     */
    private fun pickTarget(p: Pet) {
        val w = width.toFloat()
        val h = height.toFloat()
        val inset = petPx * 0.6f
        p.tx = inset + rnd.nextFloat() * (w - 2 * inset).coerceAtLeast(1f)
        p.ty = petPx * 1.1f + rnd.nextFloat() * (h - petPx * 1.1f - dens * 6f).coerceAtLeast(1f)
        p.moving = true
    }

    private fun updatePet(p: Pet, dt: Float, now: Long) {
        if (!p.placed) return
        // blink
        p.nextBlink -= dt
        // A blink lasts 0.14 s, and the next one comes 2 to 5.5 s later.
        if (p.nextBlink <= 0f) { p.blink = 0.14f; p.nextBlink = 2f + rnd.nextFloat() * 3.5f }
        if (p.blink > 0f) p.blink -= dt
        if (p.hop > 0f) p.hop = (p.hop - dt * 2.2f).coerceAtLeast(0f)
        if (p.speak > 0f) p.speak -= dt
        // wag advances at 13 per second while walking and 6 while idle; it drives the tail, ear
        // and whisker motion.
        p.wag += dt * (if (p.moving) 13f else 6f)

        if (p.moving) {
            val dx = p.tx - p.x
            val dy = p.ty - p.y
            val d = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
            // Arrival within 3 dp stops the walk and idles the pet for 1.5 to 5 s.
            if (d < dens * 3f) {
                p.moving = false
                p.idle = 1.5f + rnd.nextFloat() * 3.5f
            } else {
                // Base speed in dp per second: 30 for the cat, 38 for the other kinds.
                var sp = (if (p.kind == PetLines.CAT) 30f else 38f) * dens
                if (p.kind == PetLines.RABBIT) {
                    // rabbit: bouncy gait — speed pulses with the hop arc
                    p.phase += dt * 2.8f
                    // phase gains 2.8 per second and |sin(phase·π)| repeats every 1 unit, so one
                    // hop takes about 0.36 s. Speed swings from 0 to 1.9× base, which averages
                    // about 1.21× base (1.9 × 2/π).
                    sp *= 1.9f * abs(kotlin.math.sin(p.phase * PI_F))
                } else {
                    p.phase += dt * (if (p.kind == PetLines.CAT) 7f else 9f)
                }
                // Moves along the unit vector toward the target by speed × dt.
                p.x += dx / d * sp * dt
                p.y += dy / d * sp * dt
                // Facing flips only when the horizontal gap exceeds 2 dp, so near-vertical walks
                // do not make the figure flicker.
                if (abs(dx) > dens * 2f) p.dir = if (dx > 0) 1f else -1f
            }
        } else {
            p.idle -= dt
            if (p.idle <= 0f) {
                // A pet that is still bouncing or has a bubble open waits another 0.8 s, so it
                // stays in place while it speaks.
                if (p.hop <= 0f && p.bubble == null) pickTarget(p)
                else p.idle = 0.8f
            }
        }

        // keep inside the strip area
        val inset = petPx * 0.6f
        // coerceAtLeast keeps each upper bound at or above its lower bound, because coerceIn
        // throws when max < min, as it would on a strip narrower than 2 × inset.
        p.x = p.x.coerceIn(inset, (width - inset).coerceAtLeast(inset))
        p.y = p.y.coerceIn((petPx * 1.05f), (height - dens * 3f).coerceAtLeast(petPx * 1.05f))

        val b = p.bubble
        // Drops the bubble once its deadline has passed; drawLabel has already faded it over the
        // last 350 ms.
        if (b != null && now > b.until) p.bubble = null
    }

    // ---------------------------------------------------------------- draw
    override fun onDraw(c: Canvas) {
        // Drawing order is SceneryEngine first, then this view's scene drawable when effects are
        // enabled, then the pets.
        SceneryEngine.draw(this, c)
        if (SceneryEngine.isMasterEffectsEnabledForView(this)) {
            sceneDrawable?.draw(c)
        }
        // Hidden pets are skipped here only; step keeps moving them.
        if (pets.isEmpty() || !petsVisible()) return
        outline = Color.argb(200, 30, 20, 20)
        val now = SystemClock.uptimeMillis()
        // All pets are drawn before any label, so every bubble sits above every pet, even a pet
        // sorted in front of the one speaking.
        for (p in pets) if (p.placed) drawPet(c, p)
        for (p in pets) if (p.placed) drawLabel(c, p, now)
    }

    // ---------------- primitives (procedural kawaii vectors) ----------------
    private fun oval(c: Canvas, cx: Float, cy: Float, rx: Float, ry: Float, fill: Int, stroke: Boolean = true) {
        r.set(cx - rx, cy - ry, cx + rx, cy + ry)
        fp.color = fill; c.drawOval(r, fp)
        if (stroke) { sp.color = outline; c.drawOval(r, sp) }
    }

    /**
     * When edge is true, an outline pass 3 units wider is drawn under the colour pass, leaving a
     * 1.5-unit rim. Units are whatever the canvas transform makes them.
     */
    private fun line(c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, w: Float, color: Int, edge: Boolean = true) {
        lp.strokeCap = Paint.Cap.ROUND
        if (edge) { lp.strokeWidth = w + 3f; lp.color = outline; c.drawLine(x1, y1, x2, y2, lp) }
        lp.strokeWidth = w; lp.color = color
        c.drawLine(x1, y1, x2, y2, lp)
    }

    private fun strokePath(c: Canvas, w: Float, color: Int) {
        lp.strokeCap = Paint.Cap.ROUND
        lp.strokeWidth = w + 3f; lp.color = outline; c.drawPath(path, lp)
        lp.strokeWidth = w; lp.color = color; c.drawPath(path, lp)
    }

    private fun fillPath(c: Canvas, fill: Int, stroke: Boolean = true) {
        fp.color = fill; c.drawPath(path, fp)
        if (stroke) { sp.color = outline; c.drawPath(path, sp) }
    }

    // shared face parts — unit space: origin = ground centre, facing +x
    private fun eye(c: Canvas, p: Pet, x: Float, y: Float) {
        // Closed eyes are a flat 6-unit dash with no pupil or highlight.
        if (p.blink > 0f) { line(c, x - 3f, y, x + 3f, y, 1.8f, 0xFF222222.toInt(), false); return }
        oval(c, x, y, 2.7f, 3.0f, 0xFF222222.toInt(), false)
        oval(c, x + 0.9f, y - 1.0f, 0.9f, 0.9f, Color.WHITE, false)
    }

    private fun mouth(c: Canvas, p: Pet, x: Float, y: Float) {
        if (p.speak > 0f) {
            // Mouth height swings between 2.2 and 4.2 units, with a period of about 0.29 s
            // (2π/22), until speak runs out.
            val open = 2.2f + (0.5f + 0.5f * kotlin.math.sin(p.speak * 22f)) * 2f
            oval(c, x, y, 4.2f, open, 0xFF7A2230.toInt(), false)
        } else {
            line(c, x - 3f, y, x + 3f, y, 1.3f, 0xFF3A2020.toInt(), false)
        }
    }

    // ---------------- pets ----------------
    private fun drawPet(c: Canvas, p: Pet) {
        // s maps the 100-unit design space to pixels. dark is body shaded 28% toward black, and
        // light is body tinted 42% toward white.
        val s = petPx / 100f
        val body = prefs.petBody[p.kind]
        val detail = prefs.petDetail[p.kind]
        val dark = ColorUtils.blendARGB(body, Color.BLACK, 0.28f)
        val light = ColorUtils.blendARGB(body, Color.WHITE, 0.42f)
        // rabbit: gait hop (sine arc)
        val hopY = if (p.kind == PetLines.RABBIT && p.moving) 20f * kotlin.math.abs(kotlin.math.sin(p.phase * PI_F)) else 0f
        // one more bounce when poked, decaying
        val tapHop = if (p.hop > 0f) 18f * kotlin.math.sin(p.hop * PI_F) else 0f

        c.save()
        c.translate(p.x, p.y)
        // A negative dir mirrors the whole figure. Up is negative y from the ground-centre origin.
        c.scale(p.dir * s, s)

        // contact shadow
        fp.color = Color.argb(55, 0, 0, 0)
        // The shadow is drawn before the lift translation, so it stays on the ground while the
        // body bounces.
        r.set(-34f, -3f, 34f, 3f); c.drawOval(r, fp)

        c.translate(0f, -(hopY + tapHop))

        // Any kind that is neither DOG nor CAT is drawn as the rabbit.
        when (p.kind) {
            PetLines.DOG -> drawDog(c, p, body, detail, dark, light)
            PetLines.CAT -> drawCat(c, p, body, detail, dark)
            else -> drawRabbit(c, p, body, detail, dark, light)
        }
        c.restore()
    }

    private fun drawDog(c: Canvas, p: Pet, body: Int, det: Int, dark: Int, light: Int) {
        // Legs on each side swing in opposite directions with gait, which reaches ±9 units only
        // while walking; the far pair is drawn first in the darker shade.
        val gait = if (p.moving) kotlin.math.sin(p.phase) * 9f else 0f
        val wag = kotlin.math.sin(p.wag) * 8f
        // back legs
        line(c, -16f, -34f, -16f - gait, -3f, 9f, dark)
        line(c, 26f, -34f, 26f + gait, -3f, 9f, dark)
        // tail
        path.rewind(); path.moveTo(-34f, -54f)
        path.quadTo(-48f, -58f, -45f + wag * 0.5f, -78f)
        strokePath(c, 8f, body)
        // body
        oval(c, -4f, -48f, 34f, 17f, body)
        oval(c, -14f, -52f, 10f, 7f, det, false)  // dorsal stripe
        // front legs
        line(c, -26f, -34f, -26f + gait, -3f, 9f, body)
        line(c, 18f, -34f, 18f - gait, -3f, 9f, body)
        // head
        oval(c, 32f, -70f, 16f, 15f, body)
        oval(c, 46f, -65f, 11f, 8f, light)           // muzzle
        // ear — rotates as a unit with the wag (hinge near the head)
        c.save()
        c.translate(24f, -78f)
        c.rotate((if (p.moving) kotlin.math.sin(p.wag * 0.5f) * 5f else 0f) + 18f)
        oval(c, 0f, 6f, 6.5f, 13f, det)
        c.restore()
        eye(c, p, 38f, -73f)
        oval(c, 55f, -68f, 3.8f, 3.0f, 0xFF222222.toInt(), false)  // nose
        mouth(c, p, 49f, -59f)
    }

    private fun drawCat(c: Canvas, p: Pet, body: Int, det: Int, dark: Int) {
        val gait = if (p.moving) kotlin.math.sin(p.phase) * 8f else 0f
        val sway = kotlin.math.sin(p.wag * 0.6f) * 5f
        // back legs
        line(c, -16f, -32f, -16f - gait, -3f, 7f, dark)
        line(c, 24f, -32f, 24f + gait, -3f, 7f, dark)
        // tail
        path.rewind(); path.moveTo(-34f, -46f)
        // The tail tip and the ball drawn after it share the same sway offset, so the ball stays
        // on the tip.
        path.cubicTo(-58f + sway, -50f, -58f, -84f, -42f + sway, -90f)
        strokePath(c, 7f, body)
        oval(c, -42f + sway, -90f, 4.3f, 4.3f, det)
        // body (tabby stripes)
        oval(c, -4f, -46f, 33f, 14f, body)
        for (sx in intArrayOf(-18, -8, 2))
            line(c, sx.toFloat(), -58f, sx + 2f, -49f, 2.4f, dark, false)
        // front legs
        line(c, -26f, -32f, -26f + gait, -3f, 7f, body)
        line(c, 18f, -32f, 18f - gait, -3f, 7f, body)
        // ears
        path.rewind(); path.moveTo(19f, -72f); path.lineTo(21f, -95f); path.lineTo(33f, -76f); path.close()
        fillPath(c, body)
        path.rewind(); path.moveTo(29f, -77f); path.lineTo(40f, -94f); path.lineTo(44f, -71f); path.close()
        fillPath(c, body)
        path.rewind(); path.moveTo(23f, -76f); path.lineTo(23.5f, -88f); path.lineTo(30f, -77f); path.close()
        fillPath(c, det, false)
        path.rewind(); path.moveTo(33f, -79f); path.lineTo(40f, -89f); path.lineTo(41f, -75f); path.close()
        fillPath(c, det, false)
        // head
        oval(c, 31f, -64f, 15f, 13.5f, body)
        // eyes
        if (p.blink > 0f) {
            line(c, 33f, -67f, 40f, -67f, 1.8f, 0xFF222222.toInt(), false)
        } else {
            oval(c, 37f, -67f, 3.3f, 3.9f, -8464041, false)
            oval(c, 37f, -67f, 1.1f, 3.3f, 0xFF222222.toInt(), false)
        }
        path.rewind(); path.moveTo(44f, -64f); path.lineTo(48.5f, -64f); path.lineTo(46f, -60.5f); path.close()
        fillPath(c, det, false)
        // whiskers
        lp.strokeWidth = 1.1f; lp.color = Color.argb(160, 40, 30, 30); lp.strokeCap = Paint.Cap.ROUND
        c.drawLine(45f, -61f, 59f, -64f, lp)
        c.drawLine(45f, -60f, 60f, -60f, lp)
        c.drawLine(45f, -59f, 58f, -56f, lp)
        mouth(c, p, 46f, -56f)
    }

    private fun drawRabbit(c: Canvas, p: Pet, body: Int, det: Int, dark: Int, light: Int) {
        // Ear twitch is ±2° while hopping and ±5° while idle. lean tilts both ears back 9° during
        // a hop.
        val twitch = kotlin.math.sin(p.wag * 0.8f) * if (p.moving) 2f else 5f  // ear wiggle
        val lean = if (p.moving) -9f else 0f        // forward jump lean
        // cottontail
        oval(c, -34f, -30f, 9f, 9f, ColorUtils.blendARGB(body, Color.WHITE, 0.75f))
        // folded jump legs
        oval(c, -14f, -4f, 15f, 5.2f, body)
        // body
        oval(c, -6f, -30f, 28f, 24f, body)
        oval(c, 9f, -27f, 10f, 14f, light, false)
        // front paws
        oval(c, 17f, -4f, 7f, 4.2f, body)
        // left ear (far) — rotates as a unit (hinge at the head)
        c.save()
        c.translate(15f, -68f)
        c.rotate(-12f + lean + twitch)
        oval(c, 0f, -15f, 5.6f, 17f, dark)
        oval(c, 0f, -15f, 2.8f, 12f, det, false)
        c.restore()
        // head
        oval(c, 22f, -58f, 15f, 14f, body)
        // right ear (near) — same hinging, slight phase offset
        c.save()
        c.translate(26f, -69f)
        c.rotate(8f + lean - twitch)
        oval(c, 0f, -15f, 5.6f, 17f, body)
        oval(c, 0f, -15f, 2.8f, 12f, det, false)
        c.restore()
        // face
        eye(c, p, 29f, -61f)
        oval(c, 36f, -56f, 2.8f, 2.2f, ColorUtils.blendARGB(det, Color.BLACK, 0.3f), false)  // nose
        lp.strokeWidth = 1.0f; lp.color = Color.argb(150, 40, 30, 30); lp.strokeCap = Paint.Cap.ROUND
        c.drawLine(34f, -54f, 46f, -57f, lp)
        c.drawLine(34f, -53f, 47f, -52f, lp)
        mouth(c, p, 35f, -50f)
    }

    // ---------------- bubbles ----------------
    private fun layoutOf(text: String, paint: TextPaint, maxW: Int) =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, maxW)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setIncludePad(false)
            .build()

    /**
     * The layout is always maxW wide, so the widest real line is what drawLabel uses to size and
     * centre the bubble.
     */
    private fun widest(l: StaticLayout): Float {
        var m = 0f
        for (i in 0 until l.lineCount) m = maxOf(m, l.getLineWidth(i))
        return m
    }

    /**
     * Picks a random line and bumps it by one if it matches the last one; with a single line, (0 +
     * 1) % 1 brings it back to 0.
     */
    private fun speak(p: Pet) {
        if (width <= 0) return
        val lines = PetLines.of(p.kind)
        var idx = rnd.nextInt(lines.size)
        if (idx == p.lastLine) idx = (idx + 1) % lines.size
        p.lastLine = idx
        // The wrap width is 60% of the view width, capped at 180 dp. With width 1080 and dens 3,
        // 648 is capped to 540.
        val maxW = (width * 0.6f).coerceAtMost(dens * 180f).toInt()
        tpSound.color = pal.onNormal
        tpTrans.color = pal.onNormal
        val sl = layoutOf(lines[idx].first, tpSound, maxW)
        val tl = layoutOf(lines[idx].second, tpTrans, maxW)
        // The bubble lasts 3.8 s. The pet is stopped and idled for 4 s, and updatePet keeps
        // extending that idle while the bubble exists.
        p.bubble = Bubble(sl, tl, widest(sl), widest(tl), SystemClock.uptimeMillis() + 3800L)
        p.speak = 1.5f
        p.moving = false
        p.idle = 4f
    }

    private fun drawLabel(c: Canvas, p: Pet, now: Long) {
        // Converts the poke bounce from unit space to pixels so the label rides with the head. The
        // rabbit's gait hop is not added.
        val hopOff = if (p.hop > 0f) 18f * kotlin.math.sin(p.hop * PI_F) * petPx / 100f else 0f
        val headY = p.y - petPx * 1.08f - hopOff
        val b = p.bubble
        if (b == null) {
            // floating name label right after a poke
            if (now < p.nameUntil) {
                val name = prefs.petName[p.kind]
                tpName.color = pal.onNormal
                val tw = tpName.measureText(name)
                val padX = dens * 6f
                val h = dens * 16f
                // Centres the pill over the pet but keeps a 2 dp margin on both sides; the floor
                // wins when the view is narrower than the pill.
                val bx = (p.x - tw / 2f - padX)
                    .coerceIn(dens * 2f, (width - tw - padX * 2f - dens * 2f).coerceAtLeast(dens * 2f))
                r.set(bx, headY - h, bx + tw + padX * 2f, headY)
                bubblePaint.style = Paint.Style.FILL
                bubblePaint.color = ColorUtils.setAlphaComponent(pal.keyNormal, 235)
                c.drawRoundRect(r, h / 2f, h / 2f, bubblePaint)
                c.drawText(name, r.centerX(), r.centerY() + tpName.textSize * 0.35f, tpName)
            }
            return
        }
        val remain = b.until - now
        // Fades over the last 350 ms: with 175 ms left, alpha is 0.5 and a is 127.
        val alpha = (if (remain < 350L) remain.coerceAtLeast(0L) / 350f else 1f)
        val a = (255 * alpha).toInt()
        val pad = dens * 7f
        // The translation's width and height count only once it is revealed, so the bubble grows
        // on that tap.
        val cw = maxOf(b.soundW, if (b.showTrans) b.transW else 0f)
        val ch = b.sound.height + if (b.showTrans) b.trans.height + dens * 4f else 0f
        val bw = cw + pad * 2f
        val bh = ch + pad * 2f
        // Clamps horizontally to a 3 dp margin; vertically only the top is clamped, so a pet near
        // the top keeps its bubble on screen.
        val bx = (p.x - bw / 2f).coerceIn(dens * 3f, (width - bw - dens * 3f).coerceAtLeast(dens * 3f))
        val by = (headY - bh - dens * 6f).coerceAtLeast(dens * 3f)
        b.rect.set(bx, by, bx + bw, by + bh)

        // bubble body + tail
        val rad = dens * 10f
        bubblePaint.style = Paint.Style.FILL
        bubblePaint.color = ColorUtils.setAlphaComponent(pal.keyNormal, (245 * alpha).toInt())
        c.drawRoundRect(b.rect, rad, rad, bubblePaint)
        // Keeps the tail out of the rounded corners. Its base sits 1 px inside the body so the two
        // fills meet without a seam.
        val tx = p.x.coerceIn(bx + rad, bx + bw - rad)
        path.rewind()
        path.moveTo(tx - dens * 5f, by + bh - 1f)
        path.lineTo(tx, by + bh + dens * 6f)
        path.lineTo(tx + dens * 5f, by + bh - 1f)
        path.close()
        c.drawPath(path, bubblePaint)
        bubblePaint.style = Paint.Style.STROKE
        bubblePaint.strokeWidth = dens * 1.2f
        bubblePaint.color = ColorUtils.setAlphaComponent(pal.keyAccent, a)
        c.drawRoundRect(b.rect, rad, rad, bubblePaint)

        // Overwrites the alpha of the colour that speak set, on every frame, so the text fades
        // with the bubble.
        tpSound.alpha = a
        tpTrans.alpha = a
        c.save()
        // Each layout is maxW wide with centred lines, so shifting left by (layout width −
        // widest)/2 puts the text at the pad edge, and (cw − own width)/2 centres it in the
        // content. With layout 300, soundW 100 and cw 100, the shift is −100, which moves text
        // drawn at 100–200 to 0–100.
        c.translate(bx + pad + (cw - b.soundW) / 2f - (b.sound.width - b.soundW) / 2f, by + pad)
        b.sound.draw(c)
        c.restore()
        if (b.showTrans) {
            c.save()
            c.translate(bx + pad + (cw - b.transW) / 2f - (b.trans.width - b.transW) / 2f,
                by + pad + b.sound.height + dens * 4f)
            b.trans.draw(c)
            c.restore()
        } else {
            // "?" hint to translate
            bubblePaint.style = Paint.Style.FILL
            bubblePaint.color = ColorUtils.setAlphaComponent(pal.keyAccent, a)
            c.drawCircle(bx + bw, by, dens * 7f, bubblePaint)
            tpName.color = ColorUtils.setAlphaComponent(pal.onAccent, a)
            c.drawText("?", bx + bw, by + tpName.textSize * 0.36f, tpName)
        }
    }

    // ---------------------------------------------------------------- input
    private var downX = 0f
    private var downY = 0f

    /** Tapping (and dragging across) the scenery passes through to the
     * keyboard; only the pets are grabbable. */
    private var grabPet: Pet? = null
    /** The grab was on a pet's speech bubble — a clean tap reveals its
     * translation instead of poking the pet. */
    private var grabBubble = false
    /**
     * Time of the latest down that hit no pet or bubble.
     */
    private var lastKeyDown = 0L

    /**
     * Hit box spans ±0.62 petPx around x and runs from 1.08 petPx above the ground point to 4 dp
     * below it, with 5 dp of padding on every side.
     */
    private fun hitPet(p: Pet, x: Float, y: Float): Boolean {
        val pad = dens * 5f
        return p.placed && x >= p.x - petPx * 0.62f - pad && x <= p.x + petPx * 0.62f + pad &&
            y >= p.y - petPx * 1.08f - pad && y <= p.y + dens * 4f + pad
    }

    /**
     * Returning true on a down claims the whole gesture for a grabbed pet; returning false
     * declines it.
     */
    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val now = SystemClock.uptimeMillis()
                grabPet = null
                grabBubble = false
                // Within 1400 ms of a declined down, pets cannot be grabbed, so taps over a pet
                // while typing still go through. Each declined down renews the window: a down at
                // t=1000 after one at t=0 passes through even on a pet.
                val cooldownOk = now - lastKeyDown > TYPING_MS
                if (prefs.petsTouch && pets.isNotEmpty() && petsVisible() && cooldownOk) {
                    val pad = dens * 6f
                    // A bubble is drawn above its pet, so when pets overlap it's the
                    // top layer — give it grab precedence so the bubble stays tappable.
                    for (p in pets.asReversed()) {
                        val b = p.bubble ?: continue
                        if (e.x >= b.rect.left - pad && e.x <= b.rect.right + pad &&
                            e.y >= b.rect.top - pad && e.y <= b.rect.bottom + pad
                        ) { grabPet = p; grabBubble = true; downX = e.x; downY = e.y; return true }
                    }
                    // Reversed order tests the pet drawn last, and so in front, first.
                    for (p in pets.asReversed()) if (hitPet(p, e.x, e.y)) {
                        grabPet = p; downX = e.x; downY = e.y; return true
                    }
                }
                lastKeyDown = now
                return false
            }
            MotionEvent.ACTION_UP -> {
                val p = grabPet ?: return false
                grabPet = null
                // A release within 24 dp of the down counts as a tap; a longer drag ends with no
                // effect.
                if (Math.hypot((e.x - downX).toDouble(), (e.y - downY).toDouble())
                        .toFloat() < dens * 24f) onTap(p, grabBubble)
                return true
            }
            MotionEvent.ACTION_CANCEL -> { grabPet = null; return false }
            else -> return grabPet != null
        }
    }

    /**
     * A tap on a bubble reveals the translation. A tap on the body bounces the pet, shows its name
     * for 2 s and stops it for 2.5 s, and the third poke in a row makes it speak.
     */
    private fun onTap(p: Pet, bubble: Boolean) {
        val now = SystemClock.uptimeMillis()
        if (bubble) {
            // Clean tap on the speech bubble → translate it in place, no bounce.
            val b = p.bubble ?: return
            b.showTrans = true
            // Keeps the bubble for at least 5.2 s from now and never shortens a longer deadline.
            b.until = maxOf(b.until, now + 5200L)
            return
        }
        // 3 rapid pokes on the pet body → say a line
        if (now - p.lastTap > 700L) p.tapCount = 0
        p.tapCount++
        p.lastTap = now
        p.hop = 1f
        p.nameUntil = now + 2000L
        p.moving = false
        p.idle = 2.5f
        // speak then overrides the idle set just above with its own 4 s.
        if (p.tapCount >= 3) { p.tapCount = 0; speak(p) }
    }

    companion object {
        private const val PI_F = 3.1415927f
        /**
         * Cooldown in ms after a declined touch, during which pets ignore downs.
         */
        private const val TYPING_MS = 1400L
    }
}
