/*
 * Provides small view helpers for the keyboard panels: dp-to-pixel conversion, and builders that
 * take a color and turn it into a translucent ripple. The icon button reads Prefs on every touch,
 * so turning fluid motion on or off applies without rebuilding the view.
 */
package com.example.materialkeyboard

import android.content.Context
import android.graphics.drawable.RippleDrawable
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.dynamicanimation.animation.DynamicAnimation

/**
 * Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5
 * = 28 px.
 */
fun Context.dpi(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()

/**
 * Botão-ícone redondo, com ripple e animação de "apertado" (fluido). O ícone
 * usa [tint] e a cor do ripple vem dele com alpha.
 */
fun iconButton(
    ctx: Context,
    res: Int,
    tint: Int,
    desc: String,
    sizeDp: Int = 40,
    onClick: () -> Unit,
): ImageView {
    val drawable = ContextCompat.getDrawable(ctx, res)
    return ImageView(ctx).apply {
        // mutate() gives this view its own drawable state, so the color filter does not leak to
        // other users of the same resource.
        setImageDrawable(drawable?.mutate())
        setColorFilter(tint)
        contentDescription = desc
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        // Padding is a fifth of the size: 40 dp leaves 8 dp per side and 24 dp for the icon.
        val pad = ctx.dpi(sizeDp / 5)
        setPadding(pad, pad, pad, pad)
        layoutParams = LinearLayout.LayoutParams(ctx.dpi(sizeDp), ctx.dpi(sizeDp))
        val mask = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.OVAL
            setColor(0xFFFFFFFF.toInt())
        }
        // With null content and an oval mask, nothing shows at rest and the ripple is clipped to a
        // circle.
        background = android.graphics.drawable.RippleDrawable(
            android.content.res.ColorStateList.valueOf(ColorUtils.setAlphaComponent(tint, 70)),
            null, mask,
        )
        setOnClickListener { onClick() }
        setOnTouchListener { v, e ->
            // mola: aperta e solta "vivo"
            if (Prefs.get(ctx).fluid) {
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // Press springs quickly to 80%; release uses lower damping, so the scale
                        // overshoots 1 before settling.
                        v.springTo(DynamicAnimation.SCALE_X, 0.80f, stiffness = 900f, damping = 0.6f)
                        v.springTo(DynamicAnimation.SCALE_Y, 0.80f, stiffness = 900f, damping = 0.6f)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        v.springTo(DynamicAnimation.SCALE_X, 1f, stiffness = 500f, damping = 0.38f)
                        v.springTo(DynamicAnimation.SCALE_Y, 1f, stiffness = 500f, damping = 0.38f)
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the click listener still fires.
            false
        }
    }
}

/** Fundo arredondado reutilizável para botões, com ripple. */
fun roundedBg(color: Int, radiusPx: Float, rippleColor: Int): RippleDrawable {
    val shape = android.graphics.drawable.GradientDrawable().apply {
        cornerRadius = radiusPx
        setColor(color)
    }
    // With no mask, the ripple is bounded by the rounded shape drawn as content.
    return android.graphics.drawable.RippleDrawable(
        android.content.res.ColorStateList.valueOf(ColorUtils.setAlphaComponent(rippleColor, 60)),
        shape, null,
    )
}
