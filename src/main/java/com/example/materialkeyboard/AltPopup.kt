package com.example.materialkeyboard

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.dynamicanimation.animation.DynamicAnimation

/**
 * Popup de longo-toque (acentos/alternativos) estilo “alt”: uma pílula
 * horizontal centrada no KEY + caracteres lado a lado, com um destaque que
 * desliza conforme o dedo.
 *
 * Anatomia:
 *  - [card]: contêiner popup, fundo `keySpecial` + contorno `onSpecial`,
 *    pivô no centro horizontal da tecla e na base, para a entrada crescer
 *    da base. No modo fluido alpha e scaleX/Y entram com molas.
 *  - [pill]: destaque `keyAccent` dentro do card, separado dos itens para
 *    deslizar sem arrastar o texto. No modo fluido a posição anima via mola.
 *  - [views]: os caracteres; o selecionado fica `onAccent` e o resto
 *    `onSpecial`.
 */
class AltPopup(
    private val ctx: Context,
    private val pal: Palette,
    private val keyRadiusPx: Float,
    private val fluid: Boolean
) {
    private var pw: PopupWindow? = null
    private var card: FrameLayout? = null
    private var pill: View? = null
    private var views: List<TextView> = emptyList()
    private var shown: List<String> = emptyList()
    private var left = 0
    private var itemW = 0
    private var pad = 0
    private var sel = 0

    val isShowing: Boolean get() = pw != null

    /** Mostra o popup acima de [anchor], centrado, mas CONTIDO na tela:
     *  a borda esquerda do card é limitada às margens e os itens são
     *  invertidos quando o card é empurrado para a esquerda.
     *  Retorna false se nada foi mostrado. */
    fun show(anchor: View, list: List<String>, rawX: Float): Boolean {
        cancel()
        if (list.isEmpty() || !anchor.isAttachedToWindow) return false
        try {
            val d = ctx.resources.displayMetrics.density
            val screenW = ctx.resources.displayMetrics.widthPixels
            pad = (6 * d).toInt()
            val margin = (4 * d).toInt()
            val kw = anchor.width
            itemW = maxOf((kw * 0.92f).toInt(), (42 * d).toInt())
            val kh = anchor.height
            val itemH = maxOf((kh * 0.92f).toInt(), (44 * d).toInt())

            // Example: screenW 1080, density 3 gives margin 12 and pad 18; with itemW 126 that is
            // (1080 - 24 - 36) / 126 = 8 items. At least one item is always kept.
            val maxVisible = ((screenW - 2 * margin - 2 * pad) / itemW).coerceAtLeast(1)
            val items = list.take(maxVisible)
            val cardW = pad * 2 + items.size * itemW
            val cardH = pad * 2 + itemH

            val loc = IntArray(2)
            anchor.getLocationOnScreen(loc)
            val anchorScreenX = loc[0]
            val keyCenterScreen = anchorScreenX + kw / 2

            // This is the left edge that puts the first item's center over the key center.
            val wanted = keyCenterScreen - itemW / 2 - pad
            // The upper bound is kept at least margin, so a card wider than the screen still pins
            // to the left margin instead of making coerceIn throw.
            left = wanted.coerceIn(margin, maxOf(margin, screenW - cardW - margin))
            // When the card is pushed left, the key sits toward its right end, so the list is
            // reversed to keep the first item nearest the key.
            shown = if (left < wanted) items.reversed() else items

            val card = FrameLayout(ctx)
            val cardBg = GradientDrawable().apply {
                setColor(ColorUtils.setAlphaComponent(pal.keySpecial, 255))
                cornerRadius = keyRadiusPx + pad
                setStroke((1.5f * d).toInt().coerceAtLeast(1),
                    ColorUtils.setAlphaComponent(pal.onSpecial, 70))
            }
            card.background = cardBg

            val slider = View(ctx)
            val sliderBg = GradientDrawable().apply {
                setColor(pal.keyAccent)
                cornerRadius = keyRadiusPx
            }
            slider.background = sliderBg
            val slLp = FrameLayout.LayoutParams(itemW, itemH).apply {
                leftMargin = pad
                topMargin = pad
            }
            slider.layoutParams = slLp
            card.addView(slider)

            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(pad, pad, pad, pad)
            }
            val tvs = mutableListOf<TextView>()
            val keyText = (anchor as? KeyView)?.textSizePx ?: 20F * d
            for (s in shown) {
                val tv = TextView(ctx).apply {
                    text = s
                    gravity = Gravity.CENTER
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, keyText)
                    setTextColor(pal.onSpecial)
                    layoutParams = LinearLayout.LayoutParams(itemW, itemH)
                }
                tvs += tv
                row.addView(tv)
            }
            card.addView(row, FrameLayout.LayoutParams(cardW, cardH))

            this.card = card
            this.pill = slider
            this.views = tvs

            sel = indexAt(rawX)
            slider.translationX = (sel * itemW).toFloat()
            paintSelection()

            // The popup neither takes focus nor receives touches, so the gesture stays with the
            // key view, which forwards rawX to move().
            val pu = PopupWindow(card, cardW, cardH, false).apply {
                isFocusable = false
                isTouchable = false
                isOutsideTouchable = false
                isClippingEnabled = false
                inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
                windowLayoutType = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
            }
            val offX = left - anchorScreenX
            // showAsDropDown places the popup below the anchor, so it is lifted by the key height,
            // the card height and a 4dp gap.
            val offY = -(kh + cardH + (4 * d).toInt())
            pu.showAsDropDown(anchor, offX, offY, Gravity.TOP or Gravity.START)
            pw = pu

            if (fluid) {
                // The pivot sits under the key center, so the card grows out of the key.
                card.pivotX = (keyCenterScreen - left).toFloat()
                card.pivotY = cardH.toFloat()
                card.alpha = 0f; card.scaleX = 0.45f; card.scaleY = 0.45f
                aSpring(card, DynamicAnimation.ALPHA, 1f, 900f, 1f)
                aSpring(card, DynamicAnimation.SCALE_X, 1f, 520f, 0.62f)
                aSpring(card, DynamicAnimation.SCALE_Y, 1f, 520f, 0.62f)
                tvs.forEachIndexed { i, tv ->
                    tv.alpha = 0f; tv.scaleX = 0.6f; tv.scaleY = 0.6f
                    // Each item starts 14ms after the previous one, which staggers the entrance.
                    tv.postDelayed({
                        aSpring(tv, DynamicAnimation.ALPHA, 1f, 800f, 1f)
                        aSpring(tv, DynamicAnimation.SCALE_X, 1f, 600f, 0.6f)
                        aSpring(tv, DynamicAnimation.SCALE_Y, 1f, 600f, 0.6f)
                    }, (i * 14).toLong())
                }
            }
            return true
        } catch (_: Exception) {
            cancel(); return false
        }
    }

    private fun indexAt(rawX: Float): Int {
        // Maps the finger to a slot measured from the first item's left edge. Positions outside
        // the row clamp to the ends, and an empty list yields 0.
        val rel = ((rawX - left - pad) / itemW).toInt()
        val maxIdx = (shown.size - 1).coerceAtLeast(0)
        return rel.coerceIn(0, maxIdx)
    }

    /** Atualiza o destaque conforme o dedo; no modo fluido a pílula
     *  desliza até o alvo com uma mola. */
    fun move(rawX: Float) {
        if (pw == null) return
        val idx = indexAt(rawX)
        if (idx == sel) return
        sel = idx
        paintSelection()
        val tx = (itemW * idx).toFloat()
        if (fluid) pill?.let { aSpring(it, DynamicAnimation.TRANSLATION_X, tx, 750f, 0.68f) }
        else pill?.translationX = tx
    }

    private fun paintSelection() {
        views.forEachIndexed { j, tv -> tv.setTextColor(if (j == sel) pal.onAccent else pal.onSpecial) }
    }

    /** Fecha o popup (com animação no modo fluido) e retorna o item selecionado, ou null. */
    fun finish(): String? {
        // The item is read before dismissing. It is null when the list is empty.
        val result = shown.getOrNull(sel)
        dismiss(animate = true)
        return result
    }

    fun cancel() = dismiss(animate = false)

    private fun dismiss(animate: Boolean) {
        val pu = pw ?: return
        val c = card
        // Fields are cleared before the exit animation, so isShowing turns false at once, move()
        // is ignored and a new show() leaves this fading popup alone.
        pw = null; card = null; pill = null; views = emptyList()
        if (animate && fluid && c != null) {
            aSpring(c, DynamicAnimation.ALPHA, 0f, 1200f, 1f)
            aSpring(c, DynamicAnimation.SCALE_X, 0.9f, 1200f, 1f)
            aSpring(c, DynamicAnimation.SCALE_Y, 0.9f, 1200f, 1f)
            // The window is removed after 120ms, so the exit springs are visible.
            c.postDelayed({ try { pu.dismiss() } catch (_: Exception) {} }, 120)
        } else {
            try { pu.dismiss() } catch (_: Exception) {}
        }
    }
}

/** Mola das animações de alternativos; a rigidez escala com o quadrado de [AnimCfg.altSpeed]. */
private fun aSpring(v: View, prop: DynamicAnimation.ViewProperty, target: Float, stiffness: Float, ratio: Float) {
    // The square means altSpeed 2 gives four times the stiffness.
    v.springTo(prop, target, stiffness * AnimCfg.altSpeed * AnimCfg.altSpeed, ratio)
}
