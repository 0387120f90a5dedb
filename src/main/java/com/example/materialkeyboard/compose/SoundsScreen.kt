/*
 * Builds the sound-pack settings page, which serves either the global sound (forKey below zero) or
 * one key slot (forKey indexes prefs.keySounds and SoundBank.Slot.NAMES). A live preview keyboard
 * sits at the top, with a card of selectable pack rows below it. The selection is seeded once from
 * prefs into cur and is changed only locally before onPick is called, so saving is left to the
 * caller. A separate testing value highlights whichever play button was tapped last. Each row
 * animates its scale when pressed and its colours when selected.
 */
package com.example.materialkeyboard.compose

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.materialkeyboard.PreviewKeyboard
import com.example.materialkeyboard.Prefs
import com.example.materialkeyboard.R
import com.example.materialkeyboard.SoundBank
import com.example.materialkeyboard.tr

// Mola usada na escala ao pressionar um pacote.
private val bounce: SpringSpec<Float> = spring(dampingRatio = 0.5f, stiffness = 1500f)

/** Pacotes de som — tocável pra testar, marca o escolhido. */
@Composable
fun SoundsScreen(
    prefs: Prefs,
    forKey: Int,
    types: List<Int>,
    onTest: (Int) -> Unit,
    onPick: (Int) -> Unit,
) = PageHost(prefs) {
    val cs = MaterialTheme.colorScheme
    // -2 ainda não tocou · -1 padrão geral · 0..n pacote.
    var cur by remember { mutableIntStateOf(if (forKey < 0) prefs.soundType else prefs.keySounds[forKey]) }
    // Starting at -2 leaves every play button unhighlighted at first, because play buttons exist
    // only for t >= 0.
    var testing by remember { mutableIntStateOf(-2) }
    val context = LocalContext.current

    // With no update block, the AndroidView builds the preview once from prefs, and later
    // recompositions do not reconfigure it.
    Enter(0) {
        // Teclado pré-visualização — toque numa tecla pra ouvir o som atual.
        androidx.compose.ui.viewinterop.AndroidView(
            factory = { ctx -> PreviewKeyboard(ctx, prefs) },
            modifier = Modifier.fillMaxWidth()
        )
    }
    // For a single slot the note is prefixed with that slot's translated name, so forKey must be a
    // valid index into SoundBank.Slot.NAMES.
    MkNote(
        if (forKey < 0) tr("Toque nas teclas acima para ouvir o som atual.")
        else tr(SoundBank.Slot.NAMES[forKey]) + " · " + tr("toque na tecla acima para ouvir.")
    )
    // Only the per-key page gets the leading -1 entry, meaning the key follows the general sound.
    // For example, forKey = 3 with types [0, 1, 2] gives [-1, 0, 1, 2], while forKey = -1 gives
    // [0, 1, 2].
    val items = (if (forKey >= 0) listOf(-1) else emptyList()) + types
    MkCard(tr("Pacotes de som")) {
        // The index i only makes the animation labels distinct. The remembered state inside each
        // row is tied to its position in this loop.
        items.forEachIndexed { i, t ->
            val on = cur == t
            // This source is shared with clickable so that collectIsPressedAsState sees the row's
            // presses. The indication is null, so the scale animation is the only press feedback.
            val src = remember { MutableInteractionSource() }
            val pressed by src.collectIsPressedAsState()
            // The row shrinks to 0.97 while held. It springs back through bounce, whose 0.5
            // damping lets it overshoot slightly.
            val sc by animateFloatAsState(
                targetValue = if (pressed) 0.97f else 1f, animationSpec = bounce, label = "snd$i"
            )
            // The selected row gets a 16 % primary tint, and the others stay transparent.
            val bg by animateColorAsState(
                targetValue = if (on) cs.primary.copy(alpha = .16f) else Color.Transparent, label = "sb$i"
            )
            // The border turns solid primary when the row is selected, and is a faint 8 %
            // onSurface outline otherwise.
            val ring by animateColorAsState(
                targetValue = if (on) cs.primary else cs.onSurface.copy(alpha = .08f), label = "sr$i"
            )
            // SÓ a escolha marca; testar não altera `cur`.
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    .scale(sc)
                    .clip(RoundedCornerShape(20.dp))
                    .background(bg)
                    .border(1.dp, ring, RoundedCornerShape(20.dp))
                    .clickable(src, null) { cur = t; onPick(t) }
                    .padding(start = 14.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This radio-style dot fills with primary and shows a check mark only on the
                // selected row.
                Box(
                    modifier = Modifier.size(22.dp).clip(androidx.compose.foundation.shape.CircleShape)
                        .background(if (on) cs.primary else cs.onSurface.copy(alpha = .12f)),
                    contentAlignment = Alignment.Center
                ) {
                    if (on) Icon(
                        painterResource(R.drawable.ic_check), null,
                        Modifier.size(15.dp), tint = cs.onPrimary
                    )
                }
                Spacer(Modifier.width(12.dp))
                // Weight 1 makes the title column take the leftover width, which keeps the play
                // button pinned to the end of the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        if (t < 0) tr("Padrão (som geral)") else SoundBank.label(t),
                        color = cs.onSurface,
                        fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 2, overflow = TextOverflow.Ellipsis
                    )
                    // The subtitle appears only for t in 0 until SoundBank.CUSTOM. It is numbered
                    // from one after translation, so t = 0 shows "Pacote 1".
                    if (t >= 0 && t < SoundBank.CUSTOM) {
                        Text(
                            tr("Pacote %d").format(t + 1),
                            color = cs.onSurface.copy(alpha = .55f),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // Botão de testar (play)
                if (t >= 0) {
                    // The last-tested pack keeps a solid primary background until a different play
                    // button is tapped.
                    val tb by animateColorAsState(
                        targetValue = if (testing == t) cs.primary else cs.primary.copy(alpha = .14f),
                        label = "tb$i"
                    )
                    // This box handles the tap itself, so pressing play calls onTest without
                    // selecting the row. The -1 entry never gets a play button.
                    androidx.compose.foundation.layout.Box(
                        modifier = Modifier.size(44.dp).clip(androidx.compose.foundation.shape.CircleShape)
                            .background(tb)
                            .clickable { testing = t; onTest(t) },
                        contentAlignment = Alignment.Center
                    ) {
                        // The icon's tint inverts along with the background, and its translated
                        // description labels the button for accessibility services.
                        Icon(
                            painterResource(R.drawable.ic_play), tr("Testar"),
                            Modifier.size(22.dp),
                            tint = if (testing == t) cs.onPrimary else cs.primary
                        )
                    }
                }
            }
        }
    }
}
