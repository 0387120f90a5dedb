package com.example.materialkeyboard.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.example.materialkeyboard.keyscafe.BoardTheme
import com.example.materialkeyboard.keyscafe.ReportCategory
import com.example.materialkeyboard.tr

// Lays out the board title, the two rows of category filter chips and the reason text field.
@Composable
private fun ThemeBoardDialogContent(
    theme: BoardTheme,
    reason: MutableState<String>,
    cat: MutableState<ReportCategory>
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(theme.title)
        /* 분류 */
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // take(2) here and drop(2) below split the categories by declaration order, so each
            // appears exactly once; five values give rows of 2 and 3.
            ReportCategory.values().take(2).forEach { c ->
                FilterChip(
                    selected = readCategory(cat) == c,
                    onClick = { selectCategory(c, cat) },
                    label = { Text(tr(c.label)) },
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // These chips select through selectRestCategory, not selectCategory.
            ReportCategory.values().drop(2).forEach { c ->
                FilterChip(
                    selected = readCategory(cat) == c,
                    onClick = { selectRestCategory(c, cat) },
                    label = { Text(tr(c.label)) },
                )
            }
        }
        // An edit that would take the reason past 500 characters is dropped whole, so an overlong
        // paste keeps the previous text instead of being cut to 500.
        OutlinedTextField(
            value = readReason(reason),
            onValueChange = { if (it.length <= 500) writeReason(reason, it) },
            placeholder = { Text("선택: 상세 사유 (최대 500자)") },
        )
    }
}

private fun selectCategory(c: ReportCategory, cat: MutableState<ReportCategory>) { writeCategory(cat, c) }
