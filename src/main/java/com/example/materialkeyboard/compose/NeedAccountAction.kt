package com.example.materialkeyboard.compose

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.materialkeyboard.keyscafe.BoardTheme

/** Exige conta antes de marcar o tema para denúncia. */
private class NeedAccountAction(
    private val theme: BoardTheme,
    private val reporting: MutableState<BoardTheme?>,
    private val context: Context,
    private val loginFor: MutableState<(() -> Unit)?>,
) : () -> Unit {

    override fun invoke() {
        // ReportAction is handed to needAccount instead of being invoked here, so marking depends
        // on the account check.
        needAccount(context, loginFor, ReportAction(theme, reporting))
    }
}
