package com.example.materialkeyboard.compose

import android.app.Activity
import android.view.View
import com.example.materialkeyboard.Prefs
import com.example.materialkeyboard.tr
import com.example.materialkeyboard.updates.AppUpdate
import com.example.materialkeyboard.updates.UpdateResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsHostTest {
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
        nav = view.tag as SettingsNav
        p = PageScene(act) { SettingsRoot(act, prefs, nav) }
    }

    @After fun tearDown() = p.close()

    @Test fun homeShowsAndNavCardOpensItsPage() {
        // A first start opens on the welcome wizard, above the home.
        assertNotNull(p.node(tr("Falta pouco para usar")))
        p.tap(tr("Terminar configuração"))
        assertTrue(prefs.onboarded)
        assertNotNull(p.node(tr("Ativar o teclado")))
        p.tap(tr("Emojis"))
        assertEquals("emoji", nav.stack.last())
        assertNotNull(p.node(tr("Emoji ao lado do espaço")))
        // The activity's Back goes through the view's stack, and passes once at the home.
        assertTrue(composeSettingsBack(view))
        p.frames()
        assertNotNull(p.node(tr("Ativar o teclado")))
        assertFalse(composeSettingsBack(view))
    }

    /** Needs the stand-in servers (stubs/server/run.sh start): the feed names a newer version. */
    @Test fun updatesPageChecksAndShowsTheNewVersion() {
        val feed = "https://zboard-api.example/api/get-config"
        val before = runCatching { java.net.URL(feed).readText() }.getOrNull()
        assumeTrue("stand-in servers not running", before != null)
        put(feed, "{\"config_version\":7,\"update\":{\"version_code\":99,\"version_name\":\"9.9.9\"," +
            "\"release_notes\":\"- Novo\",\"apk_url\":\"/apk/zboard.apk\",\"apk_size_bytes\":10}}")
        try {
            nav.go("about"); p.frames()
            p.tap(tr("Verificar atualizações"))
            assertEquals("updates", nav.stack.last())
            // The check runs on the IO dispatcher; wait for the page to leave the loading state.
            val end = System.currentTimeMillis() + 20_000
            while (p.node(tr("Verificando atualizações…")) != null && System.currentTimeMillis() < end) { Thread.sleep(50); p.frames(2) }
            assertNotNull(p.node(tr("Nova versão disponível")))
            assertNotNull(p.node("v9.9.9"))
        } finally {
            put(feed, before!!)
        }
    }

    private fun put(url: String, body: String) =
        (java.net.URL(url).openConnection() as java.net.HttpURLConnection).run {
            requestMethod = "PUT"; doOutput = true
            outputStream.use { it.write(body.toByteArray()) }
            responseCode
        }

    @Test fun updateCheckResultsMapToThePageStates() {
        val u = AppUpdate(99, "9.9.9", "- Novo", "https://zboard-api.example/a.apk", 10, "", false, "2026-01-01T00:00:00Z")
        assertEquals(u, (upState(UpdateResult.Ok(u)) as UpState.Available).u)
        assertEquals(UpState.UpToDate, upState(UpdateResult.Ok(null)))
        assertEquals(UpState.NotConfigured, upState(UpdateResult.NotConfigured))
        assertEquals("x", (upState(UpdateResult.Fail("x")) as UpState.Failed).msg)
    }
}
