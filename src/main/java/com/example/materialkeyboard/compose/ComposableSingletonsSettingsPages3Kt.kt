package com.example.materialkeyboard.compose

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.materialkeyboard.L
import com.example.materialkeyboard.TLangs
import com.example.materialkeyboard.TranslationEngine
import com.example.materialkeyboard.TranslatorPrefs
import com.example.materialkeyboard.tr

object `ComposableSingletons$SettingsPages3Kt` {
    internal val `lambda$50929904`: @Composable (PageCtx) -> Unit = { pageHost ->
        val context = LocalContext.current
        val tp = remember { TranslatorPrefs.get(context) }
        val codes = TLangs.all.map { it.short }
        val statusDelegate = remember { mutableStateOf(tr("Verificando modelos baixados…")) }
        val reload = remember {
            {
                // The status keeps the "checking" text until this callback reports which codes
                // have a model on the device.
                TranslationEngine.downloadedLanguages { have ->
                    val names = TLangs.all.filter { have.contains(it.code) }.map { tr(it.name) }
                    // An empty list gets its own message instead of an empty "Baixados" line.
                    `ComposableSingletons$SettingsPages3Kt`.setStatus(
                        statusDelegate,
                        if (names.isEmpty()) tr("Nenhum modelo baixado ainda.")
                        else L.f("Baixados: %s.", names.joinToString(", "))
                    )
                }
            }
        }
        LaunchedEffect(Unit) { reload() }
        MkCard(pageHost, tr("Idiomas")) {
            MkNote(pageHost, tr("Traduz o que você digita, no próprio aparelho (Google ML Kit), e insere no app com um toque. Mais de 40 idiomas, incluindo árabe, persa, hindi, chinês, japonês e coreano."))
            Text(tr("Idioma de origem"), fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onSurface)
            // Choosing the other side's language swaps source and target
            val onSource = remember(tp, pageHost) {
                { index: Int ->
                    val c = TLangs.all[index].code
                    if (c == tp.target) tp.target = tp.source
                    tp.source = c
                    // Redraw so both chip rows show the pair after a possible swap, not just the
                    // tapped side.
                    pageHost.refresh()
                }
            }
            ChipRow(pageHost, codes, TLangs.indexOf(tp.source), onSource)
            Text(tr("Idioma de destino"), fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onSurface)
            val onTarget = remember(tp, pageHost) {
                { index: Int ->
                    val c = TLangs.all[index].code
                    // Same rule as the source row, so after any pick the two sides never hold the
                    // same code.
                    if (c == tp.source) tp.source = tp.target
                    tp.target = c
                    pageHost.refresh()
                }
            }
            ChipRow(pageHost, codes, TLangs.indexOf(tp.target), onTarget)
            val label = "⇄  " + tr("Trocar idiomas")
            val onSwap = remember(tp, pageHost) {
                {
                    // The old source is kept in a temporary first, because assigning source before
                    // target would leave both sides equal.
                    val a = tp.source
                    tp.source = tp.target
                    tp.target = a
                    pageHost.refresh()
                }
            }
            MkAction(pageHost, label, onClick = onSwap)
        }
        MkCard(pageHost, tr("Atualização")) {
            // Values are limited to 200–2000 ms and stored as soon as the slider moves.
            MkSlider(pageHost, tr("Pausa antes de traduzir"), tp.delayMs, 200, 2000, " ms") { tp.delayMs = it }
            MkNote(pageHost, tr("A tradução se atualiza sozinha quando você para de digitar por esse tempo. No teclado, o botão ⏸ pausa e retoma."))
        }
        MkCard(pageHost, tr("Modelos de idioma")) {
            MkSwitch(pageHost, tr("Baixar só no Wi-Fi"), tr("Cada idioma tem cerca de 30 MB, baixados só quando você precisa e não vêm no app"), tp.wifiOnly) {
                tp.wifiOnly = it
                pageHost.refresh()
            }
            Text(
                currentStatus(statusDelegate),
                modifier = Modifier.padding(vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
            )
            MkAction(pageHost, tr("Excluir modelos baixados"), danger = true, onClick = remember {
                {
                    // Reload only after deletion completes, so the status lists what is actually
                    // left.
                    TranslationEngine.deleteModels { reload() }
                }
            })
            MkNote(pageHost, tr("A tradução acontece no aparelho. A internet só é usada para baixar os modelos. Em campos de senha o tradutor fica desativado."))
        }
    }

    internal val `lambda$-458917058`: @Composable () -> Unit = {
        Text(tr("Animes"), fontWeight = FontWeight.SemiBold)
    }

    internal val `lambda$907975908`: @Composable () -> Unit = {
        Tab(selected = true, onClick = remember { {} }, text = `ComposableSingletons$SettingsPages3Kt`.`lambda$-458917058`)
    }

    private fun currentStatus(state: MutableState<String>): String = state.value

    private fun setStatus(state: MutableState<String>, v: String) { state.value = v }
}
