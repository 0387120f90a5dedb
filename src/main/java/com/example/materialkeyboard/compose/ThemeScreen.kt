/*
 * Draws a keyboard theme settings screen: a swipeable keyboard preview sits above rounded cards of
 * controls for mode, seed color, hue, presets, corner radii, background opacity and blur, and font
 * color, with a reset button at the end. Every control writes its value straight into Prefs and
 * then increments the local counter rev. The Palette is remembered with rev as its key, so each
 * increment rebuilds it from prefs and recolors the screen. Selection marks are read back from
 * prefs on every recomposition rather than held in local state.
 */
package com.example.materialkeyboard.compose

import android.os.Build
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.example.materialkeyboard.Palette
import com.example.materialkeyboard.Prefs
import com.example.materialkeyboard.tr
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.IntRange
import kotlin.ranges.coerceIn

/**
 * The Long literals become Int through toInt, which keeps the low 32 bits, so each value is a
 * negative ARGB Int that can be compared with the stored custom color. The index into this list
 * drives both the color row and the preview swipe cycling.
 */
private val SEEDS = listOf(
    0xFF22C55E,0xFF3B82F6,0xFF8B5CF6,0xFFEC4899,
    0xFFF97316,0xFFEF4444,0xFF14B8A6,0xFFEAB308).map { it.toInt() }

/**
 * Font color choices; a dot counts as selected only by exact Int equality with prefs.fontColor.
 */
private val FONTS = listOf(
    0xFFFFFFFF,0xFF000000,0xFFFFEB3B,0xFF4DD0E1,
    0xFF69F0AE,0xFFFF80AB,0xFFFFAB40,0xFFFF5252).map { it.toInt() }

/**
 * One bouncy spring shared by the dot scale, the preview drag offset and the key press scale.
 */
private val bounce = spring<Float>(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium)

