/*
 * Builds the Compose panels that an input method service shows over its keys: a clipboard history
 * list, an emoji picker and a two-page row of action chips, each wrapped in a view by a factory
 * function at the end. The clipboard panel reads MkClipboardState for its items, filter and open
 * preview. Each entry becomes a swipe-to-delete row through clipItemContent and clipRowItem, and
 * filtering, selection, pinning and media labels are left to ClipboardUpgradeHelper. The emoji
 * panel animates between category pages keyed by MkEmojiState.current, with one EmojiCell per
 * emoji. MkExtraRow lays its pages side by side and shifts them by the finger's drag, while
 * MkActionChip turns presses into taps or held repeats through pointerInputChip. The view
 * factories connect these composables to the service's clipboard store, emoji recents, commit
 * dispatch and preferences.
 */
package com.example.materialkeyboard.compose

import android.graphics.BitmapFactory
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import com.example.materialkeyboard.ClipboardStore
import com.example.materialkeyboard.ClipboardUpgradeHelper
import com.example.materialkeyboard.CommitDispatcher
import com.example.materialkeyboard.ContextMenuActionHelper
import com.example.materialkeyboard.EmojiData
import com.example.materialkeyboard.EmojiRecents
import com.example.materialkeyboard.ExtraArrangeAction
import com.example.materialkeyboard.ExtraCalcAction
import com.example.materialkeyboard.ExtraFontAction
import com.example.materialkeyboard.ExtraNoteAction
import com.example.materialkeyboard.ExtraTransformAction
import com.example.materialkeyboard.L
import com.example.materialkeyboard.Palette
import com.example.materialkeyboard.PinIconHelper
import com.example.materialkeyboard.Prefs
import com.example.materialkeyboard.R
import com.example.materialkeyboard.tr
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Clipboard history screen: a header with back, select and trash buttons, filter chips, and then
 * either an empty-state message or one row per entry, with an optional full-panel image preview
 * drawn on top. Pasting and deleting go out through the callbacks, while selection state lives in
 * ClipboardUpgradeHelper and the filter and preview live in state.
 */
