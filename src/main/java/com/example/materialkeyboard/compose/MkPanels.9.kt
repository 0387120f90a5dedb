package com.example.materialkeyboard.compose

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    val scope = rememberCoroutineScope()

    // Holding the latest callbacks in state lets the remembered lambdas below keep one instance
    // across recompositions while still calling whatever callback was passed last.
    val onClickState = rememberUpdatedState(onClick)
    val feedbackState = rememberUpdatedState(feedback)
    var pressed by remember { mutableStateOf(false) }

    val animCorner = animateDpAsState(
        targetValue = if (pressed) 10.dp else 20.dp,
        animationSpec = motion.spatial(MkSpeed.Fast), label = "mkChipCorner"
    )
    // A pressed chip draws at 94% size, e.g. a 100dp-wide chip shows as 94dp.
    val chipScale = if (pressed) 0.94f else 1f
    val scale2 = animateFloatAsState(
        targetValue = chipScale,
        animationSpec = motion.spatial(MkSpeed.Fast),
        label = "mkChipScale"
    )

    val container by animateColorAsState(
        targetValue = if (pressed) cs.primary else cs.secondaryContainer,
        animationSpec = motion.effects(), label = "mkChipBg"
    )
    val content by animateColorAsState(
        targetValue = if (pressed) cs.onPrimary else cs.onSecondaryContainer,
        animationSpec = motion.effects(), label = "mkChipFg"
    )

    // Scale and corner are read inside the layer block, so only the layer follows the animation
    val squeezeLayerBlock: GraphicsLayerScope.() -> Unit = remember(scale2, animCorner) {
        {
            scaleX = scale2.value
            scaleY = scale2.value
            // Keeps the corner radius non-negative even if the animation overshoots.
            shape = RoundedCornerShape(animCorner.value.coerceAtLeast(0.dp))
            clip = true
        }
    }
    // The layer comes before background, so the fill is scaled and clipped to the animated rounded
    // shape. Scaling happens at draw time, so the chip's layout size stays fixed.
    val mergedModifier = modifier
        .fillMaxHeight()
        .graphicsLayer(squeezeLayerBlock)
        .background(container)

    // This is the only writer of pressed. The corner, scale and colour animations all follow it.
    val onPressedChange: (Boolean) -> Unit = remember { { pressed = it } }
    // Keyed only on the State object, so this lambda is built once and reads the current feedback
    // each time it runs.
    val onFeedback: () -> Unit = remember(feedbackState) { { feedbackState.value() } }
    val onAction: () -> Unit = remember(onClickState) { { onClickState.value() } }
    val clicked = pointerInputChip(
        mergedModifier, repeat, scope,
        onPressedChange, onFeedback, onAction
    )

    Box(modifier = clicked, contentAlignment = Alignment.Center) {
        if (icon != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val iconLayerBlock: GraphicsLayerScope.() -> Unit = remember(iconRotation) {
                    { rotationZ = iconRotation }
                }
                Icon(
                    painter = painterResource(icon), contentDescription = null,
                    modifier = Modifier.size(15.dp).graphicsLayer(iconLayerBlock),
                    tint = content
                )
                // With an empty label only the icon shows, with no spacer after it.
                if (label.isNotEmpty()) {
                    Spacer(Modifier.width(4.dp))
                    // Line height is 1.1 times the font size, e.g. fontSp 12 at scale 1 gives 12sp
                    // text on 13.2sp lines.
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
