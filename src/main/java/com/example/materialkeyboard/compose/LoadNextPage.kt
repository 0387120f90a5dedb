package com.example.materialkeyboard.compose

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.materialkeyboard.keyscafe.BoardTheme

/** Carrega a próxima página. */
private suspend fun loadNextPage(
    page: MutableIntState,
    items: SnapshotStateList<BoardTheme>,
    loading: MutableState<Boolean>,
    coldLoading: MutableState<Boolean>,
    context: Context,
    tab: MutableIntState,
    sort: MutableIntState,
    query: MutableState<String>,
    hasMore: MutableState<Boolean>,
    note: MutableState<String?>,
) {
    // Requests the page after the current one, for example page 3 when page holds 2.
    load(
        items, loading, coldLoading, context, tab, sort, query,
        hasMore, note, page, page.intValue + 1,
    )
}
