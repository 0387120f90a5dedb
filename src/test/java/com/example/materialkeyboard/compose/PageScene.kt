package com.example.materialkeyboard.compose

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Dispatchers
import org.robolectric.shadows.ShadowLooper

/** Renders a page as MkComposeView does (an ImageComposeScene with LocalContext) and taps it by text. */
class PageScene(private val act: Activity, content: @Composable () -> Unit) {
    private var time = 0L
    // Coroutines resume on the main looper, as in MkComposeView, not on the thread a withContext left them on.
    val scene = ImageComposeScene(1080, 4000, Density(2.5f), coroutineContext = Dispatchers.Main) {
        CompositionLocalProvider(LocalContext provides act) { MkTheme { content() } }
    }

    init { frames() }

    fun close() = scene.close()

    /** A few frames, with the main looper run between them so Prefs listeners fire. */
    fun frames(n: Int = 30) = repeat(n) {
        ShadowLooper.idleMainLooper(); time += 16_000_000L; scene.render(time).close()
    }

    fun nodes(): List<SemanticsNode> = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }

    fun node(text: String): SemanticsNode? = nodes().firstOrNull { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
    }

    fun press(at: Offset, to: Offset = at) {
        scene.sendPointerEvent(PointerEventType.Press, at); frames(3)
        if (to != at) { scene.sendPointerEvent(PointerEventType.Move, to); frames(3) }
        scene.sendPointerEvent(PointerEventType.Release, to); frames()
    }

    fun tap(text: String) = press(node(text)!!.boundsInRoot.center)
}
