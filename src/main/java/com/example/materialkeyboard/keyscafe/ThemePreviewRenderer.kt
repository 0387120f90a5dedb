/*
 * Renders a 480x240 keyboard preview of a theme spec and returns it as WebP bytes. render fills a
 * rounded background with the first "surface" gradient, or with the palette surface color if there
 * is none. It then lays out three letter rows and a bottom row in a 360-unit design space scaled
 * to the bitmap, and passes each key to drawKey. drawKey fills the key with its role's gradient or
 * a flat color, then draws the label. All draws share one fill Paint, whose shader and alpha are
 * reset after each draw. Any exception, empty output or output of 400 KB or more yields null.
 */
package com.example.materialkeyboard.keyscafe

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Lightweight keyboard preview rendered from a [ThemeSpec] as WebP bytes. */
object ThemePreviewRenderer {

    private const val W = 480
    private const val H = 240

    /** Linear gradient across a [w]x[h] box, [angle] in degrees (counter-clockwise, screen y down). */
    fun shader(colors: IntArray, angle: Int, w: Float, h: Float): LinearGradient {
        val rad = Math.toRadians(angle.toDouble())
        val dx = cos(rad).toFloat()
        // Negated because screen y grows downward, so positive angles point up the screen.
        val dy = -sin(rad).toFloat()
        // Half the box's extent along the direction, so the endpoints span the box; angle 0 gives
        // (0,cy) to (w,cy), and angle 90 goes from (cx,h) to (cx,0).
        val half = (abs(dx) * w + abs(dy) * h) / 2f
        val cx = w / 2f
        val cy = h / 2f
        return LinearGradient(cx - dx * half, cy - dy * half, cx + dx * half, cy + dy * half,
            colors, null, Shader.TileMode.CLAMP)
    }

    fun render(s: ThemeSpec): ByteArray? = try {
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Design units are 360 wide, so each unit is about 1.33 px here.
        val scale = W / 360f

        // Background.
        val rect = RectF(0f, 0f, W.toFloat(), H.toFloat())
        val boardR = s.keys.boardRadius * scale
        val bg = s.findGradient(target = "surface")
        if (bg != null) {
            p.shader = shader(bg.colors.map { it.toInt() }.toIntArray(), bg.angle,
                W.toFloat(), H.toFloat())
        } else { p.shader = null; p.color = s.palette.surface.toInt() }
        c.drawRoundRect(rect, boardR, boardR, p); p.shader = null

        // Keys.
        val pad = 14f * scale
        // Gaps never shrink below 2 design units.
        val gap = s.keys.keyGap.coerceAtLeast(2) * scale
        val rows = listOf("QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM")
        // Four rows and three gaps fill the height left after top and bottom padding.
        val rowH = (H - pad * 2 - gap * 3) / 4f
        val keyR = s.keys.keyRadius * scale
        val ghost = s.keys.keyStyle == 3
        // Only the ghost style uses keyAlpha, a percentage: 50 gives 127. The result is clamped to
        // at least 40, and other styles stay opaque.
        val a = if (ghost) (s.keys.keyAlpha / 100f * 255).toInt().coerceIn(40, 255) else 255
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            // A textScale of 108 gives a text size of exactly 0.42 of the row height.
            textSize = rowH * 0.42f * (s.text.textScale / 108f)
            typeface = when (s.text.fontStyle) {
                1 -> Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                2 -> Typeface.SERIF; 3 -> Typeface.MONOSPACE
                4 -> Typeface.create("cursive", Typeface.NORMAL)
                else -> Typeface.DEFAULT
            }
        }

        rows.forEachIndexed { ri, row ->
            val n = row.length
            // (W - 2pad + gap)/10 equals one key plus one gap, so the 9-key row shifts half a
            // pitch and the 7-key row shifts 1.5 pitches, centering both.
            val indent = if (n == 10) 0f else ((10 - n) / 2f) * ((W - pad * 2 + gap) / 10f)
            val kw = (W - pad * 2 - gap * 9) / 10f
            val top = pad + ri * (rowH + gap)
            row.forEachIndexed { i, ch ->
                val l = pad + indent + i * (kw + gap)
                drawKey(c, RectF(l, top, l + kw, top + rowH), keyR, paint, p, s, a,
                    s.palette.normal, s.palette.onNormal, "key", ch.toString())
            }
        }

        // Bottom row: ?123 | space | ↵ — accent paints the action key.
        val top = pad + 3 * (rowH + gap)
        val key = (W - pad * 2 - gap * 9) / 10f
        // Two key widths plus one gap; a null role means this key never takes a gradient.
        drawKey(c, RectF(pad, top, pad + key * 2 + gap, top + rowH), keyR, paint, p, s, a,
            s.palette.special, s.palette.onSpecial, role = null, label = "?123")
        val spL = pad + key * 2 + gap * 2
        // spR is the left edge of the two-key-wide action key, and the space bar stops one gap
        // before it.
        val spR = W - pad - key * 2 - gap
        drawKey(c, RectF(spL, top, spR - gap, top + rowH), keyR, paint, p, s, a,
            s.palette.normal, s.palette.onNormal, "key", "")
        drawKey(c, RectF(spR, top, W - pad, top + rowH), keyR, paint, p, s, a,
            s.palette.accent, s.palette.onAccent, "accent", "↵")

        val out = ByteArrayOutputStream()
        val fmt = if (Build.VERSION.SDK_INT >= 30) Bitmap.CompressFormat.WEBP_LOSSY
        else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
        bmp.compress(fmt, 80, out)
        bmp.recycle()
        // Empty or oversized output becomes null instead of bytes.
        out.toByteArray().takeIf { it.isNotEmpty() && it.size < 400 * 1024 }
    } catch (_: Exception) { null }

    /** First gradient for [target] that has at least two colors. */
    private fun ThemeSpec.findGradient(target: String): SpecGradient? =
        gradients.firstOrNull { it.target == target && it.colors.size >= 2 }

    private fun drawKey(
        c: Canvas, rect: RectF, r: Float, paint: Paint, p: Paint, s: ThemeSpec,
        a: Int, base: Long, primary: Long, role: String?, label: String,
    ) {
        // A null role skips the gradient lookup.
        val grad = if (role != null) s.findGradient(target = role) else null
        if (grad != null) {
            // Key gradients always run diagonally across the key and ignore the spec's angle.
            p.shader = LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                grad.colors.map { it.toInt() }.toIntArray(), null, Shader.TileMode.CLAMP)
        } else { p.shader = null; p.color = base.toInt() }
        // Alpha is set after the color so it overrides the color's own alpha; both reset so the
        // shared Paint starts clean for the next key.
        p.alpha = a; c.drawRoundRect(rect, r, r, p); p.shader = null; p.alpha = 255
        // A set fontColor overrides every key's own text color.
        paint.color = (s.text.fontColor ?: primary).toInt()
        // The 0.35 * textSize baseline shift roughly centers capitals vertically.
        c.drawText(label, rect.centerX(), rect.centerY() + paint.textSize * 0.35f, paint)
    }
}
