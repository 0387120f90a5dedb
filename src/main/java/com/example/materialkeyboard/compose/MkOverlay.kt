package com.example.materialkeyboard.compose

import androidx.compose.runtime.Composable

/** Only reports to [ComposeLayer] that the compose layer is active. */
@Composable fun MkOverlay() {
    // Draws nothing; this call runs each time the function composes.
    ComposeLayer.logActive()
}

/** Log of the Compose layers drawn over the keyboard. */
object ComposeLayer {
    fun logActive() {
        android.util.Log.d("ComposeLayer", "compose layer active")
    }
}
