package com.example.materialkeyboard.compose

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.materialkeyboard.Prefs
import com.example.materialkeyboard.keyscafe.ThemeBoardApi
import com.example.materialkeyboard.tr
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Conteúdo do diálogo do ThemeBoard: título, conta, abas, ordenação e busca, e a área de
// carregamento ou lista.
@Composable
private fun themeBoardDialogContent(
    cs: ColorScheme,
    ctx: Context,
    scope: CoroutineScope,
    onChanged: () -> Unit,
    prefs: Prefs,
    onCreate: () -> Unit,
    onClose: () -> Unit,
    moderator: State<Boolean>,
    moderating: MutableState<Boolean>,
    account: MutableState<String?>,
    tab: MutableIntState,
    loginFor: MutableState<(() -> Unit)?>,
    sort: MutableIntState,
    queryText: MutableState<String>,
    query: MutableState<String>,
    coldLoading: MutableState<Boolean>,
    note: MutableState<String?>,
    items: SnapshotStateList<JSONObject>,
    publishing: MutableState<String?>,
    busy: MutableState<String?>,
    reload: MutableIntState,
    reporting: MutableState<JSONObject?>,
    hasMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    page: MutableIntState,
) {
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) pushes the buttons to the end of the row.
            Text("ThemeBoard", color = cs.primary, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // The moderator button appears only while moderator is true.
            if (moderator.value) TextButton(onClick = { moderating.value = true }) {
                Text(tr("Moderador"))
            }
            TextButton(onClick = onCreate) { Text(tr("Criar")) }
            TextButton(onClick = onClose) { Text(tr("Fechar")) }
        }

        // Conta + Entrar/Sair
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A null account shows "Sem conta". A single line with an ellipsis keeps a long
            // account name from pushing the Sair/Entrar button out of the row.
            Text(account.value ?: tr("Sem conta"), color = cs.onSurface.copy(0.7f),
                style = MaterialTheme.typography.bodySmall, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // Signing out also resets the tab to 0, because tab 1 ("Meus") is only reachable with
            // an account and would otherwise stay selected with none.
            if (account.value != null) TextButton(onClick = {
                ThemeBoardApi.signOut(ctx); account.value = null; tab.intValue = 0
            }) { Text(tr("Sair")) }
            else TextButton(onClick = { loginFor.value = {} }) { Text(tr("Entrar")) }
        }

        // Abas: pública + Meus (exige conta).
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            FilterChip(selected = tab.intValue == 0,
                onClick = { tab.intValue = 0 },
                label = { Text(tr("Todos")) })
            // The tab switches to 1 only through needAccount, so the switch can wait until a login
            // finishes.
            FilterChip(selected = tab.intValue == 1,
                onClick = { needAccount(ctx, loginFor) { tab.intValue = 1 } },
                label = { Text(tr("Meus")) })
        }

        // Ordenação e busca só na aba 0.
        if (tab.intValue == 0) {
            // The sort state holds 0, 1 or 2, one value for each chip below.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                FilterChip(selected = sort.intValue == 0,
                    onClick = { sort.intValue = 0 },
                    label = { Text(tr("Últimos")) })
                FilterChip(selected = sort.intValue == 1,
                    onClick = { sort.intValue = 1 },
                    label = { Text(tr("Populares")) })
                FilterChip(selected = sort.intValue == 2,
                    onClick = { sort.intValue = 2 },
                    label = { Text(tr("Nome")) })
            }
            // Typing only changes queryText. The list is driven by query, which is passed down to
            // themeBoardListContent. Because of the trim, a search of only spaces yields an empty
            // query.
            OutlinedTextField(
                value = queryText.value,
                // Entradas com mais de 40 caracteres são ignoradas.
                onValueChange = { if (it.length <= 40) queryText.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(tr("Buscar")) },
                singleLine = true,
                // IME (Pesquisar) promove queryText→query.
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Search,
                ),
                keyboardActions = KeyboardActions(
                    onSearch = { query.value = queryText.value.trim() },
                ),
                shape = CircleShape,
            )
        }

        // Na carga inicial substitui a lista por um loader grande com textos que explicam
        // a demora.
        if (coldLoading.value) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    MkLoadingIndicator(size = 56.dp)
                    Text(tr("Carregando os temas da comunidade…"),
                        color = cs.onSurface, fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge)
                    Text(tr("Pode levar até 30 segundos na primeira vez. Nas próximas, é rápido (uns 5 segundos)."),
                        color = cs.onSurface.copy(alpha = 0.65f), textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(horizontal = 28.dp))
                }
            }
        } else {
            // A null note shows nothing. The note is never shown while the cold-loading view is
            // up.
            note.value?.let { Text(it, color = cs.onSurface.copy(0.7f),
                style = MaterialTheme.typography.bodyMedium) }

            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // `this` is the LazyListScope, passed on so the helper can emit items. Paging
                // state (hasMore, loading, page) and coldLoading are passed as well, so the helper
                // can load more pages and end the cold-loading view.
                themeBoardListContent(items, tab, cs, ctx, publishing, busy, scope, onChanged,
                    prefs, note, reload, reporting, loginFor, hasMore, loading, page,
                    coldLoading, sort, query, this)
            }
        }
    }
}
