package com.example.materialkeyboard.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.materialkeyboard.Prefs
import com.example.materialkeyboard.keyscafe.BoardTheme
import com.example.materialkeyboard.keyscafe.ReportCategory
import com.example.materialkeyboard.keyscafe.ThemeBoardApi
import com.example.materialkeyboard.keyscafe.ThemeLibrary
import com.example.materialkeyboard.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private var themeBoardWarmedUp = false

/** Galeria de temas em tela cheia. */
@Composable
fun ThemeBoardDialog(
    prefs: Prefs,
    onClose: () -> Unit,
    onChanged: () -> Unit,
    onCreate: () -> Unit = {}
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // As cores vêm do tema atual (ColorScheme) e seguem para o conteúdo da galeria.
    val cs = MaterialTheme.colorScheme
    val tab = remember { mutableIntStateOf(0) }
    val sort = remember { mutableIntStateOf(0) }
    // Only `query` keys the reload effect, so typing into `queryText` alone never triggers a fetch
    // until its value is copied into `query`.
    val queryText = remember { mutableStateOf("") } // o que está na caixa
    val query = remember { mutableStateOf("") } // o que vale pra busca
    // Incrementing this counter reruns the load effect with unchanged filters, which is how a
    // refresh is forced.
    val reload = remember { mutableIntStateOf(0) }
    val items = remember { mutableStateListOf<BoardTheme>() }
    val page = remember { mutableIntStateOf(0) }
    val hasMore = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val coldLoading = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf<String?>(null) } // id do tema com ação em curso
    val note = remember { mutableStateOf<String?>(null) }
    val reporting = remember { mutableStateOf<BoardTheme?>(null) }
    val publishing = remember { mutableStateOf<String?>(null) } // id do tema pra publicar
    // Holds the action that asked for a login; while non-null the login dialog is shown, and the
    // action runs after a successful login.
    val loginFor = remember { mutableStateOf<(() -> Unit)?>(null) } // login pedido por ação
    val account = remember { mutableStateOf(ThemeBoardApi.accountEmail(ctx)) }
    // Moderador: checado de novo a cada troca de conta; sem conta, não é.
    val moderator = produceState(false, account.value) {
        value = if (account.value != null)
            withContext(Dispatchers.IO) { ThemeBoardApi.isModerator(ctx) }
        else false
    }
    val moderating = remember { mutableStateOf(false) }
    // Recarrega a partir da página 0 quando muda aba, ordem, busca, recarga ou conta.
    LaunchedEffect(tab.intValue, sort.intValue, query.value, reload.intValue, account.value) {
        // The final 0 makes every filter or account change load from the first page.
        themeBoardDialogLoad(items, loading, coldLoading, ctx, tab, sort, query, hasMore, note, page, 0)
    }

    // Tela cheia (não um card no meio): a galeria ocupa a largura inteira.
    // A tecla voltar fecha pelo onDismissRequest.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true
        )
    ) {
        themeBoardDialogBody(
            cs, ctx, scope, onChanged, prefs, onCreate, onClose, moderator, moderating, account, tab,
            loginFor, sort, queryText, query, coldLoading, note, items, publishing, busy, reload,
            reporting, hasMore, loading, page
        )
    }

    if (moderating.value) {
        // Ao fechar a moderação, recarrega a lista.
        ModerationDialog(onDone = { moderating.value = false; reload.intValue++ })
    }

    loginFor.value?.let { after ->
        LoginDialog(onDismiss = { loginFor.value = null }) {
            // Entrou: atualiza a conta, fecha e continua a ação original.
            ThemeBoardApi.onAccountChanged(ctx)
            // Updating `account` also re-keys the list load and the moderator check.
            account.value = ThemeBoardApi.accountEmail(ctx)
            // Cleared before `after()` runs, so an action that asks for login again can set a new
            // request without it being overwritten.
            loginFor.value = null
            after()
        }
    }

    // Denúncia: pergunta o motivo.
    reporting.value?.let { t ->
        val reason = remember(t.id) { mutableStateOf("") }
        val cat = remember(t.id) { mutableStateOf(ReportCategory.INAPPROPRIATE) }
        AlertDialog(
            onDismissRequest = { reporting.value = null },
            title = { Text(tr("Denunciar tema")) },
            text = {
                androidx.compose.foundation.layout.Column {
                    Text(
                        "Escolha o motivo. Cada categoria vai pra uma aba " +
                            "diferente do seu painel de avisos."
                    )
                    androidx.compose.foundation.layout.Spacer(Modifier.height(4.dp))
                    Text(tr("Categoria"))
                    // One radio row per category, and the whole row is clickable.
                    ReportCategory.values().forEach { option ->
                        androidx.compose.foundation.layout.Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { cat.value = option }
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            androidx.compose.material3.RadioButton(
                                selected = cat.value == option,
                                onClick = { cat.value = option }
                            )
                            Text(option.label)
                        }
                    }
                    OutlinedTextField(
                        value = reason.value,
                        onValueChange = { reason.value = it },
                        label = { Text(tr("Detalhes (opcional)")) },
                        enabled = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { scope.launch {
                        // A null result means the report was not recorded.
                        val rep = ThemeBoardApi.report(
                            ctx,
                            t.id,
                            reason.value,
                            cat.value
                        )
                        note.value = if (rep != null)
                            "Denúncia registrada. Moderadores vão revisar."
                        else
                            "Não foi possível registrar a denúncia agora."
                        // The dialog closes on both success and failure, and `note` tells which
                        // one happened.
                        reporting.value = null
                    } },
                    enabled = true
                ) { Text(tr("Denunciar")) }
            },
            dismissButton = {
                TextButton(onClick = { reporting.value = null }) {
                    Text(tr("Cancelar"))
                }
            }
        )
    }

    // Publicar: descrição curta (até 300 caracteres) e aviso dos termos.
    publishing.value?.let { id ->
        val spec = ThemeLibrary.get(id)
        // Keyed by id and prefilled with the theme's current description, if the library has one.
        val desc = remember(id) { mutableStateOf(spec?.description ?: "") }
        // The confirm button stays disabled when `ThemeLibrary` has no theme for this id.
        AlertDialog(
            onDismissRequest = { publishing.value = null },
            title = { Text(tr("Publicar tema")) },
            text = {
                androidx.compose.foundation.layout.Column(
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)
                ) {
                    Text(spec?.name ?: "", fontWeight = FontWeight.SemiBold)
                    OutlinedTextField(
                        value = desc.value,
                        onValueChange = { if (it.length <= 300) desc.value = it },
                        placeholder = { Text(tr("Sobre este tema (cenário, origem, inspiração)")) }
                    )
                    Text(
                        tr(
                            "O tema fica visível para todos depois de aprovado. " +
                                "Não envie nada que não seja seu nem conteúdo ofensivo ou +18."
                        ),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { scope.launch {
                        // Surrounding whitespace is trimmed before sending, so the sent text can
                        // be shorter than what the field shows.
                        val r = ThemeBoardApi.publish(ctx, id, desc.value.trim())
                        // Sucesso é silencioso; a mensagem só aparece quando a
                        // publicação não deu certo.
                        note.value = when (r) {
                            is ThemeBoardApi.PublishResult.Ok,
                            ThemeBoardApi.PublishResult.Updated -> null
                            ThemeBoardApi.PublishResult.Duplicate ->
                                "Este tema já foi publicado antes."
                            ThemeBoardApi.PublishResult.NeedLogin ->
                                "Entre na sua conta para publicar. Baixar e usar continua livre."
                            ThemeBoardApi.PublishResult.NotOwner ->
                                "Só quem enviou este tema pode atualizar ele."
                            ThemeBoardApi.PublishResult.Busy ->
                                "Já estamos enviando um tema. Tente novamente em instantes."
                            ThemeBoardApi.PublishResult.Failed ->
                                "Não foi possível publicar agora. Tente novamente em instantes."
                            ThemeBoardApi.PublishResult.NeedTelegram ->
                                "Temas publicados até 04:00 de 19/07/2026 precisam do " +
                                    "código de convite do Telegram para editar."
                        }
                        // On any other result the dialog stays open with the text kept, so the
                        // user can retry without retyping.
                        if (r is ThemeBoardApi.PublishResult.Ok || r == ThemeBoardApi.PublishResult.Updated) {
                            publishing.value = null
                            reload.intValue++ // atualiza histórico e galeria
                        }
                    } },
                    enabled = spec != null
                ) { Text(tr("Publicar")) }
            },
            dismissButton = {
                TextButton(onClick = { publishing.value = null }) {
                    Text(tr("Cancelar"))
                }
            }
        )
    }
}
