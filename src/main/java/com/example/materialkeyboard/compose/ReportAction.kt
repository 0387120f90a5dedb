package com.example.materialkeyboard.compose

import androidx.compose.runtime.MutableState
import com.example.materialkeyboard.keyscafe.BoardTheme

/** Marca o tema como alvo da denúncia. */
internal class ReportAction(
    private val theme: BoardTheme,
    private val reporting: MutableState<BoardTheme?>,
) : () -> Unit {

    override fun invoke() {
        // Only records which theme is being reported. No request is sent here.
        reporting.value = theme
    }
}
