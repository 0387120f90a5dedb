/*
 * Routes every pointer of a touch gesture to the KeyView under it, so several keys can be held at
 * once, each receiving its own single-pointer events translated into key coordinates. The resolver
 * callback picks a key on each down, and the pointer stays bound to that key until up or cancel.
 * In edit mode, touches are taken instead by editHit and editLetter: a movable key is faded, a
 * ghost tile follows the finger in dispatchDraw, the key under the finger gets a ring, and onSwap
 * receives both keys when the finger lifts. Changing editMode aborts any drag in progress without
 * swapping.
 */
package com.example.materialkeyboard

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.widget.LinearLayout

/**
 * Multitouch-skikt över tangentraderna: varje pekare skickas vidare till tangenten under
 * den. I redigeringsläge kan tangenter dras för att byta plats.
 */
class KeyRoot(ctx: Context) : LinearLayout(ctx) {
    init { setWillNotDraw(false) }

    /** Rot-koordinater → tangenten som ska få pekaren. */
    var resolver: ((Float, Float) -> KeyView?)? = null

    /** Rot-koordinater → tangenten i redigeringsläge. */
    var editHit: ((Float, Float) -> KeyView?)? = null
    /** Får tangenten flyttas? */
    var editLetter: ((KeyView) -> Boolean)? = null
    /** Anropas med (från, till) när två tangenter byter plats. */
    var onSwap: ((KeyView, KeyView) -> Unit)? = null

    /** Färger för spökbrickan. */
    var ghostBg = 0
    var ghostFg = 0

    /**
     * Switching mode ends any drag without a swap, restoring the faded key and removing the ring.
     */
    var editMode: Boolean = false
        set(value) { if (field != value) { field = value; endDrag(false) } }

    /**
     * Pointer id → key that received its down; later moves and ups for that pointer go to the same
     * key even after the finger leaves it.
     */
    private val targets = HashMap<Int, KeyView>()
    /**
     * Time of the gesture's first down, reused as the down time of every event sent to keys.
     */
    private var downTime = 0L
    private val rootLoc = IntArray(2)
    private val keyLoc = IntArray(2)

    // ---- Redigeringsläge: dra över roten, brickan ritas ovanför fingret ----
    private var dragFrom: KeyView? = null
    private var dragTo: KeyView? = null
    /**
     * -1 means no drag; onInterceptTouchEvent relies on it.
     */
    private var dragId = -1
    private var dragX = 0f
    private var dragY = 0f
    private val ghostPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    private val ghostRect = android.graphics.RectF()

    /**
     * The keys are read before clearing so the swap callback runs after the visuals are already
     * reset; a drop onto the same key or onto nothing swaps nothing.
     */
    private fun endDrag(commit: Boolean) {
        val from = dragFrom
        val to = dragTo
        dragFrom?.alpha = 1f
        dragTo?.setRing(false)
        dragFrom = null; dragTo = null; dragId = -1
        invalidate()
        if (commit && from != null && to != null && from !== to) onSwap?.invoke(from, to)
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        if (!editMode) return super.onInterceptTouchEvent(e)
        // I redigering fångas ett tryck på en tangent här; därefter bara medan en
        // dragning pågår. Tryck utanför tangenterna går vidare till barnen.
        return when (e.actionMasked) {
            // A down is captured only when it lands on a key; a down on a key that cannot move is
            // still captured and then consumed without a drag.
            MotionEvent.ACTION_DOWN -> editHit?.invoke(e.x, e.y) != null
            else -> dragId != -1
        }
    }