@Composable
fun ThemeScreen(prefs: Prefs) {
    val ctx = LocalContext.current
    // Revision counter; every handler that changes prefs must increment it, or the palette and hue
    // stay stale.
    var rev by remember { mutableIntStateOf(0) }
    // Rebuilt only when rev changes, not when prefs change on their own.
    val pal = remember(rev) { Palette.build(ctx, prefs) }

    MkTheme(paletteColorScheme(pal)) {
        val cs = MaterialTheme.colorScheme
        val bg by androidx.compose.animation.animateColorAsState(
            androidx.compose.ui.graphics.Color(pal.surface),
            spring(stiffness = 300f), label = "bg")
        val card = androidx.compose.ui.graphics.Color(pal.keyNormal).copy(alpha = 0.55f)
        // Is -1 when a preset is active, custom color is off, or the stored color is not in SEEDS,
        // since indexOf returns -1 for no match.
        val seedIdx = if (prefs.preset == 0 && prefs.useCustomColor) SEEDS.indexOf(prefs.customColor) else -1

        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(bg).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {

            Preview(pal, prefs) { dir ->
                val n = SEEDS.size
                // Wraps both ways, for example with n = 8, index 7 and dir +1 gives (7+1+8)%8 = 0,
                // and index 0 and dir -1 gives 7; with no match it always starts at the first
                // seed, whatever the direction.
                val nx = if (seedIdx < 0) 0 else (seedIdx + dir + n) % n
                prefs.putCustomColor(SEEDS[nx]); rev++
            }
            Text(tr("Deslize o teclado para trocar de cor"), color = cs.onSurface.copy(alpha = .6f),
                modifier = Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.bodySmall)

            Block(tr("Modo"), card) {
                // The segment index is stored as "theme" directly, so the label order fixes which
                // stored value each mode gets.
                Segmented(listOf(tr("Sistema"), tr("Claro"), tr("Escuro")), prefs.theme) { prefs.putInt("theme", it); rev++ }
            }

            Block(tr("Cores"), card) {
                LazyRow(Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    itemsIndexed(SEEDS) { i, c ->
                        Dot(Color(c), i == seedIdx, 50) { prefs.putCustomColor(SEEDS[i]); rev++ }
                    }
                }
                // Hue is taken from the stored color through HSV conversion and recomputed
                // whenever rev changes, so the slider follows taps on seed dots.
                val hue = remember(rev) { floatArrayOf(0f,0f,0f).also { android.graphics.Color.colorToHSV(prefs.customColor, it) }[0] }
                Text(tr("Matiz personalizado"), color = cs.onSurface.copy(alpha = .7f), style = MaterialTheme.typography.bodySmall)
                // Only the hue comes from the slider; saturation 0.75 and value 0.85 are fixed, so
                // dragging replaces a seed color's own saturation and brightness. Each drag step
                // writes prefs and bumps rev.
                Slider(hue, { prefs.putCustomColor(android.graphics.Color.HSVToColor(floatArrayOf(it, 0.75f, 0.85f))); rev++ }, valueRange = 0f..360f)
            }

            Block(tr("Temas prontos"), card) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    itemsIndexed(Palette.PRESETS) { i, p ->
                        val sel = prefs.preset == i + 1
                        Dot(Color(p.accent), sel, 50, Color(p.special)) {
                            prefs.putInt("preset", i + 1); rev++
                        }
                    }
                }
            }

            Block(tr("Formato"), card) {
                // Ranges are in dp, 0 to 32 for keys and 0 to 40 for the board, and the slider
                // rounds to whole numbers.
                SliderRow(tr("Arredondamento das teclas"), prefs.keyRadius, 0..32) { prefs.putInt("keyRadius", it); rev++ }
                SliderRow(tr("Arredondamento do teclado"), prefs.boardRadius, 0..40) { prefs.putInt("boardRadius", it); rev++ }
            }

            Block(tr("Fundo do teclado"), card) {
                SliderRow(tr("Opacidade"), prefs.bgOpacity, 0..100, " %") { prefs.putInt("bgOpacity", it); rev++ }
                // Blur controls appear only on API 31 and above; older devices get an explanatory
                // note instead.
                if (Build.VERSION.SDK_INT >= 31) {
                    SliderRow(tr("Desfoque"), prefs.bgBlur, 0..100, " %") { prefs.putInt("bgBlur", it); rev++ }
                    Text(tr("O desfoque aparece atrás do teclado quando a opacidade está abaixo de 100%."),
                        color = cs.onSurface.copy(alpha = .6f), style = MaterialTheme.typography.bodySmall)
                } else Text(tr("O desfoque precisa do Android 12 ou mais novo."),
                    color = cs.onSurface.copy(alpha = .6f), style = MaterialTheme.typography.bodySmall)
            }

            Block(tr("Cor das fontes"), card) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("Mudar cor das letras"), color = cs.onSurface, modifier = Modifier.weight(1f))
                    Switch(prefs.fontColorOn, { prefs.putBool("fontColorOn", it); rev++ })
                }
                LazyRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    itemsIndexed(FONTS) { i, c ->
                        val sel = prefs.fontColorOn && prefs.fontColor == c
                        Dot(Color(c), sel, 34, Color.Black) {
                            // Picking a color also switches font coloring on, so a tap alone is
                            // enough to apply it.
                            prefs.putBool("fontColorOn", true); prefs.putInt("fontColor", c); rev++
                        }
                    }
                }
            }

            Button(onClick = {
                prefs.putCustomColor(SEEDS[0]); prefs.putInt("theme", Prefs.THEME_SYSTEM); prefs.putBool("fontColorOn", false); rev++
            }, modifier = Modifier.fillMaxWidth().height(52.dp)) { Text(tr("Restaurar cor padrão")) }
        }
    }
}

@Composable
private fun Block(title: String, bg: androidx.compose.ui.graphics.Color, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp))
        .background(bg).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
private fun Dot(c: Color, selected: Boolean, size: Int, inner: Color? = null, onClick: () -> Unit) {
    // Selected dots grow to 112% with a bounce and get a thicker primary border; the others keep a
    // faint gray ring.
    val s by animateFloatAsState(if (selected) 1.12f else 1f, bounce, label = "dot")
    Box(Modifier.size(size.dp).scale(s).clip(CircleShape).background(c)
        .then(if (selected) Modifier.border(3.dp, MaterialTheme.colorScheme.primary, CircleShape)
            else Modifier.border(1.dp, Color.Gray.copy(alpha = .4f), CircleShape))
        .clickable(onClick = onClick),
        contentAlignment = Alignment.Center) {
        // The optional inner circle is 42% of the outer, so a 50 dp dot holds a 21 dp center.
        if (inner != null) Box(Modifier.size((size * 0.42f).dp).clip(CircleShape).background(inner))
    }
}

