/*
 * Shows a floating popup above a pressed KeyView with its label, sized from the preview size and
 * shape settings and colored from the palette or a custom hue. show() either updates the popup
 * already showing or releases everything and builds a new popup, view and three springs (alpha,
 * scale X, scale Y). A polling runnable hides the preview once the owning key is no longer down or
 * is detached. hideNow() fades and shrinks the view, and an end listener makes it invisible only
 * if no new show() came in meanwhile. release() dismisses the popup and drops all state, so the
 * next show() starts fresh.
 */
package com.example.materialkeyboard

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.core.graphics.ColorUtils
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation

/**
 * Springande förhandsvisning av tangenten (DynamicAnimation-fjädrar, konfigurerbar form,
 * storlek och färg). Popupen är varken fokuserbar eller berörbar, inputMethodMode är
 * NOT_NEEDED, och ett bevakningsjobb döljer den när tangenten inte längre trycks.
 */
class KeyPreview(private val ctx: Context, private val pal: Palette, private val prefs: Prefs) {
    private var popupWindow: PopupWindow? = null
    private var previewView: PreviewView? = null
    private var alphaSpring: SpringAnimation? = null
    private var scaleXSpring: SpringAnimation? = null
    private var scaleYSpring: SpringAnimation? = null
    /**
     * Only this key may hide the preview through hide(); calls from other views are ignored while
     * it is set.
     */
    private var owner: KeyView? = null              // vilken tangent som ägde synligheten
    /**
     * True from show() until hide or release; the watch and end listener check it so late
     * callbacks cannot hide a preview that was shown again.
     */
    private var want = false

    /**
     * Reposts itself every 80 ms while the owner is still down and attached, otherwise hides; once
     * want is false a stale post does nothing.
     */
    private val watch = object : Runnable {
        override fun run() {
            val o = owner
            if (!want) return
            if (o != null && o.isDown() && o.isAttachedToWindow()) previewView?.postDelayed(this, 80)
            else hideNow()
        }
    }

    /**
     * Removes itself after one run because hideNow() adds it every time; v is the alpha value
     * where the spring stopped.
     */
    private val endL = object : DynamicAnimation.OnAnimationEndListener {
        override fun onAnimationEnd(a: DynamicAnimation<*>?, c: Boolean, v: Float, vel: Float) {
            a?.removeEndListener(this)
            if (!want && v <= 0.05f) previewView?.visibility = View.INVISIBLE
        }
    }

    /**
     * Returns (background, text) colors; previewColor 1 and 2 use palette pairs, 3 builds a custom
     * color, and any other value falls back to the accent pair.
     */
    private fun colors(): Pair<Int, Int> = when (prefs.previewColor) {
        1 -> pal.keySpecial to pal.onSpecial
        2 -> pal.keyNormal to pal.onNormal
        // (3) egen nyans ur inställningen; mörk eller vit text beroende på luminans
        3 -> {
            // The hue is clamped to 0..360 with fixed saturation 0.55 and value 0.92; a luminance
            // above 0.45 picks the dark text color, otherwise white.
            val bg = Color.HSVToColor(floatArrayOf(prefs.previewHue.coerceIn(0, 360).toFloat(), 0.55f, 0.92f))
            val fg = if (ColorUtils.calculateLuminance(bg) > 0.45) 0xFF111114.toInt() else 0xFFFFFFFF.toInt()
            bg to fg
        }
        else -> pal.keyAccent to pal.onAccent
    }

    private fun spring(v: View, prop: DynamicAnimation.ViewProperty) = SpringAnimation(v, prop, 1f).apply { setMinimumVisibleChange(0.002f) }
    /**
     * A null spring, as before the first show() or after release(), is skipped.
     */
    private fun animateSpring(s: SpringAnimation?, target: Float, stiffness: Float, ratio: Float) {
        s ?: return
        s.spring.setStiffness(stiffness).setDampingRatio(ratio); s.animateToFinalPosition(target)
    }

