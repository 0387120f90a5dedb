/*
 * Builds a small QWERTY keyboard from KeyView children so the user can see and hear the current
 * Prefs. The constructor lays out four rows and records every key and its kind in `all`. sync()
 * then reads Palette and Prefs, restyles each key and resizes the rows. Touching a key calls
 * play(), which picks a sound slot and type, plays through SoundBank on a background thread and
 * may vibrate. Attaching registers a Prefs listener and creates the SoundBank, and detaching
 * removes both, so key sounds play only while the view is attached.
 */
package com.example.materialkeyboard

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

class PreviewKeyboard(ctx: Context, private val prefs: Prefs) : LinearLayout(ctx) {

    /**
     * Every key in creation order; sync walks this list, and each entry's kind picks its colour
     * pair.
     */
    private val all = ArrayList<K>()
    private var bank: SoundBank? = null
    /**
     * Kept as a field so removeListener gets the same instance that addListener got; post defers
     * sync to the view's message queue instead of running it inside the Prefs callback.
     */
    private val listener: () -> Unit = { post { sync() } }

    private data class K(val view: KeyView, val ch: String, val kind: Int) // 0 normal, 1 special, 2 accent

    init {
        orientation = VERTICAL
        setPadding(dp(8), dp(10), dp(8), dp(10))
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = dp(8) }

        row("qwertyuiop", 0f)
        /**
         * The 0.5-weight spacers on both sides indent this row by half a key, so 9 keys plus 1
         * spacer weight span 10 units like the top row.
         */
        row("asdfghjkl", 0.5f)
        /**
         * ⇧ and ⌫ become special keys with weight 1.4, so this row totals 7 + 2.8 = 9.8 units.
         */
        row("⇧zxcvbnm⌫", 0f)

