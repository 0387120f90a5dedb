/*
 * Builds the Compose settings tabs for key appearance, the key-press preview popup and sound and
 * vibration feedback, along with the small pickers those tabs share. Each tab runs inside PageHost
 * with a Prefs object. Its controls read their current values from Prefs and write changes back
 * with putInt, putBool or putString under string keys. Chip and switch callbacks then call
 * refresh(), and some changes are also passed to the caller's KeysHooks or SoundHooks. The pickers
 * only take a selected index and report taps through a callback, leaving storage to the screens.
 */
package com.example.materialkeyboard.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.materialkeyboard.BarShapes
import com.example.materialkeyboard.KeyShapes
import com.example.materialkeyboard.L
import com.example.materialkeyboard.PopupShapes
import com.example.materialkeyboard.Prefs
import com.example.materialkeyboard.R
import com.example.materialkeyboard.SoundBank
import com.example.materialkeyboard.tr

/**
 * Spring shared by every ShapeRow chip's scale animation; the medium bouncy damping lets a newly
 * selected chip overshoot 1.25 slightly before it settles.
 */
private val chipPop: SpringSpec<Float> = spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessMedium)

/** Carrossel horizontal de formatos (ids = índice em names; -1 quando same). */
@Composable
fun PageCtx.ShapeRow(names: List<String>, current: Int, same: Boolean, popup: Boolean,
                   onPick: (Int) -> Unit) {
    val cs = MaterialTheme.colorScheme
    val on = cs.primary.toArgb()
    val off = cs.secondaryContainer.toArgb()
    // Local copy of the selection, so a tap highlights its chip at once without waiting for the
    // caller; because it is keyed on current, a new value passed from outside resets it.
    var cur by remember(current) { mutableIntStateOf(current) }
    // Ids are indexes into names, not row positions: with same = true and three names this gives
    // [-1, 0, 1, 2], where -1 is the "same as keys" chip.
    val ids = (if (same) listOf(-1) else emptyList()) + names.indices.toList()
    LazyRow(Modifier.padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(ids) { id ->
            val sel = id == cur
            // The selected chip springs to 1.25x and every other chip eases back to 1x, so
            // changing the pick animates both chips.
            val sc by animateFloatAsState(if (sel) 1.25f else 1f, chipPop, label = "sc")
            val bg = if (sel) cs.primaryContainer else cs.surfaceVariant
            val fg = if (sel) cs.onPrimaryContainer else cs.onSurfaceVariant
            Row(Modifier.scale(sc).clip(RoundedCornerShape(14.dp)).background(bg)
                .clickable { cur = id; onPick(id) }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A negative id occurs only when same is true, and it shows text instead of an
                // icon.
                if (id < 0) {
                    Text(tr("Igual às teclas"), color = fg, fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 12.dp))
                } else {
                    // The prefix picks the popup or key shape set, and the index is appended, for
                    // example "popup:2".
                    val key = if (popup) "popup:$id" else "key:$id"
                    // The tint is an ARGB int taken from primary or secondaryContainer, computed
                    // once above for all chips.
                    SvgSelectIcon(key, 22.dp, if (sel) on else off)
                    Text(names[id], color = fg, fontSize = 13.sp,
                        modifier = Modifier.padding(start = 6.dp))
                }
            }
        }
    }
}

/** Fileira rolável de chips; o selecionado muda de cor. */
@Composable
fun PageCtx.ChipRow(options: List<String>, sel: Int, onSel: (Int) -> Unit) {
    val cs = MaterialTheme.colorScheme
    LazyRow(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // This row keeps no state, so the highlight moves only when the caller passes a new sel;
        // an out-of-range sel highlights no chip.
        itemsIndexed(options) { i, option ->
            val on = i == sel
            val bg by animateColorAsState(if (on) cs.primary else cs.surfaceVariant, label = "bg")
            // RoundedCornerShape(50) is a percentage, which rounds the chip into a pill.
            Box(Modifier.clip(RoundedCornerShape(50))
                .background(bg)
                .clickable { onSel(i) }
                .padding(horizontal = 16.dp, vertical = 9.dp)) {
                Text(option, color = if (on) cs.onPrimary else cs.onSurfaceVariant, fontSize = 13.sp)
            }
        }
    }
}

