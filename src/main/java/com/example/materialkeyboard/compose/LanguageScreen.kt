/*
 * Builds the keyboard app's Compose settings pages: translator languages and model downloads, app
 * and globe-key languages, the key beside the space bar, and the background image or video page,
 * plus a helper that colors the system bars. Each public screen runs inside PageHost, whose
 * PageCtx receiver provides cards, chips, switches, sliders and refresh(). Most settings are
 * written straight to Prefs or TranslatorPrefs, and refresh() is called afterwards. Local Compose
 * state is used only where a value must change before it is saved: the Flash confirmation label,
 * and the image position and dim values, which repaint the preview while a slider is dragged and
 * are saved when it is released.
 */
package com.example.materialkeyboard.compose

import android.app.Activity
import android.os.Build
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import com.example.materialkeyboard.Animes
import com.example.materialkeyboard.AnimesUploadTileFactory
import com.example.materialkeyboard.AnimesUploadTileNoOp
import com.example.materialkeyboard.ImageBgDrawable
import com.example.materialkeyboard.L
import com.example.materialkeyboard.LiveKeyboardSync
import com.example.materialkeyboard.Palette
import com.example.materialkeyboard.Prefs
import com.example.materialkeyboard.R
import com.example.materialkeyboard.TLangs
import com.example.materialkeyboard.ThemeImage
import com.example.materialkeyboard.TranslationEngine
import com.example.materialkeyboard.TranslatorPrefs
import com.example.materialkeyboard.VideoBg
import com.example.materialkeyboard.tr
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/** Aplica as cores do app nas barras do Android (status/navegação). */
fun Activity.applyMkBars() {
    // The palette is rebuilt from the stored prefs on each call, so calling this again recolors
    // the bars with the current setting.
    val prefs = Prefs.get(this)
    val pal = Palette.build(this, prefs)
    window.statusBarColor = pal.surface   // mesma cor do fundo da janela: barras somem no tom do app
    window.navigationBarColor = pal.surface // barra inferior segue o mesmo tom (sem faixa separada)
    window.decorView.setBackgroundColor(pal.surface) // fundo do decor = cor do app
    val insets = WindowCompat.getInsetsController(window, window.decorView)
    // Dark icons are requested only when the palette is light, so status and navigation icons stay
    // readable against pal.surface.
    insets.isAppearanceLightStatusBars = !pal.isDark
    insets.isAppearanceLightNavigationBars = !pal.isDark
}

@Composable
private fun PageCtx.Flash(text: String, done: String, danger: Boolean = false, action: () -> Unit) {
    // True while the confirmation label is showing.
    var ok by remember { mutableStateOf(false) }
    // Keyed on ok: when a click sets it to true, the effect restarts, waits 1600 ms and clears it.
    // Clicking again while ok is already true leaves the key unchanged, so the timer is not
    // restarted.
    LaunchedEffect(ok) { if (ok) { delay(1600); ok = false } }
    // The action runs first and the label flips afterwards. For example, "Barra restaurada" shows
    // as "✓ Barra restaurada" for about 1.6 s.
    MkAction(if (ok) "✓ " + done else text, danger, { action(); ok = true })
}

