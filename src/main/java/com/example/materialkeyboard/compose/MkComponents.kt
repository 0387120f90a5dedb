package com.example.materialkeyboard.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.roundToInt
import androidx.graphics.shapes.Morph
import com.example.materialkeyboard.Palette
import com.example.materialkeyboard.PinIconHelper
import com.example.materialkeyboard.PopupShapeTile
import com.example.materialkeyboard.Prefs
import com.example.materialkeyboard.ShapeTile
import com.example.materialkeyboard.R
import com.example.materialkeyboard.tr

// =================================================================
// Componentes Material 3 Expressive com forma reativa ao estado
// (canto animado ou MorphShape) e fisica de Mk.motion.
// =================================================================

private val Pill: Dp = 28.dp
private val Squircle: Dp = 12.dp

/**
 * MkButton: botao Expressive. O canto anima de pilula (28dp) para
 * squircle (12dp) ao pressionar, com escala 0.95; desativado fica
 * com alpha 0.38.
 */
@Composable
fun MkButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: MkButtonStyle = MkButtonStyle.Filled,
    enabled: Boolean = true,
) {
    val cs = MaterialTheme.colorScheme
    val motion = Mk.motion
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // forma reativa por canto
    val corner by animateDpAsState(
        if (pressed) Squircle else Pill, motion.spatial(MkSpeed.Fast), label = "mkBtnCorner"
    )
    val scale by animateFloatAsState(if (pressed) 0.95f else 1f, motion.spatial(MkSpeed.Fast), label = "mkBtnScale")
    val container = when (style) {
        MkButtonStyle.Filled -> cs.primary
        MkButtonStyle.Tonal -> cs.secondaryContainer
        MkButtonStyle.Outlined -> androidx.compose.ui.graphics.Color.Transparent
    }
    val content = when (style) {
        MkButtonStyle.Filled -> cs.onPrimary
        MkButtonStyle.Tonal -> cs.onSecondaryContainer
        MkButtonStyle.Outlined -> cs.primary
    }
    val outline = cs.outline
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = 40.dp)
            .graphicsLayer {
                // Scale is applied in the layer, so shrinking to 0.95 does not change the measured
                // size or move neighbours.
                scaleX = scale; scaleY = scale
                // The floor at 0dp keeps an overshooting animation from passing a negative radius
                // to the shape.
                shape = RoundedCornerShape(corner.coerceAtLeast(0.dp))
                // The layer shape only affects drawing when clip is set. The background below is
                // drawn inside this layer, so it takes the rounded shape and the 0.38 alpha, and
                // so does the text.
                clip = true
                alpha = if (enabled) 1f else 0.38f
            }
            .background(container)
            .drawBehind {
                // contorno de 1dp so no estilo Outlined
                if (style == MkButtonStyle.Outlined) {
                    // The stroke is inset by half its width so the whole 1dp line falls inside the
                    // clipped shape. Its radius follows the same animated corner as the clip.
                    val stroke = 1.dp.toPx()
                    drawRoundRect(
                        color = outline,
                        topLeft = Offset(stroke / 2, stroke / 2),
                        size = Size(size.width - stroke, size.height - stroke),
                        cornerRadius = CornerRadius(corner.coerceAtLeast(0.dp).toPx()),
                        style = Stroke(stroke)
                    )
                }
            }
            .clickable(
                interactionSource = src, indication = null,
                enabled = enabled, role = Role.Button, onClick = onClick
            )
            .padding(horizontal = 20.dp, vertical = 10.dp),
        // conteudo centralizado
        contentAlignment = Alignment.Center
    ) {
        // centraliza o texto e corta com reticencias (nunca quebra linha)
        Text(
            text, color = content,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1, softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * MkToggleButton: botao alternavel. O canto anima entre pilula
 * (desmarcado), 14dp (marcado) e 8dp (pressionado); cores de fundo e
 * texto animadas conforme o estado.
 */
@Composable
fun MkToggleButton(
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    val motion = Mk.motion
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // canto reativo: pressionado 8dp, marcado 14dp, senao pilula
    val corner by animateDpAsState(
        when { pressed -> 8.dp; checked -> 14.dp; else -> Pill },
        motion.spatial(MkSpeed.Fast), label = "mkTogCorner"
    )
    val scale by animateFloatAsState(if (pressed) 0.95f else 1f, motion.spatial(MkSpeed.Fast), label = "mkTogScale")
    val container by animateColorAsState(if (checked) cs.primary else cs.secondaryContainer, motion.effects(), label = "mkTogBg")
    val content by animateColorAsState(if (checked) cs.onPrimary else cs.onSecondaryContainer, motion.effects(), label = "mkTogFg")
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = 40.dp)
            .graphicsLayer {
                scaleX = scale; scaleY = scale
                shape = RoundedCornerShape(corner.coerceAtLeast(0.dp))
                clip = true
            }
            .drawBehind { drawRect(container) }
            .toggleable(value = checked, interactionSource = src, indication = null, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = content, style = MaterialTheme.typography.labelLarge, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * MkIconButton: botao de icone com forma via MorphShape. Selecionado (sem
 * pressao) usa circleToCookie, senao circleToSquircle; o progresso do
 * morfo vai a 1 quando pressionado ou selecionado.
 */
@Composable
fun MkIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    tonal: Boolean = true,
    size: Dp = 40.dp,
    content: @Composable () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val motion = Mk.motion
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // progresso do morfo: 1 se selecionado ou pressionado
    val progress by animateFloatAsState(if (selected) 1f else if (pressed) 1f else 0f, motion.spatial(MkSpeed.Fast), label = "mkIcoMorph")
    val scale by animateFloatAsState(if (pressed) 0.92f else 1f, motion.spatial(MkSpeed.Fast), label = "mkIcoScale")
    val bg by animateColorAsState(
        if (selected) cs.primary else if (tonal) cs.secondaryContainer else androidx.compose.ui.graphics.Color.Transparent,
        motion.effects(), label = "mkIcoBg"
    )
    // morfo conforme estado: selecionado -> cookie; senao -> squircle
    val morph: Morph = when {
        // A selected button being pressed switches to circleToSquircle while progress is already
        // 1. The shape therefore jumps from cookie to squircle without a morph.
        selected && !pressed -> MkMorphs.circleToCookie
        else -> MkMorphs.circleToSquircle
    }
    val colorContent = when {
        selected -> cs.onPrimary
        tonal -> cs.onSecondaryContainer
        else -> cs.onSurfaceVariant
    }
    Box(
        modifier = modifier
            .size(size)
            .graphicsLayer {
                scaleX = scale; scaleY = scale
                shape = MorphShape(morph, progress)
                clip = true
            }
            .drawBehind { drawRect(bg) }
            .clickable(interactionSource = src, indication = null, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Content such as MkIcon, whose default tint is LocalContentColor.current, picks up
        // colorContent without an explicit tint.
        CompositionLocalProvider(LocalContentColor provides colorContent) { content() }
    }
}

/**
 * MkIcon: icone por id de drawable. Os ids sentinela -777 (pino),
 * -778 (caixa marcada) e -779 (caixa desmarcada) usam Bitmaps gerados
 * por PinIconHelper.
 */
@Composable
fun MkIcon(
    res: Int,
    description: String?,
    tint: androidx.compose.ui.graphics.Color = LocalContentColor.current,
    size: Dp = 22.dp,
) {
    // The negative sentinels bypass painterResource. Any other value must be a valid drawable id
    // for painterResource.
    when (res) {
        -777 -> Icon(PinIconHelper.getPinBitmap().asImageBitmap(), description, Modifier.size(size), tint = tint)
        -778 -> Icon(PinIconHelper.getCheckboxBitmap(true).asImageBitmap(), description, Modifier.size(size), tint = tint)
        -779 -> Icon(PinIconHelper.getCheckboxBitmap(false).asImageBitmap(), description, Modifier.size(size), tint = tint)
        else -> Icon(painterResource(res), description, Modifier.size(size), tint = tint)
    }
}

/**
 * Button Group Expressive. A opcao ativa AMPLIA (peso animado 1.35) e os
 * cantos internos dela vao de 6dp a pilula; os extremos do grupo ficam
 * sempre em pilula.
 *
 * Texto centralizado, em uma linha e com reticencias.
 */
@Composable
fun MkButtonGroup(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    val motion = Mk.motion
    // cada botao tem uma animacao de peso (expansao) reativa ao estado
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(2.dp),  // gap pequeno -> buttons como grupo
        verticalAlignment = Alignment.Top
    ) {
        options.forEachIndexed { idx, label ->
            val isSel = idx == selected
            // These states are remembered by position in the loop, not by label. If options are
            // reordered or removed, each animation stays with the slot index.
            val src = remember { MutableInteractionSource() }
            val pressed by src.collectIsPressedAsState()
            // PESO animado: o selecionado AMPLIA
            val weight by animateFloatAsState(
                if (isSel) 1.35f else 1f,
                motion.spatial(), label = "mkGrpW"
            )
            // progresso do canto interno: 1 no selecionado
            val pill by animateFloatAsState(if (isSel) 1f else 0f, motion.spatial(MkSpeed.Fast), label = "mkGrpPill")
            val scale by animateFloatAsState(if (pressed) 0.96f else 1f, motion.spatial(MkSpeed.Fast), label = "mkGrpScale")
            val bg by animateColorAsState(if (isSel) cs.primary else cs.secondaryContainer, motion.effects(), label = "mkGrpBg")
            val fg by animateColorAsState(if (isSel) cs.onPrimary else cs.onSecondaryContainer, motion.effects(), label = "mkGrpFg")
            // forma por canto: ARREDONDA bordas externas do conjunto
            val first = (idx == 0); val last = (idx == options.lastIndex)
            Box(
                modifier = Modifier
                    .weight(weight.coerceAtLeast(0.1f))
                    .defaultMinSize(minHeight = 36.dp)
                    .graphicsLayer {
                        scaleX = scale; scaleY = scale
                        // Clamping pill keeps an overshooting animation from pushing the radius
                        // past 6..28dp. For example, pill = 0.5 gives 17dp.
                        val innerR = lerp(6.dp, Pill, pill.coerceIn(0f, 1f))  // canto interno curvo
                        val tl = if (first) Pill else innerR
                        val tr = if (last) Pill else innerR
                        // The argument order is topStart, topEnd, bottomEnd, bottomStart, so both
                        // left corners use tl and both right corners use tr. A single option is
                        // both first and last, so it is a pill on every side.
                        shape = RoundedCornerShape(tl, tr, tr, tl)
                        clip = true
                    }
                    .drawBehind { drawRect(bg) }
                    .clickable(
                        interactionSource = src, indication = null,
                        role = Role.Tab, onClick = { onSelect(idx) }
                    )
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    label, color = fg,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1, softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * MkExpandableSection: cartao com cabecalho clicavel e chevron que gira
 * 180 graus; o conteudo entra com expandVertically + fadeIn e sai com
 * shrinkVertically + fadeOut.
 */
@Composable
fun MkExpandableSection(
    title: String,
    modifier: Modifier = Modifier,
    initiallyExpanded: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val motion = Mk.motion
    // initiallyExpanded is read only on the first composition. Changing it later does not open or
    // close the section.
    var expanded by remember { mutableStateOf(initiallyExpanded) }
    // rotacao do chevron
    val chevron by animateFloatAsState(if (expanded) 180f else 0f, motion.spatial(MkSpeed.Fast), label = "mkChevron")
    val chevronColor = cs.onSurfaceVariant
    Column(
        modifier = modifier.fillMaxWidth()
            .graphicsLayer { shape = RoundedCornerShape(20.dp); clip = true }
            .background(cs.surfaceContainerHigh)
    ) {
        // CABECALHO (sempre visivel)
        val src = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(interactionSource = src, indication = null, role = Role.Button) {
                    expanded = !expanded
                }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            // ALINHADO a ESQUERDA (nao space-between)
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                color = cs.onSurface,
            )
            Icon(
                painter = painterResource(R.drawable.ic_expand),
                contentDescription = null,
                modifier = Modifier.size(20.dp).graphicsLayer { rotationZ = chevron },
                tint = chevronColor,
            )
        }
        // CONTEUDO: expandVertically + fadeIn ao abrir, shrinkVertically +
        // fadeOut ao fechar, com a fisica de Mk.motion
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(motion.spatial()) +
                    fadeIn(motion.effects()),
            exit = shrinkVertically(motion.spatial()) +
                    fadeOut(motion.effects())
        ) {
            Column(
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp, top = 0.dp),
                content = content
            )
        }
    }
}

/**
 * MkMenuItem: item de menu com entrada sequencial (slide + fade, atrasada
 * pelo indice). O canto segue o estado: pressionado 10dp, selecionado
 * pilula, senao 16dp.
 */
@Composable
fun MkMenuItem(
    index: Int,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    val motion = Mk.motion
    // When motion is off the item starts fully shown, because the effect below never animates it.
    // motion.enabled is read only on the first composition of this item.
    val appear = remember { Animatable(if (motion.enabled) 0f else 1f) }
    // ENTRADA sequencial: cada item desliza 14dp + fade, com atraso
    // crescente pelo indice.
    LaunchedEffect(Unit) {
        if (motion.enabled) {
            // atraso sem launch: espera index * 2 frames antes de animar
            repeat(index * 2) { androidx.compose.runtime.withFrameNanos {} }
            appear.animateTo(1f, motion.spatial())
        }
    }
    // forma por estado (pilula no selecionado, squircle no pressionado)
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val corner by animateDpAsState(
        when {
            // Pressing takes priority over selection, so a selected item still tightens to 10dp
            // while held.
            pressed -> 10.dp
            selected -> Pill
            else -> 16.dp
        },
        motion.spatial(MkSpeed.Fast), label = "mkMenuCorner"
    )
    val bg by animateColorAsState(
        if (selected) cs.secondaryContainer else androidx.compose.ui.graphics.Color.Transparent,
        motion.effects(), label = "mkMenuBg"
    )
    Row(
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer {
                // At appear = 0 the item is transparent and 14dp lower. At 0.5 it sits 7dp lower.
                // Alpha is clamped if the animation overshoots 1, but translationY is not, so an
                // overshoot briefly lifts the item above its rest position.
                alpha = appear.value.coerceIn(0f, 1f)
                translationY = (1f - appear.value) * 14.dp.toPx()
                // contorno reativo (estado) por canto: 10 / 16 / pill 28
                shape = RoundedCornerShape(corner.coerceAtLeast(0.dp))
                clip = true
            }
            .drawBehind { drawRect(bg) }
            .clickable(interactionSource = src, indication = null, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,  // bg+texto alinhados a esquerda
    ) {
        val color = if (selected) cs.onSecondaryContainer else cs.onSurface
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = color,
        )
        if (selected) {
            // The check mark is shown only for the selected item, next to the label that fills the
            // remaining width.
            Text("\u2713", color = cs.onSecondaryContainer, style = MaterialTheme.typography.titleSmall)
        }
    }
}

/**
 * MkMenu: cartao do menu com fundo surfaceContainerHigh, cantos de 24dp
 * e padding de 6dp.
 */
@Composable
fun MkMenu(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    Column(
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer {
                // Background and padding come after the clip, so items sit 6dp inside the rounded
                // 24dp card.
                shape = RoundedCornerShape(24.dp); clip = true
            }
            .background(cs.surfaceContainerHigh)
            .padding(6.dp),
        content = content
    )
}

/**
 * MkBackArrow: icone de voltar (ic_back) em 22dp, tingido com a cor dada.
 */
@Composable
fun MkBackArrow(color: androidx.compose.ui.graphics.Color = LocalContentColor.current) {
    Icon(
        painter = painterResource(R.drawable.ic_back),
        contentDescription = tr("Voltar ao teclado"),
        modifier = Modifier.size(22.dp),
        tint = color,
    )
}

/**
 * MkGap: espaco horizontal fixo.
 */
@Composable
fun MkGap(width: Dp = 8.dp) {
    // Only the width is set, so inside a Column this adds no vertical space.
    Spacer(Modifier.width(width))
}

/**
 * MkLoadingIndicator: indicador de carregamento M3 Expressive. Uma forma
 * que gira continuamente (tween linear de 4200ms por volta) enquanto
 * morfa cookie <-> flor (tween FastOutSlowIn de 850ms, ida e volta).
 */
@Composable
fun MkLoadingIndicator(
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    color: Color = MaterialTheme.colorScheme.primary,
) {
    // Rotation and morph share one infinite transition. A full cookie-to-flower-and-back cycle
    // takes 1700ms, against 4200ms per turn.
    val transition = rememberInfiniteTransition(label = "mkLoading")
    // ROTACAO LINEAR DE 360 GRAUS em 4200ms POR VOLTA.
    val rotation by transition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable<Float>(
            animation = tween<Float>(4200, easing = LinearEasing)
        ),
        label = "mkLoadRot"
    )
    // morfo em ida e volta: FastOutSlowIn 850ms.
    val morph by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable<Float>(
            animation = tween<Float>(850, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "mkLoadMorph"
    )
    Box(
        modifier = modifier
            .size(size)
            .graphicsLayer {
                // gira continuamente; morph (0..1) move entre cookie e flor.
                rotationZ = rotation
                shape = MorphShape(
                    MkMorphs.cookieToFlower,
                    morph
                )
                clip = true
            }
            .background(color)
    )
}

/** Estilos do MkButton. */
enum class MkButtonStyle { Filled, Tonal, Outlined }

/** Acesso curto ao moushen do tema e aos valores de toque das teclas. */
object Mk {
    /** O [MkMotionScheme] que o MkTheme forneceu. */
    val motion: MkMotionScheme
        @Composable @ReadOnlyComposable get() = LocalMkMotion.current

    /** Toque nas teclas dos painéis: escala ao pressionar e duração. */
    object Tap {
        const val keyPressScale: Float = 0.9f
        const val keyPressDurationMs: Int = 90
    }
}

/** Ícones vetoriais usados pelo painel demo. */
object MkIcons {
    val ArrowBack: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
    val Emoji: ImageVector get() = Icons.Filled.EmojiEmotions
    val AttachFile: ImageVector get() = Icons.Filled.AttachFile
    val Mic: ImageVector get() = Icons.Filled.Mic
}

/**
 * Moldura das páginas de configuração: monta a Palette do teclado, o [PageCtx] (refresh() relê
 * as prefs) e o MkTheme dela, e empilha o conteúdo numa coluna rolável.
 */
@Composable
fun PageHost(prefs: Prefs, content: @Composable PageCtx.() -> Unit) {
    val ctx = LocalContext.current
    var rev by remember { mutableIntStateOf(0) }
    val pal = remember(rev) { Palette.build(ctx, prefs) }
    val page = remember(pal) { PageCtx(prefs, pal) { rev++ } }
    MkTheme(paletteColorScheme(pal)) {
        Column(Modifier.fillMaxWidth().background(Color(pal.surface))
            .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            page.content()
        }
    }
}

/** Entrada escalonada: o bloco da posição [index] desliza 14dp e aparece, index * 2 quadros depois. */
@Composable
fun Enter(index: Int, content: @Composable () -> Unit) {
    val motion = Mk.motion
    val appear = remember { Animatable(if (motion.enabled) 0f else 1f) }
    LaunchedEffect(Unit) {
        if (motion.enabled) {
            repeat(index * 2) { androidx.compose.runtime.withFrameNanos {} }
            appear.animateTo(1f, motion.spatial())
        }
    }
    Box(Modifier.fillMaxWidth().graphicsLayer {
        alpha = appear.value.coerceIn(0f, 1f)
        translationY = (1f - appear.value) * 14.dp.toPx()
    }) { content() }
}

/** Cartão de seção: fundo [PageCtx.card], título opcional em destaque. */
@Composable
fun PageCtx.MkCard(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(card)
        .padding(horizontal = 16.dp, vertical = 12.dp)) {
        if (title != null) Text(title, color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 4.dp))
        content()
    }
}