@Composable
fun MkClipboardPanel(
    state: MkClipboardState,
    onBack: () -> Unit,
    onClear: () -> Unit,
    onDelete: (ClipboardStore.Entry) -> Unit,
    onPasteText: (String) -> Unit,
    onPasteImage: (String) -> Unit,
) {
    // Called before the header queries isSelectMode and getSelectedCount, in the same way that
    // ClipRowContent calls it at its top.
    ClipboardUpgradeHelper.readSelectRev()
    val cs = MaterialTheme.colorScheme
    val motion = Mk.motion

    // The full, unfiltered list. It decides whether the filter chips appear at all and which
    // empty-state text is shown.
    val all = state.items
    // Resultado nao usado; a lista exibida vem de filterList abaixo.
    val filtered = when (state.filter) {
        1 -> all.filterIsInstance<ClipboardStore.Entry.Text>()
        2 -> all.filterIsInstance<ClipboardStore.Entry.Image>()
        else -> all
    }
    // The list the panel actually shows comes from filterList with state.filter. The select-all
    // listener, the trash listener, the empty check and the LazyColumn all receive this list, so
    // they act on what is visible under the current chip.
    @Suppress("UNCHECKED_CAST")
    val items = ClipboardUpgradeHelper.filterList(null, state.filter, state.items) as List<ClipboardStore.Entry>

    // The preview is composed after the Column inside this Box, so it paints over the whole list
    // when state.preview is set.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize().padding(horizontal = 6.dp)) {
            Row(
                Modifier.fillMaxWidth().height(44.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MkIconButton(onBack) {
                    MkBackArrow()
                }
                Text(
                    text = ClipboardUpgradeHelper.resolveHeaderTitle(tr("Área de transferência")),
                    modifier = Modifier.weight(1f).padding(start = 10.dp),
                    color = cs.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                )
                // In select mode the select-all button is highlighted once
                // areAllVisibleSelected(items) holds, and the close button is always shown
                // highlighted. Both buttons share the toggle listener used to enter the mode.
                if (ClipboardUpgradeHelper.isSelectMode()) {
                    MkIconButton(
                        ClipboardUpgradeHelper.createSelectAllListener(items),
                        Modifier,
                        ClipboardUpgradeHelper.areAllVisibleSelected(items),
                        true,
                    ) {
                        MkIcon(R.drawable.ic_select_all, "Multi-pilih", size = 20.dp)
                    }
                    MkIconButton(
                        ClipboardUpgradeHelper.createToggleSelectModeListener(),
                        Modifier,
                        true,
                        true,
                    ) {
                        MkIcon(R.drawable.ic_close, "Batal", size = 20.dp)
                    }
                } else {
                    // Outside select mode a single button enters it, using the same toggle
                    // listener as the close button.
                    MkIconButton(ClipboardUpgradeHelper.createToggleSelectModeListener()) {
                        MkIcon(R.drawable.ic_select_all, "Multi-pilih", size = 20.dp)
                    }
                }
                // Lixeira: destacada quando ha itens selecionados no modo de selecao.
                MkIconButton(
                    ClipboardUpgradeHelper.createSmartHeaderTrashListener(state, items, onClear),
                    Modifier,
                    ClipboardUpgradeHelper.isSelectMode() && ClipboardUpgradeHelper.getSelectedCount() > 0,
                    true,
                ) {
                    // The listener receives onClear together with the visible items and state, so
                    // createSmartHeaderTrashListener decides whether the tap clears the store or
                    // acts on a selection.
                    MkIcon(R.drawable.ic_trash, tr("Apagar tudo"))
                }
            }
            // Abas de filtro so aparecem quando ha algo copiado.
            if (all.isNotEmpty()) {
                // Chips sit in a plain Row with no scrolling, so all labels returned by
                // makeClipTabs have to fit in the width.
                Row(
                    Modifier.fillMaxWidth().padding(start = 4.dp, bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A chip's index becomes the filter value. For example, tapping the third
                    // label ("Imagens") sets state.filter to 2, which recomposes the panel with
                    // filterList applied to index 2.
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
            // There are two empty cases. If state.items is empty, nothing has been copied and the
            // longer help text is shown. If only the filter excludes everything, the shorter "no
            // item in this filter" text is shown instead.
            if (items.isEmpty()) {
                Column(
                    Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The shape is remembered so the same MorphShape instance is reused across
                    // recompositions of this empty state.
                    val bloomShape = remember { MorphShape(MkMorphs.circleToCookie, 1f) }
                    Box(
                        Modifier.size(64.dp).clip(bloomShape).background(cs.secondaryContainer),
                        contentAlignment = Alignment.Center,
                    ) {
                        MkIcon(R.drawable.ic_clipboard, null, cs.onSecondaryContainer, 28.dp)
                    }
                    // The number 50 is formatted into the help text through L.f, and tr translates
                    // the shorter text.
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
                    // Keys come from clipKey, so press and swipe state stay with their entry when
                    // rows above are removed or the filter changes. Lazy list keys must be unique,
                    // so this relies on no two visible entries sharing the same text or path.
                    itemsIndexed(items, key = { _, e -> clipKey(e) }) { _, item ->
                        clipItemContent(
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

// One clipboard row: swipe either way to delete, with the row content from clipRowItem and the
// swipe background from clipRowSwipe. Text rows paste their text, image rows paste the image,
// and an image's thumbnail opens the full-panel preview.
@Composable
private fun clipItemContent(
    item: ClipboardStore.Entry,
    items: List<ClipboardStore.Entry>,
    state: MkClipboardState,
    motion: MkMotionScheme,
    onPasteText: (String) -> Unit,
    onPasteImage: (String) -> Unit,
    onDelete: (ClipboardStore.Entry) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // This same interaction source is passed into clipRowItem's clickable, so pressing anywhere on
    // the row drives the corner animation defined here.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // Runs from 0 at rest to 1 while pressed. It is read only inside the graphicsLayer block
    // below, so the animation redraws the layer without recomposing the row.
    val press = animateFloatAsState(
        targetValue = if (pressed) 1f else 0f,
        animationSpec = motion.spatial(MkSpeed.Fast),
        label = "mkClipItemPress",
    )
    // The ends of the visible list get the outer radius, joins between rows the inner one.
    val first = items.firstOrNull() == item
    // Comparison is by equality with the first and last visible entries. When only one entry is
    // visible, both flags hold and all four corners start at 22dp.
    val last = items.lastOrNull() == item
    // The swipe state's confirm lambda is captured when the state is first remembered. Reading
    // through rememberUpdatedState makes it call the onDelete from the latest composition.
    val onDeleteState by rememberUpdatedState(onDelete)
    // A move to either dismissed value deletes the entry, so swiping in both directions deletes.
    // Returning true always lets the box complete the move.
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { v ->
            if (v != SwipeToDismissBoxValue.Settled) onDeleteState(item)
            true
        },
    )
    Box(
        modifier = Modifier.fillMaxWidth().graphicsLayer {
            // Clamped to 0..1 so lerp never goes past either radius. For example, at p = 0.5 a
            // first row's top corners are lerp(22, 14, 0.5) = 18dp, and a middle row's are lerp(6,
            // 14, 0.5) = 10dp.
            val p = press.value.coerceIn(0f, 1f)
            val top = lerp(if (first) 22.dp else 6.dp, 14.dp, p)
            val bottom = lerp(if (last) 22.dp else 6.dp, 14.dp, p)
            shape = RoundedCornerShape(topStart = top, topEnd = top, bottomEnd = bottom, bottomStart = bottom)
            // Clipping here, on the wrapper, also rounds the swipe background that
            // SwipeToDismissBox paints behind the row.
            clip = true
        },
    ) {
        // The background is drawn by clipRowSwipe, which colours it only while a drag is in
        // progress. The foreground is the row built by clipRowItem.
        SwipeToDismissBox(
            state = dismissState,
            backgroundContent = { clipRowSwipe(cs, dismissState) },
        ) {
            // A pin changes only the entry's meta. The store's refresh (a new state.items) is read
            // here, and a new key redraws the row with or without its pin mark.
            val pinned = item in state.items && ClipboardUpgradeHelper.isPinned(null, item)
            key(pinned) {
                // onPaste picks the callback by entry type. onPreview sets state.preview only for
                // image entries, which makes MkClipboardPanel compose ClipPreview on top.
                clipRowItem(
                    cs, src,
                    onPaste = {
                        when (item) {
                            is ClipboardStore.Entry.Text -> onPasteText(item.text)
                            is ClipboardStore.Entry.Image -> onPasteImage(item.path)
                        }
                    },
                    entry = item,
                    onDelete = { onDelete(item) },
                    onPreview = { if (item is ClipboardStore.Entry.Image) state.preview = item.path },
                )
            }
        }
    }
}

// Full-panel preview of a clipboard image with close, delete and use actions.
// The bitmap is decoded off the main thread and the panel swallows clicks behind it.
@Composable
private fun ClipPreview(path: String, onClose: () -> Unit, onUse: () -> Unit, onDelete: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // produceState is keyed on path and starts at null, so the image area stays empty until the
    // full-size decode on Dispatchers.IO finishes. A missing file, an undecodable file or an
    // exception all leave the value null.
    val bmp by produceState<ImageBitmap?>(null, path) {
        value = withContext(Dispatchers.IO) {
            runCatching { BitmapFactory.decodeFile(path)?.asImageBitmap() }.getOrNull()
        }
    }
    // Using indication = null with a fresh interaction source means taps on the preview show no
    // ripple and trigger nothing.
    Column(
        Modifier.fillMaxSize().background(cs.surfaceContainerHigh)
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {}
            .padding(horizontal = 6.dp)) {
        Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
            MkIconButton(onClose) {
                MkBackArrow()
            }
            Text(
                tr("Imagem"),
                Modifier.weight(1f).padding(start = 10.dp),
                style = MaterialTheme.typography.titleMedium,
                color = cs.onSurface
            )
            MkIconButton(onDelete) {
                MkIcon(R.drawable.ic_trash, tr("Apagar item"))
            }
        }
        // weight(1f) gives the image all the height left between the 44dp header and the "Usar"
        // button. ContentScale.Fit keeps the whole image visible.
        Box(
            Modifier.weight(1f).fillMaxWidth()
                .clip(RoundedCornerShape(22.dp)).background(cs.surfaceContainer),
            contentAlignment = Alignment.Center
        ) {
            bmp?.let {
                Image(
                    bitmap = it,
                    contentDescription = tr("Imagem"),
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }
        // In MkClipboardPanel, onUse pastes the path and then clears state.preview, which removes
        // this overlay.
        FilledTonalButton(onUse, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            Text(
                text = tr("Usar"),
            )
        }
    }
}

// ── ClipRow with press-interaction corner-shape collapse ─────
// Top/bottom corner radius animates from the row's own shape to
// 14.dp on source.collectIsPressedAsState so the
// item visibly squishes around the finger during a tap. Clipping
// is applied to the wrapper around SwipeToDismissBox (not just via
// <code>graphicsLayer</code> shape on the inner Material
// surface) because the swipe-background composable paints OUTSIDE
// the inner row — if the wrapper isn't clipped,
// those outer corners stay square during a swipe.
@Composable
private fun ClipRow(
    entry: ClipboardStore.Entry,
    first: Boolean,
    last: Boolean,
    onPaste: () -> Unit,
    onDelete: () -> Unit,
    onPreview: () -> Unit = {},  // tap → opens the full-screen image preview (image rows)
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    val motion = Mk.motion

    // A per-row interaction source. The clickable below feeds it, and both the corner and scale
    // animations read it.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val press = animateFloatAsState(
        targetValue = if (pressed) 1f else 0f,
        animationSpec = motion.spatial(MkSpeed.Fast),
        label = "mkClipPress",
    )

    // outer is the radius for the list's ends, inner is for joins between rows, and collapsed is
    // what every corner tends towards while pressed.
    val outer = 22.dp
    val inner = 6.dp
    val collapsed = 14.dp

    // Stable accessor for the current delete callback, so the
    // dismiss-state lambda always calls this row's latest onDelete.
    val onDeleteState by rememberUpdatedState(onDelete)
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { v ->
            if (v != SwipeToDismissBoxValue.Settled) onDeleteState()
            true
        },
    )

    val m = modifier.fillMaxWidth()

    // Two nested layers:
    //   wrapper Box (fillMaxWidth + clip + corner-SHRINK animation)
    //     └─ SwipeToDismissBox (handles drag bounds + red bg /
    //        inner row chrome)
    Box(
        modifier = m.graphicsLayer {
            // Tween-driven corner sizes so press feedback
            // animates in / out instead of snapping.
            val p = press.value.coerceIn(0f, 1f)
            // Example: a last row that is not also first, half-pressed (p = 0.5), gets top =
            // lerp(6, 14, 0.5) = 10dp and bottom = lerp(22, 14, 0.5) = 18dp.
            val top = lerp(if (first) outer else inner, collapsed, p)
            val bottom = lerp(if (last) outer else inner, collapsed, p)
            shape = RoundedCornerShape(
                topStart = top, topEnd = top,
                bottomEnd = bottom, bottomStart = bottom,
            )
            clip = true
            // Press feedback: shrink the row by 3% when touched.
            val s = 1f - 0.03f * p
            scaleX = s
            scaleY = s
        },
        contentAlignment = Alignment.TopStart,
    ) {
        SwipeToDismissBox(
            state = dismissState,
            backgroundContent = {
                // Bin reveal layer. Only paints when the row has
                // actually been dragged by more than a small dead zone.
                // Only the TOP corners are rounded (rAll ext
                // with top-only args).
                val offsetPx = runCatching { dismissState.requireOffset() }.getOrDefault(0f)
                val visible = offsetPx > 8f
                if (visible) {
                    // The error container is painted with rAll, which rounds only the top corners
                    // to 22dp. The trash icon sits at the end, 14dp from the edge.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(cs.errorContainer, rAll(tl = 22.dp, tr = 22.dp))
                            .padding(end = 14.dp),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        Icon(
                            Icons.Outlined.Delete, contentDescription = "Delete",
                            modifier = Modifier.size(16.dp), tint = cs.onErrorContainer,
                        )
                    }
                }
            },
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    // Material 3 container fill across the whole row.
                    .background(cs.surfaceContainer)
                    .clickable(
                        interactionSource = src, indication = null,
                        // Image rows → open the full-screen preview; text rows → paste.
                        onClick = if (entry.preview != null) onPreview else onPaste,
                    )
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // entry.preview is non-null only for image entries, so this branch handles images
                // and the else branch handles text.
                if (entry.preview != null) {
                    // Preview is decoded lazily so opening this panel doesn't
                    // wait on every image in the clipboard. A gallery glyph
                    // shows until the thumbnail has been decoded.
                    val bmp = androidx.compose.runtime.produceState<ImageBitmap?>(
                        initialValue = null,
                        key1 = entry.preview,
                    ) {
                        // entry.preview is the image path, and imageThumbnail decodes it at 132 px
                        // on Dispatchers.IO. Until that finishes, or if it fails, bmp.value stays
                        // null and the gallery icon is shown.
                        value = entry.preview.imageThumbnail()
                    }
                    if (bmp.value != null) {
                        Image(
                            bitmap = bmp.value!!,
                            contentDescription = "Image",
                            modifier = Modifier
                                .size(width = 44.dp, height = 44.dp)
                                .clip(RoundedCornerShape(8.dp)),
                        )
                    } else {
                        Icon(
                            Icons.Outlined.Image, contentDescription = "Image",
                            modifier = Modifier
                                .padding(end = 8.dp)
                                .size(28.dp),
                            tint = cs.onSurfaceVariant,
                        )
                    }
                    // The label for an image comes from
                    // ClipboardUpgradeHelper.getMediaDisplayLabel and is cut to two lines with an
                    // ellipsis.
                    Text(
                        entry.label,
                        modifier = Modifier.padding(start = 8.dp).weight(1f),
                        color = cs.onSurface,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Start,
                    )
                } else {
                    Text(
                        entry.label, modifier = Modifier.padding(start = 8.dp).weight(1f),
                        color = cs.onSurface,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Start,
                    )
                }
                // Small delete hint instead of a big permanent button
                // on every row; the modest color keeps it unobtrusive
                // when the panel is at rest.
                Icon(
                    Icons.Outlined.Delete,
                    contentDescription = "Swipe right to delete",
                    modifier = Modifier
                        .size(12.dp)
                        .clickable(onClick = onDelete),
                    tint = cs.onSurfaceVariant.copy(alpha = 0.35f),
                )
            }
        }
    }
}

// What ClipRow shows for an entry: image entries preview their file, text entries have none.
private val ClipboardStore.Entry.preview: String?
    get() = (this as? ClipboardStore.Entry.Image)?.path

/**
 * Text entries show their full text, which callers shorten through maxLines. Image entries show
 * the helper's display label for the path.
 */
private val ClipboardStore.Entry.label: String
    get() = when (this) {
        is ClipboardStore.Entry.Text -> text
        is ClipboardStore.Entry.Image -> ClipboardUpgradeHelper.getMediaDisplayLabel(path)
    }

// Thumbnail of an image path (null receiver or failed decode give null), decoded off the main
// thread at about 44dp on a 3x screen.
private suspend fun String?.imageThumbnail(): ImageBitmap? {
    val path = this ?: return null
    return withContext(Dispatchers.IO) { decodeThumb(path, 132) }
}

// Rounded shape with its own radius per corner.
private fun rAll(tl: Dp = 0.dp, tr: Dp = 0.dp, br: Dp = 0.dp, bl: Dp = 0.dp): Shape =
    RoundedCornerShape(topStart = tl, topEnd = tr, bottomEnd = br, bottomStart = bl)

// Row content for the clipboard list: the swipe-to-delete background with its
// trash icon, and the row showing a clipboard entry.
@Composable
@NonRestartableComposable
private fun ClipRowDismissBackground(
    cs: ColorScheme,
    swipeScope: RowScope
) {
    // The background and icon colours are read from PinIconHelper's active swipe state, which
    // clipRowSwipe sets just before calling this. With no state or no drag in progress, both
    // colours are transparent.
    Box(
        modifier = Modifier.fillMaxSize().background(activeSwipeBg(cs)).padding(horizontal = 18.dp),
        contentAlignment = Alignment.CenterEnd
    ) {
        MkIcon(R.drawable.ic_trash, null, tint = activeSwipeFg(cs), size = 22.dp)
    }
}

/**
 * Builds the visible body of a clipboard row. In select mode it starts with a toggle button, then
 * shows the entry (formatted text up to 8 lines, or a thumbnail with its label), then trailing pin
 * and delete buttons. A tap on the row goes through createRowClickOrToggleListener, which receives
 * onPaste along with the entry.
 */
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
        // The selection toggle is composed only in select mode, and its icon follows isSelected
        // for this entry.
        if (ClipboardUpgradeHelper.isSelectMode()) {
            val selected = ClipboardUpgradeHelper.isSelected(entry)
            MkIconButton(ClipboardUpgradeHelper.createToggleItemSelectionListener(entry), selected = selected, tonal = true, size = 28.dp,
                content = if (selected) {
                    { MkIcon(-778, "Dipilih", size = 20.dp) }
                } else {
                    { MkIcon(-779, "Pilih", size = 20.dp) }
                })
        }
        // The when covers exactly Text and Image, matching the two cases handled in clipKey and
        // label.
        when (entry) {
            is ClipboardStore.Entry.Text -> Text(
                ClipboardUpgradeHelper.formatDisplayText(entry.text), color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 8,
                modifier = Modifier.weight(1f).padding(vertical = 4.dp),
            )
            is ClipboardStore.Entry.Image -> {
                // Tapping the thumbnail calls onPreview, which opens the full-panel preview. Taps
                // elsewhere on the row reach the row's own click listener.
                ClipThumb(entry.path, onPreview)
                Text(
                    ClipboardUpgradeHelper.getMediaDisplayLabel(entry.path), color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f).padding(start = 12.dp),
                )
            }
        }
        // Pinning is handled in the helper. The pin mark appears after the store refresh, through
        // key(pinned) in clipItemContent.
        MkIconButton(onClick = ClipboardUpgradeHelper.createPinClickListener(entry), tonal = false, size = 36.dp,
            content = { MkIcon(-777, tr("Pin item"), size = 20.dp) })
        // onDelete comes from clipItemContent and ends in MkClipboardPanel's onDelete, which the
        // view factory connects to store.remove.
        MkIconButton(onDelete, tonal = false, size = 36.dp, content = { MkIcon(R.drawable.ic_trash, tr("Apagar item"), size = 20.dp) })
    }
}

/** Thumbnail clicável; decode em Dispatchers.IO, refeito quando o caminho muda. */
@Composable
private fun ClipThumb(path: String, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val density = LocalDensity.current
    // The thumbnail target in pixels depends on density. For example, 52dp at density 3 gives 156
    // px, which decodeThumb uses as its minimum side.
    val sizePx = with(density) { 52.dp.roundToPx() }
    val bitmap by produceState<ImageBitmap?>(null, path) {
        value = withContext(Dispatchers.IO) { decodeThumb(path, sizePx) }
    }
    // ContentScale.Crop fills the whole 52dp rounded square. secondaryContainer shows through
    // until the bitmap arrives or when decoding fails.
    Box(
        modifier = Modifier
            .size(52.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.secondaryContainer)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        bitmap?.let {
            Image(
                bitmap = it,
                contentDescription = tr("Imagem"),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** Decodifica a miniatura (imagem com downsampling; vídeo via ClipboardUpgradeHelper) ou null. */
private fun decodeThumb(path: String, req: Int): ImageBitmap? {
    // Any exception from the helper or from BitmapFactory turns into null, and every caller treats
    // null as "no thumbnail".
    return try {
        if (ClipboardUpgradeHelper.isVideoPath(path)) {
            ClipboardUpgradeHelper.decodeVideoThumbBitmap(path, req)?.asImageBitmap()
        } else {
            // The first pass reads only the dimensions. For an unreadable file BitmapFactory
            // leaves outWidth and outHeight at -1, so the loop below never runs and the second
            // decode returns null.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            // The sample size keeps doubling while both sides would stay at least req. Example:
            // 4000×3000 with req 132 goes 1→2→4→8→16 and stops because 4000/32 = 125 is under 132,
            // so it decodes at about 250×187. An image already smaller than req keeps size 1.
            var size = 1
            while (bounds.outWidth / (size * 2) >= req && bounds.outHeight / (size * 2) >= req) {
                size *= 2
            }
            // inSampleSize is always a power of two here, so the decoder subsamples directly
            // without a later rescale.
            val opts = BitmapFactory.Options().apply { inSampleSize = size }
            BitmapFactory.decodeFile(path, opts)?.asImageBitmap()
        }
    } catch (_: Exception) {
        null
    }
}

/**
 * Entry point into ClipRowContent from the swipe box's content, which is a RowScope. Note that the
 * argument order changes: this takes onDelete before onPreview, while ClipRowContent takes
 * onPreview before onDelete.
 */
@Composable
fun RowScope.clipRowItem(
    scheme: ColorScheme,
    source: MutableInteractionSource,
    onPaste: () -> Unit,
    entry: ClipboardStore.Entry,
    onDelete: () -> Unit,
    onPreview: () -> Unit
) = ClipRowContent(scheme, source, onPaste, entry, onPreview, onDelete, this)

// Publishes the swipe state while the background is composed so the swipe colours can read it.
@Composable
fun RowScope.clipRowSwipe(scheme: ColorScheme, state: SwipeToDismissBoxState) {
    // ClipRowDismissBackground is non-restartable, so any recomposition of it reruns as part of
    // this function. This keeps the set and the clear around every read that activeSwipeBg and
    // activeSwipeFg make.
    PinIconHelper.setActiveSwipeState(state)
    ClipRowDismissBackground(scheme, this)
    // Cleared after the call, so a later read outside this background finds no state and falls
    // back to transparent colours.
    PinIconHelper.setActiveSwipeState(null)
}

// Repeating chips fire from the press handler while held; other chips fire on tap.
private fun Modifier.pointerInputChip(
    repeat: Boolean,
    scope: CoroutineScope,
    setDown: (Boolean) -> Unit,
    feedback: () -> Unit,
    action: () -> Unit
): Modifier = pointerInput(repeat) {
    // Repeat chips act only from onPress. The first action comes 50ms after touch down and then
    // one action every 50ms, so a 220ms hold fires four times and a press shorter than 50ms fires
    // nothing. feedback runs once per press, at the start.
    detectTapGestures(
        onPress = {
            setDown(true)
            feedback()
            val h = if (repeat) {
                scope.launch { while (true) { delay(50); action() } }
            } else {
                // For non-repeating chips nothing is launched. The finally block always clears the
                // pressed flag, and for repeat chips it cancels the loop whether the press ends in
                // a release or a cancellation.
                null
            }
            try { tryAwaitRelease() } finally { setDown(false); h?.cancel() }
        },
        onTap = {
            if (!repeat) { action() }
        }
    )
}

// Error tint while a row is being swiped but has not settled on a dismiss target.
private fun activeSwipeBg(scheme: ColorScheme): Color {
    // The safe cast gives null when PinIconHelper holds no state or holds a different type, and
    // the colour is then transparent.
    val state = PinIconHelper.getActiveSwipeState() as? SwipeToDismissBoxState
    return if (state != null && state.currentValue == SwipeToDismissBoxValue.Settled && state.dismissDirection != SwipeToDismissBoxValue.Settled)
        scheme.errorContainer else Color.Transparent
}

/**
 * Uses the same condition as activeSwipeBg, so the trash icon becomes visible only together with
 * its background.
 */
private fun activeSwipeFg(scheme: ColorScheme): Color {
    val state = PinIconHelper.getActiveSwipeState() as? SwipeToDismissBoxState
    return if (state != null && state.currentValue == SwipeToDismissBoxValue.Settled && state.dismissDirection != SwipeToDismissBoxValue.Settled)
        scheme.onErrorContainer else Color.Transparent
}

/**
 * Emoji picker: a header with back and scrollable category tabs, above an animated page for the
 * selected category. Choosing a tab calls state.select, and picking an emoji is passed to onPick
 * after the state records it.
 */
@Composable
fun MkEmojiPanel(
    state: MkEmojiState,
    onPick: (String) -> Unit,
    onBack: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val motion = Mk.motion
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // Left-aligned, scrolling by dragging, without scroll indicators.
        Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
            // Back arrow, then the scrollable category tabs.
            MkIconButton(onBack) {
                MkBackArrow()
            }
            // Separates the back button from the start of the tab strip.
            MkGap(6.dp)
            // weight(1f) gives the tab strip the width left after the back button, and
            // horizontalScroll lets extra tabs be dragged into view.
            Row(
                Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A tab's index is also its category index, and MkEmojiState.current decides which
                // tab is highlighted and which page AnimatedContent shows.
                EmojiData.tabs.forEachIndexed { i, tab ->
                    MkIconButton(onClick = { state.select(i) }, selected = state.current == i) {
                        Text(tab, fontSize = 18.sp, maxLines = 1)
                    }
                }
            }
        }

        // The slide distance is a sixth of the width, using integer division. Example: on a 600 px
        // wide page, going from tab 2 to tab 5 gives dir = 1, so the new page enters from +100 px
        // while the old one leaves towards −100 px. Going back to a lower tab reverses both
        // directions.
        AnimatedContent(
            targetState = state.current,
            transitionSpec = {
                val dir = if (targetState > initialState) 1 else -1
                // Slide towards the side of the newly chosen tab, with a fade.
                (slideInHorizontally(motion.spatial()) { it / 6 * dir } + fadeIn(motion.effects())) togetherWith
                        (slideOutHorizontally(motion.spatial()) { -it / 6 * dir } + fadeOut(motion.effects()))
            },
            label = "mkEmojiPage",
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) { cat ->
            // One emoji category page; tab 0 is the recents page of MkEmojiState.
            EmojiCategoryContent(state, onPick, cs, cat)
        }
    }
}

/**
 * One page of the picker for category selected. Page 0 lists MkEmojiState.recent, and any other
 * page lists EmojiData.categories at the same index.
 */
@Composable
private fun AnimatedContentScope.EmojiCategoryContent(
    st: MkEmojiState,
    onPick: (String) -> Unit,
    cs: ColorScheme,
    selected: Int,
) {
    // Category 0 shows the recently used emojis
    val list: List<String> = if (selected == 0) st.recent else EmojiData.categories[selected]
    // Shown when recents are still empty, or when a category list is empty.
    if (list.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                tr("Nada por aqui ainda"),
                color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    } else {
        // Adaptive columns fit as many 46dp columns as the width allows. For example, 360dp gives
        // 7 columns, because 360 / 46 is about 7.8.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 46.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Keys are positions, so duplicate emoji strings in one list cannot collide. A tap
            // first calls st.pick and only then onPick, which commits the emoji.
            itemsIndexed(
                list,
                key = { i, _ -> i },
            ) { _, e ->
                EmojiCell(e) { st.pick(e); onPick(e) }
            }
        }
    }
}

/** Uma célula de emoji com feedback de toque on-brand. */
@Composable
internal fun EmojiCell(
    emoji: String,
    onClick: () -> Unit,
) {
    val motion = Mk.motion
    // While pressed the glyph shrinks to 78%. The scale is applied in a graphicsLayer, so the 46dp
    // cell keeps its layout size.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.78f else 1f,
        animationSpec = motion.spatial(MkSpeed.Fast),
        label = "mkEmojiScale",
    )
    // fillMaxWidth fills the grid cell, and the 46dp height matches the minimum column width,
    // giving roughly square cells.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = emoji, fontSize = 26.sp, maxLines = 1, softWrap = false)
    }
}

/**
 * Two-page strip of action chips. Page 0 holds the edit actions and page 1 holds the Extra*Action
 * tools plus hide. The strip pages by horizontal drag or by tapping the dots, and scale multiplies
 * chip text size while feedback runs on every press.
 */
@Composable
fun MkExtraRow(
    scale: Float, feedback: () -> Unit,
    onSelectAll: () -> Unit, onCopy: () -> Unit, onPaste: () -> Unit, onCut: () -> Unit,
    onLeft: () -> Unit, onRight: () -> Unit, showDemo: Boolean, onDemo: () -> Unit, onHide: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val motion = Mk.motion

    // The list is rebuilt only when one of these callbacks changes, so the ExtraAct instances stay
    // the same across ordinary recompositions.
    val editOps = remember(onSelectAll, onCopy, onPaste, onCut) { listOf(
        ExtraAct(tr("Tudo"), R.drawable.ic_select_all, onClick = onSelectAll),
        ExtraAct(tr("Copiar"), R.drawable.ic_copy, onClick = onCopy),
        ExtraAct(tr("Colar"), R.drawable.ic_paste, onClick = onPaste),
        ExtraAct(tr("Cortar"), R.drawable.ic_cut, onClick = onCut),
    ) }
    // The Extra*Action objects are created when this list is built, and created again only when
    // one of its keys changes.
    val moveOps = remember(onLeft, onRight, showDemo, onDemo, onHide) { listOf(
        ExtraAct("Kalkulator", R.drawable.ic_calc, onClick = ExtraCalcAction()),
        ExtraAct("Atur Bar", R.drawable.ic_position, onClick = ExtraArrangeAction()),
        ExtraAct("Gaya Font", R.drawable.ic_font, onClick = ExtraFontAction()),
        ExtraAct("Catatan", R.drawable.ic_note, onClick = ExtraNoteAction()),
        ExtraAct("Transform", R.drawable.ic_transform, onClick = ExtraTransformAction()),
        ExtraAct(tr("Ocultar"), R.drawable.ic_hide_kb, onClick = onHide),
    ) }
    val pages = remember(editOps, moveOps) { listOf(editOps, moveOps) }

    // page is the selected index, drag is the finger's unsettled horizontal movement in pixels,
    // and widthPx is the measured width of one page.
    var page by remember { mutableIntStateOf(0) }
    var drag by remember { mutableFloatStateOf(0f) }
    var widthPx by remember { mutableFloatStateOf(0f) }

    // Offset halaman ikut geseran jari; saat dilepas pindah halaman hanya kalau geser > 20% lebar.
    val target = (-page * widthPx + drag).coerceIn(-(pages.size - 1) * widthPx, 0f)
    // Example with widthPx 400: on page 0, dragging −100 gives a target of −100. On page 1,
    // dragging +30 gives −370. On page 0, dragging +50 is clamped to 0, so the first page cannot
    // be pulled past its edge.
    val animOffset by animateFloatAsState(
        target, motion.spatial(MkSpeed.Fast), label = "mkExtraPage",
    )

    Column(Modifier.fillMaxSize().padding(horizontal = 2.dp, vertical = 2.dp)) {
        // The width measured here sets both page widths and the drag threshold, and clipToBounds
        // hides pages that are not selected.
        Box(
            Modifier.weight(1f).fillMaxWidth()
                .onSizeChanged { widthPx = it.width.toFloat() }
                .clipToBounds()
                .pointerInput(pages.size) {
                    // Example with widthPx 400: the threshold is 80 px, so releasing after −90
                    // moves to the next page and +60 stays. drag is always reset to 0, and the
                    // offset animates to the new page's position.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (abs(drag) > widthPx * 0.20f) page = (page + if (drag < 0) 1 else -1).coerceIn(0, pages.size - 1)
                            drag = 0f
                        },
                        onDragCancel = { drag = 0f },
                        onHorizontalDrag = { _, d -> drag += d },
                    )
                },
        ) {
            // The unbounded wrapContentWidth lets this Row be pages.size times the box width.
            // offset then shifts it by the animated value. Before the first measurement widthPx is
            // 0, so every page has zero width.
            Row(
                Modifier.fillMaxHeight()
                    .wrapContentWidth(Alignment.Start, unbounded = true)
                    .width(with(LocalDensity.current) { (widthPx * pages.size).toDp() })
                    .offset { IntOffset(animOffset.roundToInt(), 0) },
            ) {
                // Each page is exactly one box width wide, and every chip takes weight(1f), so the
                // chips on a page share its width equally.
                pages.forEach { actions ->
                    Row(
                        Modifier.width(with(LocalDensity.current) { widthPx.toDp() }).fillMaxHeight(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        actions.forEach { act ->
                            MkActionChip(act.label, scale, Modifier.weight(1f), act.icon, act.iconRotation, act.repeat, feedback = feedback, onClick = act.onClick)
                        }
                    }
                }
            }
        }
        // Dot halaman baris extra: lebar aktif 14/nonaktif 6, tinggi 4; tap untuk pindah halaman.
        Row(Modifier.fillMaxWidth().height(8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // There is one dot per page. The active one is wider and uses the primary colour, and
            // tapping any dot jumps straight to that page.
            pages.indices.forEach { i ->
                val active = i == page
                val w by animateDpAsState(if (active) 14.dp else 6.dp, motion.spatial(MkSpeed.Fast), label = "mkExtraDot")
                // Remembered per dot position, so each dot keeps its own interaction source across
                // recompositions.
                val source = remember { MutableInteractionSource() }
                Box(
                    Modifier.padding(horizontal = 3.dp).size(width = w, height = 4.dp).clip(RoundedCornerShape(2.dp))
                        .background(if (active) cs.primary else cs.onSurface.copy(alpha = 0.28f))
                        .clickable(interactionSource = source, indication = null) { page = i },
                )
            }
        }
    }
}

/** One chip of the extra row: label, drawable icon (optional), icon rotation, hold-to-repeat. */
data class ExtraAct(
    val label: String,
    val icon: Int?,
    val iconRotation: Float = 0f,
    val repeat: Boolean = false,
    val onClick: () -> Unit,
)

/**
 * A chip with an optional icon and a label. While pressed it shrinks, tightens its corners
 * and switches to the primary colours; clicks and feedback go through pointerInputChip.
 */
@Composable
private fun MkActionChip(
    label: String,
    scale: Float,
    modifier: Modifier = Modifier,
    icon: Int? = null,
    iconRotation: Float = 0f,
    repeat: Boolean = false,
    maxLines: Int = 1,
    fontSp: Float = 12f,
    feedback: () -> Unit,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val motion = Mk.motion
    /**
     * Scope for the repeat loop launched in pointerInputChip. It is cancelled when the chip leaves
     * composition.
     */
    val scope = rememberCoroutineScope()

    /**
     * pointerInputChip is keyed only on repeat, so its gesture block is not restarted when
     * callbacks change. Reading through these updated states lets it call the latest onClick and
     * feedback.
     */
    val onClickState = rememberUpdatedState(onClick)
    val feedbackState = rememberUpdatedState(feedback)
    /**
     * Set by pointerInputChip from press down until release or cancel. It drives the corner, scale
     * and colour targets.
     */
    var pressed by remember { mutableStateOf(false) }

    /**
     * Corners tighten from 20dp to 10dp while pressed.
     */
    val animCorner = animateDpAsState(
        targetValue = if (pressed) 10.dp else 20.dp,
        animationSpec = motion.spatial(MkSpeed.Fast), label = "mkChipCorner"
    )
    /**
     * The chip shrinks to 94% while pressed and returns to 100% on release.
     */
    val chipScale = if (pressed) 0.94f else 1f
    val animScale = animateFloatAsState(
        targetValue = chipScale,
        animationSpec = motion.spatial(MkSpeed.Fast),
        label = "mkChipScale"
    )

    /**
     * While pressed the container switches to primary and the content to onPrimary, both animated
     * with the effects spec.
     */
    val container by animateColorAsState(
        targetValue = if (pressed) cs.primary else cs.secondaryContainer,
        animationSpec = motion.effects(), label = "mkChipBg"
    )
    val content by animateColorAsState(
        targetValue = if (pressed) cs.onPrimary else cs.onSecondaryContainer,
        animationSpec = motion.effects(), label = "mkChipFg"
    )

    // Scale and corner are read inside the layer block, so only the layer follows the animation
    val squeezeLayerBlock: GraphicsLayerScope.() -> Unit = remember(animScale, animCorner) {
        {
            scaleX = animScale.value
            scaleY = animScale.value
            // Clamped at 0dp so an animated value below zero never reaches RoundedCornerShape.
            shape = RoundedCornerShape(animCorner.value.coerceAtLeast(0.dp))
            clip = true
        }
    }
    /**
     * graphicsLayer comes before background, so the fill is clipped to the animated shape and
     * scaled with it.
     */
    val mergedModifier = modifier
        .fillMaxHeight()
        .graphicsLayer(squeezeLayerBlock)
        .background(container)

    /**
     * These lambdas are remembered, so the values passed to pointerInputChip stay the same across
     * recompositions.
     */
    val onPressedChange: (Boolean) -> Unit = remember { { pressed = it } }
    val onFeedback: () -> Unit = remember(feedbackState) { { feedbackState.value() } }
    val onAction: () -> Unit = remember(onClickState) { { onClickState.value() } }
    val clicked = mergedModifier.pointerInputChip(
        repeat, scope,
        onPressedChange, onFeedback, onAction
    )

    Box(modifier = clicked, contentAlignment = Alignment.Center) {
        if (icon != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Rotation is applied in a layer, so a rotated icon keeps its 15dp layout size.
                val iconLayerBlock: GraphicsLayerScope.() -> Unit = remember(iconRotation) {
                    { rotationZ = iconRotation }
                }
                Icon(
                    painter = painterResource(icon), contentDescription = null,
                    modifier = Modifier.size(15.dp).graphicsLayer(iconLayerBlock),
                    tint = content
                )
                // The spacer and text are added only for a non-empty label, so an icon-only chip
                // stays centred.
                if (label.isNotEmpty()) {
                    Spacer(Modifier.width(4.dp))
                    // Example: with fontSp 12 and scale 1.2 (textScale 120), the text is 14.4sp
                    // with a line height of 15.84sp.
                    Text(
                        text = label, color = content, fontSize = (fontSp * scale).sp,
                        fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                        lineHeight = (fontSp * scale * 1.1f).sp, overflow = TextOverflow.Ellipsis,
                        maxLines = maxLines
                    )
                }
            }
        } else {
            Text(
                text = label, color = content, fontSize = (fontSp * scale).sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                lineHeight = (fontSp * scale * 1.1f).sp, overflow = TextOverflow.Ellipsis,
                maxLines = maxLines
            )
        }
    }
}

