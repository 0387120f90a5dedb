package com.example.materialkeyboard.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import com.example.materialkeyboard.ClipboardStore
import com.example.materialkeyboard.PinIconHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun RowScope.clipRowItem(
    scheme: ColorScheme,
    source: MutableInteractionSource,
    onPaste: () -> Unit,
    entry: ClipboardStore.Entry,
    onDelete: () -> Unit,
    onPreview: () -> Unit
) = clipRowContent(scheme, source, onPaste, entry, onDelete, onPreview, this)

// Publishes the swipe state while the background is composed so the swipe colours can read it.
@Composable
fun RowScope.clipRowSwipe(scheme: ColorScheme, state: SwipeToDismissBoxState) {
    PinIconHelper.setActiveSwipeState(state)
    clipRowSwipeContent(scheme, this)
    // Clearing it afterwards makes the swipe colours read outside this call fall back to
    // transparent.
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
    // Keying on repeat restarts the detector when the chip changes mode.
    detectTapGestures(
        onPress = {
            setDown(true)
            feedback()
            val h = if (repeat) {
                // The first repeat fires 50 ms after the press and then every 50 ms. The job runs
                // in the outer scope, not the gesture, so it stops only when the finally block
                // cancels it on release or cancellation.
                scope.launch { while (true) { delay(50); action() } }
            } else {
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
    val state = PinIconHelper.getActiveSwipeState() as? SwipeToDismissBoxState
    // A null state also gives transparent. Once the row settles on a dismiss target, currentValue
    // is no longer Settled and the tint drops.
    return if (state != null && state.currentValue == SwipeToDismissBoxValue.Settled && state.dismissDirection != SwipeToDismissBoxValue.Settled)
        scheme.errorContainer else Color.Transparent
}

/**
 * This uses the same test as activeSwipeBg, so foreground and background always switch together.
 */
private fun activeSwipeFg(scheme: ColorScheme): Color {
    val state = PinIconHelper.getActiveSwipeState() as? SwipeToDismissBoxState
    return if (state != null && state.currentValue == SwipeToDismissBoxValue.Settled && state.dismissDirection != SwipeToDismissBoxValue.Settled)
        scheme.onErrorContainer else Color.Transparent
}
