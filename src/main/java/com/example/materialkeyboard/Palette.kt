package com.example.materialkeyboard

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import androidx.core.graphics.ColorUtils
import kotlin.math.max
import kotlin.math.min

/**
 * Paleta completa do teclado, em 4 modos.
 *
 *  1. Temas prontos (lista [PRESETS]) — cores explícitas, independentes do
 *     sistema e do Material You.
 *  2. Imagem de fundo — teclas translúcidas sobre a foto, com o claro/escuro
 *     decidido pela luminância da imagem.
 *  3. [Patch] selecionado — os papéis de cor dele ([Patches]).
 *  4. Cor-semente — a cor própria, ou o accent do sistema no Android 12+;
 *     dela deriva a paleta em HSV.
 */
class Palette(
    val isDark: Boolean,
    val surface: Int,       // fundo
    val keyNormal: Int,     // teclas comuns
    val keySpecial: Int,    // teclas especiais
    val keyAccent: Int,     // tecla de destaque
    val onNormal: Int,
    val onSpecial: Int,
    val onAccent: Int,
    val onSurface: Int,     // texto/ícones sobre o fundo
    val outline: Int,       // bordas
    val image: Bitmap? = null, // fundo em imagem
) {
    companion object {

        /**
         * Temas prontos: 8 escuros, 4 claros e o Expressive (escuro). Cores
         * explícitas, então ficam iguais em qualquer aparelho/versão.
         */
        val PRESETS: List<Preset> = listOf(
            Preset("Meia-noite", true, 0xFF000000, 0xFF1A1A1C, 0xFF2C2C30, 0xFF8AB4FF, 0xFFF2F2F2, 0xFFFFFFFF, 0xFF00204A),
            Preset("Oceano", true, 0xFF08202E, 0xFF123A4F, 0xFF1B5670, 0xFF4FD1E8, 0xFFE8F6FB, 0xFFE8F6FB, 0xFF03303B),
            Preset("Floresta", true, 0xFF0F1A12, 0xFF1C2E21, 0xFF2B4733, 0xFF7BD88F, 0xFFE6F2E8, 0xFFE6F2E8, 0xFF0B3017),
            Preset("Pôr do sol", true, 0xFF2A1220, 0xFF43203A, 0xFF6A2F45, 0xFFFF9E64, 0xFFFFEFE6, 0xFFFFEFE6, 0xFF4A1A00),
            Preset("Dracula", true, 0xFF282A36, 0xFF3A3D4E, 0xFF44475A, 0xFFBD93F9, 0xFFF8F8F2, 0xFFF8F8F2, 0xFF282A36),
            Preset("Nord", true, 0xFF2E3440, 0xFF3B4252, 0xFF4C566A, 0xFF88C0D0, 0xFFECEFF4, 0xFFECEFF4, 0xFF2E3440),
            Preset("Café", true, 0xFF2B1D16, 0xFF3E2B21, 0xFF5A4032, 0xFFE0B07A, 0xFFF5E9DD, 0xFFF5E9DD, 0xFF3A2412),
            Preset("Neon", true, 0xFF0A0A14, 0xFF15152A, 0xFF211B3F, 0xFF00F5D4, 0xFFE6E6FF, 0xFFE6E6FF, 0xFF00231E),
            Preset("Sakura", false, 0xFFFCE8EF, 0xFFFFFFFF, 0xFFF7C9D9, 0xFFD6336C, 0xFF3A1020, 0xFF4A1530, 0xFFFFFFFF),
            Preset("Lavanda", false, 0xFFEEE9FB, 0xFFFFFFFF, 0xFFD9CFF5, 0xFF6C4BD8, 0xFF1F1636, 0xFF2A1F4A, 0xFFFFFFFF),
            Preset("Menta", false, 0xFFE3F5EC, 0xFFFFFFFF, 0xFFC4E8D5, 0xFF1F9D6B, 0xFF0E2A1E, 0xFF12382A, 0xFFFFFFFF),
            Preset("Papel", false, 0xFFEFE6D2, 0xFFFBF6EA, 0xFFE2D5B8, 0xFF8B5E34, 0xFF2E2416, 0xFF3A2D1B, 0xFFFFFFFF),
            Preset("Expressive", true, 0xFF141318, 0xFF2B2930, 0xFF3A3741, 0xFFB8C7FF, 0xFFE6E0E9, 0xFFE6E0E9, 0xFF1B2D5C),
        )

        /** O preset ativo, ou null (a imagem de fundo ganha). */
        fun presetOf(p: Prefs): Preset? =
            if (p.themeImage) null else PRESETS.getOrNull(p.preset - 1)

        /**
         * Precedence is preset, then Patch, then the theme pref: 1 is light, 2 is dark, and any
         * other value follows the system night mode.
         */
        fun isDark(ctx: Context, p: Prefs): Boolean {
            presetOf(p)?.let { return it.dark }
            Patches.of(p)?.let { return it.dark }
            return when (p.theme) {
                1 -> false
                2 -> true
                else -> (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
            }
        }

        private fun seed(ctx: Context, p: Prefs): Int {
            if (p.useCustomColor) return p.customColor
            return if (Build.VERSION.SDK_INT >= 31) {
                try {
                    ctx.getColor(android.R.color.system_accent1_500)
                } catch (e: Exception) {
                    // This fallback seed is used when no custom color is set and the system accent
                    // is unavailable, either below API 31 or because the lookup threw.
                    0xFF5B6EE1.toInt()
                }
            } else 0xFF5B6EE1.toInt()
        }

        /**
         * Hue goes in unchanged, while saturation and value are clamped to 0..1 as HSVToColor
         * expects.
         */
        private fun hsv(h: Float, s: Float, v: Float): Int =
            Color.HSVToColor(floatArrayOf(h, s.coerceIn(0f, 1f), v.coerceIn(0f, 1f)))

        /** Razão de contraste WCAG entre dois ARGB (1..21). */
        private fun contrast(a: Int, b: Int): Double {
            val l1 = ColorUtils.calculateLuminance(a)
            val l2 = ColorUtils.calculateLuminance(b)
            // The 0.05 offsets keep the ratio finite. Pure white against pure black gives (1 +
            // 0.05) / (0 + 0.05) = 21.
            return (max(l1, l2) + 0.05) / (min(l1, l2) + 0.05)
        }

        /**
         * Se [fg] não lê bem sobre [bg], troca por um quase-branco ou
         * quase-preto, escolhido pelo tom do fundo (sem alpha).
         */
        private fun readable(fg: Int, bg: Int): Int {
            // A ratio of 4.0 or more keeps the requested color.
            if (contrast(fg, bg) >= 4.0) return fg
            val t = 0xFFF4F2F7.toInt()
            val b = 0xFF111114.toInt()
            // The background is measured as opaque, so a translucent key is judged by its own
            // color. Above 0.4 luminance the text becomes near-black.
            return if (ColorUtils.calculateLuminance(bg.withAlpha255()) > 0.4) b else t
        }

        private fun Int.withAlpha255() = ColorUtils.setAlphaComponent(this, 255)

        /** Paleta de um [Patch]: os papéis de cor dele, só checados por
         *  contraste para os textos ficarem legíveis. */
        fun fromPatch(pt: Patch): Palette {
            val kn = pt.normal.toInt()
            val ks = pt.special.toInt()
            val ka = pt.accent.toInt()
            val sf = pt.surface.toInt()
            val on = readable(pt.onNormal.toInt(), kn)
            val osp = readable(pt.onSpecial.toInt(), ks)
            val oa = readable(pt.onAccent.toInt(), ka)
            // Surface text starts from the already-checked onNormal color and is re-checked
            // against the surface. The outline is that color at alpha 40 of 255.
            val os = readable(on, sf)
            return Palette(pt.dark, sf, kn, ks, ka, on, osp, oa, os, ColorUtils.setAlphaComponent(os, 40), null)
        }

        fun build(ctx: Context, p: Prefs): Palette {
            val base = buildBase(ctx, p)
            if (!p.fontColorOn) return base
            // Cor da fonte: pinta os textos das teclas comuns e especiais com
            // a mesma cor, inclusive sobre imagem, sem checar contraste. A cor
            // vai com alpha total.
            val font = (p.fontColor or 0xFF000000.toInt())
            // The OR forces the alpha byte to FF, so 0x00336699 becomes 0xFF336699. Accent text,
            // surface text and outline keep their base values.
            return Palette(
                base.isDark, base.surface,
                base.keyNormal, base.keySpecial, base.keyAccent,
                font, font, base.onAccent, base.onSurface, base.outline, base.image,
            )
        }

        private fun buildBase(ctx: Context, p: Prefs): Palette {
            // Imagem de fundo: a luminância MEDIDA da foto decide se os textos
            // são claros ou escuros (com o dimmer aplicado).
            val img = if (p.themeImage) ThemeImage.get(ctx, p.themeImageRev) else null
            val dark = if (img != null) {
                // The dimmer scales the measured luminance. For example, 0.6 with imageDim 30
                // gives 0.42, which is below 0.45, so the palette is dark.
                val lum = ThemeImage.luminance() * (1f - p.imageDim.toFloat() / 100f)
                lum < 0.45f
            } else {
                isDark(ctx, p)
            }
            // Preset pronto: cores fixas, independentes de tudo o mais.
            val pr = if (img == null) presetOf(p) else null
            // Presets apply only when there is no background image, and they use their own dark
            // flag.
            if (pr != null) {
                val kn = pr.normal.toInt()
                val ks = pr.special.toInt()
                val ka = pr.accent.toInt()
                val sf = pr.surface.toInt()
                val on = readable(pr.onNormal.toInt(), kn)
                val osp = readable(pr.onSpecial.toInt(), ks)
                val oa = readable(pr.onAccent.toInt(), ka)
                val os = readable(on, sf)
                return Palette(pr.dark, sf, kn, ks, ka, on, osp, oa, os, ColorUtils.setAlphaComponent(os, 40), null)
            }
            // Sem imagem: o Patch selecionado, se houver.
            if (img == null) Patches.of(p)?.let { return fromPatch(it) }
            // Deriva a paleta em HSV a partir da cor-semente.
            val base = seed(ctx, p)
            val hsv = FloatArray(3)
            Color.colorToHSV(base, hsv)
            val h = hsv[0]
            // Saturation is floored at 0.25, so a gray seed still gives a tinted palette. In dark
            // mode the accent then gets 0.25 × 0.42 ≈ 0.105.
            val s = hsv[1].coerceIn(0.25f, 1f)
            val surface: Int
            val keyN: Int
            val keyS: Int
            val keyA: Int
            val onN: Int
            val onS: Int
            val onA: Int
            if (dark) {
                surface = hsv(h, s * 0.10f, 0.10f)
                keyN = hsv(h, s * 0.12f, 0.21f)
                keyS = hsv(h, s * 0.32f, 0.34f)
                keyA = hsv(h, s * 0.42f, 0.98f)
                onN = hsv(h, 0.05f, 0.93f)
                onS = hsv(h, 0.10f, 0.95f)
                onA = hsv(h, s * 0.90f, 0.22f)
            } else {
                surface = hsv(h, s * 0.05f, 0.95f)
                keyN = 0xFFFFFFFF.toInt()
                keyS = hsv(h, s * 0.16f, 0.92f)
                keyA = hsv(h, s * 0.75f, 0.72f)
                onN = hsv(h, 0.12f, 0.12f)
                onS = hsv(h, s * 0.35f, 0.20f)
                onA = 0xFFFFFFFF.toInt()
            }
            // Com imagem: teclas translúcidas (alpha da preferência), e o fundo
            // leva a cor média da foto escurecida pelo dimmer.
            var finalKeyN = keyN
            var finalKeyS = keyS
            var fSurface = surface
            if (img != null) {
                // keyAlpha is a percentage clamped to 10..100 and mapped to 0..255 with integer
                // division. For example, 50 gives 127.
                val ta = (p.keyAlpha.coerceIn(10, 100) * 255) / 100
                finalKeyN = ColorUtils.setAlphaComponent(keyN, ta)
                finalKeyS = ColorUtils.setAlphaComponent(keyS, ta)
                // The photo's average color is pulled toward black by the dim fraction: 0 leaves
                // it unchanged and 100 makes it black. keyA stays opaque.
                fSurface = ColorUtils.blendARGB(ThemeImage.averageColor(), Color.BLACK, p.imageDim.toFloat() / 100f)
            }
            val keyN1 = finalKeyN
            val keyS1 = finalKeyS
            val surface1 = fSurface
            val finalOn = readable(onN, keyN1)
            val finalOs = readable(onS, keyS1)
            val finalOa = readable(onA, keyA)
            // With an image, surface text is not checked against the surface. It reuses the
            // normal-key text color, which was checked against the key color with alpha ignored.
            val finalOsu = if (img != null) finalOn else readable(finalOn, surface1)

            return Palette(
                dark, surface1, keyN1, keyS1, keyA,
                finalOn, finalOs, finalOa, finalOsu,
                ColorUtils.setAlphaComponent(finalOsu, 40),
                img,
            )
        }
    }
}