    private fun editTouch(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val hit = editHit?.invoke(e.x, e.y) ?: return false
                if (editLetter?.invoke(hit) != true) return true        // ej flyttbar: slukas
                dragFrom = hit; dragTo = null
                // Only the first pointer drives the drag; other fingers are ignored.
                dragId = e.getPointerId(0); dragX = e.x; dragY = e.y
                hit.alpha = 0.35f
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragFrom == null) return true
                // The index is looked up from the id each time because indices shift when other
                // pointers lift.
                val idx = e.findPointerIndex(dragId)
                if (idx < 0) return true
                dragX = e.getX(idx); dragY = e.getY(idx)
                val hit = editHit?.invoke(dragX, dragY)
                val over = if (hit != null && hit !== dragFrom && editLetter?.invoke(hit) == true) hit else null
                // Ring and haptic tick change only when the target key changes, so the tick fires
                // once per new key.
                if (over !== dragTo) {
                    dragTo?.setRing(false)
                    dragTo = over
                    over?.setRing(true)
                    if (over != null) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                }
                invalidate()
            }
            MotionEvent.ACTION_UP -> endDrag(commit = true)
            MotionEvent.ACTION_CANCEL -> endDrag(commit = false)
        }
        return true
    }

    override fun dispatchDraw(canvas: android.graphics.Canvas) {
        super.dispatchDraw(canvas)
        val held = dragFrom ?: return
        val kw = held.width * 1.05f
        val kh = held.height * 1.05f
        // Example: a 100×120 key gives a 105×126 tile whose bottom edge is 12.6 px above the
        // finger.
        ghostRect.set(dragX - kw / 2, dragY - kh * 1.1f, dragX + kw / 2, dragY - kh * 0.1f)
        ghostPaint.style = android.graphics.Paint.Style.FILL
        ghostPaint.color = ghostBg
        canvas.drawRoundRect(ghostRect, held.radius, held.radius, ghostPaint)
        ghostPaint.color = ghostFg
        ghostPaint.textAlign = android.graphics.Paint.Align.CENTER
        ghostPaint.textSize = held.textSizePx
        ghostPaint.typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
        // Subtracting half of ascent plus descent centers the text vertically in the tile.
        canvas.drawText(held.label, ghostRect.centerX(),
            ghostRect.centerY() - (ghostPaint.ascent() + ghostPaint.descent()) / 2f, ghostPaint)
    }

    /**
     * Converts root-local coordinates to screen by adding the root's screen position, then to
     * key-local by subtracting the key's; e.g. root at (0, 1500), key at (200, 1600), touch (230,
     * 130) → (30, 30). The event carries one pointer and is recycled after dispatch.
     */
    private fun send(k: KeyView, action: Int, e: MotionEvent, idx: Int) {
        getLocationOnScreen(rootLoc); k.getLocationOnScreen(keyLoc)
        val ev = MotionEvent.obtain(
            downTime, e.eventTime, action,
            e.getX(idx) + rootLoc[0], e.getY(idx) + rootLoc[1], 0
        )
        ev.offsetLocation(-keyLoc[0].toFloat(), -keyLoc[1].toFloat())
        k.dispatchTouchEvent(ev); ev.recycle()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (editMode) return editTouch(e)
        val res = resolver ?: return super.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val idx = e.actionIndex
                // A pointer that hits no key is not tracked; a first down that misses returns
                // false and the gesture is declined.
                val k = res(e.getX(idx), e.getY(idx)) ?: return targets.isNotEmpty()
                if (e.actionMasked == MotionEvent.ACTION_DOWN) {
                    // A new gesture drops any leftover bindings and starts a new down time.
                    targets.clear(); downTime = e.eventTime
                }
                targets[e.getPointerId(idx)] = k
                send(k, MotionEvent.ACTION_DOWN, e, idx)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // A move carries all pointers at once; each goes to its own key.
                for (i in 0 until e.pointerCount) {
                    targets[e.getPointerId(i)]?.let { send(it, MotionEvent.ACTION_MOVE, e, i) }
                }
                return targets.isNotEmpty()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val idx = e.actionIndex
                targets.remove(e.getPointerId(idx))?.let { send(it, MotionEvent.ACTION_UP, e, idx) }
                // The final up clears the map even if that pointer was never bound.
                if (e.actionMasked == MotionEvent.ACTION_UP) targets.clear()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // Every bound key receives a cancel before the bindings are dropped.
                for (i in 0 until e.pointerCount) {
                    targets[e.getPointerId(i)]?.let { send(it, MotionEvent.ACTION_CANCEL, e, i) }
                }
                targets.clear()
                return true
            }
        }
        return super.onTouchEvent(e)
    }
}
