package com.example.materialkeyboard.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import com.example.materialkeyboard.ClipboardStore

/**
 * Clipboard panel state: the store's entries, the selected filter tab and the image being
 * previewed. ClipboardUpgradeHelper finds the store through the `store` field.
 */
class MkClipboardState(private val store: ClipboardStore) {
    // Every refresh counts as a change, so rows redraw after a pin even when the list is equal.
    var items by mutableStateOf(store.all(), neverEqualPolicy()); private set
    var filter by mutableIntStateOf(0)
    var preview by mutableStateOf<String?>(null)

    /** Re-reads the store; called from its onChange. */
    fun refresh() { items = store.all() }
}