    /**
     * Empty text, a detached anchor or an anchor that is not a KeyView does nothing; any exception
     * below releases the popup.
     */
    fun show(anchor: View, text: String, textPx: Float) {
        if (text.isEmpty() || !anchor.isAttachedToWindow() || anchor !is KeyView) return
        try {
            owner = anchor
            val d = ctx.resources.displayMetrics.density
            val screenW = ctx.resources.displayMetrics.widthPixels
            // Example: anchor 40 px wide at density 2.75 gives max(52, 148.5) = 148.5, times size
            // 100 % = 148.5 px.
            val ps = prefs.previewSize.coerceIn(70, 160) / 100f
            val baseW = maxOf(anchor.width * 1.3f, 54 * d) * ps
            val shapeId = prefs.previewShape
            val bubble = shapeId >= 4                      // 4 och uppåt: bricka
            // With baseW 148.5, the default shape gives w 148 and h 185, shape 1 a square of 148,
            // and shapes 4 and above 160 by 160.
            val w = when {
                shapeId == 3 -> (baseW * 0.9f).toInt()
                bubble -> (baseW * 1.08f).toInt()
                else -> baseW.toInt()
            }
            val h = when {
                shapeId == 1 -> baseW.toInt()              // lika hög som bred
                bubble -> (baseW * 1.08f).toInt()
                else -> (baseW * 1.25f).toInt()            // högre än bred
            }
            val (bg, fg) = colors()
            val loc = IntArray(2); anchor.getLocationOnScreen(loc)
            val margin = (4 * d).toInt()
            // Centers the popup over the anchor and keeps it a margin from both screen edges;
            // maxOf keeps the upper bound from dropping below the margin when w is wider than the
            // screen.
            val spaceLeft = (loc[0] + anchor.width / 2 - w / 2).coerceIn(margin, maxOf(margin, screenW - w - margin))
            val xOff = spaceLeft - loc[0]
            // The negative offset lifts the popup from below the anchor to 2 dp above its top
            // edge.
            val yOff = -(anchor.height + h + (2 * d).toInt())
            var view = previewView
            val reuse = popupWindow
            // Reuse keeps the springs and the current alpha and scale, so a new key press
            // continues the running animation.
            if (view != null && reuse != null && reuse.isShowing) {
                view.text = text; view.bg = bg; view.fg = fg; view.textPx = textPx * 1.55f * ps
                view.shape = anchor.shape; view.shapeId = shapeId; view.invalidate()
                reuse.update(anchor, xOff, yOff, w, h)
            } else {
                release()
                // A new view starts fully transparent so the alpha spring can fade it in.
                view = PreviewView(ctx).also { it.alpha = 0f; previewView = it }
                // Neither focusable nor touchable, so the popup never takes input away from the
                // keys beneath it.
                val p = PopupWindow(view, w, h, false).apply {
                    isFocusable = false; isTouchable = false; isOutsideTouchable = false
                    isClippingEnabled = false
                    inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
                    windowLayoutType = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
                }
                view.text = text; view.bg = bg; view.fg = fg; view.textPx = textPx * 1.55f * ps
                view.shape = anchor.shape; view.shapeId = shapeId
                p.showAsDropDown(anchor, xOff, yOff, Gravity.TOP or Gravity.START)
                popupWindow = p
                alphaSpring = spring(view, DynamicAnimation.ALPHA)
                scaleXSpring = spring(view, DynamicAnimation.SCALE_X)
                scaleYSpring = spring(view, DynamicAnimation.SCALE_Y)
            }
            val v = view!!
            want = true
            v.visibility = View.VISIBLE
            // Pivot at bottom center makes scaling grow out of the key.
            v.pivotX = w / 2f; v.pivotY = h.toFloat()
            // Removing first keeps a single pending watch; the first check comes after 120 ms.
            v.removeCallbacks(watch); v.postDelayed(watch, 120)
            if (prefs.previewAnim) {
                // Redan synlig → krymp lätt innan fjädern; annars poppa upp från 0.6
                if (v.alpha < 0.08f) { v.scaleX = 0.6f; v.scaleY = 0.6f }
                else { v.scaleX = minOf(v.scaleX, 0.9f); v.scaleY = minOf(v.scaleY, 0.9f) }
                animateSpring(alphaSpring, 1f, 1400f, 1f)
                // A damping ratio of 0.55 lets the scale overshoot 1 for a bounce, while alpha is
                // critically damped.
                animateSpring(scaleXSpring, 1f, 900f, 0.55f)
                animateSpring(scaleYSpring, 1f, 900f, 0.55f)
            } else { v.alpha = 1f; v.scaleX = 1f; v.scaleY = 1f }
        } catch (_: Exception) { release() }
    }

    /**
     * Hides when the caller owns the preview or when no owner is set.
     */
    fun hide(who: View) {
        if (owner == null || owner === who) hideNow()
    }

    private fun hideNow() {
        want = false
        owner = null
        val v = previewView ?: return
        v.removeCallbacks(watch)
        if (prefs.previewAnim) {
            animateSpring(alphaSpring, 0f, 1000f, 1f)
            animateSpring(scaleXSpring, 0.82f, 800f, 1f)
            animateSpring(scaleYSpring, 0.82f, 800f, 1f)
            // The listener is added after the springs are restarted; it only acts if want is still
            // false when the fade ends.
            alphaSpring?.addEndListener(endL)
        } else { v.alpha = 0f; v.visibility = View.INVISIBLE }
    }

    /**
     * Safe to call repeatedly; exceptions from dismiss() are swallowed and every reference is
     * cleared.
     */
    fun release() {
        want = false
        previewView?.removeCallbacks(watch)
        alphaSpring?.cancel(); scaleXSpring?.cancel(); scaleYSpring?.cancel()
        try { popupWindow?.dismiss() } catch (_: Exception) {}
        popupWindow = null; previewView = null; owner = null
        alphaSpring = null; scaleXSpring = null; scaleYSpring = null
    }
}