/** Linha de ação com seta de navegação. */
@Composable
fun PageCtx.MkRow(text: String, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The weight makes the text fill the free width, which pushes the chevron to the far end.
        Text(text, color = cs.onSurface, modifier = Modifier.weight(1f))
        Icon(painterResource(R.drawable.ic_chevron), null, tint = cs.onSurface.copy(alpha = 0.45f))
    }
}

/**
 * Section heading; the top padding separates it from the control above.
 */
@Composable private fun PageCtx.Label(t: String) {
    val cs = MaterialTheme.colorScheme
    Text(t, color = cs.onSurface, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 12.dp))
}

/** Aba Teclas: estilo, borda e profundidade, microfone e barra, teclas personalizadas,
 *  barra de espaço, formatos e detalhes. */
@Composable fun KeysScreen(prefs: Prefs, h: KeysHooks) {
    PageHost(prefs) {
        MkCard(tr("Estilo das teclas")) {
            Label(tr("Visual"))
            // Coercing to 0..4 keeps an out-of-range stored value on one of the five chips; the
            // stored value itself is not rewritten.
            val st = prefs.keyStyle.coerceIn(0, 4)
            ChipRow(listOf(tr("Material You"), "iOS", "One UI", tr("Vidro"), tr("Mecânico")), st) { prefs.putInt("keyStyle", it); h.style(it); refresh() }
            // Reads prefs.keyStyle directly rather than st, so the blur slider appears only when
            // the stored style is exactly 3, the Vidro chip.
            AnimatedVisibility(visible = prefs.keyStyle == 3) {
                // Slider callbacks in these tabs only store the value and, unlike the chips and
                // switches, do not call refresh().
                MkSlider(tr("Desfoque do fundo (estilo Vidro)"), prefs.blurAmount, 0, 100, "%") { prefs.putInt("blurAmount", it) }
            }
        }
        MkCard(tr("Borda e profundidade")) {
            MkSlider(tr("Borda das teclas"), prefs.keyBorder, 0, 6, "dp") { prefs.putInt("keyBorder", it) }
            MkSlider(tr("Profundidade 3D das teclas"), prefs.keyDepth, 0, 8, "dp") { prefs.putInt("keyDepth", it) }
            // O switch mostra o inverso de "expressive".
            MkSwitch(tr("Formas livres nas teclas"),
                tr("Liga os formatos escolhidos (Enter em cookie, flor...) no lugar do visual uniforme"),
                !prefs.expressive) { prefs.putBool("expressive", !it); refresh() }
        }
        MkCard(tr("Microfone e barra")) {
            Label(tr("Formato do microfone"))
            // Mic and arrow-button shapes share the BarShapes name list but are stored under
            // separate keys.
            ChipRow(BarShapes.NAMES.map { tr(it) }, prefs.micShape.coerceIn(0, BarShapes.NAMES.size - 1)) {
                prefs.putInt("micShape", it); refresh()
            }
            Label(tr("Formato do botão de seta"))
            ChipRow(BarShapes.NAMES.map { tr(it) }, prefs.toolShape.coerceIn(0, BarShapes.NAMES.size - 1)) {
                prefs.putInt("toolShape", it); refresh()
            }
            Label(tr("Faixa de ícones"))
            ChipRow(listOf(tr("Pílula"),tr("Reta"),tr("Retangular")), prefs.barStyle.coerceIn(0, 2)) { prefs.putInt("barStyle", it); refresh() }
        }
        MkCard(tr("Teclas personalizadas")) {
            // Each chip's label is also the stored string, so indexOf maps a saved value back to
            // its chip.
            val choices = listOf(",", "@", "/", "-"); val rights = listOf(".", ".com", "?", "!")
            Label(tr("Tecla à esquerda do espaço"))
            // indexOf returns -1 for a stored string not in the list; coerceAtLeast(0) then
            // highlights the first chip (",") without saving it.
            val li = choices.indexOf(prefs.keyLeft).coerceAtLeast(0)
            ChipRow(choices, li) { prefs.putString("keyLeft", choices[it]); refresh() }
            Label(tr("Tecla à direita do espaço"))
            val ri = rights.indexOf(prefs.keyRight).coerceAtLeast(0)
            ChipRow(rights, ri) { prefs.putString("keyRight", rights[it]); refresh() }
        }
        MkCard(tr("Teclas (BARRA DE ESPAÇO)")) {
            Label(tr("Ao deslizar a barra de espaço"))
            // Chip 0 shows only for SPACE_SLIDE_CURSOR, and any other stored value shows chip 1; a
            // tap converts the index back to the matching constant.
            ChipRow(listOf(tr("Deslizar com modo cursor"), tr("Deslizar padrão (Gboard)")),
                if (prefs.spaceSlide == Prefs.SPACE_SLIDE_CURSOR) 0 else 1) { prefs.putInt("spaceSlide", if (it == 0) Prefs.SPACE_SLIDE_CURSOR else Prefs.SPACE_SLIDE_GBOARD); refresh() }
            MkNote(tr("Com modo cursor, as teclas somem e aparece \"Arraste o dedo aqui\": deslize para os lados para mover o cursor, como no iPhone. Para voltar ao teclado, toque ou deslize para cima/baixo. No modo padrão, só o cursor anda e as teclas continuam visíveis, como no Gboard."))
        }
        MkCard(tr("Formato das teclas")) {
            // keyShape is passed without coercion, so a stored index outside KeyShapes.NAMES
            // leaves no chip selected.
            ShapeRow(KeyShapes.NAMES, prefs.keyShape, same = false, popup = false) {
                prefs.putInt("keyShape", it); h.shape(it)
            }
        }
        MkCard(tr("Formato do Enter e destaques")) {
            // accentShape is stored one higher than the chip id: stored 0 shows the "same as keys"
            // chip (id -1), and stored 3 shows shape id 2; a pick stores id + 1.
            ShapeRow(KeyShapes.NAMES, prefs.accentShape - 1, same = true, popup = false) {
                prefs.putInt("accentShape", it + 1)
            }
        }
        MkCard(tr("Detalhes")) {
            MkSlider(tr("Espaço entre as teclas"), prefs.keyGap, 1, 8, "dp") { prefs.putInt("keyGap", it) }
            Label(tr("Fonte"))
            // The font index goes to both Prefs and h.font; coercing to 0..5 matches the six
            // options.
            ChipRow(listOf(tr("Padrão"),"Black","Serif","Mono",tr("Casual"),tr("Fina")), prefs.fontStyle.coerceIn(0, 5)) { prefs.putInt("fontStyle", it); h.font(it); refresh() }
            // The new glow setting is passed to h.glow as well as stored.
            MkSwitch(tr("Brilho ao tocar"), tr("Uma onda de luz se espalha a partir do dedo"), prefs.pressGlow) { prefs.putBool("pressGlow", it); h.glow(it); refresh() }
        }
    }
}

