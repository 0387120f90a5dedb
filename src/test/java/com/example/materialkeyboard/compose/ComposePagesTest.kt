/*
 * Renders single settings pages in a PageScene on a bare activity and checks that their controls
 * write the prefs the keyboard reads. Each test keeps its scene in page, so tearDown can close it
 * even when an assertion fails early.
 */
package com.example.materialkeyboard.compose

import android.app.Activity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.materialkeyboard.Palette
import com.example.materialkeyboard.Prefs
import com.example.materialkeyboard.tr
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComposePagesTest {
    private lateinit var act: Activity
    private lateinit var prefs: Prefs
    private var page: PageScene? = null

    @Before fun setUp() {
        act = Robolectric.buildActivity(Activity::class.java).setup().get()
        prefs = Prefs.get(act)
    }

    @After fun tearDown() { page?.close() }

    @Test fun switchAndSliderChangeThePrefsTheKeyboardReads() {
        val p = PageScene(act) { PreviewScreen(prefs) }.also { page = it }
        assertTrue(prefs.previewAnim)
        p.tap(tr("Animar o popup"))
        assertFalse(prefs.previewAnim)
        // The popup-size slider, dragged to its right end, picks the top of its 70..160 range.
        val b = p.nodes().first { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null }.boundsInRoot
        // Presses at the slider's centre and drags to 2 px inside its right edge; a value above
        // 150 shows it reached the top of the range.
        p.press(b.center, Offset(b.right - 2f, b.center.y))
        assertTrue(prefs.previewSize > 150)
    }

    @Test fun pickingAPresetChangesTheKeyboardPalette() {
        val p = PageScene(act) { ThemeScreen(prefs) }.also { page = it }
        // Only clickable nodes between these two headings count, which keeps other clickable rows
        // out of the swatch search.
        val top = p.node(tr("Temas prontos"))!!.boundsInRoot.bottom
        val bottom = p.node(tr("Formato"))!!.boundsInRoot.top
        // The first round swatch under "Temas prontos" is the first preset.
        val dot = p.nodes().first { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null &&
                n.boundsInRoot.top > top && n.boundsInRoot.bottom < bottom
        }
        p.press(dot.boundsInRoot.center)
        // Presets count from 1 in prefs, so the first swatch stores 1 and maps to PRESETS[0].
        assertEquals(1, prefs.preset)
        val pal = Palette.build(act, prefs)
        val first = Palette.PRESETS[0]
        assertEquals(first.surface.toInt(), pal.surface)
        assertEquals(first.accent.toInt(), pal.keyAccent)
    }

    @Test fun demoPageStacksItsRowsInsteadOfDrawingThemOverEachOther() {
        val p = PageScene(act) { MkDemoPanel(onBack = {}) }.also { page = it }
        val buttons = p.node(tr("Preenchido"))!!.boundsInRoot
        val toggles = p.node(tr("Negrito"))!!.boundsInRoot
        // The toggles row must start at or below the bottom edge of the buttons row; overlapping
        // rows would fail this check.
        assertTrue(toggles.top >= buttons.bottom)
    }
}
