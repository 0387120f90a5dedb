/*
 * Hosts the Compose settings UI as a stack of route strings. composeSettingsView creates a
 * SettingsNav and stores it in the view's tag, so composeSettingsBack and composeSettingsResult
 * can reach it from the Activity's back and result callbacks. SettingsRoot renders the top route
 * through Page, which maps each route to a screen and wires callbacks that write Prefs, push
 * routes or bump counters. Bumping rev rebuilds the whole tree, while bumping resumed rebuilds
 * only the current page, so it re-reads prefs and files that changed outside Compose.
 */
package com.example.materialkeyboard.compose

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.materialkeyboard.Animes
import com.example.materialkeyboard.AppUiStyleManager
import com.example.materialkeyboard.L
import com.example.materialkeyboard.LiveKeyboardSync
import com.example.materialkeyboard.PreviewKeyboard
import com.example.materialkeyboard.Prefs
import com.example.materialkeyboard.R
import com.example.materialkeyboard.SoundBank
import com.example.materialkeyboard.ZBoardPrefsBridge
import com.example.materialkeyboard.keyscafe.InstallResult
import com.example.materialkeyboard.keyscafe.ThemeLibrary
import com.example.materialkeyboard.keyscafe.ThemePreviewRenderer
import com.example.materialkeyboard.keyscafe.ThemeSpecMapper
import com.example.materialkeyboard.tr
import com.example.materialkeyboard.updates.UpdateChecker

/** Pilha de páginas da UI Compose: a raiz é uma das abas (home, kb, themes). */
class SettingsNav {
    /**
     * The stack is never empty: go always adds after clearing, back removes only while more than
     * one entry remains, and the root entry is replaced rather than removed.
     */
    val stack = mutableStateListOf("home")
    /** Sobe quando o idioma da interface muda: a árvore toda é refeita. */
    var rev by mutableIntStateOf(0)
    /** Sobe quando a janela volta ao foco (de um seletor ou das configurações do Android). */
    var resumed by mutableIntStateOf(0)

    /**
     * A tab route resets the stack to that one entry, so tabs never pile up. For example, ["home",
     * "about"] followed by go("kb") becomes ["kb"], while go("keys") from there gives ["kb",
     * "keys"].
     */
    fun go(route: String) {
        if (route in TABS) { stack.clear(); stack.add(route) } else stack.add(route)
    }

    /** Volta uma página; numa aba que não é a home, volta à home. False na home: a Activity fecha. */
    fun back(): Boolean {
        // Trace from ["kb", "keys"]: the first call pops to ["kb"], the second replaces the root
        // with ["home"], and the third returns false.
        if (stack.size > 1) { stack.removeAt(stack.lastIndex); return true }
        if (stack[0] != "home") { stack[0] = "home"; return true }
        return false
    }

    companion object {
        /**
         * TABS decides which routes reset the stack in go.
         */
        val TABS = setOf("home", "kb", "themes")
        /**
         * Passed to startActivityForResult for the audio picker and matched again in
         * composeSettingsResult.
         */
        const val REQ_SOUND = 7301
    }
}

/**
 * A UI Compose de configurações para a SettingsActivity: um MkComposeView com a pilha de páginas.
 * O Voltar da Activity passa por [composeSettingsBack]; o resultado do seletor de som, por
 * [composeSettingsResult].
 */
fun composeSettingsView(activity: Activity): View {
    val prefs = Prefs.get(activity)
    val nav = SettingsNav()
    // The wizard sits above home, so finishing it with back lands on home.
    if (!prefs.onboarded) nav.stack.add("wizard")
    activity.applyMkBars()
    val v = MkComposeView(activity, null, prefs.fluid, false) { SettingsRoot(activity, prefs, nav) }
    // The tag is how the top-level back and result functions find this view's stack.
    v.tag = nav
    // Regaining focus, for example after returning from Android's keyboard settings, bumps resumed
    // so the current page is rebuilt and re-checks state such as imeReady.
    v.viewTreeObserver.addOnWindowFocusChangeListener { has -> if (has) nav.resumed++ }
    return v
}

