package com.example.materialkeyboard.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.materialkeyboard.EmojiRecents

/** Emoji panel state: selected category + recents list. Holds platform [EmojiRecents]. */
class MkEmojiState(private val recents: EmojiRecents) {
    var recent by mutableStateOf(recents.all()); private set
    /**
     * Tab 0 is recents; when no recents exist yet, the panel opens on tab 1.
     */
    var current by mutableIntStateOf(if (recents.all().isEmpty()) 1 else 0); private set

    /**
     * pick() only writes to the store, so recents reload when that tab is selected.
     */
    fun select(i: Int) { current = i; if (i == 0) refresh() }
    fun refresh() { recent = recents.all() }
    fun pick(e: String) { recents.add(e) }
    /** Reloads recents if that tab is active. */
    fun onShown() { if (current == 0) refresh() }
}
