package com.example.materialkeyboard.compose

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.materialkeyboard.Prefs
import com.example.materialkeyboard.keyscafe.BoardTheme
import com.example.materialkeyboard.keyscafe.ReportCategory
import com.example.materialkeyboard.keyscafe.ThemeBoardApi
import com.example.materialkeyboard.keyscafe.ThemeLibrary
import com.example.materialkeyboard.keyscafe.ThemeSpec
import com.example.materialkeyboard.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Lazy list content of the theme board dialog: the section for publishing the user's own themes,
// the paged list of shared themes, and the loading and load-more rows.
@Suppress("FunctionName")
private fun themeBoardLazyContent(
    items: SnapshotStateList<BoardTheme>,
    tab: MutableIntState,
    cs: ColorScheme,
    ctx: Context,
    publishing: MutableState<String?>,
    busy: MutableState<String?>,
    scope: CoroutineScope,
    reload: MutableIntState,
    reporting: MutableState<BoardTheme?>,
    prefs: Prefs,
    note: MutableState<String?>,
    onChanged: () -> Unit,
    loginFor: MutableState<(() -> Unit)?>,
    hasMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    lazyListScope: LazyListScope,
    page: MutableIntState,
    coldLoading: MutableState<Boolean>,
    sort: MutableIntState,
    query: MutableState<String>,
) {
    // Publish flow for the user's own themes.
    if (tab.intValue == 1) {
        lazyListScope.item {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(tr("Publicar um tema meu"), fontWeight = FontWeight.SemiBold)
                // Only library themes whose id starts with "meu-" count as the user's own and can
                // be published.
                val mine: List<ThemeSpec> = ThemeLibrary.list().filter { it.id.startsWith("meu-") }
                // With no own themes, the hint replaces the list. The review note below is still
                // shown.
                if (mine.isEmpty()) {
                    Text(
                        tr("Salve seu visual como tema (aba Keys Café) para poder publicar."),
                        color = cs.onSurface.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                mine.forEach { s ->
                    val already = ThemeBoardApi.isPublished(ctx, s.id)
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(s.name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Disabled for themes already published and while a download is running. A
                        // click only stores the theme id in publishing; nothing is sent from this
                        // button.
                        OutlinedButton(
                            enabled = !already && busy.value == null,
                            onClick = { publishing.value = s.id },
                        ) { Text(tr(if (already) "Publicado" else "Publicar")) }
                    }
                }
                Text(
                    tr("Todo tema publicado passa por revisão antes de aparecer para os outros."),
                    color = cs.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // Keys are theme ids, so items must not hold two themes with the same id; Compose rejects
    // duplicate keys in a lazy list.
    lazyListScope.items(items, key = { it.id }) { t ->
        BoardThemeCard(
            theme = t,

            account = ThemeBoardApi.accountEmail(ctx),
            busyId = busy.value,
            onDownload = {
                scope.launch {
                    // While busyId is set, every publish button is disabled, because they require
                    // busy.value == null. It also goes to every card as busyId.
                    busy.value = t.id
                    val r = ThemeBoardApi.download(ctx, t)
                    // Cleared before the result is checked, so the buttons re-enable on both
                    // success and a null result.
                    busy.value = null
                    if (r != null) {
                        // A result starting with "Ok:" is treated as a duplicate and is not passed
                        // to prefs.setTheme. Any other non-null result is applied as the theme.
                        // Both kinds are still shown in the note, and onChanged runs for both.
                        val dup = r.startsWith("Ok:")
                        if (!dup) prefs.setTheme(r)
                        note.value = r
                        onChanged()
                    } else {
                        note.value = "Houve um erro. Tente novamente."
                    }
                }
            },
            onSignIn = {
                loginFor.value = { rebuild(reload) }
                ThemeBoardApi.openLogin(ctx)
            },
            onReport = { reporting.value = t }


        )
    }

    // Pagination: a load-more button at the end of the list
    if (hasMore.value && !loading.value) {
        // Shown only when more pages exist and no load is running. This keeps it and the loading
        // row below from appearing together and stops a second load starting in parallel.
        lazyListScope.item {
            OutlinedButton(
                onClick = { loadMore(scope, page, items, loading, coldLoading, ctx, tab, sort, query, hasMore, note) },
                modifier = Modifier.fillMaxWidth(),
            ) { loadMoreLabel() }
        }
    }
    if (loading.value) {
        lazyListScope.item {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MkLoadingIndicator(size = 22.dp)
                Spacer(Modifier.width(8.dp))
                Text(tr("Carregando…"), color = cs.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

private fun loadMore(
    scope: CoroutineScope,
    page: MutableIntState,
    items: SnapshotStateList<BoardTheme>,
    loading: MutableState<Boolean>,
    coldLoading: MutableState<Boolean>,
    ctx: Context,
    tab: MutableIntState,
    sort: MutableIntState,
    query: MutableState<String>,
    hasMore: MutableState<Boolean>,
    note: MutableState<String?>,
) {
    // Runs in the caller's scope, so the load is cancelled if that scope is cancelled.
    scope.launch { loadThemePage(page, items, loading, coldLoading, ctx, tab, sort, query, hasMore, note) }
}

/** Finishes a login: clears the pending login action, refreshes the shown account and runs [after]. */
private fun afterLogin(ctx: Context, after: () -> Unit, loginFor: MutableState<(() -> Unit)?>, account: MutableState<String?>) {
    // Cleared before after() runs, so a login action stored by after() is not wiped.
    loginFor.value = null
    account.value = ThemeBoardApi.accountEmail(ctx)
    after()
}

private fun reasonValue(reason: MutableState<String>): String {
    val c = reason
    return c.value
}

private fun setReason(reason: MutableState<String>, s: String) {
    val c = reason
    c.value = s
}

private fun categoryValue(cat: MutableState<ReportCategory>): ReportCategory {
    val c = cat
    return c.value
}

private fun setCategory(cat: MutableState<ReportCategory>, category: ReportCategory) {
    val c = cat
    c.value = category
}
