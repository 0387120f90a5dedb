/*
 * Drives the classic settings screen in a fresh activity per test. It checks that pages open and
 * close through a back stack, and that rows, sliders, pickers and backup write the values the
 * keyboard reads. Each test resets the Prefs singleton and turns the classic layout on. It then
 * finds views by their shown text or type with depth-first searches, taps the nearest clickable
 * ancestor and idles the main looper so posted work finishes. Stored values are checked both in
 * the keyboard_prefs file and through Prefs.
 */
package com.example.materialkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Prefs is a process-wide singleton; each test has a new application.
        Field inst = Prefs.class.getDeclaredField("inst");
        // The static field is private, so access must be opened before it can be cleared.
        inst.setAccessible(true);
        inst.set(null, null);
        // Every page check here expects the classic views. The Compose screen appears only when
        // this is off, as the layout switch test shows.
        AppUiStyleManager.setClassicLayout(ctx, true);
    }

    private SettingsActivity start(Intent intent) {
        // setup() runs the activity through create, start and resume, so the home page is built
        // before the test looks at it.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static View content(Activity a) {
        return a.findViewById(android.R.id.content);
    }

    private static TextView findText(View v, String text) {
        // contentEquals compares the shown characters, so styled text still matches a plain
        // string. The search is depth-first and returns the first match in child order, or null.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static <T extends View> T findType(View v, Class<T> type) {
        // Same preorder walk as findText, matching on class, so subclasses match too.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = findType(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the row (the nearest clickable ancestor) showing this text. */
    private static void tap(Activity a, String text) {
        // Labels are often plain text inside a clickable row. If no ancestor is clickable, the
        // walk passes the window's root view and the cast fails.
        View v = findText(content(a), text);
        assertNotNull("no view shows \"" + text + "\"", v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // Clicks that post page changes need the looper idled before the next lookup sees the new
        // page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences kb() {
        // The file the keyboard's settings live in. Tests read it directly to check what a row
        // wrote.
        return ctx.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void everyHomeEntryOpensItsPageAndBackReturnsHome() {
        SettingsActivity a = start(new Intent(ctx, SettingsActivity.class));
        // Each pair is a home row label and a text only its page shows; null skips the page check.
        // "Classic settings layout" marks the home page: its absence means a page opened, and its
        // return means back went home.
        String[][] pages = {
                {"Theme editor", "Save and apply"},
                {"Keyboard background", "Pick photo from gallery"},
                {"Animations & scenery", "Active particle scenery"},
                {"Toolbar", "Toolbar pill style"},
                {"Languages", "Active keyboard language"},
                {"Shortcuts & suggestions", "Word suggestions strip"},
                {"Shortcuts, stats & backup", "📤 Ekspor Data"},
                {"Clipboard & GIF", "Enable clipboard history"},
                {"Live translator", "Source language"},
                {"AI Assistant", "Simpan & tes koneksi"},
                {"User dictionary", "Kata yang dipelajari keyboard"},
                {"Vibration & sound", "Vibrate on keypress"},
                {"Cloud updates", "Check for Updates"},
                {"Send feedback", null},
                {"Advanced settings", "Key repeat speed"},
                {"About ZBoard", "Reset onboarding guide"},
        };
        for (String[] p : pages) {
            tap(a, p[0]);
            assertNull(p[0], findText(content(a), "Classic settings layout"));
            if (p[1] != null) assertNotNull(p[0] + " shows " + p[1], findText(content(a), p[1]));
            a.onBackPressed();
            assertNotNull("back from " + p[0], findText(content(a), "Classic settings layout"));
        }
        // The typing tools page holds the helpers' own setting views and the stats card.
        tap(a, "Typing & privacy tools");
        // Only leaving home is checked here, since this page's contents come from the helpers.
        assertNull(findText(content(a), "Classic settings layout"));
    }

    @Test
    public void routeExtraAndSubRoutesOpenPagesAndBackWalksTheStack() {
        // The route extra opens a page directly over home, so home is still below it on the stack.
        SettingsActivity a = start(new Intent(ctx, SettingsActivity.class).putExtra("zboard_route", "ai_assistant"));
        assertNotNull(findText(content(a), "Simpan & tes koneksi"));
        a.open("about");
        tap(a, "Check Cloud Updates");            // router.openRoute("sub:updates")
        assertNotNull(findText(content(a), "Check for Updates"));
        // Back pops one page per call: updates, then about, then the routed page, then home. The
        // fourth back finishes the activity.
        a.onBackPressed();
        assertNotNull(findText(content(a), "Reset onboarding guide"));
        a.onBackPressed();
        assertNotNull(findText(content(a), "Simpan & tes koneksi"));
        a.onBackPressed();
        assertNotNull(findText(content(a), "Classic settings layout"));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void dictionaryPageRemovesAWord() throws Exception {
        // Seeds one learned word with a count of 4 before the page is built, so the list shows it.
        UserDictionaryHelper.importWords(ctx, new JSONObject().put("kopi", 4));
        SettingsActivity a = start(new Intent(ctx, SettingsActivity.class));
        tap(a, "User dictionary");
        View row = findText(content(a), "kopi");
        while (findText(row, "Hapus") == null) row = (View) row.getParent();
        findText(row, "Hapus").performClick();
        assertFalse(UserDictionaryHelper.getAllWords(ctx).has("kopi"));
        // Both the stored dictionary and the shown list must drop the word.
        assertNull(findText(content(a), "kopi"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void layoutSwitchLeadsToTheComposeSettings() {
        SettingsActivity a = start(new Intent(ctx, SettingsActivity.class));
        // Tapping the row turns the classic layout off. Only a newly started activity is checked,
        // not the one already open.
        tap(a, "Classic settings layout");
        assertFalse(AppUiStyleManager.isClassicLayout(ctx));
        SettingsActivity b = start(new Intent(ctx, SettingsActivity.class));
        View root = ((ViewGroup) content(b)).getChildAt(0);
        // The first child of the content view being the Compose host shows that the new activity
        // took the Compose branch.
        assertTrue(root instanceof com.example.materialkeyboard.compose.MkComposeView);
    }

    @Test
    public void switchRowWritesThePrefTheKeyboardReads() {
        SettingsActivity a = start(new Intent(ctx, SettingsActivity.class));
        tap(a, "Shortcuts & suggestions");
        // Starts from auto-capitalization on, the default both checks below assume.
        assertTrue(Prefs.Companion.get(ctx).getAutoCaps());
        tap(a, "Auto-capitalization");
        // The raw file and the Prefs getter must agree, showing the row writes the key Prefs
        // reads.
        assertFalse(kb().getBoolean("autoCaps", true));
        assertFalse(Prefs.Companion.get(ctx).getAutoCaps());
    }

    @Test
    public void sliderWritesThePrefTheKeyboardReads() {
        SettingsActivity a = start(new Intent(ctx, SettingsActivity.class));
        tap(a, "Vibration & sound");
        View card = findText(content(a), "Sound volume");
        while (findType(card, SeekBar.class) == null) card = (View) card.getParent();
        // setProgress is a programmatic change, so the page must save the value without its
        // listener requiring a user touch.
        findType(card, SeekBar.class).setProgress(30);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, kb().getInt("soundVolume", -1));
        assertEquals(30, Prefs.Companion.get(ctx).getSoundVolume());
        // The card's label follows the value: 30 is shown as 30%.
        assertNotNull(findText(card, "30%"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedPictureBecomesTheKeyboardBackground() throws Exception {
        SettingsActivity a = start(new Intent(ctx, SettingsActivity.class));
        tap(a, "Keyboard background");
        tap(a, "Pick photo from gallery");
        ShadowActivity sa = shadowOf(a);
        // The picker request is captured instead of launched, and its result is fed back below.
        Intent pick = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        File png = new File(ctx.getCacheDir(), "pick.png");
        // A small solid-colour PNG is enough to produce a non-empty stored image.
        Bitmap bmp = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(200, 40, 40));
        try (FileOutputStream o = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, o); }
        // Read before the result so the increment can be checked: a revision of 0 must become 1.
        int rev = kb().getInt("themeImageRev", 0);
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ThemeImage.INSTANCE.file(ctx).length() > 0);
        assertTrue(kb().getBoolean("themeImage", false));
        assertEquals(rev + 1, kb().getInt("themeImageRev", 0));
    }

    @Test
    public void exportedBackupRestoresIntoACleanState() {
        SettingsActivity a = start(new Intent(ctx, SettingsActivity.class));
        tap(a, "Vibration & sound");
        tap(a, "Vibrate on keypress");                      // vibrate: true -> false
        assertFalse(kb().getBoolean("vibrate", true));
        a.onBackPressed();
        tap(a, "Shortcuts, stats & backup");
        // Export writes the backup file that the import below reads from the public downloads
        // folder.
        tap(a, "📤 Ekspor Data");

        kb().edit().clear().commit();                        // a clean state
        // With the file cleared the default true comes back, so a false after import can only come
        // from the backup.
        assertTrue(kb().getBoolean("vibrate", true));

        // "Pilih File" in the import dialog hands over to VoiceInputActivity's document picker.
        tap(a, "📥 Impor Data");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The neutral button is the one that hands over to the document picker host.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent host = shadowOf(a).getNextStartedActivity();
        assertEquals(VoiceInputActivity.class.getName(), host.getComponent().getClassName());
        // The host activity is built from the captured intent so that its own open-document
        // request can be answered.
        VoiceInputActivity v = Robolectric.buildActivity(VoiceInputActivity.class, host).setup().get();
        Intent open = shadowOf(v).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        File backup = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ZBoard_Backup.json");
        shadowOf(v).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(kb().getBoolean("vibrate", true));
    }

    @Test
    public void aWholeFloatSettingKeepsItsTypeThroughBackup() {
        // 2.0 is a whole number, so JSON may write it as 2 and read it back as an integer. The
        // exact comparison with zero tolerance catches a changed type or value.
        VideoBgHelper.setSpeed(ctx, 2.0f);
        assertTrue(DataBackupHelper.exportAllData(ctx));
        assertTrue(DataBackupHelper.importAllData(ctx, DataBackupHelper.readBackupFromFile()));
        assertEquals(2.0f, VideoBgHelper.getSpeed(ctx), 0f);
    }
}