/** Aba Pré-visualização: popup ao tocar, formato, cor, tamanho e animação. */
@Composable fun PreviewScreen(prefs: Prefs) {
    PageHost(prefs) {
        MkCard {
            MkSwitch(tr("Popup ao tocar na tecla"), tr("Mostra a letra ampliada acima do dedo"),
                prefs.keyPreview) { prefs.putBool("keyPreview", it); refresh() }
        }
        // Every popup option is hidden while keyPreview is off, and it reappears when the switch
        // writes true and refresh() runs.
        AnimatedVisibility(visible = prefs.keyPreview) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                MkCard(tr("Visual")) {
                    // popup = true makes the icons use "popup:" keys; with same = false,
                    // previewShape is stored as the plain chip id, with no offset.
                    Label(tr("Formato")); ShapeRow(PopupShapes.NAMES, prefs.previewShape, false, true) { prefs.putInt("previewShape", it) }
                    Label(tr("Cor"))
                    // previewColor is not coerced; option 3, "Minha cor", is the one that reveals
                    // the hue slider below.
                    ChipRow(listOf(tr("Destaque"),tr("Especial"),tr("Tecla"),tr("Minha cor")), prefs.previewColor) { prefs.putInt("previewColor", it); refresh() }
                    AnimatedVisibility(visible = prefs.previewColor == 3) {
                        // The hue runs 0..360 in degrees; it is used only while the custom colour
                        // is chosen.
                        MkSlider(tr("Matiz da cor"), prefs.previewHue, 0, 360, "°") { prefs.putInt("previewHue", it) }
                    }
                    MkSlider(tr("Tamanho do popup"), prefs.previewSize, 70, 160, "%") { prefs.putInt("previewSize", it) }
                }
                MkCard(tr("Animação")) {
                    MkSwitch(tr("Animar o popup"), tr("O balão cresce rapidamente ao aparecer"), prefs.previewAnim) { prefs.putBool("previewAnim", it); refresh() }
                }
            }
        }
    }
}

