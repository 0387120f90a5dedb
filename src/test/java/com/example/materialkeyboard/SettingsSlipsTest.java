/*
 * Walks the classic settings pages and checks two things: that each control stores its value under
 * the key and in the form the keyboard reads, and that pages start from the keyboard's current
 * values. Setup clears the Prefs singleton, turns on the classic layout and opens the home page.
 * find locates a view by its text, optionally climbing to the nearest ancestor that also shows a
 * second text. tap clicks the nearest clickable ancestor and idles the main looper. The remaining
 * helpers are depth-first searches used to reach the control inside a card.
 */
package com.example.materialkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings written on the classic pages reach the keyboard under the name and value it reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSlipsTest {

    private Context ctx;
    /**
     * Rebuilt in setUp for each test. The languages test replaces it with an activity opened on a
     * route.
     */
    private SettingsActivity a;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Cleared so Prefs is rebuilt for this test's application, since both the settings pages
        // and the getters use it.
        Field inst = Prefs.class.getDeclaredField("inst");
        inst.setAccessible(true);
        inst.set(null, null);
        AppUiStyleManager.setClassicLayout(ctx, true);
        a = Robolectric.buildActivity(SettingsActivity.class, new Intent(ctx, SettingsActivity.class)).setup().get();
    }

    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The view showing this text, or the nearest view above it holding `near`. */
    private View find(String text, String near) {
        View v = findText(a.findViewById(android.R.id.content), text);
        assertNotNull("no view shows \"" + text + "\"", v);
        while (near != null && findText(v, near) == null) v = (View) v.getParent();
        return near != null ? findText(v, near) : v;
    }

    private void tap(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(String text) { tap(find(text, null)); }

    @Test
    public void soundProfileChipPicksThePackTheKeyboardPlays() {
        tap("Vibration & sound");
        // Picks the last name the sound bank lists.
        String last = SoundBank.Companion.getNAMES().get(SoundBank.Companion.getNAMES().size() - 1);
        tap(last);
        // The stored type is mapped back to its label, which must equal the chip's text.
        assertEquals(last, SoundBank.Companion.label(Prefs.Companion.get(ctx).getSoundType()));
    }

    @Test
    public void toolbarPageMovesTheOrderTheKeyboardShows() {
        // The keyboard's order (barItems, as the Compose page's reset writes it) differs from the
        // older zboard_prefs copy.
        ctx.getSharedPreferences("keyboard_prefs", 0).edit().putString("barItems", "emoji,clip,translate,settings,position").commit();
        ctx.getSharedPreferences("zboard_prefs", 0).edit().putString("custom_toolbar_order", "undo,redo,calc")
                .putBoolean("migrated_undo_redo_v2", true).commit();
        tap("Toolbar");
        // ▼ on the emoji row moves emoji one place down, so emoji,clip,… becomes clip,emoji,… with
        // the rest unchanged. The list starts from barItems, not the zboard_prefs order.
        tap(find(ToolbarArrangeHelper.getBarTitle("emoji"), "▼"));
        assertEquals(Arrays.asList("clip", "emoji", "translate", "settings", "position"), ToolbarArrangeHelper.getToolbarList(ctx));
    }

    @Test
    public void themeEditorSavesTheNameTypedBeforeATabSwitch() {
        tap("Theme editor");
        ((android.widget.EditText) a.findViewById(android.R.id.content).findViewWithTag("name_field")).setText("Tema Malam");
        // Switching to the Keys tab before saving checks that the typed name survives the tab
        // change.
        tap("Keys");
        tap("Save and apply");
        assertEquals("Tema Malam", ctx.getSharedPreferences("zboard_liquid_glass", 0).getString("theme_name", null));
    }

    /** Sets the slider of the card titled `title` so that it shows `shown`. */
    private void slide(String title, String shown, int progress) {
        View card = find(title, null);
        while (findSeekBar(card) == null) card = (View) card.getParent();
        findSeekBar(card).setProgress(progress);
        shadowOf(Looper.getMainLooper()).idle();
        // The label check confirms the card mapped the progress to the expected percentage.
        assertNotNull(findText(card, shown));
    }

    @Test
    public void advancedSlidersSetTheSpeedsTheKeyboardUses() {
        tap("Advanced settings");
        // Progress 150 shows 200% and progress 100 shows 150%, so the label adds 50 to the
        // progress. 200% and 150% reach the keyboard as 2.0 and 1.5.
        slide("Key repeat speed", "200%", 150);
        slide("Alternate symbol speed", "150%", 100);
        assertEquals(2f, AnimCfg.INSTANCE.getRepeatSpeed(), 0.001f);
        assertEquals(1.5f, AnimCfg.INSTANCE.getAltSpeed(), 0.001f);
    }

    @Test
    public void remoteSyncKeepsTheUsersSwitches() throws Exception {
        tap("Shortcuts & suggestions");
        tap("Word suggestions strip");
        a.onBackPressed();
        tap("Clipboard & GIF");
        tap("Enable clipboard history");
        a.onBackPressed();
        tap("Shortcuts, stats & backup");
        View card = find("⚡ Live WPM Speedometer & Ketukan", null);
        while (!(card instanceof ViewGroup) || findSwitch(card) == null) card = (View) card.getParent();
        findSwitch(card).setChecked(false);

        // A remote config with these features on, as each sync applies it.
        RemoteControlManager.setDeviceFeatureOverrides(ctx, new JSONObject().put("suggestions", true).put("clip", true).put("live_wpm", true));
        Prefs p = Prefs.Companion.get(ctx);
        // All three stay off: the user's choices outrank the remote overrides.
        assertFalse(p.getSuggestions());
        assertFalse(p.getClipboardEnabled());
        assertFalse(TypingMetricsTracker.isLiveWpmEnabled(ctx));
    }

    @Test
    public void classicSoundPageStartsFromTheKeyboardsValues() {
        tap("Vibration & sound");
        View row = find("Sound on keypress", null);
        while (first(row, ExpressiveWidgets.ExpressiveSwitchView.class) == null) row = (View) row.getParent();
        // The row's own switch is tapped, and sound must read on afterwards.
        tap(first(row, ExpressiveWidgets.ExpressiveSwitchView.class));
        assertTrue(Prefs.Companion.get(ctx).getSound());
        View card = find("Sound volume", null);
        while (findSeekBar(card) == null) card = (View) card.getParent();
        // The shown percentage is built from the stored volume, so the page must start from the
        // keyboard's value rather than a fixed one.
        assertNotNull(findText(card, Prefs.Companion.get(ctx).getSoundVolume() + "%"));
    }

    @Test
    public void languagesPageStartsFromTheKeyboardsLanguages() {
        // The route extra opens the languages page directly, replacing the home activity from
        // setUp.
        a = Robolectric.buildActivity(SettingsActivity.class,
            new Intent(ctx, SettingsActivity.class).putExtra("zboard_route", "languages")).setup().get();
        View row = find("QWERTY Español", null);
        while (first(row, ExpressiveWidgets.ExpressiveSwitchView.class) == null) row = (View) row.getParent();
        tap(first(row, ExpressiveWidgets.ExpressiveSwitchView.class));
        // Turning Spanish on puts es after en and pt, so the page began from the keyboard's stored
        // list rather than an empty one.
        assertEquals("en,pt,es", Prefs.Companion.get(ctx).getLangList());
    }

    private static <T extends View> T first(View v, Class<T> c) {
        // Preorder search that returns the first view of the given class in child order, or null.
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void customSfxStatusShowsTheSlotsSavedInTheStudio() throws Exception {
        tap("Vibration & sound");
        // Before any slots exist the status shows the default text, and the exact string is
        // matched so the view found is the status line.
        TextView status = (TextView) find("Status: Belum ada SFX kustom (Masih memakai suara default). Batas durasi SFX wajar maks 1.500 ms (1,5 detik).", null);
        tap("🎵 Upload & Crop SFX HP");
        // Tapping the upload button starts another activity, and only that launch is checked.
        assertNotNull(shadowOf(a).getNextStartedActivity());
        // The studio saves two slots; this window loses focus while it is open and gets it back on return.
        android.view.ViewRootImpl root = a.getWindow().getDecorView().getViewRootImpl();
        // Losing and then regaining focus mirrors leaving for the studio and coming back. The
        // status is expected to refresh when focus returns.
        root.windowFocusChanged(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Two slots, space and enter, are saved while focus is away, so the refreshed status must
        // report 2.
        CustomKeycapSfxManager.importAndCropAudio(ctx, android.net.Uri.fromFile(CustomKeySoundTest.wav(ctx, "a.wav")), 0, 300, false, "space");
        CustomKeycapSfxManager.importAndCropAudio(ctx, android.net.Uri.fromFile(CustomKeySoundTest.wav(ctx, "b.wav")), 0, 300, false, "enter");
        root.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(status.getText().toString(), status.getText().toString().contains("2 slot"));
    }

    private static SeekBar findSeekBar(View v) {
        // Preorder search that returns the first SeekBar in child order, or null when the subtree
        // has none.
        if (v instanceof SeekBar) return (SeekBar) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SeekBar s = findSeekBar(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    private static Switch findSwitch(View v) {
        // Same preorder search for a Switch, used where a card's switch is set directly rather
        // than tapped.
        if (v instanceof Switch) return (Switch) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Switch s = findSwitch(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }
}
