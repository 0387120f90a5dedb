package com.example.materialkeyboard.compose

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.materialkeyboard.L
import com.example.materialkeyboard.keyscafe.BoardResult
import com.example.materialkeyboard.keyscafe.BoardTheme
import com.example.materialkeyboard.keyscafe.ThemeBoardApi
import com.example.materialkeyboard.keyscafe.ThemeSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Downloads and installs a board theme, then reports the outcome and triggers a reload. */
class ThemeInstall(
    val onChanged: () -> Unit,
    val ctx: Context,
    val t: BoardTheme,
    val busy: MutableState<String?>,
    val note: MutableState<String>,
    val reload: MutableIntState,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The download runs on the IO dispatcher. The state updates below run back in the calling
        // context.
        val result = withContext(Dispatchers.IO, ThemeDownload(ctx, t))
        // Cleared whether the install succeeded or failed.
        busy.value = null
        val text = when (result) {
            is BoardResult.Fail -> failText(result.reason)
            is BoardResult.Ok -> {
                // Runs only on success, before the note is set.
                onChanged()
                L.f("Tema instalado: %s", result.value.name)
            }
        }
        note.value = text
        // Bumped on every outcome, failures included, so readers of reload see a new value. For
        // example, 3 becomes 4.
        val i = reload.intValue
        reload.intValue = i + 1
    }
}

/** Network part of the install: fetches the theme from the board. */
class ThemeDownload(
    val ctx: Context,
    val t: BoardTheme,
) : suspend (CoroutineScope) -> BoardResult<ThemeSpec> {

    override suspend fun invoke(scope: CoroutineScope): BoardResult<ThemeSpec> {
        return ThemeBoardApi.download(ctx, t)
    }
}
