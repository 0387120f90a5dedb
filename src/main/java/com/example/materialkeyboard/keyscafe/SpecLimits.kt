/*
 * Holds the inclusive integer ranges accepted for a theme's numeric fields, plus the id pattern.
 * The shape ranges are sized from the name lists in KeyShapes, PopupShapes and BarShapes, so
 * adding a name there widens them.
 */
package com.example.materialkeyboard.keyscafe

import com.example.materialkeyboard.BarShapes
import com.example.materialkeyboard.KeyShapes
import com.example.materialkeyboard.PopupShapes

/** Faixas aceitas no tema: as mesmas dos controles dos ajustes. */
object SpecLimits {
    /** 3 a 40 caracteres entre a-z, 0-9, _ e -. */
    val ID_REGEX = Regex("^[a-z0-9_-]{3,40}$")

    val KEY_STYLE = 0..4
    val KEY_SHAPE = KeyShapes.NAMES.indices
    /**
     * This range is one wider than KEY_SHAPE. With N key shapes the stored values run 0..N: 0
     * means same as the keys, and k means shape k-1.
     */
    val ACCENT_SHAPE = 0..KeyShapes.NAMES.size      // guardado +1; 0 = igual às teclas
    val KEY_RADIUS = 0..32
    val BOARD_RADIUS = 0..40
    val KEY_GAP = 1..8
    val KEY_ALPHA = 10..100
    val BLUR = 0..100
    val KEY_BORDER = 0..6
    val KEY_DEPTH = 0..8
    val FONT_STYLE = 0..5
    val TEXT_SCALE = 50..200
    val BUBBLE_SHAPE = PopupShapes.NAMES.indices
    val BUBBLE_SIZE = 70..160
    val BUBBLE_COLOR = 0..3
    val BUBBLE_HUE = 0..360
    val ANIM_SPEED = 50..200
    val ANIM_BOUNCE = 0..100
    val SCENE = 0..9
    val BAR_BUTTON_SHAPE = BarShapes.NAMES.indices
    val BAR_STYLE = 0..2
    val IMAGE_DIM = 0..80
    val IMAGE_POS = 0..100
    val GRADIENT_COLORS = 2..4
}
