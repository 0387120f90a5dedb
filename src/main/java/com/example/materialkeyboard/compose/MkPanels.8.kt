package com.example.materialkeyboard.compose

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.example.materialkeyboard.ExtraArrangeAction
import com.example.materialkeyboard.ExtraCalcAction
import com.example.materialkeyboard.ExtraFontAction
import com.example.materialkeyboard.ExtraNoteAction
import com.example.materialkeyboard.ExtraTransformAction
import com.example.materialkeyboard.R
import com.example.materialkeyboard.tr
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
fun MkExtraRow(
    scale: Float, feedback: () -> Unit,
    onSelectAll: () -> Unit, onCopy: () -> Unit, onPaste: () -> Unit, onCut: () -> Unit,
    onLeft: () -> Unit, onRight: () -> Unit, showDemo: Boolean, onDemo: () -> Unit, onHide: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val motion = Mk.motion

    val editOps = remember(onSelectAll, onCopy, onPaste, onCut) { listOf(
        ExtraAct(tr("Tudo"), R.drawable.ic_select_all, onClick = onSelectAll),
        ExtraAct(tr("Copiar"), R.drawable.ic_copy, onClick = onCopy),
        ExtraAct(tr("Colar"), R.drawable.ic_paste, onClick = onPaste),
        ExtraAct(tr("Cortar"), R.drawable.ic_cut, onClick = onCut),
    ) }
    // The Extra*Action instances are built only when a key changes, so recomposition reuses the
    // same objects.
    val moveOps = remember(onLeft, onRight, showDemo, onDemo, onHide) { listOf(
        ExtraAct("Kalkulator", R.drawable.ic_play, onClick = ExtraCalcAction()),
        ExtraAct("Atur Bar", R.drawable.ic_tune, onClick = ExtraArrangeAction()),
        ExtraAct("Gaya Font", R.drawable.ic_size, onClick = ExtraFontAction()),
        ExtraAct("Catatan", R.drawable.ic_clipboard, onClick = ExtraNoteAction()),
        ExtraAct("Transform", R.drawable.ic_size, onClick = ExtraTransformAction()),
        ExtraAct(tr("Ocultar"), R.drawable.ic_hide_kb, onClick = onHide),
    ) }
    // Index 0 is editOps and index 1 is moveOps; page and the dots both index this order.
    val pages = remember(editOps, moveOps) { listOf(editOps, moveOps) }

    var page by remember { mutableIntStateOf(0) }
    var drag by remember { mutableFloatStateOf(0f) }
    // This stays 0 until the first onSizeChanged, so page widths and offsets are zero before the
    // first measure.
    var widthPx by remember { mutableFloatStateOf(0f) }

    // Offset halaman ikut geseran jari; saat dilepas pindah halaman hanya kalau geser > 20% lebar.
    val target = (-page * widthPx + drag).coerceIn(-(pages.size - 1) * widthPx, 0f)
    // The target is clamped to [-(pages.size - 1) * widthPx, 0], so dragging cannot pull past the
    // first or last page. With 2 pages and widthPx 400, the range is [-400, 0]. On page 1 with
    // drag +100, the target is -300.
    val animOffset by animateFloatAsState(
        target, motion.spatial(MkSpeed.Fast), label = "mkExtraPage",
    )

    Column(Modifier.fillMaxSize().padding(horizontal = 2.dp, vertical = 2.dp)) {
        Box(
            Modifier.weight(1f).fillMaxWidth()
                .onSizeChanged { widthPx = it.width.toFloat() }
                .clipToBounds()
                .pointerInput(pages.size) {
                    // A drag-end flips at most one page and only past 20% of the width, so with
                    // widthPx 400 the drag must exceed 80px. A negative (leftward) drag moves to
                    // the next page. Keying pointerInput on pages.size restarts detection when the
                    // page count changes.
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
            // The strip is widthPx * pages.size wide and each page exactly widthPx, so an offset
            // of -page * widthPx shows one whole page. clipToBounds on the Box hides the rest.
            Row(
                Modifier.fillMaxHeight()
                    .width(with(LocalDensity.current) { (widthPx * pages.size).toDp() })
                    .offset { IntOffset(animOffset.roundToInt(), 0) },
            ) {
                pages.forEach { actions ->
                    Row(
                        Modifier.width(with(LocalDensity.current) { widthPx.toDp() }).fillMaxHeight(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) splits the page evenly, so the first page has 4 chips and the
                        // second has narrower ones at 6 per row.
                        actions.forEach { act ->
                            MkActionChip(act.label, scale, Modifier.weight(1f), act.icon, act.iconRotation, act.repeat, feedback = feedback, onClick = act.onClick)
                        }
                    }
                }
            }
        }
        // Dot halaman baris extra: lebar aktif 14/nonaktif 6, tinggi 4; tap untuk pindah halaman.
        Row(Modifier.fillMaxWidth().height(8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            pages.indices.forEach { i ->
                val active = i == page
                val w by animateDpAsState(if (active) 14.dp else 6.dp, motion.spatial(MkSpeed.Fast), label = "mkExtraDot")
                // With indication null, tapping a dot shows no ripple.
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
