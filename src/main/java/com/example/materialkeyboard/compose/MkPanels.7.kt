package com.example.materialkeyboard.compose

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.materialkeyboard.EmojiData
import com.example.materialkeyboard.tr

@Composable
private fun AnimatedContentScope.EmojiCategoryContent(
    st: MkEmojiState,
    onPick: (String) -> Unit,
    cs: ColorScheme,
    selected: Int,
) {
    // Category 0 shows the recently used emojis
    val list: List<String> = if (selected == 0) st.recent else EmojiData.categories[selected]
    // An empty list, such as having no recent emojis yet, shows a message instead of an empty
    // grid.
    if (list.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                tr("Nada por aqui ainda"),
                color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    } else {
        // The column count follows the width: a 360dp panel fits 7 columns of at least 46dp.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 46.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Keys are list positions rather than the emoji strings, so they stay unique even when
            // the same emoji appears twice in a list.
            itemsIndexed(
                list,
                key = { i, _ -> i },
            ) { _, e ->
                EmojiGridItem(e, st, onPick)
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
    // The remembered source is shared with clickable so the press state survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Shrinks to 78% while pressed and springs back to full size on release.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.78f else 1f,
        animationSpec = motion.spatial(MkSpeed.Fast),
        label = "mkEmojiScale",
    )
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
        // This stays on a single unwrapped line so emojis made of several code points never wrap
        // inside the cell.
        Text(text = emoji, fontSize = 26.sp, maxLines = 1, softWrap = false)
    }
}