/** Texto de apoio, menor e esmaecido. */
@Composable
fun PageCtx.MkNote(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 6.dp))
}

/** Linha com título, subtítulo opcional e um Switch; a linha inteira alterna. */
@Composable
fun PageCtx.MkSwitch(title: String, sub: String?, ck: Boolean, onChange: (Boolean) -> Unit) {
    val cs = MaterialTheme.colorScheme
    Row(Modifier.fillMaxWidth().toggleable(value = ck, role = Role.Switch, onValueChange = onChange)
        .padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(title, color = cs.onSurface, fontWeight = FontWeight.Medium)
            if (sub != null) Text(sub, color = cs.onSurface.copy(alpha = 0.62f), style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = ck, onCheckedChange = null)
    }
}

/** Slider inteiro de [min] a [max] com o valor à direita do título; grava a cada mudança. */
@Composable
fun PageCtx.MkSlider(title: String, value: Int, min: Int, max: Int, unit: String, onChange: (Int) -> Unit) {
    val cs = MaterialTheme.colorScheme
    var v by remember(value) { mutableIntStateOf(value) }
    Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Text(title, color = cs.onSurface, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            Text("$v$unit", color = cs.primary, fontWeight = FontWeight.Bold)
        }
        Slider(v.toFloat(), { val n = it.roundToInt(); if (n != v) { v = n; onChange(n) } },
            valueRange = min.toFloat()..max.toFloat())
    }
}

/** Ação em texto de linha inteira; [danger] pinta com a cor de erro. */
@Composable
fun PageCtx.MkAction(text: String, danger: Boolean = false, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Text(text, color = if (danger) cs.error else cs.primary, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick)
            .padding(vertical = 14.dp, horizontal = 4.dp))
}

/**
 * Ícone de formato do seletor: "key:i" desenha KeyShapes (ShapeTile), "popup:i" PopupShapes
 * (PopupShapeTile), preenchido com [color].
 */
@Composable
fun SvgSelectIcon(key: String, size: Dp, color: Int) {
    val id = key.substringAfter(':').toIntOrNull() ?: 0
    val popup = key.startsWith("popup:")
    androidx.compose.runtime.key(key, color) {
        AndroidView(factory = { c -> if (popup) PopupShapeTile(c, id, false, color, color) else ShapeTile(c, id, false, color, color) },
            modifier = Modifier.size(size))
    }
}
