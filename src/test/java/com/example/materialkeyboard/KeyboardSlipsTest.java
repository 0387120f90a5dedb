/*
 * Covers several keyboard behaviours on a Host harness with a fixed 411×891 dp xxhdpi screen: the
 * second symbols page, leaving keycap edit mode, the bar's starting side, distinct toolbar icon
 * shapes, and loading of a sound pack's samples. Before each test all preferences are reset and
 * the tap splash is turned off. After each test the running service is finished and destroyed, so
 * the next Host starts a fresh one.
 */
package com.example.materialkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.example.materialkeyboard.host.Host;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Symbols page 2, keycap edit mode's end, bar side, toolbar icons, key sound samples. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class KeyboardSlipsTest {
    Prefs prefs;

    @Before
    public void clean() {
        prefs = Prefs.Companion.get(RuntimeEnvironment.getApplication());
        prefs.resetAll();
        Effects6000Catalog.setTapSplashEnabled(RuntimeEnvironment.getApplication(), false);
    }

    @After
    public void stop() {
        KeyboardService s = KeyboardService.getInstance();
        // getInstance is null when no service is running, so teardown skips it.
        if (s != null) { s.onFinishInput(); s.onDestroy(); }
    }

    @Test
    public void secondSymbolsPageTypesEqualsPercentAndAngles() throws Exception {
        Host h = new Host(false);
        h.type("12*3");
        h.tap("?123");
        h.tap("1/2");
        h.tap("=");
        // Long-pressing % and choosing ‰ types the alternate character, so % never appears in the
        // text.
        h.longPress("%", "‰");
        h.tap("<");
        h.tap("2/2");
        h.tap("@");
        // The typed text is "12*3", then "=", "‰" and "<" from page 1/2, then "@" after switching
        // to page 2/2.
        assertEquals("12*3=‰<@", h.text());
    }

    @Test
    public void arrangePanelsDoneEndsKeycapEditMode() throws Exception {
        prefs.putString("language", "en");
        Host h = new Host(false);
        h.step("tool:keycaps");
        h.swap("Q", "W");
        h.step("bar:" + ToolbarArrangeHelper.getBarTitle("position"));
        h.step("tap:Concluir");
        // After Done, taps type letters again instead of being taken by edit mode, giving "We".
        h.tap("W");
        h.tap("e");
        assertEquals("We", h.text());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void barSideRightOnTheBarPageStartsTheToolbarAtItsEnd() throws Exception {
        prefs.putString("language", "en");
        prefs.setOnboarded(true);
        Host h = new Host(false);
        // The path goes through Keyboard and Icon bar to pick "Starts on the right"; the three
        // backs close the settings pages and return to the keyboard.
        for (String s : "settings;tap:Keyboard;tap:Icon bar;tap:Starts on the right;back;back;back".split(";")) h.step(s);
        // A positive scrollX means the toolbar opened scrolled towards its end.
        assertTrue(h.svc.getToolbar().getScrollX() > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void toolbarIconsDifferInShape() {
        Host h = new Host(false);
        Set<Integer> masks = new HashSet<>();
        int n = 0;
        for (ImageView v : icons(h.svc.getToolbar(), new java.util.ArrayList<>())) {
            // The bar tints every icon one colour, so only the alpha (shape and word) tells them apart.
            Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
            int[] px = new int[b.getWidth() * b.getHeight()];
            b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            // Shifting by 24 without sign keeps only the alpha byte of each ARGB pixel.
            for (int i = 0; i < px.length; i++) px[i] >>>= 24;
            // One hash per icon: if the set size equals the icon count, no two icons share an
            // alpha mask, barring hash collisions.
            masks.add(Arrays.hashCode(px));
            n++;
        }
        // Every entry in the toolbar list must yield exactly one ImageView.
        assertEquals(ToolbarArrangeHelper.getToolbarList(h.svc).size(), n);
        assertEquals(n, masks.size());
    }

    /**
     * Collects every ImageView under v depth-first into out and returns out.
     */
    private static java.util.List<ImageView> icons(View v, java.util.List<ImageView> out) {
        if (v instanceof ImageView) out.add((ImageView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) icons(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test
    public void keyTapWithSoundOnHasItsPacksSample() throws Exception {
        // Picks the last sound pack by index.
        int last = SoundBank.Companion.getNAMES().size() - 1;
        prefs.putBool("sound", true);
        prefs.putInt("soundType", last);
        Host h = new Host(false);
        h.tap("a");
        // Samples load off the main thread, so the sleep gives the load time before ids is read.
        Thread.sleep(500);
        Field bank = KeyboardService.class.getDeclaredField("bank");
        bank.setAccessible(true);
        Field ids = SoundBank.class.getDeclaredField("ids");
        ids.setAccessible(true);
        // ids is keyed "pack/key", for example the last pack's index followed by "/a".
        assertTrue(((Map<?, ?>) ids.get(bank.get(h.svc))).containsKey(last + "/a"));
    }
}