/** Voltar da Activity: true se a pilha da [view] voltou uma página. */
fun composeSettingsBack(view: View): Boolean = (view.tag as? SettingsNav)?.back() ?: false

/** Resultado de Activity: o som escolhido em "Adicionar som" vai para os sons do usuário. */
fun composeSettingsResult(view: View, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // Other request codes return false so the caller can handle them.
    if (requestCode != SettingsNav.REQ_SOUND) return false
    val uri = data?.data
    // A cancelled pick or missing uri adds nothing, but resumed is still bumped below so the page
    // redraws.
    if (resultCode == Activity.RESULT_OK && uri != null) addSound(view.context, uri)
    (view.tag as? SettingsNav)?.let { it.resumed++ }
    return true
}

/** Copia o áudio para customDir como "NN_nome", a ordem que customFiles lê. */
private fun addSound(ctx: Context, uri: Uri) {
    // Keeps only the text after the last '/'; a null or blank segment falls back to "som.ogg".
    val name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "som.ogg"
    val n = SoundBank.customFiles(ctx).size
    // The prefix is the current file count, so with three custom sounds, "beep.mp3" is saved as
    // "03_beep.mp3".
    val out = java.io.File(SoundBank.customDir(ctx), "%02d_%s".format(n, name))
    runCatching {
        // A null stream from openInputStream throws at !!, which runCatching turns into the
        // failure path.
        ctx.contentResolver.openInputStream(uri)!!.use { src -> out.outputStream().use { src.copyTo(it) } }
    }.onFailure {
        // The partial file is removed, so a failed copy does not show up among customFiles.
        out.delete()
        Toast.makeText(ctx, tr("Não foi possível adicionar o som."), Toast.LENGTH_SHORT).show()
    }
}

/** Sem o teclado ativado, abre a lista do Android; ativado, o seletor de teclados. */
private fun toggleIme(act: Activity) {
    val imm = act.getSystemService(InputMethodManager::class.java)
    // Enablement is matched by package name against every enabled input method.
    if (imm.enabledInputMethodList.none { it.packageName == act.packageName })
        act.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
    else imm.showInputMethodPicker()
}

/** Teclado ativado nas configurações do Android e escolhido como entrada atual. */
private fun imeReady(ctx: Context): Boolean {
    val imm = ctx.getSystemService(InputMethodManager::class.java)
    val enabled = imm.enabledInputMethodList.any { it.packageName == ctx.packageName }
    // The setting holds "package/class"; the trailing "/" in the check keeps a package whose name
    // only starts with ours from matching, and a null value becomes "" and yields false.
    val cur = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD) ?: ""
    return enabled && cur.startsWith(ctx.packageName + "/")
}

@Composable
internal fun SettingsRoot(act: Activity, prefs: Prefs, nav: SettingsNav) {
    // Changing rev discards every remembered value below, so the whole UI is rebuilt, for example
    // in the newly chosen language.
    key(nav.rev) {
        val route = nav.stack.last()
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) {
                // A new route or resumed value recreates the page and drops its remembered
                // objects, such as the preview keyboard or sound bank.
                key(route, nav.resumed) { Page(act, prefs, nav, route) }
            }
            // The bottom tabs only show at root level, not on pushed pages.
            if (nav.stack.size == 1) BottomTabs(prefs, route) { nav.go(it) }
        }
    }
}

