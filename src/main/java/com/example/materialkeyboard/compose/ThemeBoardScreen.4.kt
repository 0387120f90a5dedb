package com.example.materialkeyboard.compose

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.example.materialkeyboard.R
import com.example.materialkeyboard.keyscafe.BoardTheme
import com.example.materialkeyboard.keyscafe.KeysCafeShareService
import com.example.materialkeyboard.keyscafe.PublishRequest
import com.example.materialkeyboard.keyscafe.ReportCategory
import com.example.materialkeyboard.keyscafe.ThemeSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Report dialog for one theme. Submitting, cancelling and dismissing all close it by clearing
 * reportingState, and the outcome is shown later through noteState.
 */
@Composable
private fun ReportDialog(
    boardTheme: BoardTheme,
    reportingState: MutableState<BoardTheme?>,
    noteState: MutableState<String>,
    busyState: MutableState<String?>,
    reloadState: MutableIntState,
    ctx: Context,
) {
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the chosen category and the typed reason across configuration
    // changes. The category starts at PERSONAL_DATA, so a choice is always made.
    val catState: MutableState<ReportCategory> = rememberSaveable { mutableStateOf(ReportCategory.PERSONAL_DATA) }
    val reasonState: MutableState<String> = rememberSaveable { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { setReporting(reportingState, null) },
            confirmButton = {
                // A report needs a reason of at least 5 non-blank characters.
                val canSubmit = reasonText(reasonState).trim().length >= 5
                TextButton(
                    onClick = {
                        setReporting(reportingState, null)
                        scope.launch { reportCoroutine(ctx, boardTheme, catState, reasonState, noteState) }
                    },
                    enabled = canSubmit,
                ) { Text(stringResource(R.string.theme_board_report_submit)) }
            },
            dismissButton = {
                TextButton(onClick = { setReporting(reportingState, null) }) {
                    Text(stringResource(R.string.theme_board_report_cancel))
                }
            },
            title = { Text(stringResource(R.string.theme_board_report_title)) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    Text(
                        text = stringResource(R.string.theme_board_report_category_label),
                        style = MaterialTheme.typography.labelLarge,
                    )
                    val categories = ReportCategory.entries
                    categories.forEach { category ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.selectable(
                                selected = catState.value == category,
                                onClick = { setCategory(catState, category) },
                                role = Role.RadioButton,
                            ),
                        ) {
                            // onClick is null so taps go to the row's selectable modifier. The
                            // whole row then acts as one radio target for clicks and
                            // accessibility.
                            RadioButton(
                                selected = catState.value == category,
                                onClick = null,
                            )
                            Text(
                                text = stringResource(category.labelRes),
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.padding(start = 4.dp),
                            )
                        }
                    }
                    Spacer(Modifier.padding(4.dp))
                    OutlinedTextField(
                        value = reasonText(reasonState),
                        onValueChange = { setReason(reasonState, it) },
                        label = { Text(stringResource(R.string.theme_board_report_reason)) },
                        supportingText = { Text(stringResource(R.string.theme_board_report_reason_hint)) },
                        singleLine = false,
                        minLines = 3,
                        isError = false,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
        )
}

private fun setCategory(cat: MutableState<ReportCategory>, category: ReportCategory) { cat.value = category }

/**
 * Category and reason are read when this runs, not when Submit was tapped. The note is set on both
 * success and failure, and busyState is left untouched.
 */
private suspend fun reportCoroutine(
    ctx: Context,
    boardTheme: BoardTheme,
    catState: MutableState<ReportCategory>,
    reasonState: MutableState<String>,
    noteState: MutableState<String>,
) {
    // The service call runs on the IO dispatcher. The noteState write after it runs back on the
    // caller's context.
    val result = withContext(Dispatchers.IO) {
        KeysCafeShareService.reportTheme(ctx, boardTheme.id, catState.value, reasonText(reasonState))
    }
    noteState.value = if (result.isSuccess) reportSentNote() else errorNote(result.exceptionOrNull())
}

fun readDescription(descState: MutableState<String>): String = descState.value

private fun writeDescription(descState: MutableState<String>, s: String) { descState.value = s }

/**
 * Returns the confirm-click handler, not UI. The dialog is closed and the theme id is marked busy
 * before the coroutine starts, so the busy marker is already set while the request is in flight.
 */
@Composable
private fun publishDialogHeader(publishingState: MutableState<String?>, busyState: MutableState<String?>, noteState: MutableState<String>, id: String, scope: CoroutineScope, descState: MutableState<String>, ctx: Context, spec: ThemeSpec, reloadState: MutableIntState): () -> Unit = {
    setPublishing(publishingState, null)
    setBusy(busyState, id)
    scope.launch {
        publishCoroutine(id, ctx, spec, descState, busyState, noteState, reloadState)
    }
}

private suspend fun publishCoroutine(
    id: String,
    ctx: Context,
    spec: ThemeSpec,
    descState: MutableState<String>,
    busyState: MutableState<String?>,
    noteState: MutableState<String>,
    reloadState: MutableIntState,
) {
    // The description is read here, on the IO dispatcher, when the request is built.
    val result = withContext(Dispatchers.IO) {
        KeysCafeShareService.publish(ctx, PublishRequest(id = id, description = readDescription(descState), spec = spec))
    }
    if (result.isSuccess) {
        // Triggers a reload of the board.
        reloadState.intValue += 1
        // After a successful publish, the note is pendingNote() rather than a plain success
        // message.
        noteState.value = pendingNote()
    } else {
        noteState.value = errorNote(result.exceptionOrNull())
    }
    // Busy is cleared after both outcomes, once the note has been set.
    busyState.value = null
}
