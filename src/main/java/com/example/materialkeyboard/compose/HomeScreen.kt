package com.example.materialkeyboard.compose

import android.view.View
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.drawable.toBitmap
import com.example.materialkeyboard.KeyboardArtView
import com.example.materialkeyboard.Prefs
import com.example.materialkeyboard.R
import com.example.materialkeyboard.tr

/** Home: header (icon + name + version), the prominent ON/OFF "Ativar o teclado"
 *  switch card, then the quick-access nav cards. */
// 0.5 damping + high stiffness: subtle single overshoot -> snappy. Used for the press
// and the release (back to rest with a small bounce).
private val tap: SpringSpec<Float> = spring(dampingRatio = 0.5f, stiffness = 1500f)

@Composable
private fun appIcon(): androidx.compose.ui.graphics.ImageBitmap {
    val ctx = LocalContext.current
    // With no keys, the icon is loaded and converted to a 256x256 bitmap only once per call site.
    // Later recompositions reuse that bitmap.
    return androidx.compose.runtime.remember {
        ctx.packageManager.getApplicationIcon(ctx.packageName)
            .toBitmap(256, 256).asImageBitmap()
    }
}

/** Press-scale nav card shared by the home screen and the list pages. */
@Composable
private fun PageCtx.NavCard(item: NavItem, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // The same remembered source feeds both collectIsPressedAsState and clickable. Because
    // indication is null, the press scale is the only visual feedback.
    val src = androidx.compose.runtime.remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // The card shrinks to 0.97 while pressed and springs back to 1 on release, both with the tap
    // spring.
    val sc by animateFloatAsState(if (pressed) 0.97f else 1f, tap, label = "navcard")
    // Rounded corners on each tile.
    Row(Modifier.fillMaxWidth().scale(sc).clip(RoundedCornerShape(22.dp)).background(card)
        .border(1.dp, cs.onSurface.copy(alpha = 0.06f), RoundedCornerShape(22.dp))
        .clickable(interactionSource = src, indication = null, onClick = onClick)
        .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description because the title text beside it names the card.
        Icon(painterResource(item.icon), null, Modifier.size(26.dp), tint = cs.onSurface)
        Spacer(Modifier.width(18.dp))
        // weight(1f) takes the width left over between the icon and the chevron. This keeps the
        // chevron at the right edge and gives the ellipsis a bounded width to cut at.
        Column(Modifier.weight(1f)) {
            // maxLines=1 + ellipsis: long titles/subs stay on a single line so every
            // card keeps the same height.
            Text(item.title, color = cs.onSurface, fontSize = 17.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(item.sub, color = cs.onSurface.copy(alpha = 0.65f), fontSize = 13.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Icon(painterResource(R.drawable.ic_chevron), null, tint = cs.onSurface.copy(alpha = 0.55f))
    }
}

@Composable
fun HomeScreen(
    prefs: Prefs,
    ready: Boolean,
    version: String,
    items: List<NavItem>,
    onToggle: () -> Unit,
    onGear: () -> Unit,
    go: (String) -> Unit,
) = PageHost(prefs) {
    val cs = MaterialTheme.colorScheme
    val icon = appIcon()
    // Header — app icon (left), name + version stacked, settings gear (right).
    Enter(0) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Image(icon, null, Modifier.size(84.dp).clip(RoundedCornerShape(24.dp)))
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            // The app name is shown as-is and not passed through tr().
            Text("ZBoard", color = cs.onSurface, fontSize = 30.sp,
                fontWeight = FontWeight.SemiBold, lineHeight = 34.sp)
            Text("v$version", color = cs.onSurface.copy(alpha = 0.6f), fontSize = 18.sp)
        }
        // The 48dp box is the tap area around the 28dp icon. CircleShape keeps the ripple round.
        Box(Modifier.size(48.dp).clip(CircleShape).clickable(onClick = onGear),
            contentAlignment = Alignment.Center) {
            Icon(painterResource(R.drawable.ic_settings), null, Modifier.size(28.dp),
                tint = cs.primary)
        }
    }
    }
    // Prominent ON/OFF card; tapping it toggles the keyboard.
    Enter(1) {
    // The card is tinted more strongly (0.30 alpha) while not ready and fades to 0.16 once ready.
    val bg by animateColorAsState(if (ready) cs.primary.copy(alpha = 0.16f) else cs.primary.copy(alpha = 0.30f),
        label = "enable")
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(bg)
        .clickable(onClick = onToggle)
        .padding(horizontal = 20.dp, vertical = 22.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(painterResource(R.drawable.ic_keyboard), null, Modifier.size(34.dp), tint = cs.primary)
        Spacer(Modifier.width(18.dp))
        Column(Modifier.weight(1f).padding(end = 8.dp)) {
            Text(tr("Ativar o teclado"), color = cs.onSurface, fontSize = 20.sp, fontWeight = FontWeight.Medium)
            Text(tr(if (ready) "Use o ZBoard" else "Toque para ativar o ZBoard"),
                color = cs.onSurface.copy(alpha = 0.7f), fontSize = 14.sp)
        }
        // onCheckedChange is null, so the Switch only shows the state and does not take taps
        // itself. Taps go to the Row's clickable, and the whole card calls onToggle.
        Switch(checked = ready, onCheckedChange = null)
    }
    }
    // Quick-access navigation cards.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Slots 0 and 1 of Enter belong to the header and the switch card, so the nav cards
        // continue from 2. With three items, the cards use 2, 3 and 4.
        items.forEachIndexed { i, item -> Enter(2 + i) { NavCard(item, onClick = { go(item.target) }) } }
    }
}