/** Aba Sons: vibração, som geral e som por tecla. */
@Composable fun FeedbackScreen(prefs: Prefs, h: SoundHooks) {
    PageHost(prefs) {
        // The context is needed to list the user's imported sound files below.
        val ctx = LocalContext.current
        MkCard(tr("Vibração")) {
            MkSwitch(tr("Vibrar ao pressionar"), tr("Feedback tátil a cada tecla"), prefs.vibrate) { prefs.putBool("vibrate", it); refresh() }
            MkSlider(tr("Intensidade da vibração"), prefs.vibrateStrength, 1, 100, "%") { prefs.putInt("vibrateStrength", it) }
            MkSwitch(tr("Vibrar ao pressionar espaço"), null, prefs.vibrateOnSpace) { prefs.putBool("vibrateOnSpace", it); refresh() }
        }
        MkCard(tr("Som")) {
            MkSwitch(tr("Som das teclas"), null, prefs.sound) { prefs.putBool("sound", it); refresh() }
            MkSlider(tr("Volume do som"), prefs.soundVolume, 0, 100, "%") { prefs.putInt("soundVolume", it) }
            // The row label shows the current general sound's name; tapping it hands the choice to
            // h.pickGeneral.
            MkRow(L.f("Som das teclas: %s", SoundBank.label(prefs.soundType)), h.pickGeneral)
            MkRow(tr("＋ Adicionar som de um arquivo (wav, mp3, ogg)"), h.add)
            // Counted on each composition, so the remove row appears only once at least one custom
            // file exists and shows how many there are.
            val n = SoundBank.customFiles(ctx).size
            if (n > 0) MkRow(L.f("Remover meus sons (%d)", n), h.removeAll)
            MkSlider(tr("Tom do som"), prefs.soundPitch, 50, 200, "%") { prefs.putInt("soundPitch", it) }
            MkSwitch(tr("Variação natural"), tr("Muda o tom levemente a cada toque, como um teclado real"), prefs.soundHumanize) { prefs.putBool("soundHumanize", it); refresh() }
        }
        MkCard(tr("Som individual por tecla")) {
            MkNote(tr("Escolha um som diferente para cada tecla. \"Padrão\" usa o som geral. As bordas são ç, 1 e 0, além de ⇧ e ?123."))
            // Slot names come from SoundBank.Slot.NAMES, and their positions are the indexes used
            // in keySounds and h.pickKey.
            SoundBank.Slot.NAMES.forEachIndexed { i, name ->
                val cur = prefs.keySounds[i]
                // A stored sound is shown through SoundBank.label; tapping passes the slot index
                // to h.pickKey.
                MkRow(L.f("%s: %s", tr(name), if (cur < 0) tr("Padrão") else SoundBank.label(cur))) { h.pickKey(i) }
            }
            MkAction(tr("Redefinir sons por tecla"), false, h.resetKeys)
        }
    }
}
