/*
 * Runs KeyboardService under Robolectric on a fixed xxhdpi phone screen and drives it through Host
 * by tapping, long-pressing, dragging and typing on its key views. Each test then checks the text
 * that reached the host's field, what Prefs saved, or which views are shown. Every test starts
 * from reset preferences with the tap splash off and ends by finishing input on, then destroying,
 * whatever service instance is running. Settings a test needs, such as language, autocorrect or
 * space-slide mode, are written to Prefs before its Host is built.
 */
package com.example.materialkeyboard.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.example.materialkeyboard.KeyboardService;
import com.example.materialkeyboard.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class KeyboardServiceTest {
    Prefs prefs;

    @Before
    public void clean() {
        prefs = Prefs.Companion.get(RuntimeEnvironment.getApplication());
        prefs.resetAll();
        // Tap sparks live in static state across tests and would keep the frame loop going.
        com.example.materialkeyboard.Effects6000Catalog.setTapSplashEnabled(RuntimeEnvironment.getApplication(), false);
    }

    @org.junit.After
    public void stop() {
        KeyboardService s = KeyboardService.getInstance();
        // getInstance() is null when the test never got a service running, so teardown only
        // touches an instance that exists.
        if (s != null) { s.onFinishInput(); s.onDestroy(); }
    }

    @Test
    public void startsAndShowsItsKeys() {
        Host h = new Host(false);
        assertSame(h.svc, KeyboardService.getInstance());
        assertTrue(h.key("q").isShown());
        // At least four child views; keycapSwapIsSaved reads child 0 as the top row of KeyViews.
        assertTrue(h.svc.getKeysContainer().getChildCount() >= 4);
        assertSame(h.svc.getRootView().getParent(), h.input);
    }

    @Test
    public void typesByTappingKeys() {
        Host h = new Host(false);
        h.type("Hello world");
        assertEquals("Hello world", h.text());
    }

    @Test
    public void deleteRemovesOneCharAndRepeatsWhileHeld() throws Exception {
        Host h = new Host(false);
        h.type("Hello world");
        h.tap("⌫");
        assertEquals("Hello worl", h.text());
        h.longPress("⌫", null);
        // One delete leaves "Hello worl", which is 10 chars, so holding must remove at least three
        // more to get below 8. The null alternate means the key is only held, with nothing picked.
        assertTrue(h.text().length() < 8);
    }

    @Test
    public void enterSendsTheFieldsAction() {
        Host h = new Host(true);
        int[] got = {-1};
        h.field.setOnEditorActionListener((v, id, e) -> { got[0] = id; return true; });
        h.type("hi");
        h.tap("↵");
        assertEquals(EditorInfo.IME_ACTION_SEND, got[0]);
        assertEquals("hi", h.text().toLowerCase());
    }

    @Test
    public void shiftOnceAndCapsLock() {
        Host h = new Host(false);
        // Keys are found by the label they show. The empty field starts capitalised, so the first
        // key reads A, and after one letter the labels are lower case again: A b ⇧ C d ⇧⇧ E F
        // gives AbCdEF.
        h.tap("A");          // capital at the start of the field
        h.tap("b");
        h.tap("⇧");
        h.tap("C");
        h.tap("d");          // shift lasted one letter
        h.tap("⇧");
        h.tap("⇧");          // double tap: caps lock
        h.tap("E");
        h.tap("F");
        assertEquals("AbCdEF", h.text());
    }

    @Test
    public void longPressGivesAnAlternate() throws Exception {
        Host h = new Host(false);
        h.type("caf");
        h.longPress("e", "é");
        assertEquals("café", h.text());
    }

    @Test
    public void symbolsPageTypesDigits() {
        Host h = new Host(false);
        h.tap("?123");
        h.tap("7");
        h.tap("ABC");
        assertEquals("7", h.text());
        assertNotNull(Host.find(h.input, "q"));
    }

    @Test
    public void languageKeySwitchesLayout() {
        prefs.putString("langList", "en,es");
        prefs.putString("language", "en");
        Host h = new Host(false);
        // Ñ is on no English key. With langList "en,es", one 🌐 tap moves to es, whose layout has
        // it.
        assertTrue(Host.find(h.input, "Ñ") == null);
        h.tap("🌐");
        assertEquals("es", prefs.getLanguage());
        h.tap("Ñ");
        assertEquals("Ñ", h.text());
    }

    @Test
    public void keycapSwapIsSaved() {
        prefs.putString("language", "en");
        Host h = new Host(false);
        h.svc.setKeycapMode(true);
        h.swap("Q", "W");
        // Rows are saved as one comma-joined string per layout. After swapping, w leads the first
        // row, and the rebuilt top row shows W first.
        assertEquals("wqertyuiop,asdfghjkl,zxcvbnm", prefs.keyRows("qwerty"));
        ViewGroup top = (ViewGroup) h.svc.getKeysContainer().getChildAt(0);
        assertEquals("W", ((com.example.materialkeyboard.KeyView) top.getChildAt(0)).getLabel());
    }

    @Test
    public void wordsAreOfferedAndSlipsCorrected() throws Exception {
        prefs.putString("language", "en");
        prefs.putBool("autoCorrectV2", true);
        Host h = new Host(false);
        h.type("hel");
        // Let the cursor-chip sample each commit starts in the background land, then render.
        com.example.materialkeyboard.PerformanceOptimizer.getBgExecutor().submit(() -> { }).get();
        h.idle(0);
        View pill = Host.withText(h.input, "hello");
        assertNotNull("no candidate pill for hel", pill);
        pill.performClick();
        h.idle(0);
        // Picking a pill commits the word followed by a space. The typo "wprld" is then replaced
        // by "world" when its space is typed.
        assertEquals("hello ", h.text());
        h.type("wprld ");
        assertEquals("hello world ", h.text());
    }

    @Test
    public void vietnameseComposesTelex() {
        prefs.putString("language", "vi");
        Host h = new Host(false);
        // Telex composes as typed: "ee" gives ê and "j" adds the dot-below tone, so "vieetj"
        // becomes "việt".
        h.type("vieetj ");
        assertEquals("việt ", h.text());
    }

    @Test
    public void spaceSlideMovesTheCursorAndInCursorModeShowsATrackpad() throws Exception {
        prefs.putInt("spaceSlide", Prefs.SPACE_SLIDE_GBOARD);
        Host h = new Host(false);
        StringBuilder moves = new StringBuilder();
        h.field.setOnKeyListener((v, code, e) -> {
            if (e.getAction() == KeyEvent.ACTION_DOWN) moves.append(code == KeyEvent.KEYCODE_DPAD_LEFT ? "L" : code == KeyEvent.KEYCODE_DPAD_RIGHT ? "R" : "?");
            return true;
        });
        // At xxhdpi, 12 dp is 36 px, so a 40 px slide crosses one whole step and sends a single
        // left key.
        h.drag(h.key(""), -40, 0);           // 12 dp (36 px) a step
        assertEquals("L", moves.toString());
        assertTrue(h.key("q").isShown());
        prefs.putInt("spaceSlide", Prefs.SPACE_SLIDE_CURSOR);
        h.drag(h.key(""), 80, 0);
        View pad = (View) Host.get(h.svc, "panel");
        assertTrue(pad.isShown() && !h.key("q").isShown());
        h.drag(pad, -40, 0);
        // After "L", the 80 px cursor-mode slide crosses two 36 px steps, giving "RR", and the 40
        // px leftward drag on the pad gives one "L".
        assertEquals("LRRL", moves.toString());
        h.drag(pad, 0, -200);                // a vertical swipe goes back to the keys
        assertTrue(h.key("q").isShown());
    }
}
