/*
 * Bundles prefs, palette and a refresh callback; card derives a 55%-alpha color from the palette's
 * keyNormal.
 */
package com.example.materialkeyboard.compose

import androidx.compose.ui.graphics.Color

import com.example.materialkeyboard.Palette
import com.example.materialkeyboard.Prefs

class PageCtx(
    val prefs: Prefs,
    val pal: Palette,
    val refresh: () -> Unit
) {
    /** Surface для карточек. */
    val card: Color get() = Color(pal.keyNormal).copy(alpha = 0.55f)
}
