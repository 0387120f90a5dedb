/*
 * Tests the clipboard, emoji and extra-row panels by driving KeyboardService directly on an
 * EditText that is never attached to a window. Setup resets the clipboard store singleton, creates
 * the service and its input view, and starts input through a reflective call. Each panel is
 * measured and laid out by hand; its semantics tree is read through the private scene field, and
 * nodes are tapped with down and up touch events at their bounds' centre. The looper is idled
 * after each step, so posted work and recomposition finish before the assertions.
 */
package com.example.materialkeyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The keyboard's panels, driven through KeyboardService on a focused EditText. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PanelsTest {
    private lateinit var ctl: ServiceController<KeyboardService>
    private lateinit var svc: KeyboardService
    private lateinit var field: EditText

    @Before
    fun start() {
        // The store is a process singleton; each test starts from an empty one.
        ClipboardStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ctl = Robolectric.buildService(KeyboardService::class.java).create()
        svc = ctl.get()
        // setInputView gives the service the view its panels attach to.
        svc.setInputView(svc.onCreateInputView())
        field = EditText(RuntimeEnvironment.getApplication())
        val info = EditorInfo()
        val ic = field.onCreateInputConnection(info)
        // What the system does when the field takes focus: the service starts input on it.
        InputMethodService::class.java.getDeclaredMethod("doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(svc, ic, info, false)
    }

    @After
    fun stop() { ctl.destroy() }

    @Test
    fun pastesTheOlderOfTwoCopiedTexts() {
        copy("primeiro texto")
        copy("segundo texto")
        val panel = open { svc.openClipboard() }
        // The older of the two copies is tapped and must be committed on its own.
        tap(panel, node(panel, "primeiro texto"))
        assertEquals("primeiro texto", field.text.toString())
    }

    @Test
    fun clearKeepsThePinnedItem() {
        copy("fica")
        copy("sai um")
        copy("sai dois")
        val panel = open { svc.openClipboard() }
        // rowButton picks the pin button on the row of "fica", since each row has its own pin
        // button.
        tap(panel, rowButton(panel, "fica", tr("Pin item")))
        // The store tells the panel, and the row redraws with the pin mark.
        node(panel, "📍 fica")
        tap(panel, node(panel, tr("Apagar tudo")))
        // After clearing, only the pinned text entry may remain in the store.
        assertEquals(listOf(ClipboardStore.Entry.Text("fica")), ClipboardStore.get(svc).all())
    }

    @Test
    fun historyKeepsTheNewestFifty() {
        // 51 copies run from "texto 0" to "texto 50"; with room for 50, "texto 0" is dropped and
        // "texto 1" is the oldest, last in the list.
        repeat(51) { copy("texto $it") }
        val all = ClipboardStore.get(svc).all()
        assertEquals(50, all.size)
        assertEquals(ClipboardStore.Entry.Text("texto 1"), all.last())
    }

    @Test
    fun clearDeletesAnUnpinnedImagesFile() {
        val src = java.io.File(svc.cacheDir, "shot.png")
        val bmp = android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888)
        java.io.FileOutputStream(src).use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        ClipboardUpgradeHelper.addMediaFileToStore(svc, src, "png", false)
        val store = ClipboardStore.get(svc)
        // The entry's own path is read back from the store, and that file is the one that must
        // vanish.
        val file = java.io.File((store.all().first() as ClipboardStore.Entry.Image).path)
        store.clear()
        // The store deletes files on its own IO thread.
        val until = System.currentTimeMillis() + 5000
        // Polls every 20 ms for up to 5 s while the file still exists.
        while (file.exists() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals(false, file.exists())
    }

    @Test
    fun emojiTapCommitsAndComesFirstInRecents() {
        val panel = open { svc.openEmoji() }
        tap(panel, node(panel, "🐶"))
        tap(panel, node(panel, "🐱"))
        assertEquals("🐱", field.text.toString())
        // The most recent emoji tapped must lead EmojiRecents.
        assertEquals("🐱", EmojiRecents.all().first())
    }

    @Test
    fun extraRowFromTheBarSelectsAllAndCuts() {
        field.setText("cortar isto")
        val row = openExtraRow()
        // "Tudo" selects all the text, and "Cortar" then cuts it to the system clipboard.
        tap(row, node(row, tr("Tudo")))
        tap(row, node(row, tr("Cortar")))
        assertEquals("", field.text.toString())
        val cm = svc.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("cortar isto", cm.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun extraRowsSecondPageOpensTheCalculator() {
        val row = openExtraRow()
        // A leftward drag past a fifth of the width shows the second page (the Extra*Action tools).
        val t = SystemClock.uptimeMillis()
        // The drag starts at x = 650 in a 720-wide row; ten moves of 55 px reach 100, a 550 px
        // drag well past 720 / 5 = 144 px.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 650f, 50f, 0))
        for (k in 1..10) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 16L, MotionEvent.ACTION_MOVE, 650f - k * 55f, 50f, 0))
            // Idling 16 ms per move spaces the events like frames, so the drag is seen step by
            // step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100f, 50f, 0))
        idle()
        // Clearing pendingCardContent first means a non-null value afterwards comes from the
        // calculator tap.
        FloatingDialogHelper.pendingCardContent = null
        tap(row, node(row, "Kalkulator"))
        assertNotNull(FloatingDialogHelper.pendingCardContent)
    }

    @Test
    fun sharedTextShowsInTheClipboardPanel() {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "texto partilhado")
        // VoiceInputActivity receives the shared text, and the clipboard panel must then list it;
        // node throws if it is absent.
        Robolectric.buildActivity(VoiceInputActivity::class.java, send).setup()
        val panel = open { svc.openClipboard() }
        node(panel, "texto partilhado")
    }

    // ── helpers ──

    /** Taps the bar's "extra" button and lays out the row it puts above the keys. */
    private fun openExtraRow(): View {
        barItem(svc.bar!!, "Baris Ekstra")!!.performClick()
        val root = svc.rootView!!
        // The extra row is the child just before svc.host in the root view; it is laid out at
        // 720×120.
        return root.getChildAt(root.indexOfChild(svc.host) - 1).also { layout(it, 720, 120) }
    }

    /** The bar button described as [desc]. */
    private fun barItem(v: View, desc: String): View? {
        if (v.contentDescription == desc) return v
        // Depth-first search that returns the first view whose description matches.
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) barItem(v.getChildAt(i), desc)?.let { return it }
        return null
    }

    private fun copy(t: String) {
        val cm = svc.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("t", t))
        // Idling lets the service see the clip change before the next step.
        idle()
    }

    /** Runs [show], then lays out the panel the service put over its keys. */
    private fun open(show: () -> Unit): View {
        show()
        val host = svc.host!!
        // The newest panel is the host's last child, drawn above the keys.
        val panel = host.getChildAt(host.childCount - 1)
        layout(panel, 720, 1000)
        return panel
    }

    private fun layout(v: View, w: Int, h: Int) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, w, h)
        idle()
    }

    private fun idle() {
        // Ten idles of 50 ms run 500 ms of main-looper time.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    }

    private fun scene(v: View): ImageComposeScene =
        AbstractComposeView::class.java.getDeclaredField("scene").apply { isAccessible = true }.get(v) as ImageComposeScene

    private fun nodes(v: View): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out.add(n); n.children.forEach { walk(it) } }
        // Unmerged roots are walked, so nested texts and buttons appear as separate nodes.
        scene(v).semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode) }
        return out
    }

    private fun label(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    private fun node(v: View, text: String): SemanticsNode =
        nodes(v).first { label(it).contains(text) }

    /** The [desc] button on the same row as the text [text]. */
    private fun rowButton(v: View, text: String, desc: String): SemanticsNode {
        val row = node(v, text).boundsInRoot
        // A node counts as on the row when its centre's y lies between the row's top and bottom.
        return nodes(v).first { label(it).contains(desc) && it.boundsInRoot.center.y in row.top..row.bottom }
    }

    private fun tap(v: View, n: SemanticsNode) {
        val c = n.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        // Down and up 30 ms apart make a short tap rather than a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, c.x, c.y, 0))
        idle()
    }
}
