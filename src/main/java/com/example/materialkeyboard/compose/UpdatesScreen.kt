/*
 * Shows the app's update screen: it checks for an update on the IO dispatcher, turns the result
 * into an UpState, and draws a status card, details, release notes and a download or install
 * button from it. The check runs in a LaunchedEffect keyed on tick, so bumping tick runs it again.
 * Downloads run in the composition's coroutine scope, report progress through dl, then hand the
 * file to install. Install or download failures land in dlError, which shows under the button. The
 * recheck action resets dl and dlError before bumping tick.
 */
package com.example.materialkeyboard.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.materialkeyboard.L
import com.example.materialkeyboard.Prefs
import com.example.materialkeyboard.R
import com.example.materialkeyboard.tr
import com.example.materialkeyboard.updates.ApkInstaller
import com.example.materialkeyboard.updates.AppUpdate
import com.example.materialkeyboard.updates.UpdateChecker
import com.example.materialkeyboard.updates.UpdateException
import com.example.materialkeyboard.updates.UpdateResult
import java.io.File
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Состояние проверки обновлений. */
internal sealed interface UpState {
    /**
     * Initial state, and the state set again at the start of every recheck; while it holds, the
     * icon becomes a spinner and the recheck action is hidden.
     */
    object Loading : UpState
    class Available(val u: AppUpdate) : UpState
    object UpToDate : UpState
    /**
     * msg comes from the checker's reason, an exception message or default text, and is passed
     * through tr before display.
     */
    class Failed(val msg: String) : UpState
    /**
     * Gets a fixed title and subtitle, and hides the recheck action for good.
     */
    object NotConfigured : UpState
}

/** Estado do download do APK: parado, baixando (fração 0..1) ou pronto para instalar. */
internal sealed interface Dl {
    object Idle : Dl
    /**
     * p is a fraction; the label shows it times 100, truncated, so 0.456 reads as 45%.
     */
    class Busy(val p: Float) : Dl
    /**
     * Once a file is held here, the button installs it again instead of downloading it again.
     */
    class Ready(val f: File) : Dl
}

/** O resultado de UpdateChecker.check no estado da página: Ok sem versão nova é "atualizado". */
internal fun upState(r: UpdateResult): UpState = when (r) {
    is UpdateResult.Ok -> r.update?.let { UpState.Available(it) } ?: UpState.UpToDate
    is UpdateResult.NotConfigured -> UpState.NotConfigured
    is UpdateResult.Fail -> UpState.Failed(r.reason)
}

