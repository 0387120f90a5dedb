/*
 * Builds the pets part of the keyboard settings page. A general card holds a touch toggle and a
 * size slider, followed by one card for each pet index from 0 to 2. Each pet card has a visibility
 * switch, a name field, two color rows and a reset action. Every edit writes to prefs under a key
 * made of a name plus the pet index. Most edits then call refresh, but the size slider only
 * writes. PetColorRow keeps no stored state of its own: it reports picks through onPick, and the
 * caller persists them.
 */
package com.example.materialkeyboard.compose

import android.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.example.materialkeyboard.LiveKeyboardSync
import com.example.materialkeyboard.Prefs
import com.example.materialkeyboard.tr
import androidx.compose.ui.graphics.Color as ComposeColor

/**
 * Body colors are signed ARGB ints. The selected swatch is found by exact equality with the stored
 * color, so a stored color outside this list shows no checkmark.
 */
private val BODY_SWATCHES = intArrayOf(
    -3766718, -9747421, -13948117, -724500, -6381922, -1320524,
    -874918, -2051505, -9786881, -28744, -8660849, -5206785
)

private val DETAIL_SWATCHES = intArrayOf(
    -10864098, -14540254, -19528, -1, -2076078, -11563777, -11751600,
    -10929, -7447594, -30147, -8947849, -1320524
)

/**
 * Indexed by pet number k, so the order must line up with the 0 until 3 loop and with the per-pet
 * arrays in Prefs.
 */
private val PET_TITLES = listOf("Cachorro", "Gato", "Coelho")

@Composable
fun PageCtx.PetsSection() {
    MkCard(tr("Bichinhos")) {
        MkNote(
            tr(
                "Cachorro, gato e coelho andam pelo teclado. Toque 3 vezes em um bichinho para ele falar; " +
                    "toque no balão para ver a tradução. Enquanto você digita, os toques passam direto para as teclas."
            )
        )

        MkSwitch(
            tr("Tocar nos bichinhos"),
            tr("Desligue se preferir que eles só passeiem"),
            prefs.petsTouch
        ) { on ->
            prefs.putBool("petsTouch", on)
            // The write is followed by refresh, unlike the size slider below, which only writes.
            refresh()
        }

        MkSlider(
            tr("Tamanho dos bichinhos"),
            prefs.petSize,
            24,
            56,
            "dp"
        ) {
            // Each value MkSlider reports, within 24 to 56, is written straight to prefs with no
            // refresh call.
            prefs.putInt("petSize", it)
        }
    }

    // One card is drawn per index, and each k indexes PET_TITLES and the prefs arrays, so a count
    // above three would overrun PET_TITLES.
    for (k in 0 until 3) PetCard(k)
}

@Composable
private fun PageCtx.PetCard(k: Int) {
    val ctx = LocalContext.current
    MkCard(tr(PET_TITLES[k])) {
        // The key gets the index appended, so pet 1 writes "petOn1".
        MkSwitch(tr("Mostrar no teclado"), null, prefs.petOn[k]) { on ->
            prefs.putBool("petOn$k", on)
            // O FxOverlay monta os bichinhos só ao ser criado: o teclado se refaz ao aparecer de novo.
            LiveKeyboardSync.markUiDirty(ctx)
            refresh()
        }

        // The customization controls are composed only while the pet is shown; switching the pet
        // off hides them but leaves its stored name and colors as they are.
        if (prefs.petOn[k]) {
            PetNameField(k)

            PetColorRow(
                title = tr("Cor do corpo"),
                color = prefs.petBody[k],
                swatches = BODY_SWATCHES
            ) { color ->
                prefs.putInt("petBody$k", color)
                refresh()
            }

            PetColorRow(
                title = tr("Cor dos detalhes (orelhas, nariz, manchas)"),
                color = prefs.petDetail[k],
                swatches = DETAIL_SWATCHES
            ) { color ->
                prefs.putInt("petDetail$k", color)
                refresh()
            }

            // Both colors return to the Prefs defaults for this index, and the name is left alone.
            MkAction(tr("Restaurar cores")) {
                prefs.putInt("petBody$k", Prefs.PET_BODY[k])
                prefs.putInt("petDetail$k", Prefs.PET_DETAIL[k])
                refresh()
            }
        }
    }
}

@Composable
private fun PageCtx.PetNameField(k: Int) {
    // The remember is keyed on the saved name, so the draft resets whenever the stored name
    // changes, for example after a save trims "  Rex " to "Rex". Unsaved typing otherwise survives
    // recomposition.
    var text by remember(prefs.petName[k]) { mutableStateOf(prefs.petName[k]) }
    // Input that is empty or only whitespace saves the default name for this index instead of an
    // empty string.
    val save = {
        prefs.putString(
            "petName$k",
            text.trim().ifBlank { Prefs.PET_NAMES[k] }
        )
        refresh()
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it.take(14) },
            modifier = Modifier.weight(1f),
            label = { Text(tr("Nome")) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { save() }),
            singleLine = true
        )
        MkGap()
        FilledTonalButton(onClick = { save() }) {
            Text(tr("Salvar"))
        }
    }
}

@Composable
private fun PetColorRow(
    title: String,
    color: Int,
    swatches: IntArray,
    onPick: (Int) -> Unit
) {
    val cs = MaterialTheme.colorScheme
    Text(title, color = cs.onSurface, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 10.dp))
    LazyRow(
        modifier = Modifier.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        items(swatches.toList()) { swatch ->
            val selected = swatch == color
            // The modifiers layer an optional 1dp inset, a ring in primary or outlineVariant, a
            // 3dp inset, and then the swatch fill. Because clickable comes after the insets, taps
            // land on the inner swatch area.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .padding(if (selected) 1.dp else 0.dp)
                    .background(
                        if (selected) cs.primary else cs.outlineVariant,
                        RoundedCornerShape(21.dp)
                    )
                    .padding(3.dp)
                    .background(ComposeColor(swatch), RoundedCornerShape(18.dp))
                    .clickable { onPick(swatch) },
                contentAlignment = Alignment.Center
            ) {
                if (selected) {
                    // The check mark is white when the swatch luminance is below 0.5 and a fixed
                    // dark color otherwise; pure black, with luminance 0, gets white.
                    val check = if (ComposeColor(swatch).luminance() < 0.5f) ComposeColor.White else ComposeColor(0xFF17161B)
                    Text("✓", color = check, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }

    // Slider starts at the hue of the current color
    var hue by remember(color) {
        // colorToHSV fills hue, saturation and value, but only the hue seeds the slider, and it is
        // recomputed whenever color changes.
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        mutableFloatStateOf(hsv[0])
    }

    Text(tr("Matiz personalizado"), color = cs.onSurface.copy(alpha = 0.62f), style = MaterialTheme.typography.bodySmall)
    // A color is emitted only when the drag ends, with saturation fixed at 0.60 and value at 0.95.
    // Releasing at 120 picks HSVToColor(120, 0.6, 0.95), which usually matches no swatch.
    Slider(
        value = hue,
        onValueChange = { hue = it },
        valueRange = 0f..360f,
        onValueChangeFinished = {
            onPick(Color.HSVToColor(floatArrayOf(hue, 0.60f, 0.95f)))
        }
    )
}