@Composable
fun TranslatorScreen(prefs: Prefs) = PageHost(prefs) {
    val context = LocalContext.current
    // Remembered so that one TranslatorPrefs instance is reused across recompositions and captured
    // by the keyed lambdas below.
    val tp = remember { TranslatorPrefs.get(context) }
    // Chips show the short codes in TLangs order, and a tapped chip's index is mapped back to the
    // full code through TLangs.INSTANCE.all[index].
    val codes = TLangs.INSTANCE.all.map { it.short }
    // Kept in remembered state so that the asynchronous callback in reload can replace the text
    // and trigger recomposition.
    val statusDelegate = remember { mutableStateOf(tr("Verificando modelos baixados…")) }
    // Created once. It asks TranslationEngine for the downloaded languages and rewrites the status
    // line. Names are listed in TLangs order, not in the order the callback reports them, and an
    // empty result gives the "none downloaded" message.
    val reload = remember {
        {
            TranslationEngine.downloadedLanguages { have ->
                val names = TLangs.INSTANCE.all.filter { have.contains(it.code) }.map { tr(it.name) }
                statusDelegate.value = (
                    if (names.isEmpty()) tr("Nenhum modelo baixado ainda.")
                    else L.f("Baixados: %s.", names.joinToString(", "))
                )
            }
        }
    }
    // The Unit key runs the query once when the screen enters composition. After that it runs
    // again only through the delete callback.
    LaunchedEffect(Unit) { reload() }
    MkCard(tr("Idiomas")) {
        MkNote(tr("Traduz o que você digita, no próprio aparelho (Google ML Kit), e insere no app com um toque. Mais de 40 idiomas, incluindo árabe, persa, hindi, chinês, japonês e coreano."))
        Text(tr("Idioma de origem"), fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onSurface)
        // Choosing the other side's language swaps source and target
        val onSource = remember(tp, this@PageHost) {
            { index: Int ->
                val c = TLangs.INSTANCE.all[index].code
                // For example, with source en and target pt, tapping pt in the source row sets
                // target to en and then source to pt. This is a swap, so the two sides never end
                // up equal.
                if (c == tp.target) tp.target = tp.source
                tp.source = c
                refresh()
            }
        }
        // indexOf picks which chip is highlighted for the stored source code.
        ChipRow(codes, TLangs.INSTANCE.indexOf(tp.source), onSource)
        Text(tr("Idioma de destino"), fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onSurface)
        val onTarget = remember(tp, this@PageHost) {
            { index: Int ->
                val c = TLangs.INSTANCE.all[index].code
                // This mirrors onSource: choosing the current source as target moves the old
                // target to the source side.
                if (c == tp.source) tp.source = tp.target
                tp.target = c
                refresh()
            }
        }
        ChipRow(codes, TLangs.INSTANCE.indexOf(tp.target), onTarget)
        val label = "⇄  " + tr("Trocar idiomas")
        val onSwap = remember(tp, this@PageHost) {
            {
                // The old source is held in a so that it survives the overwrite on the next line.
                val a = tp.source
                tp.source = tp.target
                tp.target = a
                refresh()
            }
        }
        MkAction(label, onClick = onSwap)
    }
    MkCard(tr("Atualização")) {
        // The value is clamped by the slider to 200–2000 ms and written directly to tp.delayMs on
        // each change.
        MkSlider(tr("Pausa antes de traduzir"), tp.delayMs, 200, 2000, " ms") { tp.delayMs = it }
        MkNote(tr("A tradução se atualiza sozinha quando você para de digitar por esse tempo. No teclado, o botão ⏸ pausa e retoma."))
    }
    MkCard(tr("Modelos de idioma")) {
        MkSwitch(tr("Baixar só no Wi-Fi"), tr("Cada idioma tem cerca de 30 MB, baixados só quando você precisa e não vêm no app"), tp.wifiOnly) {
            tp.wifiOnly = it
            refresh()
        }
        Text(
            statusDelegate.value,
            modifier = Modifier.padding(vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
        )
        MkAction(tr("Excluir modelos baixados"), danger = true, onClick = remember {
            {
                // Once the models are deleted, reload queries the downloaded set again so the
                // status line reflects the empty state.
                TranslationEngine.deleteModels { reload() }
            }
        })
        MkNote(tr("A tradução acontece no aparelho. A internet só é usada para baixar os modelos. Em campos de senha o tradutor fica desativado."))
    }
}

@Composable
fun LanguageScreen(prefs: Prefs, onChanged: () -> Unit) = PageHost(prefs) {
    val cs = MaterialTheme.colorScheme
    // This fixed order drives both cards below: rows are drawn in this order, and langList is
    // always rewritten in it.
    val codes = listOf("pt", "en", "es", "ar", "ru", "fr", "tr", "vi")
    // Portuguese names are passed through tr to show each language in the current UI language. A
    // code with no entry falls back to the code itself.
    val ptNames = mapOf(
        "pt" to "Português", "en" to "Inglês", "ru" to "Russo", "es" to "Espanhol",
        "ar" to "Árabe", "fr" to "Francês", "tr" to "Turco", "vi" to "Vietnamita",
    )
    MkCard(tr("Idioma")) {
        codes.forEach { code ->
            val native = L.NATIVE[code] ?: code
            val translated = tr(ptNames[code] ?: code) // nome do idioma na língua atual
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clickable {
                        // This runs only when a different language is tapped. It stores the pref,
                        // updates L.code in memory and notifies onChanged. Tapping the current
                        // language does nothing.
                        if (prefs.language != code) { prefs.putString("language", code); L.code = code; onChanged() }
                    }
                    .padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(native, color = cs.onSurface, fontWeight = FontWeight.Medium)
                    // The second line is skipped when tr returns the same text as L.NATIVE, so a
                    // name is never shown twice.
                    if (translated != native) {
                        Text(translated, color = cs.onSurface.copy(alpha = 0.62f), style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The check mark scales in with a bouncy spring on the row matching prefs.language
                // and scales out when the selection moves away.
                AnimatedVisibility(
                    visible = prefs.language == code,
                    enter = scaleIn(spring(dampingRatio = Spring.DampingRatioMediumBouncy)),
                    exit = scaleOut(),
                ) {
                    Icon(painterResource(R.drawable.ic_check), null, modifier = Modifier.size(26.dp), tint = cs.primary)
                }
            }
        }
        MkNote(tr("O idioma escolhido vale para o teclado e para todo o aplicativo."))
    }
    // Quais idiomas o globo alterna no teclado. O mínimo é 1 idioma ligado.
    MkCard(tr("Botão de idioma")) {
        // Whitespace is trimmed, codes not in the list are dropped, and duplicates merge in the
        // set. For example, " en, xx,pt" becomes {en, pt}.
        val on = prefs.langList.split(",").map { it.trim() }.filter { it in codes }.toSet()
        codes.forEach { code ->
            val native = L.NATIVE[code] ?: code
            MkSwitch(native, null, code in on) { v ->
                val next = if (v) on + code else on - code
                if (next.isNotEmpty()) { // não deixa desligar o último idioma
                    // For example, turning es on with {en, pt} enabled writes "pt,en,es", because
                    // the order comes from codes rather than from the set.
                    prefs.putString("langList", codes.filter { it in next }.joinToString(",")) // mantém a ordem do layout
                    refresh()
                }
            }
        }
        MkNote(tr("O botão do globo alterna só entre os idiomas ligados aqui. Pelo menos um fica ligado."))
    }
    MkCard(tr("Dicas de digitação")) {
        MkNote(tr("Español: layout QWERTY com ñ; segure as vogais para os acentos (á é í ó ú ü) e « . » para ¿ ¡. العربية: layout árabe padrão, da direita para a esquerda; segure ا ي و ه para hamza e variantes, a tecla \u0640\u064e para as vogais curtas (harakat) e « . » para ، ؟ ؛."))
        MkNote(tr("Русский: layout ЙЦУКЕН com sugestões; segure «е» para ё e «ь» para ъ. Français: layout AZERTY; segure uma vogal para acentos (é è ê à ç). Türkçe: layout Q turco (ç ğ ı ö ş ü), com İ e I certos nas maiúsculas. Tiếng Việt: digite em Telex (aa→â, aw→ă, ow→ơ, dd→đ; s f r x j = acentos)."))
    }
}

@Composable
fun BarScreen(prefs: Prefs) = PageHost(prefs) {
    // Botão ao lado do espaço: Idioma, Emoji ou Nenhum (chave langKey).
    MkCard(tr("Botão ao lado do espaço")) {
        // The chip index itself is stored as langKey: 0 for language, 1 for emoji, 2 for none.
        val opts = listOf(tr("Idioma"), tr("Emoji"), tr("Nenhum"))
        ChipRow(opts, prefs.langKey) { prefs.putInt("langKey", it); refresh() }
        MkNote(tr("Idioma: um toque troca entre os idiomas que você ligou em Idioma → Botão de idioma, como no Gboard. Emoji: o botão de emoji passa a ficar ao lado do espaço, no lugar do idioma. Nenhum: tira o botão."))
    }
    MkCard(tr("Barra deslizável")) {
        val poss = listOf(tr("Começa à esquerda"), tr("Começa à direita"))
        val ctx = LocalContext.current
        // A barra é montada só ao construir o teclado: ele se refaz para começar do lado escolhido.
        ChipRow(poss, prefs.barSide) { prefs.putInt("barSide", it); LiveKeyboardSync.markUiDirty(ctx); refresh() }
        MkNote(tr("Quando os ícones não cabem, deslize a barra para os lados. Aqui você escolhe de que lado ela começa."))
    }
    MkCard(tr("Posicionar as teclas")) {
        MkNote(tr("Para mudar a ordem, tirar ou colocar mais ícones, abra o teclado e toque no ícone de posicionar (quatro blocos com setas) na barra de ícones."))
        // Overwrites barItems with the default comma-separated list and briefly shows the
        // confirmation label.
        Flash(tr("Restaurar a barra padrão"), "Barra restaurada") {
            prefs.putString("barItems", "emoji,clip,translate,settings,position")
        }
    }
    MkCard(tr("Posicionar Keycaps")) {
        MkNote(tr("Arraste uma tecla de letra sobre outra para trocar as duas de lugar (por exemplo, P no lugar do Q e Q no lugar do P). A disposição fica salva para cada layout: QWERTY, العربية e Русский. Para começar, abra o teclado, toque na seta para expandir e toque no ícone de quatro blocos com setas na barra de ícones e escolha Posicionar Keycaps."))
        Flash(tr("Restaurar letras do teclado"), "Letras restauradas") {
            // Clears the stored letter swaps for every layout in one call.
            prefs.clearKeyRows()
        }
    }
}

/**
 * Imagem de fundo: usa uma foto da galeria (ou um dos vídeos) como papel de parede
 * das teclas. A foto fica salva só dentro do app (sem precisar de permissão de
 * arquivos). Ajustes: posição e escurecimento.
 */
@Composable
fun ImageScreen(
    prefs: Prefs,
    onPick: () -> Unit,
    onPickAnime: (Int) -> Unit,
    onRemove: () -> Unit,
) = PageHost(prefs) {
    val ctx = LocalContext.current
    val cs = MaterialTheme.colorScheme
    // Whether a photo is saved decides the preview, the button label and whether the rest of the
    // page is shown.
    val exists = ThemeImage.file(ctx).exists()
    // The bitmap is requested together with prefs.themeImageRev and is null when no file exists.
    val bmp = if (exists) ThemeImage.get(ctx, prefs.themeImageRev) else null
    // Seeded from prefs once, because remember has no key. From then on the sliders drive these
    // values, and the preview reads them before they are saved.
    var pos by remember { mutableFloatStateOf(prefs.imagePos.toFloat()) }
    var dim by remember { mutableFloatStateOf(prefs.imageDim.toFloat()) }
    // The corner radius is converted to pixels so that the drawable's corners match the 24.dp clip
    // of the box.
    val radiusPx = with(LocalDensity.current) { 24.dp.toPx() }
    // miniatura: acompanha em tempo real a posição/escurecimento escolhidos
    Box(
        modifier = Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(24.dp)).background(card),
        contentAlignment = Alignment.Center,
    ) {
        if (bmp != null) {
            // update runs again whenever bmp, dim or pos change and installs a new
            // ImageBgDrawable. The percentages become fractions: dim 40 gives 0.4f, and pos 100
            // gives 1f.
            AndroidView(
                factory = { c -> View(c) },
                modifier = Modifier.fillMaxSize(),
                update = { v -> v.background = ImageBgDrawable(bmp, dim / 100f, pos / 100f, radiusPx, radiusPx) },
            )
        } else {
            Text(tr("Nenhuma imagem escolhida"), color = cs.onSurface.copy(alpha = 0.7f))
        }
    }
    // ── Escolha do fundo: a foto da galeria e os 5 animes em vídeo ────────
    Button(onClick = onPick, modifier = Modifier.fillMaxWidth().height(52.dp)) {
        // The label is chosen before translation, so the text depends on whether a photo already
        // exists.
        Text(tr(if (exists) "Trocar foto da galeria" else "Escolher foto da galeria"), fontWeight = FontWeight.SemiBold)
    }
    MkCard {
        // Lista horizontal rolável: o bloco de envio e os 5 animes, em proporção de moldura
        // de celular (altura > largura). Toque pra aplicar; a seleção ganha contorno.
        TabRow(selectedTabIndex = 0, containerColor = Color.Transparent) {
            // A single tab that is always selected. Its click handler does nothing.
            Tab(selected = true, onClick = {}, text = { Text(tr("Animes"), fontWeight = FontWeight.SemiBold) })
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp).horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.Top,
        ) {
            // The upload tile is built by its factory, and its update step does nothing on
            // recomposition.
            AndroidView(
                factory = AnimesUploadTileFactory(),
                modifier = Modifier.width(84.dp).height(150.dp).clip(RoundedCornerShape(16.dp)),
                update = AnimesUploadTileNoOp(),
            )
            Spacer(Modifier.width(10.dp))
            (0 until Animes.COUNT).forEach { i ->
                val th = remember(i) { Animes.thumb(ctx, i) }
                // A tile is outlined only when it is the stored choice and the video background is
                // on. With videoBg off, no tile is outlined.
                val sel = prefs.animeSel == i && prefs.videoBg
                Box(
                    modifier = Modifier.width(84.dp).height(150.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .then(if (sel) Modifier.border(BorderStroke(3.dp, cs.primary), RoundedCornerShape(16.dp)) else Modifier)
                        .background(cs.surfaceVariant)
                        .clickable { onPickAnime(i) }, contentAlignment = Alignment.TopStart,
                ) {
                    // When thumb returns null, the tile stays as a plain surfaceVariant box that
                    // can still be tapped.
                    if (th != null) Image(bitmap = th.asImageBitmap(), contentDescription = Animes.title(i),
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                Spacer(Modifier.width(10.dp))
            }
        }
        MkNote(tr("Toque para aplicar. O vídeo toca em loop, sem som, só com o teclado aberto, e preenche o teclado sem esticar."))
    }
    // Without a saved photo, the switches, adjustments and remove button are not composed.
    // return@PageHost ends the page lambda here.
    if (!exists) {
        MkNote(tr("A foto fica salva só dentro do app; nenhuma permissão de arquivos é necessária."))
        return@PageHost
    }
    // Chaves da foto: usar imagem e animar com o vídeo.
    MkCard {
        MkSwitch(tr("Usar imagem no teclado"), null, prefs.themeImage) { prefs.putBool("themeImage", it); refresh() }
        // animar com vídeo — só aparece se o arquivo de vídeo existe
        if (VideoBg.file(ctx).exists()) {
            MkSwitch(tr("Animar com o vídeo"), tr("Toca em loop, sem som, só com o teclado aberto"), prefs.videoBg) {
                prefs.putBool("videoBg", it); refresh()
            }
        }
    }
    MkCard(tr("Ajustes")) {
        // The first lambda updates pos so the preview moves while dragging. The second persists
        // the value as imagePos only when the drag ends.
        Live(tr("Posição da imagem"), pos, 0, 100, "%", { pos = it.toFloat() }) { prefs.putInt("imagePos", it) }
        Live(tr("Escurecer imagem"), dim, 0, 80, "%", { dim = it.toFloat() }) { prefs.putInt("imageDim", it) }
        // Unlike the Live controls, this slider writes keyAlpha directly on each change.
        MkSlider(tr("Opacidade das teclas"), prefs.keyAlpha, 10, 100, "%") { prefs.putInt("keyAlpha", it) }
        // Desfoque do fundo: só no Android 12+.
        if (Build.VERSION.SDK_INT >= 31) {
            MkSlider(tr("Desfoque do fundo"), prefs.videoBlur, 0, 100, "%") { prefs.putInt("videoBlur", it) }
        }
        MkNote(tr("Teclas mais transparentes mostram mais a imagem. O texto troca de cor sozinho para ficar legível."))
    }
    MkAction(tr("Remover imagem"), true) {
        // The file is deleted first, then the image prefs are cleared, and only then is the caller
        // notified.
        ThemeImage.delete(ctx); prefs.clearImage(); onRemove()
    }
}

/**
 * Controle numérico ao vivo: o efeito (barra/escurecimento) muda enquanto arrasta,
 * e a preferência grava ao soltar — os ajustes ficam visíveis na hora.
 * Mostra o VALOR ATUAL em destaque à direita do título, com cor de realce.
 */
@Composable
private fun PageCtx.Live(title: String, value: Float, min: Int, max: Int, unit: String, live: (Int) -> Unit, save: (Int) -> Unit) {
    // The slider shows whatever value the caller passes. live must feed the new number back into
    // that value, as ImageScreen does with pos and dim, or the thumb will not move.
    val cs = MaterialTheme.colorScheme
    Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Text(title, modifier = Modifier.weight(1f), color = cs.onSurface, fontWeight = FontWeight.Medium)
            // The value is shown rounded, so 37.6 appears as "38%".
            Text("${value.roundToInt()}$unit", color = cs.primary, fontWeight = FontWeight.Bold)
        }
        // Each drag step hands the rounded integer to live. onValueChangeFinished then saves value
        // as read at that moment, which is the last value the caller fed back.
        Slider(
            value = value, onValueChange = { live(it.roundToInt()); },
            valueRange = min.toFloat()..max.toFloat(),
            onValueChangeFinished = { save(value.roundToInt()) },
        )
    }
}
