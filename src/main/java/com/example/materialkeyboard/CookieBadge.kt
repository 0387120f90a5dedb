package com.example.materialkeyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * Badge "cookie" (flor achatada de lobos, 9 por padrão) com pontinhos,
 * rotação contínua e animação de entrada.
 */
class CookieBadge(ctx: Context, private val fill: Int, private val ink: Int,
                  private val lobes: Int = 9) : View(ctx) {

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    /** Rotação contínua — faz o cookie "respirar" e parecer vivo (não estático). */
    private var rot = 0f
    /**
     * 360° every 24000 ms is 15° per second.
     */
    private val spin = android.animation.ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 24000L; repeatCount = android.animation.ValueAnimator.INFINITE
        interpolator = android.view.animation.LinearInterpolator()
        addUpdateListener { rot = it.animatedValue as Float; invalidate() }
    }

    init {
        // Starts at zero scale; onAttachedToWindow grows it to 1 with an overshoot.
        scaleX = 0f; scaleY = 0f // começa pequeno p/ animar entrada
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        spin.start()
        animate().scaleX(1f).scaleY(1f).setDuration(520)
            .setInterpolator(android.view.animation.OvershootInterpolator(2.2f)).start()
    }

    /**
     * Cancels the endless animator so it stops invalidating a detached view.
     */
    override fun onDetachedFromWindow() { spin.cancel(); super.onDetachedFromWindow() }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        val r = minOf(cx, cy)
        val steps = 120
        path.rewind()
        // With 0..steps the last point repeats the first, closing the outline.
        for (i in 0..steps) {
            val a = 2 * Math.PI * i / steps
            // raio modulado por cos(lobes·θ) -> flor/cookie arredondado
            val rr = r * (0.88f + 0.12f * kotlin.math.cos(lobes * a).toFloat())
            val x = cx + rr * kotlin.math.cos(a).toFloat()
            val y = cy + rr * kotlin.math.sin(a).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        // desenha e rotaciona o cookie inteiro (material vivo, não estático)
        c.save(); c.rotate(rot, cx, cy)
        p.color = fill; c.drawPath(path, p)
        c.restore()
        // pontinhos sutis (gotas de chocolate) decorando o cookie
        p.color = ink
        val gdr = r * 0.42f
        // The 3×3 dot grid is drawn after restore(), so it does not rotate. Spacing is 0.294r and
        // the dot radius is 0.09r.
        for (dy in -1..1) for (dx in -1..1) {
            c.drawCircle(cx + dx * gdr * 0.7f, cy + dy * gdr * 0.7f, r * 0.09f, p)
        }
    }
}