/** A plain list section: optional title, optional [AndroidView] preview,
 *  and a stack of nav cards. */
@Composable
fun ListScreen(
    prefs: Prefs,
    title: String?,
    preview: View?,
    items: List<NavItem>,
    go: (String) -> Unit,
) = PageHost(prefs) {
    val cs = MaterialTheme.colorScheme
    // The title sits outside Enter, so it appears without an entry slot.
    if (title != null) Text(title, color = cs.onSurface, fontSize = 32.sp,
        fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 4.dp, top = 12.dp))
    if (preview != null) Enter(0) {
        // Host the existing View inside Compose. The factory runs once, so detach from
        // any previous parent before attaching.
        AndroidView(factory = { _ ->
            (preview.parent as? android.view.ViewGroup)?.removeView(preview)
            preview
        }, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp))
            .border(1.dp, cs.onSurface.copy(alpha = 0.07f), RoundedCornerShape(28.dp)))
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Slot 0 is reserved for the preview, so the cards start at 1 even when preview is null.
        // The title is not wrapped in Enter and takes no slot.
        items.forEachIndexed { i, item -> Enter(i + 1) { NavCard(item, onClick = { go(item.target) }) } }
    }
}

/** Bottom navigation: Configurações / Teclado / Temas. The selected destination gets
 *  a tinted pill behind its icon + label; the rest stay transparent. Driven by the
 *  current page. */
@Composable
fun BottomTabs(prefs: Prefs, selected: String, onSelect: (String) -> Unit) = PageHost(prefs) {
    val cs = MaterialTheme.colorScheme
    // Evenly-spaced equal-weight cells give breathing room around each item and across the bar.
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
        val tabs = listOf(
            Triple("home", R.drawable.ic_settings, "Configurações"),
            Triple("kb", R.drawable.ic_keyboard, "Teclado"),
            Triple("themes", R.drawable.ic_palette, "Temas"),
        )
        for ((target, icon, label) in tabs) {
            // The selection is matched by target string. If selected is not "home", "kb" or
            // "themes", no pill is tinted.
            val sel = target == selected
            // This is called inside a loop over a fixed three-item list, so the call order stays
            // stable across recompositions.
            val bg by animateColorAsState(
                if (sel) cs.primary.copy(alpha = 0.20f) else Color.Transparent, label = "tab")
            val fg = if (sel) cs.primary else cs.onSurface.copy(alpha = 0.7f)
            // Each equal-weight cell is a centered container so every destination sits
            // in the middle of its slot, not left-packed.
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                // Width hugs the content (per-label), so each pill sizes itself.
                Column(Modifier.clip(RoundedCornerShape(24.dp)).background(bg)
                    .clickable { onSelect(target) }.padding(horizontal = 18.dp, vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(painterResource(icon), null, Modifier.size(26.dp), tint = fg)
                    // maxLines is 1 with no ellipsis, so a long translated label is clipped. The
                    // pill width follows the label.
                    Text(tr(label), color = fg, fontSize = 13.sp,
                        fontWeight = FontWeight.Medium, maxLines = 1)
                }
            }
        }
    }
}

