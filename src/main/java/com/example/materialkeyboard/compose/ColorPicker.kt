/*
 * Settings controls that edit a color or an integer and report each change through a callback,
 * with colors packed as 32-bit ARGB in a Long. ColorField shows a swatch row that opens an editor
 * with hue, saturation and brightness sliders and a hex field. Both input paths turn the input
 * into ARGB with hsvToArgb or parseHex and send it to onChange. The caller owns the value and is
 * expected to pass each new value back; ColorField then brings its local HSV and hex state back in
 * line with it. NumSlider and SwitchRow are labeled rows around a Slider and a Switch.
 */
package com.example.materialkeyboard.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.materialkeyboard.tr
import kotlin.ranges.IntRange

/**
 * The components are clamped to the ranges HSVToColor accepts. Masking to 32 bits turns a negative
 * Int color into a positive Long, so opaque red (-65536) becomes 0xFFFF0000.
 */
private fun hsvToArgb(h: Float, s: Float, v: Float, a: Int): Long =
    android.graphics.Color.HSVToColor(a, floatArrayOf(h.coerceIn(0f, 360f), s.coerceIn(0f, 1f), v.coerceIn(0f, 1f))).toLong() and 0xFFFFFFFFL

/**
 * Alpha is dropped, so 0x80FF8800 formats as "#FF8800".
 */
fun argbHex(argb: Long): String = "#%06X".format(argb and 0xFFFFFFL)

/**
 * Returns null unless the trimmed text, after an optional '#', is exactly 6 or 8 hex digits. Six
 * digits get the given alpha in the top byte, so "#00FF00" with alpha 255 gives 0xFF00FF00. Eight
 * digits keep their own alpha.
 */
fun parseHex(text: String, alpha: Int): Long? {
    val s = text.trim().removePrefix("#")
    if (!s.matches(Regex("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}"))) return null
    val v = s.toLong(16)
    return if (s.length == 6) (alpha.toLong() shl 24) or v else v
}

@Composable
fun ColorField(label: String, value: Long, onChange: (Long) -> Unit) {
    val cs = MaterialTheme.colorScheme
    var open by remember { mutableStateOf(false) }
    // Colors built from the sliders and from 6-digit hex keep the alpha of the current value.
    val a = ((value shr 24) and 0xFF).toInt()
    // This is remembered without a key, so it only seeds the first composition; the LaunchedEffect
    // below handles later changes.
    val init = remember { FloatArray(3).also { android.graphics.Color.colorToHSV(value.toInt(), it) } }
    var h by remember { mutableFloatStateOf(init[0]) }
    var s by remember { mutableFloatStateOf(init[1]) }
    var v by remember { mutableFloatStateOf(init[2]) }
    var hex by remember { mutableStateOf(argbHex(value)) }
    // sincroniza quando o valor externo muda (ao reabrir, sem eco)
    LaunchedEffect(value) {
        // HSV is reset only when the sliders don't already produce the value. Otherwise the echo
        // of a slider's own push would snap the sliders to a recomputed HSV; for a gray, for
        // example, colorToHSV reports hue 0.
        if (hsvToArgb(h, s, v, a) != value) {
            val t = FloatArray(3); android.graphics.Color.colorToHSV(value.toInt(), t)
            h = t[0]; s = t[1]; v = t[2]
        }
        // The text is rewritten only if it fails to parse to the new value, so text typed in a
        // different case survives the echo of its own onChange.
        parseHex(hex, a)?.let { if (it != value) hex = argbHex(value) } ?: run { hex = argbHex(value) }
    }
    fun push(hh: Float, ss: Float, vv: Float) {
        val c = hsvToArgb(hh, ss, vv, a); hex = argbHex(c); onChange(c)
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { open = !open }.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).background(Color(value.toInt())).border(1.dp, cs.outline, RoundedCornerShape(10.dp)))
            Spacer(Modifier.width(10.dp))
            Text(tr(label), modifier = Modifier.weight(1f))
            Text(argbHex(value), color = cs.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
        }
        if (open) {
            Text(tr("Matiz"), style = MaterialTheme.typography.labelSmall)
            Slider(value = h, onValueChange = { h = it; push(h, s, v) }, valueRange = 0f..360f)
            Text(tr("Saturação"), style = MaterialTheme.typography.labelSmall)
            Slider(value = s, onValueChange = { s = it; push(h, s, v) }, valueRange = 0f..1f)
            Text(tr("Brilho"), style = MaterialTheme.typography.labelSmall)
            Slider(value = v, onValueChange = { v = it; push(h, s, v) }, valueRange = 0f..1f)
            // Input is cut to 9 characters, a '#' plus 8 digits. onChange fires only for parseable
            // text, and 8-digit input can change alpha.
            OutlinedTextField(
                value = hex, onValueChange = { t -> hex = t.take(9); parseHex(t, a)?.let(onChange) },
                modifier = Modifier.fillMaxWidth(), label = { Text("Hex") }, singleLine = true
            )
        }
    }
}

@Composable
fun NumSlider(label: String, value: Int, range: IntRange, onChange: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text(tr(label), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Text(value.toString(), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }
        // Steps count the interior stops, so range 0..10 gives 9 steps and 11 integer stops. A
        // single-value range gives -1, which is coerced to 0. Steps are capped at 200, so wider
        // ranges don't stop on every integer; rounding and clamping keep the reported value an Int
        // in range.
        Slider(
            value = value.toFloat(),
            onValueChange = { onChange(Math.round(it).coerceIn(range.first, range.last)) },
            valueRange = range.first.toFloat()..range.last.toFloat(),
            steps = (range.last - range.first - 1).coerceIn(0, 200)
        )
    }
}

/**
 * The switch holds no local state, so it shows whatever checked the caller passes back.
 */
@Composable
fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(tr(label), modifier = Modifier.weight(1f)); Switch(checked = checked, onCheckedChange = onChange)
    }