// ── Views the keyboard service shows over its keys ─────

// The panels take the keyboard's own colours.
private fun panelColors(svc: InputMethodService): ColorScheme =
    paletteColorScheme(Palette.build(svc, Prefs.get(svc)))

/**
 * Clipboard history panel for [svc]: text pastes through CommitDispatcher, media through
 * ClipboardUpgradeHelper.handleMediaPaste; [onBack] returns to the keys.
 */
fun clipboardPanelView(svc: InputMethodService, onBack: () -> Unit): View {
    // The panel state wraps this store, and the callbacks below change the same store, so changes
    // come back through onChange.
    val store = ClipboardStore.get(svc)
    val state = MkClipboardState(store)
    // The store may change off the main thread (trim, batch delete); the state is read on it.
    store.onChange = {
        if (Looper.myLooper() == Looper.getMainLooper()) state.refresh()
        else Handler(Looper.getMainLooper()).post { state.refresh() }
    }
    // The composable receives the palette built by panelColors, and each callback is a thin
    // forward to the store, CommitDispatcher or ClipboardUpgradeHelper.
    return MkComposeView(svc, panelColors(svc), true, false) {
        MkClipboardPanel(
            state = state,
            onBack = onBack,
            onClear = { store.clear() },
            onDelete = { store.remove(it) },
            onPasteText = { CommitDispatcher.dispatchCommit(svc, it) },
            onPasteImage = { ClipboardUpgradeHelper.handleMediaPaste(svc, it) },
        )
    }
}

