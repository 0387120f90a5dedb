package com.example.materialkeyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils
import kotlin.math.abs

/**
 * Uma tecla: desenha o contorno (KeyShapes), a cor, a borda, a profundidade e o rótulo, e trata
 * o próprio toque (KeyRoot entrega um fluxo de um só dedo por tecla): prévia ao apertar, toque
 * longo → alternativas (AltPopup) ou repetição, e deslize horizontal (barra de espaço).
 */
class KeyView(ctx: Context) : View(ctx) {
    var label: String = ""
    var bg: Int = 0
    var fg: Int = 0
    /** Gradiente opcional no lugar de [bg] (null = cor sólida). */
    var gradColors: IntArray? = null
    var radius: Float = 0f
    var textSizePx: Float = 0f
    var fluid: Boolean = true
    var keyStyle: Int = 0
    var glow: Boolean = true
    var shape: Int = 0
    var fontStyle: Int = 0
    var borderPx: Int = 0
    var depthPx: Int = 0

    /** Chamado a cada toque para baixo (som e vibração). */
    var onDown: (() -> Unit)? = null
    /** Toque completo; nas teclas com [repeat] é chamado no toque e a cada repetição. */
    var onTap: (() -> Unit)? = null
    /** Alternativas do toque longo, e quem recebe a escolhida. */
    var alts: List<String> = emptyList()
    var onAlt: ((String) -> Unit)? = null
    var repeat = false
    /** Deslize horizontal: recebe passos (negativo = esquerda). */
    var onSlide: ((Int) -> Unit)? = null
    var preview: KeyPreview? = null
    var altPopup: AltPopup? = null

    private var down = false
    private var ring = false
    private var altShown = false
    private var slid = false
    private var downX = 0f
    private var slideSteps = 0
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val path = Path()
    private val r = RectF()

    fun isDown(): Boolean = down

    fun setRing(on: Boolean) { ring = on; invalidate() }

    private val longRun = Runnable {
        if (!down) return@Runnable
        if (repeat) { onTap?.invoke(); postDelayed(repeatRun, (50 / AnimCfg.repeatSpeed).toLong()); return@Runnable }
        val pop = altPopup ?: return@Runnable
        if (alts.size < 2 && (alts.firstOrNull() ?: label) == label) return@Runnable
        preview?.hide(this)
        altShown = pop.show(this, alts, lastRawX)
    }
    private val repeatRun: Runnable = object : Runnable {
        override fun run() {
            if (!down) return
            onTap?.invoke()
            postDelayed(this, (50 / AnimCfg.repeatSpeed).toLong())
        }
    }
    private var lastRawX = 0f

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                down = true; altShown = false; slid = false; slideSteps = 0
                downX = e.x; lastRawX = e.rawX
                invalidate()
                if (fluid) { scaleX = 0.94f; scaleY = 0.94f }
                onDown?.invoke()
                if (label.isNotEmpty() && onSlide == null && !repeat) preview?.show(this, label, textSizePx)
                if (repeat) onTap?.invoke()
                postDelayed(longRun, AnimCfg.longPressMs)
            }
            MotionEvent.ACTION_MOVE -> {
                lastRawX = e.rawX
                if (altShown) altPopup?.move(e.rawX)
                else onSlide?.let { slide ->
                    // Um passo a cada 12 dp de arrasto desde o toque.
                    val step = (e.x - downX) / (12 * resources.displayMetrics.density)
                    val n = step.toInt()
                    if (n != slideSteps) {
                        if (!slid && abs(n) > 0) { slid = true; removeCallbacks(longRun) }
                        slide(n - slideSteps); slideSteps = n
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                val wasAlt = altShown
                release()
                if (wasAlt) altPopup?.finish()?.let { onAlt?.invoke(it) }
                else if (!repeat && !slid) onTap?.invoke()
            }
            MotionEvent.ACTION_CANCEL -> { if (altShown) altPopup?.cancel(); release() }
        }
        return true
    }

    private fun release() {
        down = false; altShown = false
        removeCallbacks(longRun); removeCallbacks(repeatRun)
        scaleX = 1f; scaleY = 1f
        preview?.hide(this)
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        val dep = depthPx.toFloat()
        // Profundidade: a mesma forma, mais escura, deslocada para baixo.
        r.set(0f, dep, w, h)
        if (dep > 0f) {
            outline(r); p.shader = null; p.style = Paint.Style.FILL
            p.color = ColorUtils.blendARGB(bg, 0xFF000000.toInt(), 0.35f); c.drawPath(path, p)
        }
        r.set(0f, if (down) dep * 0.6f else 0f, w, h - dep + if (down) dep * 0.6f else 0f)
        outline(r)
        p.style = Paint.Style.FILL
        val g = gradColors
        if (g != null && g.size >= 2) {
            p.shader = LinearGradient(r.left, r.top, r.right, r.bottom, g, null, Shader.TileMode.CLAMP)
        } else { p.shader = null; p.color = bg }
        c.drawPath(path, p)
        p.shader = null
        // Brilho ao apertar: véu claro (ou escuro sem glow) sobre a tecla.
        if (down) {
            p.color = if (glow) ColorUtils.setAlphaComponent(fg, 60) else ColorUtils.setAlphaComponent(0xFF000000.toInt(), 40)
            c.drawPath(path, p)
        }
        if (borderPx > 0 || ring) {
            p.style = Paint.Style.STROKE
            p.strokeWidth = if (ring) maxOf(borderPx, 3).toFloat() else borderPx.toFloat()
            p.color = if (ring) fg else ColorUtils.setAlphaComponent(fg, 90)
            c.drawPath(path, p)
        }
        tp.color = fg
        tp.textSize = if (label.length > 2) textSizePx * 0.7f else textSizePx
        tp.typeface = when (fontStyle) {
            1 -> Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            2 -> Typeface.SERIF; 3 -> Typeface.MONOSPACE
            4 -> Typeface.create("cursive", Typeface.NORMAL)
            5 -> Typeface.create("sans-serif-light", Typeface.NORMAL)
            else -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        c.drawText(label, r.centerX(), r.centerY() - (tp.ascent() + tp.descent()) / 2f, tp)
    }

    private fun outline(rect: RectF) {
        path.rewind()
        KeyShapes.build(path, rect, radius, shape)
    }

    override fun onDetachedFromWindow() {
        if (altShown) altPopup?.cancel()
        release()
        super.onDetachedFromWindow()
    }
}
