package com.example.materialkeyboard.compose

import androidx.compose.runtime.MutableState
import com.example.materialkeyboard.L
import com.example.materialkeyboard.Prefs
import com.example.materialkeyboard.keyscafe.BoardTheme
import com.example.materialkeyboard.keyscafe.ThemeLibrary

/** Aplica (torna ativo) o tema pelo id da especificação e mostra a nota. */
private class ApplySpecAction(
    private val specId: String?,
    private val prefs: Prefs,
    private val onChanged: () -> Unit,
    private val theme: BoardTheme,
    private val note: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        // A null specId does nothing, and onChanged and the note run only when ThemeLibrary.apply
        // returns true.
        if (specId != null && ThemeLibrary.apply(prefs, specId)) {
            onChanged()
            note.value = L.f("Aplicado: %s", theme.title)
        }
    }
}
