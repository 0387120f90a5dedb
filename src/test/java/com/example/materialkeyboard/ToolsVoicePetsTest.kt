/*
 * Exercises tools, voice input and pets through the full keyboard service wrapped by Host, acting
 * as a user would with keys, cards and chips. Before each test all preferences are reset and tap
 * splash is switched off. After each test any floating card is closed and the running
 * KeyboardService is finished and destroyed, so every test starts from a fresh service. The
 * helpers all and click search view trees by type and by exact text. Results are read from the
 * app's field, from the card or from stored settings.
 */
package com.example.materialkeyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.example.materialkeyboard.compose.PageHost
import com.example.materialkeyboard.compose.PageScene
import com.example.materialkeyboard.compose.PetsSection
import com.example.materialkeyboard.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/** Tools, voice and pets, used through the keyboard service on a focused field as a user would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ToolsVoicePetsTest {
    /**
     * A getter, so the current application is looked up on every use.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var h: Host

    @Before fun start() {
        Prefs.get(app).resetAll()
        Effects6000Catalog.setTapSplashEnabled(app, false)
    }

    @After fun stop() {
        FloatingDialogHelper.dismissDialog(null as android.inputmethodservice.InputMethodService?)
        KeyboardService.getInstance()?.let { it.onFinishInput(); it.onDestroy() }
    }

    private fun card(): View = FloatingDialogHelper.pendingCardContent!!

    /**
     * Collects every view of the given type, parent before children, into one shared list;
     * type.cast gives a checked cast.
     */
    private fun <T : View> all(v: View, type: Class<T>, out: MutableList<T> = ArrayList()): List<T> {
        if (type.isInstance(v)) out.add(type.cast(v)!!)
        if (v is ViewGroup) for (i in 0 until v.childCount) all(v.getChildAt(i), type, out)
        return out
    }

    private fun click(root: View, text: String) {
        // Matches the whole text exactly, unlike ToolsTestIme.find, and first throws when no such
        // view exists.
        all(root, TextView::class.java).first { it.text.toString() == text }.performClick()
        h.idle(0)
    }

    private fun copy(text: String) =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("t", text))

    @Test fun tappedKaomojiGoesToTheAppsField() {
        h = Host(false)
        ToolsMenuHelper.executeTool(h.svc, "stiker")
        h.idle(0)
        // With the card open, typed keys go into its search field rather than the app's; the check
        // lowercases because the field may capitalise the first letter.
        h.type("kucing")
        val search = all(card(), EditText::class.java).first()
        assertEquals("kucing", search.text.toString().lowercase())
        val face = KaomojiMegaBank.search("kucing")[0]
        click(card(), face)
        assertEquals(face, h.text())
        // Tapping a face both commits it to the app's field and closes the card.
        assertFalse(FloatingDialogHelper.isDialogOpen())
    }

    @Test fun longPressOnPasteCleansTheLink() {
        // Copied in another app, before the keyboard shows (a copy while it shows puts a pill over the bar).
        copy("https://contoh.id/baca?id=7&utm_source=wa&fbclid=XyZ")
        h = Host(false)
        // The paste button is located by its bar title, and the long press pastes the clipboard
        // link.
        Host.withText(h.input, ToolbarArrangeHelper.getBarTitle("paste"))!!.performLongClick()
        h.idle(0)
        // The tracking parameters utm_source and fbclid are stripped while the id parameter is
        // kept.
        assertEquals("https://contoh.id/baca?id=7", h.text())
    }

    @Test fun incognitoFieldIsNeitherLearntNorRecorded() {
        h = Host(false)
        // The flag is set before start, so the service sees it on its first onStartInput.
        h.field.imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        h.start()
        h.type("blorpy zintak ")
        // Waiting on the worker and then idling for a second gives any deferred learning or
        // history snapshot time to run before the checks.
        PerformanceOptimizer.getBgExecutor().submit { }.get()
        h.idle(1000)
        assertFalse(app.getSharedPreferences("learned_words", Context.MODE_PRIVATE).contains("blorpy"))
        // Every recorded history snapshot is checked, not just the latest one.
        for (i in 0 until TextHistoryManager.getTotalSnapshots()) assertFalse(TextHistoryManager.getSnapshotAt(i).contains("blorpy"))
    }

    @Test fun pasteInAnAntiPeepPasswordFieldArrivesAsCopied() {
        AntiPeepScrambler.setEnabled(app, true)
        h = Host(false)
        h.field.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        h.start()
        copy("2024")
        h.svc.openClipboard()
        h.chip("2024", 0f)
        // Pasting a copied PIN is not scrambled: the field gets exactly the copied digits.
        assertEquals("2024", h.text())
        h.svc.hidePanel()
        // A scrambled digit key still commits the digit it shows.
        h.tap("?123")
        h.tap("7")
        // The digit key adds its shown digit after the pasted text.
        assertEquals("20247", h.text())
    }

    @Test fun capitalsInACardsFieldFollowThatField() {
        h = Host(false)
        QuickProfileAutoFillHelper.showProfileSettingsDialog(h.svc)
        h.idle(0)
        h.type("Budi Santoso")
        // Typed text lands in the card's field with the case it was typed in, and the app's field
        // stays empty.
        assertEquals("Budi Santoso", all(card(), EditText::class.java).first().text.toString())
        assertEquals("", h.text())
    }

    @Test fun whisperKeyIsTypedByTheKeys() {
        h = Host(false)
        VoiceRecognitionHelper.startVoiceTyping(h.svc)
        h.idle(0)
        // The gear beside the panel's title opens the engine settings.
        val header = Host.withText(h.input, "\uD83C\uDF99 Input Suara")!!.parent as ViewGroup
        // The settings gear is taken as the header's third child, so this depends on the header's
        // layout order.
        header.getChildAt(2).performClick()
        h.idle(0)
        // The keys stay visible under the settings card so they can type into it.
        assertTrue(h.key("q").isShown)
        // Clicking the key field focuses it, so the keys typed next go there.
        all(card(), EditText::class.java).first { it.hint?.toString() == "API Key" }.performClick()
        h.type("gsk")
        click(card(), "\u2713 Simpan")
        assertEquals("gsk", InAppVoiceEngine.getWhisperKey(app))
    }

    @Test fun petSwitchedOnShowsOnTheNextShowing() {
        // Pets ask for frames for as long as they are shown; the host draws none, so idling would never end.
        ShadowChoreographer.setPaused(true)
        h = Host(false)
        // Composes the pets page of the settings and flips its switch; close runs in finally so
        // the scene is released even if the tap fails.
        val page = PageScene(h.activity) { PageHost(Prefs.get(app)) { PetsSection() } }
        try { page.tap(tr("Mostrar no teclado")) } finally { page.close() }
        // The pet setting is read when the keyboard shows, so start comes after the switch is
        // flipped.
        h.start()
        // pets is a private field of FxOverlay, read by reflection; exactly one pet must be
        // running after the switch.
        val pets = FxOverlay::class.java.getDeclaredField("pets").apply { isAccessible = true }.get(h.svc.fx) as List<*>
        assertEquals(1, pets.size)
    }
}