@Composable
fun Segmented(options: List<String>, sel: Int, onSel: (Int) -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Accumulated horizontal drag in pixels for the swipe in progress; it resets after each
    // gesture ends or is cancelled.
    var acc by remember { mutableFloatStateOf(0f) }
    // The pointer input is keyed on sel so the gesture handler restarts with the current
    // selection; without the key, swipes would step from a stale value.
    BoxWithConstraints(Modifier.fillMaxWidth().height(46.dp).clip(CircleShape).background(cs.onSurface.copy(alpha = 0.08f))
        .pointerInput(sel) {
            // A long enough horizontal swipe moves the selection one step
            detectHorizontalDragGestures(onDragEnd = {
                if (abs(acc) > 40f) onSel(((if (acc > 0f) 1 else -1) + sel).coerceIn(0, options.size - 1)); acc = 0f
            }, onDragCancel = { acc = 0f }) { _, d -> acc += d }
        }) {
        // Each option gets an equal share, so at 300 dp with three options the indicator is 100 dp
        // wide and sits at 200 dp when sel is 2.
        val w = maxWidth / options.size
        val x by animateDpAsState(w * sel, spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = 400f), label = "seg")
        Box(Modifier.offset(x).width(w).fillMaxHeight().padding(3.dp).clip(CircleShape).background(cs.primary))
        Row(Modifier.fillMaxWidth().fillMaxHeight()) {
            options.forEachIndexed { i, t ->
                Box(Modifier.weight(1f).fillMaxHeight().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onSel(i) },
                    contentAlignment = Alignment.Center) {
                    Text(t, color = if (i == sel) cs.onPrimary else cs.onSurface, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}

@Composable
private fun SliderRow(label: String, v: Int, r: IntRange, unit: String = " dp", onChange: (Int) -> Unit) {
    val cs = MaterialTheme.colorScheme
    Row(verticalAlignment = Alignment.Top) {
        Text(label, color = cs.onSurface, modifier = Modifier.weight(1f))
        // The unit defaults to " dp", and percent sliders pass " %".
        Text("${v}$unit", color = cs.primary, fontWeight = FontWeight.Bold)
    }
    // The Slider works in floats, so values are rounded back, with 12.6 becoming 13.
    Slider(v.toFloat(), { onChange(it.roundToInt()) }, valueRange = r.first.toFloat()..r.last.toFloat())
}

@Composable
private fun Preview(pal: Palette, prefs: Prefs, onSwipe: (Int) -> Unit) {
    // Raw drag distance in pixels; its animated copy moves the preview by a quarter of it and
    // springs back once it resets to zero.
    var drag by remember { mutableFloatStateOf(0f) }
    val off by animateFloatAsState(drag, bounce, label = "drag")
    // Preview keys are 70% of the real key height and use the same key and board radii.
    val h = (prefs.keyHeight * 0.7f).dp
    val r = prefs.keyRadius.dp
    Column(
        Modifier.fillMaxWidth()
            .offset { IntOffset((off / 4).roundToInt(), 0) }
            .clip(RoundedCornerShape(prefs.boardRadius.dp))
            .background(androidx.compose.ui.graphics.Color(pal.keyNormal).copy(alpha = .35f))
            .pointerInput(onSwipe) {
                // Swiping the preview far enough reports a direction: left is +1, right is -1
                detectHorizontalDragGestures(onDragEnd = {
                    if (kotlin.math.abs(drag) > 120f) onSwipe(if (drag < 0) 1 else -1); drag = 0f
                }, onDragCancel = { drag = 0f }) { _, d -> drag += d }
            }
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("qwertyuiop", "asdfghjkl", "zxcvbnm").forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                row.forEach { Key(it.toString(), 1f, h, r, Color(pal.keyNormal), Color(pal.onNormal)) }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            Key("123", 1.5f, h, r, Color(pal.keySpecial), Color(pal.onSpecial))
            // The bottom row weights 1.5, 5 and 1.5 share the width, so the unlabeled space bar
            // takes 5 of 8 parts.
            Key("", 5f, h, r, Color(pal.keyNormal), Color(pal.onNormal))
            Key("↵", 1.5f, h, r, Color(pal.keyAccent), Color(pal.onAccent))
        }
    }
}

@Composable
private fun RowScope.Key(label: String, w: Float, h: Dp, r: Dp, bg: Color, fg: Color) {
    // Each key keeps its own interaction source so only the pressed key reacts.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // Pressing shrinks the key to 86% with the shared bounce; the empty click handler exists only
    // so a press is registered.
    val sc by animateFloatAsState(if (pressed) 0.86f else 1f, bounce, label = "key")
    // The key color animates so palette changes fade in instead of snapping.
    val c by androidx.compose.animation.animateColorAsState(bg, spring(stiffness = 300f), label = "keyc")
    Box(Modifier.weight(w).height(h).scale(sc).clip(RoundedCornerShape(r)).background(c)
        .clickable(interactionSource = src, indication = null) {},
        contentAlignment = Alignment.Center) {
        Text(label, color = fg, fontWeight = FontWeight.Medium)
    }
}
