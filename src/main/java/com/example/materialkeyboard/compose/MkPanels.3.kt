package com.example.materialkeyboard.compose

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp

import com.example.materialkeyboard.ClipboardStore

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

    // One interaction source feeds both the row's clickable and the pressed state, so a tap
    // anywhere on the row drives the corner and scale animation on the outer wrapper.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val press = animateFloatAsState(
        targetValue = if (pressed) 1f else 0f,
        animationSpec = motion.spatial(MkSpeed.Fast),
        label = "mkClipPress",
    )

    // The outer radius rounds the ends of the list, and the inner radius is used where this row
    // meets a neighbour.
    val outer = 22.dp
    val inner = 6.dp
    val collapsed = 14.dp

    // Stable accessor for the current delete callback, so the
    // dismiss-state lambda always calls this row's latest onDelete.
    val onDeleteState by rememberUpdatedState(onDelete)
    // Any non-Settled target, in either swipe direction, deletes the entry. Returning true always
    // lets the state settle into the dismissed position.
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { v ->
            if (v != SwipeToDismissBoxValue.Settled) onDeleteState()
            true
        },
    )

    // The caller's modifier comes first, and the row always fills the width after it.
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
            // Here p = 0 gives the resting radius and p = 1 gives 14.dp. A first row's top goes 22
            // → 18 → 14 dp at p = 0, 0.5, 1. An inner join goes 6 → 10 → 14 dp, so joined edges
            // round out while end edges tighten.
            val top = lerp(if (first) outer else inner, collapsed, p)
            val bottom = lerp(if (last) outer else inner, collapsed, p)
            shape = RoundedCornerShape(
                topStart = top, topEnd = top,
                bottomEnd = bottom, bottomStart = bottom,
            )
            // Without clip = true, the shape is not applied and the swipe background keeps square
            // corners.
            clip = true
            // Press feedback: shrink the row by 3% when touched.
            val s = 1f - 0.03f * p
            // At full press the scale is 0.97, which is 3% smaller on each axis.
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
                    // requireOffset throws until the box has anchors, so that read falls back to 0
                    // and the bin stays hidden. The bin only paints once the offset passes 8px in
                    // the positive direction.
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
            // The clickable reports through src and draws no ripple, so the press animation on the
            // wrapper is the only touch feedback.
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
                // The same preview check that picks onPreview over onPaste for the click also
                // selects the image layout here.
                if (entry.preview != null) {
                    // Preview is decoded lazily so opening this panel doesn't
                    // wait on every image in the clipboard. A gallery glyph
                    // shows until the thumbnail has been decoded.
                    val bmp = androidx.compose.runtime.produceState<ImageBitmap?>(
                        initialValue = null,
                        key1 = entry.preview,
                    ) {
                        // Decoding reruns whenever entry.preview changes. If it yields null, the
                        // gallery icon stays in place of the thumbnail.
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
                        // This icon's 8.dp end padding adds to the label's 8.dp start padding,
                        // while the thumbnail itself has none.
                        Icon(
                            Icons.Outlined.Image, contentDescription = "Image",
                            modifier = Modifier
                                .padding(end = 8.dp)
                                .size(28.dp),
                            tint = cs.onSurfaceVariant,
                        )
                    }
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