/** Emoji panel for [svc]: a tap commits the emoji and records it in EmojiRecents. */
fun emojiPanelView(svc: InputMethodService, onBack: () -> Unit): View {
    // EmojiRecents is initialised with the service before MkEmojiState is built from it.
    EmojiRecents.init(svc)
    val state = MkEmojiState(EmojiRecents)
    return MkComposeView(svc, panelColors(svc), true, false) {
        // Committed emojis go through CommitDispatcher, and MkEmojiPanel has already recorded them
        // through state.pick.
        MkEmojiPanel(state, onPick = { CommitDispatcher.dispatchCommit(svc, it) }, onBack = onBack)
    }
}

/** Extra action row for [svc]: edit actions on the field and the Extra*Action tools (MkExtraRow shows no cursor keys). */
fun extraRowView(svc: InputMethodService): View {
    // textScale and showDemo are read when the content composes, while vibrate is read on every
    // feedback call.
    val prefs = Prefs.get(svc)
    // lateinit lets the feedback lambda refer to the view that contains it. The lambda runs only
    // on a press, by which point view has been assigned.
    lateinit var view: View
    view = MkComposeView(svc, panelColors(svc), true, false) {
        MkExtraRow(
            scale = prefs.textScale / 100f,
            feedback = { if (prefs.vibrate) view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) },
            onSelectAll = { ContextMenuActionHelper.performAction(svc, android.R.id.selectAll) },
            onCopy = { ContextMenuActionHelper.performAction(svc, android.R.id.copy) },
            onPaste = { ContextMenuActionHelper.performAction(svc, android.R.id.paste) },
            onCut = { ContextMenuActionHelper.performAction(svc, android.R.id.cut) },
            onLeft = {},
            onRight = {},
            showDemo = prefs.showDemo,
            onDemo = {},
            onHide = { svc.requestHideSelf(0) },
        )
    }
    // The service places this view itself. Hide asks the service to hide the keyboard through
    // requestHideSelf(0).
    return view
}
