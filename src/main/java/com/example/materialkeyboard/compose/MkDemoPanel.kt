/*
 * Builds a demo screen with a back button and a tab group on top, and below them one of four
 * sample views of the kit's components. MkDemoPanel keeps the selected page index in remembered
 * state. The button group reads and writes that index, and AnimatedContent turns it into
 * ButtonsPage, ExpandPage, MenuPage or ShapesPage. Each page remembers its own values inside the
 * animated content, so those values start over whenever the page is shown again.
 */
package com.example.materialkeyboard.compose

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.materialkeyboard.tr

/**
 * Painel demo do Material Kit — componentes Expressive combinados em quatro
 * visões (Botões / Expandir / Menu / Formas) com transição deslizante.
 */
@Composable
fun MkDemoPanel(onBack: () -> Unit) {
    // The motion specs are read once here and captured by transitionSpec: spatial() drives the
    // horizontal slides and effects() drives the fades.
    val m = Mk.motion
    // Selected page index, shared by the tab group and AnimatedContent; 0, 1 and 2 map to their
    // own pages, and any other value falls through to ShapesPage.
    var page by remember { mutableIntStateOf(0) }
    // The tab order must match the branches of the when below, because the tab position is used
    // directly as the page index.
    val tabs = listOf(tr("Botões"), tr("Expandir"), tr("Menu"), tr("Formas"))

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 4.dp, vertical = 2.dp),
    ) {
        // Cabeçalho compacto: voltar + grupo segmentado.
        Row(verticalAlignment = Alignment.CenterVertically) {
            MkIconButton(onClick = onBack) {
                Icon(MkIcons.ArrowBack, contentDescription = null,
                    modifier = Modifier.size(18.dp))
            }
            MkGap()
            // Arguments are the labels, the selected index and a callback that stores the new
            // index. The weight lets the group take the row width left over after the back button.
            MkButtonGroup(
                tabs,
                page,
                { page = it },
                Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(6.dp))

        // Transição deslizante entre as visões, na direção da aba escolhida.
        AnimatedContent(
            targetState = page,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            transitionSpec = {
                val dir = if (targetState > initialState) 1 else -1
                (slideInHorizontally(m.spatial()) { it / 5 * dir } + fadeIn(m.effects())) togetherWith
                        (slideOutHorizontally(m.spatial()) { -it / 5 * dir } + fadeOut(m.effects()))
            },
            label = "mkDemoPage",
        ) { p ->
            Column(modifier = Modifier.fillMaxWidth()) {
            // p is the page this content is drawn for; during a transition the old and new pages
            // compose together. With a width of 500 px, moving from page 1 to 3 gives dir 1, so
            // the new page enters from +100 px and the old one leaves towards -100 px.
            when (p) {
                0 -> ButtonsPage()
                1 -> ExpandPage()
                2 -> MenuPage()
                else -> ShapesPage()
            }
            }
        }
    }
}

@Composable
private fun ButtonsPage() {
    val cs = MaterialTheme.colorScheme
    // A single counter shared by all three buttons below, whatever their style, and shown in the
    // label at the end.
    var taps by remember { mutableIntStateOf(0) }
    // Three independent toggle flags; only bold starts on.
    var bold by remember { mutableStateOf(true) }
    var italic by remember { mutableStateOf(false) }
    var under by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MkButton(tr("Preenchido"), { taps++ }, modifier = Modifier.weight(1f))
        MkButton(tr("Tonal"), { taps++ }, modifier = Modifier.weight(1f), style = MkButtonStyle.Tonal)
        MkButton(tr("Contorno"), { taps++ }, modifier = Modifier.weight(1f), style = MkButtonStyle.Outlined)
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each toggle stores the value it reports, so the flag and the button's checked look stay
        // in step.
        MkToggleButton(tr("Negrito"), bold, { bold = it }, modifier = Modifier.weight(1f))
        MkToggleButton(tr("Itálico"), italic, { italic = it }, modifier = Modifier.weight(1f))
        MkToggleButton(tr("Sublinhado"), under, { under = it }, modifier = Modifier.weight(1f))
    }
    // Renders as the translated label, a colon, then the count, for example "Toques: 3".
    Text(
        "${tr("Toques")}: $taps",
        color = cs.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(start = 8.dp),
    )
}

@Composable
private fun ExpandPage() {
    val cs = MaterialTheme.colorScheme
    // Only this first section opens expanded; the second uses the component's default.
    MkExpandableSection(title = tr("Mola espacial (forma e tamanho)"), initiallyExpanded = true) {
        Text(
            tr("Formas e tamanhos usam mola com leve quique, como no Material 3 Expressive."),
            color = cs.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    MkExpandableSection(title = tr("Mola de efeitos (cor e opacidade)")) {
        Text(
            tr("Cor e opacidade usam mola sem quique, para mudanças limpas."),
            color = cs.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun MenuPage() {
    // Single-selection index: every item compares its own index against it, and tapping an item
    // stores that index, so one item at a time is marked, starting with the first.
    var sel by remember { mutableIntStateOf(0) }
    val items = listOf(tr("Material You"), tr("Expressive"), tr("Escuro"), tr("Claro"))
    MkMenu {
        // Selection is tracked by position, so reordering the items list changes which label
        // starts selected.
        items.forEachIndexed { i, label ->
            MkMenuItem(
                i,
                label,
                sel == i,
                { sel = i },
            )
        }
    }
}

@Composable
private fun ShapesPage() {
    val cs = MaterialTheme.colorScheme
    // The emoji flag starts off and the clip flag starts on; each button below flips only its own
    // flag and shows it through selected.
    var emojiOn by remember { mutableStateOf(false) }
    var clipOn by remember { mutableStateOf(true) }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MkIconButton(
            onClick = { emojiOn = !emojiOn },
            selected = emojiOn,
            size = 56.dp,
        ) {
            Icon(MkIcons.Emoji, contentDescription = null)
        }
        MkIconButton(
            onClick = { clipOn = !clipOn },
            selected = clipOn,
            size = 56.dp,
        ) {
            Icon(MkIcons.AttachFile, contentDescription = null)
        }
        // The mic button gets an empty click handler and no selected state, so tapping it changes
        // nothing on this page.
        MkIconButton(
            onClick = { },
            size = 56.dp,
        ) {
            Icon(MkIcons.Mic, contentDescription = null)
        }
        // The loading indicator sits in the same row, slightly smaller than the 56 dp buttons,
        // with extra space on its left.
        MkLoadingIndicator(modifier = Modifier.padding(start = 6.dp), size = 44.dp)
    }
    Text(
        tr("Morfing de formas de verdade: círculo, quadrado arredondado e cookie. Toque e segure para ver a mudança."),
        color = cs.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(horizontal = 4.dp),
    )
}
