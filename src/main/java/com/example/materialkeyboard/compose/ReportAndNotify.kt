package com.example.materialkeyboard.compose

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.materialkeyboard.keyscafe.BoardResult
import com.example.materialkeyboard.keyscafe.BoardTheme
import com.example.materialkeyboard.keyscafe.ReportCategory
import com.example.materialkeyboard.keyscafe.ThemeBoardApi
import com.example.materialkeyboard.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Envia a denúncia em IO e mostra o resultado na nota. */
private suspend fun reportAndNotify(
    context: Context,
    theme: BoardTheme,
    category: MutableState<ReportCategory>,
    reason: MutableState<String>,
    note: MutableState<String?>,
) {
    // Category and reason are read once, when the request starts. The report call runs on
    // Dispatchers.IO, and the note is set after withContext returns.
    val r = withContext(Dispatchers.IO) {
        ThemeBoardApi.report(context, theme, category.value, reason.value)
    }
    // Any result that is not Fail counts as sent.
    note.value = if (r is BoardResult.Fail) failText(r.reason) else tr("Denúncia enviada. Obrigado!")
}
