package com.example.materialkeyboard.keyscafe

import android.graphics.drawable.GradientDrawable
import com.example.materialkeyboard.Prefs

/**
 * Lê os gradientes declarativos do tema keyscafe ativo: o gradiente de um alvo (forKey) e o
 * DRAWABLE pronto para a superfície (surface).
 *
 * Aceitamos QUALQUER angle; ele é arredondado para a orientação nativa mais próxima, em
 * passos de 45°.
 */
object ThemeGradients {

    /** angle do editor (graus) → Orientation em passos de 45°. */
    fun orientation(angle: Int): GradientDrawable.Orientation {
        val d = ((Math.round(angle / 45f) * 45).rem(360) + 360) % 360
        return when (d) {
            0 -> GradientDrawable.Orientation.LEFT_RIGHT      // 0° → para a direita
            45 -> GradientDrawable.Orientation.BL_TR          // 45° → para cima-direita
            90 -> GradientDrawable.Orientation.BOTTOM_TOP     // 90° → para cima
            135 -> GradientDrawable.Orientation.BR_TL         // 135° → para cima-esquerda
            180 -> GradientDrawable.Orientation.RIGHT_LEFT    // 180° → para a esquerda
            225 -> GradientDrawable.Orientation.TR_BL         // 225° → para baixo-esquerda
            270 -> GradientDrawable.Orientation.TOP_BOTTOM    // 270° → para baixo
            else -> GradientDrawable.Orientation.TL_BR        // 315° → para baixo-direita
        }
    }

    /** Primeiro gradiente do tema ativo para o alvo, ou null. Tema de IMAGEM ignorado. */
    fun forKey(prefs: Prefs, target: String): SpecGradient? {
        val id = prefs.patch
        if (id.isEmpty() || prefs.themeImage) return null
        val grad = ThemeLibrary.get(id)?.gradients ?: return null
        return grad.firstOrNull { it.target == target && it.colors.size >= 2 }
    }

    /**
     * Fundo da SUPERFÍCIE a partir do gradiente "surface" do tema ativo; cada cor (Long) vira
     * Int ARGB. Cantos do topo arredondados com topRadius; base quadrada.
     */
    fun surface(prefs: Prefs, topRadius: Float): GradientDrawable? {
        val id = prefs.patch
        if (id.isEmpty()) return null
        val g = ThemeLibrary.get(id)?.gradients
            ?.firstOrNull { it.target == "surface" } ?: return null
        if (g.colors.size < 2) return null
        val d = GradientDrawable(orientation(g.angle), g.colors.map(Long::toInt).toIntArray())
        d.cornerRadii = floatArrayOf(topRadius, topRadius, topRadius, topRadius, 0f, 0f, 0f, 0f)
        return d
    }
}