@Composable
private fun Page(act: Activity, prefs: Prefs, nav: SettingsNav, route: String) {
    val go: (String) -> Unit = { nav.go(it) }
    when {
        route == "home" -> {
            val ready = imeReady(act)
            HomeScreen(prefs, ready, UpdateChecker.currentName(act), listOf(
                NavItem(R.drawable.ic_palette, tr("Temas"), tr("Personalize seu teclado"), "themes"),
                NavItem(R.drawable.ic_keyboard, tr("Teclas"), tr("Estilo, formato, fonte e espaço"), "keys"),
                NavItem(R.drawable.ic_emoji, tr("Emojis"), tr("Gerencie seus emojis"), "emoji"),
                NavItem(R.drawable.ic_translate, tr("Tradução"), tr("Traduza enquanto digita"), "translator"),
                NavItem(R.drawable.ic_settings, tr("Sobre"), tr("Informações do app"), "about"),
            ), onToggle = { toggleIme(act) }, onGear = { go("about") }, go = go)
        }
        route == "kb" -> {
            // Kept across recompositions of this page, but recreated whenever the key above
            // changes.
            val preview = remember { PreviewKeyboard(act, prefs) }
            ListScreen(prefs, tr("Teclado"), preview, listOf(
                NavItem(R.drawable.ic_keyboard, tr("Teclas"), tr("Estilo, formato, fonte e espaço"), "keys"),
                NavItem(R.drawable.ic_popup, tr("Popup das teclas"),
                    tr(if (prefs.keyPreview) "Ligado · formato, cor e tamanho" else "Desligado"), "preview"),
                NavItem(R.drawable.ic_play, tr("Som e vibração"),
                    tr(if (prefs.vibrate || prefs.sound) "Feedback ao digitar ligado" else "Desligados"), "feedback"),
                NavItem(R.drawable.ic_translate, tr("Idioma"), L.NATIVE[prefs.language] ?: prefs.language, "language"),
                NavItem(R.drawable.ic_tune, tr("Barra de ícones"), tr("Posicionar as teclas"), "bar"),
                NavItem(R.drawable.ic_translate, tr("Tradutor"), tr("tradução enquanto digita"), "translator"),
            ), go)
        }
        route == "themes" -> ListScreen(prefs, tr("Temas"), null, listOf(
            NavItem(R.drawable.ic_palette, tr("Aparência"), tr("Tema, cores e formato das teclas"), "theme"),
            NavItem(R.drawable.ic_size, tr("Imagem de fundo"),
                tr(if (prefs.themeImage) "Ativada · foto da galeria" else "Use uma foto da sua galeria"), "image"),
            NavItem(R.drawable.ic_emoji, tr("Bichinhos"), tr("Cachorro, gato e coelho"), "pets"),
            NavItem(R.drawable.ic_tune, "Material Kit", tr("Componentes Expressive"), "demo"),
            NavItem(R.drawable.ic_palette, "ThemeBoard", tr("Baixe e publique temas"), "board"),
        ), go)
        route == "theme" -> Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) { ThemeScreen(prefs) }
        // The choice is already in Prefs; the hooks have a running keyboard rebuild its keys now.
        route == "keys" -> KeysScreen(prefs, KeysHooks(
            style = { LiveKeyboardSync.markKeysDirty(act) },
            shape = { LiveKeyboardSync.markKeysDirty(act) },
            font = { LiveKeyboardSync.markKeysDirty(act) },
            glow = { LiveKeyboardSync.markKeysDirty(act) },
        ))
        route == "preview" -> PreviewScreen(prefs)
        // A key index of -1 in the route selects the general sound instead of a per-key one.
        route == "feedback" -> FeedbackScreen(prefs, SoundHooks(
            pickGeneral = { go("sounds:-1") },
            pickKey = { go("sounds:$it") },
            add = {
                act.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("audio/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), SettingsNav.REQ_SOUND)
            },
            removeAll = {
                SoundBank.customFiles(act).forEach { it.delete() }
                if (prefs.soundType >= SoundBank.CUSTOM) prefs.putInt("soundType", 0)
                prefs.keySounds.forEachIndexed { i, t -> if (t >= SoundBank.CUSTOM) prefs.putInt("keySound$i", -1) }
                nav.resumed++
            },
            resetKeys = { prefs.keySounds.indices.forEach { prefs.putInt("keySound$it", -1) }; nav.resumed++ },
        ))
        route.startsWith("sounds:") -> {
            // A negative value writes soundType on pick; any other value writes keySound with that
            // index.
            val forKey = route.removePrefix("sounds:").toInt()
            val bank = remember { SoundBank(act) }
            // The bank is released when the page leaves composition, which includes each route or
            // resumed change.
            DisposableEffect(bank) { onDispose { bank.release() } }
            SoundBank.discover(act)
            // Built-in sounds use ids 0 up to NAMES.size - 1, and custom files follow as CUSTOM +
            // index, so two custom files give CUSTOM and CUSTOM + 1. removeAll resets ids at or
            // above CUSTOM for this reason.
            val types = SoundBank.NAMES.indices.toList() +
                SoundBank.customFiles(act).indices.map { SoundBank.CUSTOM + it }
            SoundsScreen(prefs, forKey, types, onTest = { t ->
                bank.prepare(t)
                bank.play(t, "a", prefs.soundVolume / 100f, prefs.soundPitch / 100f, prefs.soundHumanize)
            }, onPick = { t -> prefs.putInt(if (forKey < 0) "soundType" else "keySound$forKey", t) })
        }
        route == "emoji" -> EmojiScreen(prefs) { go("bar") }
        route == "bar" -> BarScreen(prefs)
        // A language change bumps rev, so every page is rebuilt with the new strings.
        route == "language" -> LanguageScreen(prefs) { nav.rev++ }
        route == "translator" -> TranslatorScreen(prefs)
        route == "image" -> ImageScreen(prefs,
            onPick = { ZBoardPrefsBridge.launchActivityPicker(act, "pickImage", "image/*") },
            onPickAnime = { i ->
                Thread {
                    // Applying runs on a background thread; a null result means success, and any
                    // other value is a message that is translated and shown as a toast.
                    val err = Animes.apply(act, i)
                    act.runOnUiThread {
                        // The choice is saved and the page redrawn only after a successful apply.
                        if (err == null) { prefs.putAnime(i); nav.resumed++ }
                        else Toast.makeText(act, tr(err), Toast.LENGTH_SHORT).show()
                    }
                }.start()
            },
            onRemove = { nav.resumed++ })
        route == "pets" -> PageHost(prefs) { PetsSection() }
        route == "demo" -> MkDemoPanel(onBack = { nav.back() })
        route == "about" -> AboutScreen(prefs, UpdateChecker.currentName(act),
            onUpdates = { go("updates") },
            onWizard = { prefs.onboarded = false; go("wizard") },
            onClassic = { AppUiStyleManager.setClassicLayout(act, true); act.recreate() })
        route == "wizard" -> WizardScreen(prefs, imeReady(act), onToggle = { toggleIme(act) },
            onDone = { prefs.onboarded = true; nav.back() })
        route == "updates" -> UpdatesScreen(prefs)
        // Creating a theme bumps rev, so the whole tree is rebuilt after the save.
        route == "board" -> ThemeBoardDialog(prefs, onClose = { nav.back() }, onChanged = { LiveKeyboardSync.markKeysDirty(act) },
            onCreate = { saveLook(act, prefs); nav.rev++ })
    }
}

/**
 * "Criar" do ThemeBoard: o visual atual do teclado vira um tema local, com prévia. O id sai do
 * nome em português ("meu-tema-…"), o prefixo que o ThemeBoard lê como tema próprio, publicável.
 */
private fun saveLook(act: Activity, prefs: Prefs) {
    // capture can return null; that case skips saving and shows the background-image message
    // below.
    val spec = ThemeSpecMapper.capture(act, prefs, ThemeLibrary.newLocalId("Meu tema"), tr("Meu tema"))
    // The theme is stored together with a preview rendered from the same spec.
    val r = spec?.let { ThemeLibrary.saveLocal(it, ThemePreviewRenderer.render(it)) }
    Toast.makeText(act, when (r) {
        is InstallResult.Ok -> tr("Tema salvo. Publique-o na aba Meus.")
        is InstallResult.Fail -> tr(r.reason)
        null -> tr("Temas com imagem de fundo não podem ser salvos.")
    }, Toast.LENGTH_SHORT).show()
}
