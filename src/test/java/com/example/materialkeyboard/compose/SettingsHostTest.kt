/*
 * Tests the Compose settings host: navigation through SettingsNav, the welcome wizard and Back,
 * the updates page, the ThemeBoard pages against a server started once for the class, the switch
 * back to classic views, and typing into a Compose field from the keyboard. setUp builds the
 * settings view to get its SettingsNav from the tag, then renders SettingsRoot with that same nav
 * in a PageScene, so nav.go, composeSettingsBack and taps all act on one stack. Waits on network
 * work poll with frames between checks and stop after a fixed bound.
 */
package com.example.materialkeyboard.compose

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.example.materialkeyboard.AppUiStyleManager
import com.example.materialkeyboard.L
import com.example.materialkeyboard.Prefs
import com.example.materialkeyboard.SettingsActivity
import com.example.materialkeyboard.host.Host
import com.example.materialkeyboard.host.composeTextCenter
import com.example.materialkeyboard.keyscafe.InstallResult
import com.example.materialkeyboard.keyscafe.SpecLimits
import com.example.materialkeyboard.keyscafe.ThemeBoardApi
import com.example.materialkeyboard.keyscafe.ThemeBoardTest
import com.example.materialkeyboard.keyscafe.ThemeLibrary
import com.example.materialkeyboard.keyscafe.ThemePreviewRenderer
import com.example.materialkeyboard.keyscafe.ThemeSpecMapper
import com.example.materialkeyboard.tr
import com.example.materialkeyboard.updates.AppUpdate
import com.example.materialkeyboard.updates.UpdateResult
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsHostTest {
    companion object {
        /**
         * The board server is started once for the whole class; every board test signs in or
         * publishes against it.
         */
        @JvmStatic @BeforeClass fun startBoard() = ThemeBoardTest.startBoard()
    }

    private lateinit var act: Activity
    private lateinit var prefs: Prefs
    private lateinit var view: View
    private lateinit var nav: SettingsNav
    private lateinit var p: PageScene

    @Before fun setUp() {
        act = Robolectric.buildActivity(Activity::class.java).setup().get()
        prefs = Prefs.get(act)
        // Robolectric's package manager has no launcher icon for the app until one is set.
        shadowOf(act.packageManager).setApplicationIcon(act.packageName, android.graphics.drawable.ColorDrawable(0xFF22C55E.toInt()))
        view = composeSettingsView(act)
        // The nav lives in the view's tag; the scene built next shares it.
        nav = view.tag as SettingsNav
        p = PageScene(act) { SettingsRoot(act, prefs, nav) }
    }

    @After fun tearDown() = p.close()

    @Test fun homeShowsAndNavCardOpensItsPage() {
        // A first start opens on the welcome wizard, above the home.
        assertNotNull(p.node(tr("Falta pouco para usar")))
        // Finishing the wizard sets onboarded and reveals the home page.
        p.tap(tr("Terminar configuração"))
        assertTrue(prefs.onboarded)
        assertNotNull(p.node(tr("Ativar o teclado")))
        p.tap(tr("Emojis"))
        // The last entry of nav.stack is the page being shown.
        assertEquals("emoji", nav.stack.last())
        assertNotNull(p.node(tr("Emoji ao lado do espaço")))
        // The activity's Back goes through the view's stack, and passes once at the home.
        assertTrue(composeSettingsBack(view))
        p.frames()
        assertNotNull(p.node(tr("Ativar o teclado")))
        // At the home there is nothing left to pop, so Back returns false and leaves it to the
        // activity.
        assertFalse(composeSettingsBack(view))
    }

    /** Needs the stand-in servers (stubs/server/run.sh start): the feed names a newer version. */
    @Test fun updatesPageChecksAndShowsTheNewVersion() {
        val feed = "https://zboard-api.example/api/get-config"
        // The current feed body is kept so it can be restored; if it cannot be read, the test is
        // skipped rather than failed.
        val before = runCatching { java.net.URL(feed).readText() }.getOrNull()
        assumeTrue("stand-in servers not running", before != null)
        // The feed is replaced with one naming version 9.9.9 (code 99), which the page must show
        // as a new version.
        put(feed, "{\"config_version\":7,\"update\":{\"version_code\":99,\"version_name\":\"9.9.9\"," +
            "\"release_notes\":\"- Novo\",\"apk_url\":\"/apk/zboard.apk\",\"apk_size_bytes\":10}}")
        try {
            nav.go("about"); p.frames()
            p.tap(tr("Verificar atualizações"))
            assertEquals("updates", nav.stack.last())
            // The check runs on the IO dispatcher; wait for the page to leave the loading state.
            val end = System.currentTimeMillis() + 20_000
            // Polls for up to 20 s, rendering two frames each time, until the loading text is
            // gone.
            while (p.node(tr("Verificando atualizações…")) != null && System.currentTimeMillis() < end) { Thread.sleep(50); p.frames(2) }
            assertNotNull(p.node(tr("Nova versão disponível")))
            assertNotNull(p.node("v9.9.9"))
        } finally {
            // Restores the body read earlier, even when an assertion failed.
            put(feed, before!!)
        }
    }

    private fun put(url: String, body: String) =
        (java.net.URL(url).openConnection() as java.net.HttpURLConnection).run {
            requestMethod = "PUT"; doOutput = true
            outputStream.use { it.write(body.toByteArray()) }
            // Reading responseCode makes the connection send the PUT and wait for the reply; the
            // code is returned but not checked.
            responseCode
        }

    @Test fun updateCheckResultsMapToThePageStates() {
        val u = AppUpdate(99, "9.9.9", "- Novo", "https://zboard-api.example/a.apk", 10, "", false, "2026-01-01T00:00:00Z")
        // Ok with an update becomes Available carrying that update, Ok(null) becomes UpToDate,
        // NotConfigured stays NotConfigured, and a failure keeps its message.
        assertEquals(u, (upState(UpdateResult.Ok(u)) as UpState.Available).u)
        assertEquals(UpState.UpToDate, upState(UpdateResult.Ok(null)))
        assertEquals(UpState.NotConfigured, upState(UpdateResult.NotConfigured))
        assertEquals("x", (upState(UpdateResult.Fail("x")) as UpState.Failed).msg)
    }

    /**
     * The assertion expects signIn to return null for this fixed password.
     */
    private fun signIn(email: String) = assertEquals(null, runBlocking { Account.signIn(act, email, "segredo123") })

    /** The current look saved as [id] and published by [user], then approved by the moderator (signed in after). */
    private fun publishApproved(user: String, id: String, name: String) {
        // Order matters: the user signs in before capture and publish, then the moderator signs in
        // to approve, so callers end up signed in as the moderator.
        signIn(user)
        // Captures the current look under the given id and name; the !! fails the test if capture
        // gives null.
        val spec = ThemeSpecMapper.capture(act, prefs, id, name)!!
        assertTrue(ThemeLibrary.saveLocal(spec, ThemePreviewRenderer.render(spec)) is InstallResult.Ok)
        assertTrue(runBlocking { ThemeBoardApi.publish(act, id, "x") } is ThemeBoardApi.PublishResult.Ok)
        signIn(ThemeBoardTest.MODERATOR)
        assertTrue(ThemeBoardApi.moderate(act, "themes", id, "approve"))
    }

    /** Frames until [find] gives a node (the board's requests run on the IO dispatcher). */
    private fun waitFor(find: () -> SemanticsNode?): SemanticsNode? {
        // Gives up after 10 s and returns whatever find gives then, which may be null.
        val end = System.currentTimeMillis() + 10_000
        while (find() == null && System.currentTimeMillis() < end) { Thread.sleep(25); p.frames(2) }
        return find()
    }

    private fun SemanticsNode.says(text: String) = config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true

    /** The shown node with [text] nearest below [above] (a row's button under its title). */
    private fun under(above: SemanticsNode, text: String) =
        p.nodes().filter { it.says(text) && it.boundsInRoot.center.y >= above.boundsInRoot.top }.minBy { it.boundsInRoot.center.y }

    @Test fun themesTabOpensTheBoardWithItsThemes() {
        // Only an approved, published theme shows up in the board's list.
        publishApproved("gil@example.com", "meu-aba", "Meu Da Aba")
        nav.go("themes"); p.frames()
        p.tap("ThemeBoard")
        assertEquals("board", nav.stack.last())
        // The board's first page loads on the IO dispatcher.
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s, rendering between checks.
        while (p.node("Meu Da Aba") == null && System.currentTimeMillis() < end) { Thread.sleep(25); p.frames(2) }
        assertNotNull(p.node("Meu Da Aba"))
        // Fechar closes the board and pops back to the themes page.
        p.tap(tr("Fechar"))
        assertEquals("themes", nav.stack.last())
    }

    @Test fun criarSavesTheCurrentLookAsAnOwnTheme() {
        prefs.putCustomColor(0xFF8B5CF6.toInt())
        // The ids from before the tap let single find the one theme Criar added; it fails if Criar
        // added none or several.
        val before = ThemeLibrary.list().map { it.id }.toSet()
        nav.go("themes"); nav.go("board"); p.frames()
        p.tap(tr("Criar"))
        val made = ThemeLibrary.list().single { it.id !in before }
        // "meu-" is what the board's Meus tab offers for publishing; the id passes the spec's rule.
        assertTrue(made.id, made.id.startsWith("meu-tema-") && SpecLimits.ID_REGEX.matches(made.id))
        // The saved palette must match a fresh capture of the same prefs, which holds the custom
        // colour set above.
        assertEquals(ThemeSpecMapper.capture(act, prefs, made.id, made.name)!!.palette, made.palette)
        // The new theme also has a preview file.
        assertNotNull(ThemeLibrary.previewFile(made.id))
    }

    @Test fun composeSwitchBringsBackTheClassicViews() {
        // Starts in the Compose layout so the switch has something to change.
        AppUiStyleManager.setClassicLayout(act, false)
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val root = (a.findViewById<android.view.ViewGroup>(android.R.id.content)).getChildAt(0)
        // A SettingsActivity in Compose layout keeps its SettingsNav in the content root's tag.
        val n = root.tag as SettingsNav
        n.go("about")
        // The about page is rendered in a separate scene bound to the activity's nav, and that
        // scene is closed even if the tap fails.
        PageScene(a) { SettingsRoot(a, a.prefs, n) }.apply {
            try { tap(tr("Layout clássico")) } finally { close() }
        }
        assertTrue(AppUiStyleManager.isClassicLayout(a))
        // A freshly built activity reads the saved layout, so its content root is no longer an
        // MkComposeView.
        val b = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertFalse(b.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) is MkComposeView)
    }

    @Test fun baixarLeavesTheBoardAsItIsWithItsNote() {
        publishApproved("hana@example.com", "meu-nota", "Meu Da Nota")
        // Removing the local copy means Baixar has to fetch the theme from the board.
        ThemeLibrary.remove(prefs, "meu-nota")
        nav.go("themes"); nav.go("board"); p.frames()
        // Presses the Baixar nearest below the theme's title, so the button in that theme's row is
        // used.
        p.press(under(waitFor { p.node("Meu Da Nota") }!!, tr("Baixar")).boundsInRoot.center)
        assertNotNull(waitFor { p.node(L.f("Tema instalado: %s", "Meu Da Nota")) })
        // Installing sets prefs.patch to the theme id, while the page stays on the board.
        assertEquals("meu-nota", prefs.patch)
        assertEquals("board", nav.stack.last())
    }

    @Test fun loginDialogSignsInOnlyWithAnAddressAndAPasswordOf8() {
        // Starts signed out so the Entrar button is offered.
        ThemeBoardApi.signOut(act)
        nav.go("themes"); nav.go("board"); p.frames()
        p.tap(tr("Entrar"))
        // The dialog's fields (e-mail, senha) are the last two; its confirm button the last "Entrar".
        val type = { field: Int, s: String ->
            val n = p.nodes().filter { it.config.contains(SemanticsActions.SetText) }.takeLast(2)[field]
            n.config[SemanticsActions.SetText].action!!(AnnotatedString(s)); p.frames()
        }
        // The dialog's confirm button is the last clickable Entrar node.
        val confirm = { p.nodes().last { it.says(tr("Entrar")) && it.config.contains(SemanticsActions.OnClick) } }
        // "curta" has 5 characters, under the 8 required, so confirm stays disabled even with a
        // valid address.
        type(0, "ana@example.com"); type(1, "curta")
        assertTrue(confirm().config.contains(SemanticsProperties.Disabled))
        // Ten characters meets the rule and enables confirm.
        type(1, "segredo123")
        p.press(confirm().boundsInRoot.center)
        // The signed-in address appearing on the page shows that the login finished.
        assertNotNull(waitFor { p.node("ana@example.com") })
        assertTrue(ThemeBoardApi.signedIn(act))
    }

    @Test fun moderationShowsWhyAPackageIsRefused() {
        signIn("iris@example.com")
        // A normal user publishes the refused package; the moderator then signs in to review it.
        ThemeBoardTest.publishRefused(act, "meu-ruim-ver", "Ruim De Ver")
        signIn(ThemeBoardTest.MODERATOR)
        nav.go("themes"); nav.go("board"); p.frames()
        waitFor { p.node(tr("Moderador")) }
        p.tap(tr("Moderador"))
        // The moderation row's title begins with the theme name followed by " ·".
        val row = waitFor { p.nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.startsWith("Ruim De Ver ·") } == true } }!!
        p.press(under(row, tr("Ver")).boundsInRoot.center)
        // Pressing Ver on that row shows the refusal reason from the spec check.
        assertNotNull(waitFor { p.node("palette.dark deve ser true ou false.") })
    }

    /** The settings activity's own Compose window on the board, its search field tapped. */
    private fun boardSearchTapped(): MkComposeView {
        // Uses a real SettingsActivity so the test acts on its own MkComposeView window.
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val cv = a.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as MkComposeView
        (cv.tag as SettingsNav).go("board")
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        // Advances the looper 50 ms at a time for up to 10 s, until the search field's text is
        // laid out.
        while (composeTextCenter(cv, tr("Buscar")) == null && System.currentTimeMillis() < end) { looper.idleFor(Duration.ofMillis(50)); Thread.sleep(25) }
        val at = composeTextCenter(cv, tr("Buscar"))!!
        // A down and an up at the same point make one tap through the decor view.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            a.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0], at[1], 0))
        return cv
    }

    @Test fun aFocusedComposeFieldLetsTheMainLooperRest() {
        val cv = boardSearchTapped()
        // 200 ms of the field taking focus, its cursor shown, as a host step's idleFor plays them (bounded here).
        val looper = shadowOf(Looper.getMainLooper())
        // Runs main-looper tasks one at a time, at most 500, until the looper is idle and its next
        // task is due after the 200 ms window; a task that keeps rescheduling itself inside the
        // window would use up the cap and fail the idle check.
        val end = SystemClock.uptimeMillis() + 200
        var n = 0
        while (n < 500 && !(looper.isIdle && looper.nextScheduledTaskTime.toMillis() > end)) { looper.runOneTask(); n++ }
        assertTrue(cv.isFocused)
        assertTrue("the main looper was still busy after $n tasks", looper.isIdle)
    }

    @Test fun backspaceDeletesInAComposeField() {
        val h = Host(false)
        val cv = boardSearchTapped()
        h.idle(100)
        val ei = EditorInfo()
        // Connects the keyboard service to the Compose view's input connection, as the framework
        // does once the field has focus.
        h.svc.onCreateInputMethodInterface().startInput(cv.onCreateInputConnection(ei), ei)
        h.svc.onStartInputView(ei, false)
        h.idle(0)
        h.type("tema"); h.idle(50)
        // Reads the view's private scene by reflection and takes the first EditableText, which is
        // the search field's content.
        val field = { (AbstractComposeView::class.java.getDeclaredField("scene").apply { isAccessible = true }.get(cv) as ImageComposeScene)
            .semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }.firstNotNullOf { it.config.getOrNull(SemanticsProperties.EditableText)?.text } }
        val typed = field()
        // Compared in lower case so that any capitalisation of the first letter does not matter.
        assertEquals("tema", typed.lowercase())
        h.tap("⌫"); h.idle(50)
        // Backspace must remove exactly the last character of whatever was typed.
        assertEquals(typed.dropLast(1), field())
    }
}
