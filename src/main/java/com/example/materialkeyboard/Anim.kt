package com.example.materialkeyboard

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import java.util.HashMap
import java.util.WeakHashMap

/**
 * View motion helpers. All on-screen motion comes from DynamicAnimation
 * physics springs on plain Views.
 */

private val running = WeakHashMap<View, HashMap<DynamicAnimation.ViewProperty, SpringAnimation>>()

/**
 * Spring with per-property cancellation (retarget-safe). Stiffness is scaled by
 * the square of AnimCfg.speed; damping below 1 is shifted by AnimCfg.bounce.
 * [onEnd] fires only if the spring completes uncancelled.
 */
fun View.springTo(
    prop: DynamicAnimation.ViewProperty,
    target: Float,
    stiffness: Float = 420f,
    damping: Float = 0.78f,
    onEnd: (() -> Unit)? = null,
) {
    // Keyed weakly by view, so this map alone does not keep a discarded view and its springs
    // alive.
    val map = running.getOrPut(this) { HashMap() }
    // Only one spring per property may run, so a retarget never fights an older spring. The
    // cancelled spring's onEnd is skipped by the check below.
    map[prop]?.cancel()
    val a = SpringAnimation(this, prop)
    val sp = AnimCfg.speed
    // Only underdamped springs shift. Bounce 50 keeps 0.78; bounce 0 gives 1.08, clamped to 1;
    // bounce 100 gives 0.48. Ratios of 1 or more are left as given.
    val dmp = if (damping < 1f) (damping + (50 - AnimCfg.bounce) / 100f * 0.6f)
        .coerceIn(0.25f, 1f) else damping
    // Spring period scales with 1/sqrt(stiffness), so speed 2 means 4x stiffness and about twice
    // as fast.
    a.setSpring(SpringForce(target)
        .setStiffness(stiffness * sp * sp)
        .setDampingRatio(dmp))
    // Keeps an overshooting alpha spring inside the valid 0..1 range.
    if (prop == DynamicAnimation.ALPHA) { a.setMinValue(0f); a.setMaxValue(1f) }
    if (onEnd != null) a.addEndListener { _, canceled, _, _ -> if (!canceled) onEnd() }
    map[prop] = a
    a.start()
}

/** Spring view in from slightly below (keyboard-open rise), alpha hidden. */
fun View.springIn(fromY: Float = 24f, fromScale: Float = 0.92f, delay: Long = 0, stiffness: Float = 380f, damping: Float = 0.74f) {
    // The start pose is applied at once, so the view stays hidden during any delay.
    alpha = 0f
    translationY = fromY * resources.displayMetrics.density
    scaleX = fromScale
    scaleY = fromScale
    val go = Runnable {
        // Damping 1 lets alpha rise without overshoot.
        springTo(DynamicAnimation.ALPHA, 1f, 500f, 1f)
        springTo(DynamicAnimation.TRANSLATION_Y, 0f, stiffness, damping)
        springTo(DynamicAnimation.SCALE_X, 1f, stiffness, damping)
        springTo(DynamicAnimation.SCALE_Y, 1f, stiffness, damping)
    }
    if (delay > 0) postDelayed(go, delay) else go.run()
}

fun View.springFadeIn(delay: Long = 0, stiffness: Float = 420f) {
    alpha = 0f
    val go = Runnable { springTo(DynamicAnimation.ALPHA, 1f, stiffness, 1f) }
    if (delay > 0) postDelayed(go, delay) else go.run()
}

/** Cancel any running animation and reset a view to its resting transform. */
fun View.settle() {
    animate().cancel()
    alpha = 1f; translationX = 0f; translationY = 0f
    scaleX = 1f; scaleY = 1f
}

/** Overshoot pop back to scale 1. */
fun View.pop(from: Float = 0.8f, delay: Long = 0, stiffness: Float = 650f, damping: Float = 0.42f) {
    scaleX = from; scaleY = from
    val go = Runnable {
        springTo(DynamicAnimation.SCALE_X, 1f, stiffness, damping)
        springTo(DynamicAnimation.SCALE_Y, 1f, stiffness, damping)
    }
    if (delay > 0) postDelayed(go, delay) else go.run()
}

/** Single spring kick to 0 from an offset (cursor keys, backspace pulse, etc). */
fun View.kick(dxDp: Float = -5f, dyDp: Float = 0f, stiffness: Float = 700f, damping: Float = 0.35f) {
    val d = resources.displayMetrics.density
    translationX = dxDp * d
    translationY = dyDp * d
    springTo(DynamicAnimation.TRANSLATION_X, 0f, stiffness, damping)
    springTo(DynamicAnimation.TRANSLATION_Y, 0f, stiffness, damping)
}

/** Rotate by [deg] and spring back to 0. */
fun View.wiggle(deg: Float = 14f) {
    rotation = deg
    // Low damping gives several visible swings before it rests.
    springTo(DynamicAnimation.ROTATION, 0f, 480f, 0.3f)
}

/** Staggered spring-in of every direct child; a leading FrameLayout icon in a row also pops. */
fun ViewGroup.cascade(fromY: Float = 24f, step: Long = 32, maxDelayed: Int = 14) {
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        // Delay is capped, so with defaults every child from index 14 on starts at 448 ms.
        val delay = (i.coerceAtMost(maxDelayed)) * step
        child.springIn(fromY, 0.95f, delay, 360f, 0.72f)
        if (child is LinearLayout && child.childCount >= 2 && child.getChildAt(0) is FrameLayout) {
            val icon = child.getChildAt(0)
            // The icon pops 110 ms after its row starts rising.
            icon.pop(0.3f, delay + 110, 600f, 0.4f)
        }
    }
}
