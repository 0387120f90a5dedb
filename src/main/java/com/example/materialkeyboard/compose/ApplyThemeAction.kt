package com.example.materialkeyboard.compose

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.materialkeyboard.keyscafe.BoardTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Marca o tema como em andamento e aplica-o numa corrotina. */
private class ApplyThemeAction(
    private val theme: BoardTheme,
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val onChanged: () -> Unit,
    private val context: Context,
    private val note: MutableState<String?>,
    private val reload: MutableIntState,
) : () -> Unit {

    override fun invoke() {
        // busy is set before launching, so the theme shows as in progress at once, before the
        // coroutine starts.
        busy.value = theme.id
        scope.launch {
            applyTheme(onChanged, context, theme, busy, note, reload)
        }
    }
}
