package com.example.materialkeyboard.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.materialkeyboard.ClipboardStore
import com.example.materialkeyboard.ClipboardUpgradeHelper
import com.example.materialkeyboard.L
import com.example.materialkeyboard.R
import com.example.materialkeyboard.tr

@Composable
fun MkClipboardPanel(
    state: MkClipboardState,
    onBack: () -> Unit,
    onClear: () -> Unit,
    onDelete: (ClipboardStore.Entry) -> Unit,
    onPasteText: (String) -> Unit,
    onPasteImage: (String) -> Unit,
) {
    // The return value is ignored. The call runs at the top of every composition, before the
    // header reads the select mode and the selected count.
    ClipboardUpgradeHelper.readSelectRev()
    val cs = MaterialTheme.colorScheme
    val motion = Mk.motion

    val all = state.items
    // Resultado nao usado; a lista exibida vem de filterList abaixo.
    val filtered = when (state.filter) {
        1 -> all.filterIsInstance<ClipboardStore.Entry.Text>()
        2 -> all.filterIsInstance<ClipboardStore.Entry.Image>()
        else -> all
    }
    // This filtered list is what the panel shows. Select-all, trash and every row get it rather
    // than state.items. Its index comes from state.filter: 1 keeps text entries and 2 keeps image
    // entries, as in the branch above.
    val items = ClipboardUpgradeHelper.filterList(null, state.filter, state.items)

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize().padding(horizontal = 6.dp)) {
            Row(
                Modifier.fillMaxWidth().height(44.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MkIconButton(onBack) {
                    MkIcon(R.drawable.ic_arrow_back, null, LocalContentColor.current, 24.dp)
                }
                Text(
                    text = ClipboardUpgradeHelper.resolveHeaderTitle(tr("Área de transferência")),
                    modifier = Modifier.weight(1f).padding(start = 10.dp),
                    color = cs.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                )
                if (ClipboardUpgradeHelper.isSelectMode()) {
                    // Highlighted when every visible item is selected. Items hidden by the current
                    // filter are not passed in.
                    MkIconButton(
                        ClipboardUpgradeHelper.createSelectAllListener(items),
                        Modifier,
                        ClipboardUpgradeHelper.areAllVisibleSelected(items),
                        true,
                    ) {
                        MkIcon(R.drawable.ic_select_all, null, LocalContentColor.current, 24.dp)
                    }
                    MkIconButton(
                        ClipboardUpgradeHelper.createToggleSelectModeListener(),
                        Modifier,
                        true,
                        true,
                    ) {
                        MkIcon(R.drawable.ic_close, null, LocalContentColor.current, 24.dp)
                    }
                } else {
                    // Outside select mode, this same icon only enters select mode. It does not
                    // select anything.
                    MkIconButton(ClipboardUpgradeHelper.createToggleSelectModeListener()) {
                        MkIcon(R.drawable.ic_select_all, null, LocalContentColor.current, 24.dp)
                    }
                }
                // Lixeira: destacada quando ha itens selecionados no modo de selecao.
                MkIconButton(
                    ClipboardUpgradeHelper.createSmartHeaderTrashListener(state, items, onClear),
                    Modifier,
                    ClipboardUpgradeHelper.isSelectMode() && ClipboardUpgradeHelper.getSelectedCount() > 0,
                    true,
                ) {
                    MkIcon(R.drawable.ic_trash, null, LocalContentColor.current, 24.dp)
                }
            }
            // Abas de filtro so aparecem quando ha algo copiado.
            if (all.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 4.dp, bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The position of each label becomes the filter index, so the order must stay
                    // All, Text, Images, Pinned. Reordering the labels would change which list
                    // each chip selects.
                    ClipboardUpgradeHelper.makeClipTabs(tr("Tudo"), tr("Texto"), tr("Imagens"), tr("Pinned")).forEachIndexed { idx, label ->
                        FilterChip(
                            selected = state.filter == idx,
                            onClick = {
                                state.filter = idx
                            },
                            label = { Text(label) },
                        )
                    }
                }
            }
            // This covers two empty cases. The message below tells an empty store apart from an
            // empty filter.
            if (items.isEmpty()) {
                Column(
                    Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The shape is remembered so it is built once, not on every recomposition.
                    val bloomShape = remember { MorphShape(MkMorphs.circleToCookie, 1f) }
                    Box(
                        Modifier.size(64.dp).clip(bloomShape).background(cs.secondaryContainer),
                        contentAlignment = Alignment.Center,
                    ) {
                        MkIcon(R.drawable.ic_clipboard, null, cs.onSecondaryContainer, 28.dp)
                    }
                    // The limit shown is the literal 50 passed into the format string. Nothing
                    // here reads it from ClipboardStore.
                    Text(
                        text = if (state.items.isEmpty())
                            L.f("Nada copiado ainda.\nTudo que você copiar aparece aqui (até %d). Passou do limite, o mais antigo sai. Fica até você excluir.", 50)
                        else tr("Nenhum item neste filtro."),
                        modifier = Modifier.padding(top = 12.dp),
                        color = cs.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                }
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Lazy keys must be unique within the list. Two text entries with the same
                    // content, or two images with the same path, would get the same key. The "t:"
                    // and "i:" prefixes keep a text equal to an image path from colliding with
                    // that image.
                    itemsIndexed(items, key = { _, e -> clipKey(e) }) { _, item ->
                        ClipboardUpgradeHelper.clipItemContent(
                            item = item,
                            items = items,
                            state = state,
                            motion = motion,
                            onPasteText = onPasteText,
                            onPasteImage = onPasteImage,
                            onDelete = onDelete,
                        )
                    }
                }
            }
        }
        // Previa da imagem em tela cheia por cima do painel.
        state.preview?.let { path ->
            ClipPreview(
                path = path,
                onClose = { state.preview = null },
                onUse = { onPasteImage(path); state.preview = null },
                onDelete = { onDelete(ClipboardStore.Entry.Image(path)); state.preview = null },
            )
        }
    }
}

// Stable key for a clipboard entry (text by content, image by its file path).
private fun clipKey(e: ClipboardStore.Entry): String = when (e) {
    is ClipboardStore.Entry.Text -> "t:" + e.text
    is ClipboardStore.Entry.Image -> "i:" + e.path
}
