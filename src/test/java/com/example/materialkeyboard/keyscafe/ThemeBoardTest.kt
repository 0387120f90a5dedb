/*
 * Exercises the theme board end to end: accounts, publishing a theme captured from the keyboard,
 * listing and search through the dialog's loader, moderation, reporting, and downloading,
 * installing and applying through the Compose dialog. Before any test, startBoard compiles the
 * board server source with the JDK's compiler and registers it on a JDK HttpServer bound to a free
 * loopback port. It then sets that URL and the moderator address as system properties, and it
 * skips all of this when the URL property is already set. All tests share that one server, and
 * each test uses its own theme ids. moderate switches to the moderator account and back, and Board
 * renders the real dialog frame by frame so the test thread can tap and wait on it.
 */
package com.example.materialkeyboard.keyscafe

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.example.materialkeyboard.Palette
import com.example.materialkeyboard.Prefs
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.unit.Density
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.materialkeyboard.compose.Account
import com.example.materialkeyboard.compose.MkTheme
import com.example.materialkeyboard.compose.ThemeBoardDialog
import com.example.materialkeyboard.compose.themeBoardDialogLoad
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.tools.ToolProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** The theme board's jobs against stubs/server/BoardStub.java, started here on a free local port. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeBoardTest {

    companion object {
        const val MODERATOR = "mod@example.com"

        @JvmStatic @BeforeClass
        fun startBoard() {
            // With keyscafe.board.url already set, nothing is compiled or started here, and
            // board.moderator is not set either.
            if (System.getProperty("keyscafe.board.url") != null) return
            val out = Files.createTempDirectory("boardstub").toFile()
            val javac = ToolProvider.getSystemJavaCompiler()
            // javac.run returns 0 only when compilation succeeds; the null streams mean the
            // standard ones are used.
            assertEquals(0, javac.run(null, null, null, "-nowarn", "-d", out.path, File("stubs/server/BoardStub.java").path))
            // Parenting to the platform loader keeps the application classpath out, so BoardStub
            // comes from the fresh output folder and can use only JDK platform classes.
            val stub = URLClassLoader(arrayOf(out.toURI().toURL()), ClassLoader.getPlatformClassLoader()).loadClass("BoardStub")
            // Port 0 lets the OS choose a free port, which is read back from server.address below.
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 16)
            // register is static (it is invoked on a null receiver) and installs its handlers on
            // the server before start.
            stub.getMethod("register", HttpServer::class.java).invoke(null, server)
            server.start()
            System.setProperty("board.moderator", MODERATOR)
            System.setProperty("keyscafe.board.url", "http://127.0.0.1:" + server.address.port)
        }

        /** Publishes, as the signed-in user, a package whose theme.json fails ThemeSpecJson's checks (palette.dark). */
        fun publishRefused(ctx: Context, id: String, name: String) {
            // palette.dark is the string "sim" rather than a boolean. The spec passed to publish
            // has a valid palette, so the bad value sits only inside the zip's theme.json.
            val json = """{"id":"$id","name":"$name","palette":{"dark":"sim","surface":"#000000","normal":"#111111",
                "special":"#222222","accent":"#333333","on_normal":"#ffffff","on_special":"#ffffff","on_accent":"#ffffff"}}"""
            val zip = ByteArrayOutputStream().also { o ->
                ZipOutputStream(o).use { it.putNextEntry(ZipEntry("theme.json")); it.write(json.toByteArray()); it.closeEntry() }
            }.toByteArray()
            val spec = ThemeSpec(id = id, name = name, palette = SpecPalette(true, 0, 0, 0, 0, 0, 0, 0))
            // The package is sent with its own SHA-256. Publishing succeeds, and the bad palette
            // only surfaces on download, as packageFailingSpecChecksIsRefusedWithItsMessage shows.
            assertTrue(ThemeBoardApi.publish(ctx, spec, PackageBuild.Ok(zip, ThemePackage.sha256(zip)), null) is BoardResult.Ok)
        }
    }

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * A null result from Account.signIn means success; a short password gives a non-null one, as
     * signUpAndSignIn checks.
     */
    private fun signIn(email: String) = assertNull(runBlocking { Account.signIn(ctx, email, "segredo123") })

    /** Captures the current keyboard as a theme, saves it to the library and publishes it. */
    private fun publishCurrent(prefs: Prefs, id: String, name: String): ThemeSpec {
        val spec = ThemeSpecMapper.capture(ctx, prefs, id, name, tags = listOf("azul"))!!
        val preview = ThemePreviewRenderer.render(spec)
        assertNotNull(preview)
        // The spec and its rendered preview are stored in ThemeLibrary before publish, which here
        // is given only the id and a note.
        assertTrue(ThemeLibrary.saveLocal(spec, preview) is InstallResult.Ok)
        assertTrue(runBlocking { ThemeBoardApi.publish(ctx, id, "Feito no teclado") } is ThemeBoardApi.PublishResult.Ok)
        return spec
    }

    /** The dialog as the settings' view host runs it: an ImageComposeScene on the main looper, with LocalContext. */
    private class Board(act: Activity, content: @Composable () -> Unit) {
        private var time = 0L
        /**
         * 1080 by 2400 px at density 2.5 is 432 by 960 dp. Running on Dispatchers.Main puts the
         * dialog's coroutines on the main looper, which frames() idles.
         */
        val scene = ImageComposeScene(1080, 2400, Density(2.5f), coroutineContext = Dispatchers.Main) {
            CompositionLocalProvider(LocalContext provides act) { MkTheme { content() } }
        }

        /**
         * Each frame first runs pending main-looper work, then advances the clock by 16 ms in
         * nanoseconds and renders, closing the image since only the state change matters.
         */
        fun frames(n: Int) = repeat(n) { ShadowLooper.idleMainLooper(); time += 16_000_000L; scene.render(time).close() }

        fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }

        fun node(text: String) = nodes().firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
        }

        /**
         * Three frames after the press and after the release let each event's state apply before
         * the next, so the pair lands as one click.
         */
        fun tap(at: Offset) {
            scene.sendPointerEvent(PointerEventType.Press, at); frames(3)
            scene.sendPointerEvent(PointerEventType.Release, at); frames(3)
        }

        /** Frames until [find] gives a value (the board's requests run on IO). */
        fun <T> waitFor(find: () -> T?): T {
            // Up to 100 rounds, each with a 25 ms sleep and two frames, so at least 2.5 s. After
            // that, a last null from find fails the test through !!.
            repeat(100) { find()?.let { return it }; Thread.sleep(25); frames(2) }
            return find()!!
        }
    }

    /**
     * Requires a signed-in user, whose email is read first so the same account is signed back in
     * afterwards.
     */
    private fun moderate(kind: String, id: String, action: String) {
        val user = ThemeBoardApi.accountEmail(ctx)!!
        signIn(MODERATOR)
        assertTrue(ThemeBoardApi.moderate(ctx, kind, id, action))
        signIn(user)
    }

    @Test
    fun signUpAndSignIn() {
        assertNull(runBlocking { Account.register(ctx, "ana@example.com", "Ana", "segredo123") })
        assertTrue(ThemeBoardApi.signedIn(ctx))
        assertEquals("ana@example.com", ThemeBoardApi.accountEmail(ctx))
        ThemeBoardApi.signOut(ctx)
        assertFalse(ThemeBoardApi.signedIn(ctx))
        // The stand-in takes any address with a password of 8+ characters.
        assertNotNull(runBlocking { Account.signIn(ctx, "ana@example.com", "curta") })
        assertFalse(ThemeBoardApi.signedIn(ctx))
        signIn("ana@example.com")
        assertTrue(ThemeBoardApi.signedIn(ctx))
        assertFalse(ThemeBoardApi.isModerator(ctx))
        signIn(MODERATOR)
        assertTrue(ThemeBoardApi.isModerator(ctx))
    }

    @Test
    fun publishThemeFromCurrentKeyboard() {
        val prefs = Prefs.get(ctx)
        prefs.putCustomColor(0xFF1E88E5.toInt())
        // Before any sign-in, publish answers NeedLogin rather than failing.
        assertTrue(runBlocking { ThemeBoardApi.publish(ctx, "meu-pub", "x") } == ThemeBoardApi.PublishResult.NeedLogin)
        signIn("bia@example.com")
        val spec = publishCurrent(prefs, "meu-pub", "Meu Publicado")
        assertTrue(ThemeBoardApi.isPublished(ctx, "meu-pub"))
        // The owner sees it waiting for review, with the preview rendered from the spec.
        val mine = (ThemeBoardApi.mine(ctx) as BoardResult.Ok).value.single { it.id == "meu-pub" }
        assertEquals("pending", mine.status)
        assertEquals(spec.name, mine.title)
        assertNotNull(ThemeBoardApi.previewBytes(ctx, mine))
    }

    @Test
    fun listAndSearch() {
        signIn("caio@example.com")
        publishCurrent(Prefs.get(ctx), "meu-lista", "Meu Oceano")
        // The dialog's load: tab 0 (all), sort chip 0 (Últimos), the search box's query.
        val items = mutableStateListOf<BoardTheme>()
        val note = mutableStateOf<String?>(null)
        // Every call builds fresh dialog state except items and note. A page-0 load replaces items
        // rather than appending, which is why each search returns only its own ids.
        val search = { q: String, chip: Int ->
            runBlocking {
                themeBoardDialogLoad(items, mutableStateOf(false), mutableStateOf(false), ctx, mutableIntStateOf(0),
                    mutableIntStateOf(chip), mutableStateOf(q), mutableStateOf(false), note, mutableIntStateOf(0), 0)
            }
            items.map { it.id }
        }
        assertTrue(search("oceano", 0).isEmpty())   // waiting for review: not public yet
        moderate("themes", "meu-lista", "approve")
        assertEquals(listOf("meu-lista"), search("oceano", 0))
        assertTrue("meu-lista" in search("", 0))
        // Chip 0 (Últimos) puts the newest first, chip 1 (Populares) the most downloaded.
        publishCurrent(Prefs.get(ctx), "meu-lista2", "Meu Oceano Novo")
        moderate("themes", "meu-lista2", "approve")
        runBlocking { ThemeBoardApi.download(ctx, items.single { it.id == "meu-lista" }) }
        assertEquals(listOf("meu-lista2", "meu-lista"), search("oceano", 0))
        // Only meu-lista was downloaded, once, so Populares puts it ahead of the newer meu-lista2.
        assertEquals(listOf("meu-lista", "meu-lista2"), search("oceano", 1))
        assertTrue(search("nada-disso", 0).isEmpty())
        assertEquals("Nenhum tema encontrado.", note.value)
    }

    @Test
    fun loadMoreAddsNoRepeatAndNoPageOfAnOldSearch() {
        signIn("gil@example.com")
        (0..20).forEach { publishRefused(ctx, "lote-$it", "Lote $it") }
        signIn(MODERATOR)
        val approve = { n: Int -> assertTrue(ThemeBoardApi.moderate(ctx, "themes", "lote-$n", "approve")) }
        (0..20).forEach(approve)
        val items = mutableStateListOf<BoardTheme>()
        val query = mutableStateOf("lote")
        val page = mutableIntStateOf(0)
        val load: suspend (Int) -> Unit = { p ->
            themeBoardDialogLoad(items, mutableStateOf(false), mutableStateOf(false), ctx, mutableIntStateOf(0),
                mutableIntStateOf(0), query, mutableStateOf(false), mutableStateOf(null), page, p)
        }
        // A theme approved after the first page moves lote-1 onto the second: it is listed once.
        runBlocking { load(0) }
        publishRefused(ctx, "lote-21", "Lote 21"); approve(21)
        runBlocking { load(1) }
        // Page 0 holds lote-20 down to lote-1. Once lote-21 is approved, page 1 returns lote-1 and
        // lote-0, and the repeated lote-1 is dropped, leaving 21 ids from lote-20 down to lote-0.
        assertEquals((20 downTo 0).map { "lote-$it" }, items.map { it.id })
        // "Carregar mais" on the main thread, as the dialog runs it, then a new search whose first
        // page comes back before that one: the old search's page is left out.
        runBlocking { load(0) }
        // UNDISPATCHED runs load(1) on the test thread up to its first suspension. Everything
        // after that waits on the main looper, which is only run at the loop below.
        val more = CoroutineScope(Dispatchers.Main).launch(start = CoroutineStart.UNDISPATCHED) { load(1) }
        query.value = "lote 7"
        runBlocking { load(0) }
        // Idle the main looper until the older page-1 job finishes, so its late result is given
        // the chance to land.
        while (more.isActive) { Thread.sleep(10); ShadowLooper.idleMainLooper() }
        assertEquals(listOf("lote-7"), items.map { it.id })
        assertEquals(0, page.intValue)
    }

    @Test
    fun downloadInstallAndApply() {
        // A real Activity supplies LocalContext for the dialog and the Prefs it edits.
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val prefs = Prefs.get(act)
        signIn("duda@example.com")
        prefs.putCustomColor(0xFFE53935.toInt())
        val spec = publishCurrent(prefs, "meu-verm", "Meu Vermelho")
        moderate("themes", "meu-verm", "approve")
        // Another phone: the theme is not in its library and the keyboard has another colour.
        ThemeLibrary.remove(prefs, "meu-verm")
        prefs.putCustomColor(0xFF43A047.toInt())
        // Captured after switching to the green colour, so it must differ from the red theme's
        // accent once that theme is applied.
        val before = Palette.build(ctx, prefs).keyAccent
        // The board lists the newest first; its row's Baixar downloads, installs and applies it.
        val board = Board(act) { ThemeBoardDialog(prefs, onClose = {}, onChanged = {}) }
        try {
            val title = board.waitFor { board.node("Meu Vermelho") }.boundsInRoot
            // Each row has a Baixar button. The one whose centre lies within 300 px below the
            // title's top belongs to this theme's row.
            board.tap(board.nodes().first { n ->
                n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Baixar" } == true &&
                    n.boundsInRoot.center.y in title.top..title.top + 300f
            }.boundsInRoot.center)
            // Done once prefs.patch names the downloaded theme; the finally block closes the scene
            // even if this wait fails.
            board.waitFor { prefs.patch.takeIf { it == "meu-verm" } }
        } finally { board.scene.close() }
        assertEquals(spec.palette, ThemeLibrary.get("meu-verm")!!.palette)
        val after = Palette.build(ctx, prefs).keyAccent
        assertNotEquals(before, after)
        // The applied accent is exactly the published spec's accent, not a near match.
        assertEquals(spec.palette.accent.toInt(), after)
    }

    @Test
    fun reportAndModerate() {
        signIn("eva@example.com")
        publishCurrent(Prefs.get(ctx), "meu-denun", "Meu Denunciado")
        moderate("themes", "meu-denun", "approve")
        assertNotNull(runBlocking { ThemeBoardApi.report(ctx, "meu-denun", "tem meus dados", ReportCategory.PERSONAL_DATA) })
        signIn(MODERATOR)
        // moderation() gives a pair whose second part holds the reports. The category is stored in
        // lower snake case.
        val rep = (ThemeBoardApi.moderation(ctx) as BoardResult.Ok).value.second.single { it.themeId == "meu-denun" }
        assertEquals("personal_data", rep.category)
        assertEquals("tem meus dados", rep.reason)
        assertTrue(ThemeBoardApi.moderate(ctx, "themes", "meu-denun", "hide"))
        // The lower-case query "denunciado" matches the title "Meu Denunciado". After hide, not
        // even the Populares sort lists it.
        assertTrue((ThemeBoardApi.list(0, ThemeBoardApi.Sort.POPULAR, "denunciado") as BoardResult.Ok).value.isEmpty())
    }

    @Test
    fun packageFailingSpecChecksIsRefusedWithItsMessage() {
        signIn("fabi@example.com")
        publishRefused(ctx, "meu-ruim", "Ruim")
        // mine() lists the owner's own theme even though it was never approved.
        val t = (ThemeBoardApi.mine(ctx) as BoardResult.Ok).value.single { it.id == "meu-ruim" }
        val r = runBlocking { ThemeBoardApi.download(ctx, t) }
        // The download fails with theme.json's palette.dark message, and nothing is added to the
        // library.
        assertEquals(BoardResult.Fail("palette.dark deve ser true ou false."), r)
        assertNull(ThemeLibrary.get("meu-ruim"))
    }
}
