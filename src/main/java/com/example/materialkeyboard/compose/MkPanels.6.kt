package com.example.materialkeyboard.compose

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.materialkeyboard.EmojiData

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MkEmojiPanel(
    state: MkEmojiState,
    onPick: (String) -> Unit,
    onBack: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // The transition spec below is not a composable scope, so the motion specs are read here
    // first.
    val motion = Mk.motion
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // Left-aligned, scrolling by dragging, without scroll indicators.
        Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
            // Back arrow, then the scrollable category tabs.
            MkIconButton(onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            MkGap(6.dp)
            // The weight gives the tabs only the width left after the back button, so they scroll
            // instead of pushing the row wider.
            Row(
                Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                EmojiData.tabs.forEachIndexed { i, tab ->
                    MkIconButton(onClick = { state.select(i) }, selected = state.current == i) {
                        Text(tab, fontSize = 18.sp, maxLines = 1)
                    }
                }
            }
        }

        // The slide direction comes from comparing tab indices, so picking a tab to the right
        // brings the new page in from the right. The offset is a sixth of the width: 360 px gives
        // 60 px, with integer division.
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
            // One emoji category page: the category's emojis wrap in a scrollable grid.
            val topSpacerHeight = 2.dp
            val cellWidth = 36.dp
            val cellHeight = 36.dp
            val cellSpacing = 4.dp

            // If the category index has no matching page, this shows an empty grid instead of
            // throwing.
            val all = EmojiData.pages.getOrNull(cat).orEmpty()

            // This scroll state is remembered inside this page's content, so each page keeps its
            // own scroll position.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp),
            ) {
                MkGap(topSpacerHeight)
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(cellSpacing),
                    verticalArrangement = Arrangement.spacedBy(cellSpacing),
                ) {
                    all.forEach { emoji ->
                        val interaction = remember { MutableInteractionSource() }
                        val pressed by interaction.collectIsPressedAsState()
                        // The cell eases to the press scale while held and back to 1 on release,
                        // both over the same duration.
                        val s by animateFloatAsState(
                            if (pressed) Mk.Tap.keyPressScale else 1f,
                            tween(Mk.Tap.keyPressDurationMs), label = "emojiPress",
                        )
                        // graphicsLayer scaling changes only drawing, not layout, so a pressed
                        // cell does not shift its neighbours.
                        Box(
                            modifier = Modifier
                                .size(cellWidth, cellHeight)
                                .graphicsLayer { scaleX = s; scaleY = s }
                                .clip(RoundedCornerShape(10.dp))
                                .clickable(interactionSource = interaction, indication = null) {
                                    onPick(emoji)
                                },
                            contentAlignment = Alignment.Center,
                        ) { Text(emoji, fontSize = 28.sp) }
                    }
                }
            }
        }
    }
}