@Composable
fun UpdatesScreen(prefs: Prefs) = PageHost(prefs) {
    val ctx = LocalContext.current
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // Remembered, so the current version name is read only once per composition.
    val curName = remember { UpdateChecker.currentName(ctx) }
    var state by remember { mutableStateOf<UpState>(UpState.Loading) }
    var tick by remember { mutableIntStateOf(0) } // força nova verificação
    var dl by remember { mutableStateOf<Dl>(Dl.Idle) }
    var dlError by remember { mutableStateOf<String?>(null) }

    // Runs on first composition and again whenever tick changes; a change of key cancels a run
    // still in progress.
    LaunchedEffect(tick) {
        // Set before the IO call so a recheck shows the spinner and hides the action buttons while
        // it waits.
        state = UpState.Loading
        // NotConfigured gets its own state so the card shows a fixed message and the recheck action
        // stays hidden; any other failure shows its message, or a default one.
        state = try { upState(withContext(Dispatchers.IO) { UpdateChecker.check(ctx) }) }
                catch (e: Exception) { UpState.Failed(e.message ?: "Não foi possível verificar.") }
    }

    // Copied to a local because a delegated var cannot be smart-cast; every branch below reads
    // this snapshot.
    val s = state
    val newer = (s as? UpState.Available)?.u
    // Only an available update switches the card to primary colors; every other state uses card
    // with onSurface text.
    val cardBg = if (newer != null) cs.primary else card
    val cardFg = if (newer != null) cs.onPrimary else cs.onSurface

    // Instala o APK; sem permissão, pede para liberar a instalação.
    fun install(f: File) {
        // A true result clears any earlier error, so a retry after granting permission removes the
        // message.
        dlError = if (ApkInstaller.install(ctx, f)) null else tr("Permita instalar apps desconhecidos para o ZBoard e toque em Instalar de novo.")
    }

    // Busy(0f) is set right away so the progress bar replaces the button and the recheck action
    // hides before the first progress callback.
    fun download(u: AppUpdate): Job = scope.launch {
        dlError = null; dl = Dl.Busy(0f)
        try {
            val f = withContext(Dispatchers.IO) {
                ApkInstaller.download(ctx, u) { p -> dl = Dl.Busy(p) }
            }
            // Ready is stored before install, so if install returns false the button offers to
            // install this file rather than download it again.
            dl = Dl.Ready(f)
            install(f)
        } catch (e: UpdateException) {
            // Both failure paths go back to Idle so the download button returns; only
            // UpdateException messages are shown, and any other error gets generic text.
            dl = Dl.Idle; dlError = tr(e.message ?: "")
        } catch (e: Exception) {
            dl = Dl.Idle; dlError = tr("Não foi possível baixar a atualização.")
        }
    }

    // Card principal
    Enter(0) { Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(cardBg).padding(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(48.dp).clip(CircleShape).background(cardFg.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner shows only during Loading; every other state shows the update icon.
                if (s is UpState.Loading)
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = cardFg, strokeWidth = 2.5.dp)
                else
                    Icon(painterResource(R.drawable.ic_update), null, tint = cardFg)
            }
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    tr(when (s) {
                        is UpState.Loading -> "Verificando atualizações…"
                        is UpState.NotConfigured -> "Atualizações indisponíveis"
                        is UpState.Failed -> "Não foi possível verificar agora."
                        is UpState.UpToDate -> "Você está atualizado"
                        is UpState.Available -> "Nova versão disponível"
                    }),
                    color = cardFg, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                )
                // Available without the mandatory flag, like Loading, yields an empty string, and
                // the Text at the next step is skipped.
                val sub = when (s) {
                    is UpState.NotConfigured -> tr("As atualizações ainda não estão configuradas neste app.")
                    is UpState.Failed -> tr(s.msg)
                    is UpState.UpToDate -> tr("Você já usa a versão mais recente do ZBoard.")
                    is UpState.Available -> if (s.u.mandatory) tr("Atualização importante") else ""
                    else -> ""
                }
                if (sub.isNotEmpty()) Text(sub, color = cardFg.copy(alpha = 0.8f), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 2.dp))
            }
        }
        // Chips "Versão atual  →  Nova versão"
        if (s is UpState.Available) {
            // The chips appear only for Available; both versions get a "v" prefix, so curName
            // "1.2" shows as v1.2.
            val u = s.u
            Spacer(Modifier.height(18.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                VersionChip(tr("Versão atual"), "v$curName", cardFg, Modifier.weight(1f))
                Icon(painterResource(R.drawable.ic_chevron), null, tint = cardFg.copy(alpha = 0.7f))
                VersionChip(tr("Nova versão"), "v${u.versionName}", cardFg, Modifier.weight(1f))
            }
        }
    } }

    // DETALHES
    newer?.let { u ->
        Enter(1) { MkCard(tr("Detalhes")) {
            InfoRow(tr("Data de publicação"), dateLabel(u.publishedAt))
            // Sizes of zero or less drop the row. Bytes are divided by 1,048,576 and shown with
            // one decimal, so 5,452,595 bytes reads 5.2 MB. String.format uses the default locale,
            // so the separator may be a comma.
            if (u.sizeBytes > 0) InfoRow(tr("Tamanho"), String.format("%.1f MB", u.sizeBytes / 1_048_576.0))
        } }
        // Each line is trimmed, then loses at most one leading "-", "•" and "*" in that order,
        // then is trimmed again. Empty lines are dropped, so "  - Faster typing" becomes "Faster
        // typing".
        val lines = u.notes.lines().map { it.trim().removePrefix("-").removePrefix("•").removePrefix("*").trim() }.filter { it.isNotEmpty() }
        // The notes card is left out when no lines remain after cleanup.
        if (lines.isNotEmpty()) Enter(2) { MkCard(tr("Novidades")) {
            Column(modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                lines.forEach { line ->
                    Row(verticalAlignment = Alignment.Top) {
                        Text("•", color = cs.primary, fontWeight = FontWeight.Bold, modifier = Modifier.width(18.dp))
                        Text(line, color = cs.onSurface, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    }
                }
            }
        } }
        Enter(3) {
            // BOTÕES DE AÇÃO
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Local snapshot for the smart casts to Busy and Ready below.
                val d = dl
                // While a download runs, no button is drawn, so a second download cannot start
                // from here.
                if (d is Dl.Busy) {
                    LinearProgressIndicator(progress = { d.p }, modifier = Modifier.fillMaxWidth().height(10.dp).clip(CircleShape))
                    Text(L.f("Baixando… %d%%", (d.p * 100).toInt()), color = cs.onSurface.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
                } else {
                    // Já baixou: apenas instala.
                    Button(onClick = { if (d is Dl.Ready) install(d.f) else download(u) }, modifier = Modifier.fillMaxWidth().height(56.dp), shape = CircleShape) {
                        Icon(painterResource(R.drawable.ic_update), null, modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(10.dp))
                        Text(tr(if (d is Dl.Ready) "Instalar agora" else "Baixar atualização"), fontWeight = FontWeight.SemiBold)
                    }
                }
                // Shown under the progress bar or the button until the next download, a successful
                // install or a recheck clears it.
                dlError?.let { Text(it, color = cs.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 6.dp)) }
            }
        }
    }

    // CHECAR DE NOVO
    if (s !is UpState.Loading && s !is UpState.NotConfigured && dl !is Dl.Busy) {
        // Clearing dl and dlError before bumping tick means a file held in Ready is forgotten, and
        // the next update starts as a fresh download.
        Enter(4) { MkAction(tr("Verificar agora"), onClick = { dl = Dl.Idle; dlError = null; tick++ }) }
    }
}

/**
 * The background and the label use fg at reduced alpha, so the chip follows the card's color
 * scheme.
 */
@Composable
private fun VersionChip(label: String, value: String, fg: Color, modifier: Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(fg.copy(alpha = 0.14f))
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Text(label, color = fg.copy(alpha = 0.75f), style = MaterialTheme.typography.labelSmall)
        Text(value, color = fg, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The label takes all width left over, which pushes the value to the row's end at its natural
 * width.
 */
@Composable
internal fun InfoRow(label: String, value: String) {
    val cs = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f), color = cs.onSurface.copy(alpha = 0.7f))
        Text(value, color = cs.onSurface, fontWeight = FontWeight.Medium)
    }
}

// Formats an ISO-8601 timestamp as a local medium date; falls back to the raw date prefix.
internal fun dateLabel(iso: String): String =
    try {
        // Only strings with an offset parse. The instant is moved to the device zone, so near
        // midnight the shown day can differ from the one written in the string.
        OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    } catch (e: Exception) {
        // On a parse failure the first ten characters are kept, which for an ISO timestamp is its
        // date part; shorter strings are returned whole.
        iso.take(10)
    }