/** About: app icon + name + version + a note, then the update / wizard actions. */
@Composable
fun AboutScreen(
    prefs: Prefs,
    version: String,
    onUpdates: () -> Unit,
    onWizard: () -> Unit,
    onClassic: () -> Unit,
) = PageHost(prefs) {
    val cs = MaterialTheme.colorScheme
    val icon = appIcon()
    MkCard {
        Column(Modifier.fillMaxWidth().padding(vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Image(icon, null, Modifier.size(84.dp).clip(RoundedCornerShape(24.dp)))
            Text("ZBoard", color = cs.onSurface, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 12.dp))
            // Only the label goes through tr(). The version string is appended unchanged.
            Text(tr("Versão") + " $version", color = cs.onSurface.copy(alpha = 0.62f), fontSize = 14.sp)
        }
        MkNote(tr("Teclado com Material You, temas, tradução e muito mais."))
    }
    MkCard {
        MkAction(tr("Verificar atualizações"), false, onUpdates)
        MkAction(tr("Rever o assistente de boas-vindas"), false, onWizard)
    }
    // Esta página só aparece com o layout clássico desligado; ligá-lo volta às telas clássicas.
    MkCard { MkSwitch(tr("Layout clássico"), tr("Usar as telas de configuração clássicas"), false) { onClassic() } }
}

/** Emoji page: the emoji-key switch and a note, then the icon bar action. */
@Composable
fun EmojiScreen(prefs: Prefs, onBar: () -> Unit) = PageHost(prefs) {
    MkCard {
        MkSwitch(tr("Emoji ao lado do espaço"),
            tr("Troca a tecla de idioma pela tecla de emoji"),
            ck = prefs.langKey == Prefs.LANG_KEY_EMOJI) { on -> prefs.putInt("langKey", if (on) Prefs.LANG_KEY_EMOJI else Prefs.LANG_KEY_LANG); refresh() }
        MkNote(tr("Os emojis recentes ficam no topo do painel de emojis."))
    }
    MkCard { MkAction(tr("Barra de ícones"), false, onBar) }
}

/** Welcome wizard: the animated keyboard art, whether ZBoard is ready, and the step left. */
@Composable
fun WizardScreen(prefs: Prefs, ready: Boolean, onToggle: () -> Unit, onDone: () -> Unit) = PageHost(prefs) {
    val cs = MaterialTheme.colorScheme
    MkCard {
        // Badge art (mode 2) once the keyboard is ready, the toggle art (mode 1) while a step is left.
        androidx.compose.runtime.key(ready) {
            AndroidView(factory = { c -> KeyboardArtView(c, if (ready) 2 else 1) },
                modifier = Modifier.fillMaxWidth().height(200.dp))
        }
        Text(tr(if (ready) "Teclado pronto ✓" else "Falta pouco para usar"), color = cs.onSurface,
            fontSize = 22.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
        MkNote(tr(if (ready) "O ZBoard está ativado e selecionado." else "Ative e selecione o ZBoard nas configurações do Android."))
    }
    MkCard {
        if (!ready) MkAction(tr("Ativar o teclado"), false, onToggle)
        MkAction(tr("Terminar configuração"), false, onDone)
    }
}