        // Bottom row: ?123  ,  space  .  enter
        val last = LinearLayout(ctx).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER
        }
        fun add(ch: String, w: Float, kind: Int) {
            last.addView(key(ch, kind), LayoutParams(0, LayoutParams.MATCH_PARENT, w).apply {
                setMargins(dp(2), dp(2), dp(2), dp(2))
            })
        }
        /**
         * The weights 1.4 + 1 + 5 + 1 + 1.4 also sum to 9.8, so this row lines up with the third
         * row.
         */
        add("?123", 1.4f, 1)
        add(",", 1f, 1)
        add("␣", 5f, 0)
        add(".", 1f, 1)
        add("↵", 1.4f, 2)
        addView(last, LayoutParams(LayoutParams.MATCH_PARENT, dp(40)))
        /**
         * Styles the keys right away, before attachment; onAttachedToWindow calls sync again.
         */
        sync()
    }

    /**
     * Rounds to the nearest pixel, e.g. 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()
    val keys: List<KeyView> get() = all.map { it.view }

    private fun row(chars: String, pad: Float) {
        val r = LinearLayout(context).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER
            if (pad > 0f) addView(View(context), LayoutParams(0, 1, pad))
            for (c in chars) {
                val shift = c in "⇧⌫"
                val k = key(c.toString(), if (shift) 1 else 0)
                addView(k, LayoutParams(0, LayoutParams.MATCH_PARENT, if (shift) 1.4f else 1f).apply {
                    setMargins(dp(2), dp(2), dp(2), dp(2))
                })
            }
            if (pad > 0f) addView(View(context), LayoutParams(0, 1, pad))
        }
        addView(r, LayoutParams(LayoutParams.MATCH_PARENT, dp(40)))
    }

    private fun key(ch: String, kind: Int): KeyView {
        val k = KeyView(context)
        // Single letters are shown in upper case, but play() still receives the raw lower-case ch.
        k.label = if (ch.length == 1 && ch[0].isLetter()) ch.uppercase() else ch
        k.onDown = { play(ch) }
        all.add(K(k, ch, kind))
        return k
    }

    private fun play(ch: String) {
        val c = ch[0]
        // Special keys get fixed slots 6 to 10, and every other character is resolved by
        // SoundBank.Slot.of.
        val slot = when (ch) {
            "↵" -> 6; "⌫" -> 7; "␣" -> 9
            "?123" -> 8; "⇧" -> 10
            else -> SoundBank.Slot.of(c, c.isLetter())
        }
        // A non-negative keySounds entry overrides the global soundType for that slot. A negative
        // slot or a negative entry falls back, e.g. keySounds[7] = -1 for ⌫ uses prefs.soundType.
        val per = if (slot >= 0) prefs.keySounds[slot] else -1
        val type = if (per >= 0) per else prefs.soundType
        // The slot's clip is used when there is one; otherwise space uses "space" and other keys
        // use clipOf(c).
        val clip = SoundBank.Slot.clip(slot) ?: if (ch == "␣") "space" else SoundBank.clipOf(c)
        bank?.let { b ->
            if (prefs.sound && prefs.soundVolume > 0) {
                val t = type
                // One thread per press keeps prepare and play off the touch path. Volume and pitch
                // percentages become factors, e.g. 100 gives 1.0.
                Thread {
                    b.prepare(t)
                    b.play(t, clip, prefs.soundVolume / 100f, prefs.soundPitch / 100f,
                        prefs.soundHumanize)
                }.start()
            }
        }
        if (prefs.vibrate) {
            try {
                val vib = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                // Strength 50 gives 8 + 10 = 18 ms at amplitude 255*50/100 = 127. The coercion
                // keeps the amplitude within 1 to 255, which createOneShot accepts even at
                // strength 0.
                vib.vibrate(VibrationEffect.createOneShot(
                    8L + prefs.vibrateStrength / 5,
                    (255 * prefs.vibrateStrength / 100).coerceIn(1, 255)
                ))
            } catch (_: Exception) {}
        }
    }

    fun sync() {
        val theme = Palette.build(context, prefs)
        background = GradientDrawable().apply {
            cornerRadius = dp(26).toFloat(); setColor(theme.surface)
        }
        // 80% of keyHeight, clamped to 30..46 dp: 50 gives 40 dp, and 70 gives 56, which is
        // clamped to 46.
        val h = dp((prefs.keyHeight * 0.80f).toInt().coerceIn(30, 46))
        for (i in 0 until childCount) {
            // Every row is resized, including the bottom row, so the 40 dp set at construction is
            // overridden.
            val c = getChildAt(i); val lp = c.layoutParams as LayoutParams
            lp.height = h; c.layoutParams = lp
        }
        for (e in all) {
            val k = e.view
            k.bg = when (e.kind) { 2 -> theme.keyAccent; 1 -> theme.keySpecial; else -> theme.keyNormal }
            k.fg = when (e.kind) { 2 -> theme.onAccent; 1 -> theme.onSpecial; else -> theme.onNormal }
            k.radius = dp(prefs.keyRadius).toFloat()
            k.textSizePx = dp(15).toFloat()
            k.fluid = prefs.fluid
            k.keyStyle = prefs.keyStyle
            k.glow = prefs.pressGlow
            k.shape = prefs.keyShape
            k.fontStyle = prefs.fontStyle
            k.borderPx = dp(prefs.keyBorder)
            k.depthPx = dp(prefs.keyDepth)
            k.invalidate()
        }
        // The new row heights take effect only after a layout pass, while invalidate redraws each
        // key.
        requestLayout()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        prefs.addListener(listener)
        // A fresh bank is created on each attach because detach releases the old one; the used
        // sound types preload off the UI thread.
        val b = SoundBank(context); bank = b; Thread { b.prepareAll(prefs.usedSoundTypes()) }.start()
        sync()
    }
    override fun onDetachedFromWindow() {
        // Nulling bank makes play() skip sound until the next attach, while vibration still works.
        prefs.removeListener(listener); bank?.release(); bank = null
        super.onDetachedFromWindow()
    }
}
