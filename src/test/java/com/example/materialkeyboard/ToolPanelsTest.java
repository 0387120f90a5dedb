package com.example.materialkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives the keyboard's tool panels through ToolsTestIme. Each test starts a fresh service bound
 * to an EditText, opens a tool by its id, taps labelled views and then checks the field's text or
 * the bar's contents. Floating cards are read from the static
 * FloatingDialogHelper.pendingCardContent, docked panels from ime.panel and bar pills from
 * barItem. Every tap is followed by settle, so worker and main-looper work is done before the next
 * step or assertion.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolPanelsTest {

    /**
     * find matches by substring and returns the first hit, parent before children, so a label
     * contained in an earlier view's text picks that view; the null check turns a missing button
     * into a failure named after the label.
     */
    private static void tap(View root, String label) {
        TextView t = ToolsTestIme.find(root, label);
        assertNotNull(label, t);
        t.performClick();
        ToolsTestIme.settle();
    }

    @Test
    public void calculatorPanelComputesAndInserts() {
        ToolsTestIme ime = ToolsTestIme.start();
        ToolsMenuHelper.executeTool(ime, "calc");
        View card = FloatingDialogHelper.pendingCardContent;
        assertNotNull(card);
        // "C" clears first; then 12 × 3 must show the live result "= 36" before anything is
        // inserted.
        for (String k : new String[]{"C", "1", "2", "×", "3"}) tap(card, k);
        assertNotNull(ToolsTestIme.find(card, "= 36"));
        // Inserting commits only the result, not the expression, so the field ends up holding
        // "36".
        tap(card, "Sisipkan");
        assertEquals("36", ime.text());
    }

    @Test
    public void calculatorMultipliesANumberBeforeABracket() {
        ToolsTestIme ime = ToolsTestIme.start();
        ToolsMenuHelper.executeTool(ime, "calc");
        View card = FloatingDialogHelper.pendingCardContent;
        // A digit directly before "(" counts as multiplication: 2(3+4) becomes 2 × 7, which shows
        // as "= 14".
        for (String k : new String[]{"C", "2", "(", "3", "+", "4", ")"}) tap(card, k);
        assertNotNull(ToolsTestIme.find(card, "= 14"));
    }

    @Test
    public void transformUppercasesTheTextBeforeTheCursor() {
        ToolsTestIme ime = ToolsTestIme.start();
        ime.type("halo dunia");
        // The bar's transform item opens a card; its uppercase option rewrites the text before the
        // cursor, which here is the whole line.
        ToolbarArrangeHelper.handleBarItem(ime, "transform");
        tap(FloatingDialogHelper.pendingCardContent, "HURUF BESAR");
        assertEquals("HALO DUNIA", ime.text());
    }

    @Test
    public void textEditPanelSelectsAndCuts() {
        ToolsTestIme ime = ToolsTestIme.start();
        ime.type("abc");
        ToolbarArrangeHelper.handleBarItem(ime, "text_edit");
        assertNotNull(ime.panel);
        // The cursor starts after "c"; two steps left put it between "a" and "b", "Pilih" starts a
        // selection, one step right covers "b" and "Potong" cuts it, leaving "ac".
        tap(ime.panel, "◀");
        tap(ime.panel, "◀");
        tap(ime.panel, "Pilih");
        tap(ime.panel, "▶");
        tap(ime.panel, "Potong");
        assertEquals("ac", ime.text());
    }

    @Test
    public void kaomojiSearchByMoodAndInsert() {
        ToolsTestIme ime = ToolsTestIme.start();
        ToolsMenuHelper.executeTool(ime, "stiker");
        View card = FloatingDialogHelper.pendingCardContent;
        EditText search = (EditText) ToolsTestIme.findEditText(card);
        // Setting the search text filters the card; the test asks KaomojiMegaBank for the same
        // query to learn which face label must appear and be tapped.
        search.setText("kucing");
        String cat = KaomojiMegaBank.search("kucing").get(0);
        tap(card, cat);
        assertEquals(cat, ime.text());
    }

    @Test
    public void autofillProfileShowsInEmailFields() {
        ToolsTestIme ime = ToolsTestIme.start();
        QuickProfileAutoFillHelper.showProfileSettingsDialog(ime);
        View card = FloatingDialogHelper.pendingCardContent;
        // The email input is picked by its hint, because the profile card holds more than one
        // EditText.
        EditText email = (EditText) ToolsTestIme.findEditText(card, "nama@email.com");
        email.setText("sari@contoh.id");
        tap(card, "Simpan");

        // Turning the editor into an email field and running onStartInput again makes the bar
        // offer the saved address as a pill.
        ime.info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        DynamicBarHelper.onStartInput(ime, ime.info);
        ToolsTestIme.settle();
        TextView pill = ime.barItem("Email: sari@contoh.id");
        assertNotNull(ime.barTexts().toString(), pill);
        assertTrue(ime.barTexts().indexOf(pill) <= 1);   // the field's own kind comes first
        // Tapping the pill commits the saved address into the field.
        pill.performClick();
        assertEquals("sari@contoh.id", ime.text());
    }

    @Test
    public void antiPeepScramblesPinDigits() {
        ToolsTestIme ime = ToolsTestIme.start(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        AntiPeepScrambler.setEnabled(ime, true);
        AntiPeepScrambler.onStartInput(ime, ime.info);
        // All ten digits must map to ten different characters, so the mapping is a shuffle of the
        // digits with none dropped or repeated.
        String shown = AntiPeepScrambler.mapChar("1234567890");
        assertEquals(10, shown.chars().distinct().count());
        // The digit keys commit what they show; text reaching the dispatcher (a paste) stays as it is.
        ime.type("1234567890");
        // Text sent through the commit dispatcher reaches the field unchanged even while
        // scrambling is on.
        assertEquals("1234567890", ime.text());
        // A plain EditorInfo is not a password field, so scrambling switches off and mapChar
        // returns its input as it is.
        AntiPeepScrambler.onStartInput(ime, new EditorInfo());
        assertEquals("12", AntiPeepScrambler.mapChar("12"));
    }

    @Test
    public void incognitoPillInsertsNothingAndNothingIsLearned() {
        ToolsTestIme ime = ToolsTestIme.start();
        // The no-personalized-learning flag is what makes the incognito helper show its pill.
        ime.info.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
        IncognitoQuietHelper.onStartInput(ime, ime.info);
        ToolsTestIme.settle();
        TextView pill = ime.barItem("Mode Privat");
        assertNotNull(ime.barTexts().toString(), pill);
        pill.performClick();
        ToolsTestIme.settle();
        // The pill only marks the mode; tapping it commits no text.
        assertEquals("", ime.text());
        ime.type("rahasiaku rahasiaku rah");
        // A word typed twice would normally become a suggestion; with the flag set, the prefix
        // "rah" must give no suggestions at all.
        assertTrue(UserDictionaryHelper.getSuggestions(ime, "rah", 3).isEmpty());
    }

    @Test
    public void liveWpmSwitchDecidesTheBadge() {
        ToolsTestIme ime = ToolsTestIme.start();
        android.widget.FrameLayout host = new android.widget.FrameLayout(ime);
        // With the live WPM switch on by default, attaching adds a badge found by its tag.
        TypingMetricsTracker.attachToHost(ime, host);
        assertNotNull(host.findViewWithTag("ZBOARD_LIVE_WPM_BADGE"));
        TypingMetricsTracker.setLiveWpmEnabled(ime, false);
        // Attaching again after switching off removes the badge, so attachToHost both adds and
        // removes it according to the switch.
        TypingMetricsTracker.attachToHost(ime, host);
        assertEquals(null, host.findViewWithTag("ZBOARD_LIVE_WPM_BADGE"));
    }

    @Test
    public void barEditKeepsAToolSwitchedOffRemotely() throws Exception {
        ToolsTestIme ime = ToolsTestIme.start();
        ToolbarArrangeHelper.saveToolbar(ime, java.util.Arrays.asList("emoji", "clip", "translate"));
        // "clip" is switched off for this device by a remote override while the bar is being
        // arranged.
        RemoteControlManager.setDeviceFeatureOverrides(ime, new org.json.JSONObject().put("clip", false));
        View panel = ToolsMenuHelper.getOrCreateToolsView(ime, null);
        tap(panel, "Atur Bar");
        tap(panel, "Selesai");
        // Once the override is cleared, "clip" must still be in the saved list, so finishing the
        // arrangement must not have dropped a tool that was hidden only remotely.
        RemoteControlManager.setDeviceFeatureOverrides(ime, new org.json.JSONObject());
        assertTrue(ToolbarArrangeHelper.getToolbarList(ime).contains("clip"));
    }

    @Test
    public void calculatorOpensInTheActivityHostToo() {
        // The same calculator opened through VoiceInputActivity appears in an AlertDialog, not a
        // floating card; 7 + 8 must show "= 15".
        android.content.Intent i = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), VoiceInputActivity.class)
                .putExtra(VoiceInputActivity.EXTRA_DIALOG_TYPE, "calc");
        org.robolectric.Robolectric.buildActivity(VoiceInputActivity.class, i).setup();
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        View card = org.robolectric.Shadows.shadowOf(d).getView();
        for (String k : new String[]{"C", "7", "+", "8"}) tap(card, k);
        assertNotNull(ToolsTestIme.find(card, "= 15"));
    }
}
