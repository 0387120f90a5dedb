package com.example.materialkeyboard.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.materialkeyboard.ClipboardStore
import com.example.materialkeyboard.ClipboardUpgradeHelper
import com.example.materialkeyboard.R

// Row content for the clipboard list: the swipe-to-delete background with its
// trash icon, and the row showing a clipboard entry.
@Composable
private fun ClipRowDismissBackground(
    cs: ColorScheme,
    swipeScope: RowScope
) {
    // CenterEnd puts the trash icon at the end edge, inset 18dp by the padding.
    Box(
        modifier = Modifier.fillMaxSize().background(activeSwipeBg(cs)).padding(horizontal = 18.dp),
        contentAlignment = Alignment.CenterEnd
    ) {
        MkIcon(R.drawable.ic_trash, null, tintColor = activeSwipeFg(cs), sizeDp = 22.dp)
    }
}

@Composable
private fun ClipRowContent(
    cs: ColorScheme,
    source: MutableInteractionSource,
    onPaste: () -> Unit,
    entry: ClipboardStore.Entry,
    onPreview: () -> Unit,
    onDelete: () -> Unit,
    swipeScope: RowScope
) {
    // Called for its side effect; the result is not used.
    ClipboardUpgradeHelper.readSelectRev()
    // indication = null draws no ripple on the row. Padding comes after clickable, so the padded
    // edges still take taps.
    Row(
        // Whole row toggles in select mode.
        modifier = Modifier
            .fillMaxWidth()
            .background(cs.surfaceContainerHigh)
            .clickable(interactionSource = source, indication = null,
                role = Role.Button,
                onClick = ClipboardUpgradeHelper.createRowClickOrToggleListener(entry, onPaste)).padding(start = 14.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox appears only in select mode and comes first, so it sits at the start of the
        // row.
        if (ClipboardUpgradeHelper.isSelectMode()) {
            val selected = ClipboardUpgradeHelper.isSelected(entry)
            // selected is read during composition, so the checkbox icon and its on state change
            // only when this row recomposes.
            MkIconButton(ClipboardUpgradeHelper.createToggleItemSelectionListener(entry), on = selected, toggle = true, sizeDp = 28.dp,
                icon = if (selected) {
                    { MkIcon(R.drawable.ic_checkbox_on, null) }
                } else {
                    { MkIcon(R.drawable.ic_checkbox_off, null) }
                })
        }
        // In both branches the label takes weight(1f), which fills the spare width and keeps the
        // pin and delete buttons at the end. Text entries are capped at 8 lines with an ellipsis
        // to bound the row height.
        when (entry) {
            is ClipboardStore.Entry.Text -> Text(
                ClipboardUpgradeHelper.formatDisplayText(entry.text), color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 8,
                modifier = Modifier.weight(1f).padding(vertical = 4.dp),
            )
            is ClipboardStore.Entry.Image -> {
                // onPreview goes only to the thumbnail, not to the row click.
                ClipThumb(entry.path, onPreview)
                Text(
                    ClipboardUpgradeHelper.getMediaDisplayLabel(entry.path), color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f).padding(start = 12.dp),
                )
            }
        }
        MkIconButton(onClick = ClipboardUpgradeHelper.createPinClickListener(entry), toggle = false, sizeDp = 36.dp,
            icon = { MkIcon(R.drawable.ic_pin, null) })
        MkIconButton(onDelete, toggle = false, sizeDp = 36.dp, icon = { MkIcon(R.drawable.ic_trash, null) })
    }
}
