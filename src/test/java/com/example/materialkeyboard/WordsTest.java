/*
 * Tests how the keyboard's word sources reach the candidate strip: a dictionary pack fetched from
 * a local HTTP server, next-word suggestions after a space, words learned from typing, and words
 * removed on the user dictionary page. Each test starts from reset prefs and ends by clearing the
 * download URL property and tearing down any live KeyboardService. Lookups run on the shared
 * background executor, so tests call settle to drain it and the main looper before reading the
 * strip, and retype the last letter to force a fresh lookup while waiting for a change.
 */
package com.example.materialkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.example.materialkeyboard.host.Host;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Words the keyboard offers: downloaded packs, the user dictionary and what it learns. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class WordsTest {
    Context ctx;
    Prefs prefs;

    @Before
    public void clean() {
        ctx = RuntimeEnvironment.getApplication();
        prefs = Prefs.Companion.get(ctx);
        // Every test starts from default prefs, so a language or switch set by one test does not
        // leak into the next; tap splash is turned off before any keyboard is built.
        prefs.resetAll();
        Effects6000Catalog.setTapSplashEnabled(ctx, false);
    }

    @After
    public void stop() {
        System.clearProperty(DictionaryDownloader.URL_PROPERTY);
        KeyboardService s = KeyboardService.getInstance();
        // A keyboard started by the test is finished and destroyed here, so its state ends with
        // the test.
        if (s != null) { s.onFinishInput(); s.onDestroy(); }
    }

    /** Lets the background worker finish, then the main looper. */
    static void settle(Host h) throws Exception {
        // get() blocks until this empty task has run; on an executor that runs its tasks in order,
        // everything queued before it is done by then.
        PerformanceOptimizer.getBgExecutor().submit(() -> { }).get();
        h.idle(0);
    }

    /** Clicks the row (the nearest clickable ancestor) showing [text] in a settings page. */
    static void tapRow(android.app.Activity a, String text) {
        View v = Host.withText(a.findViewById(android.R.id.content), text);
        assertNotNull("no " + text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // Idles the main looper so the work the click posts has run before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadedPackIsOfferedWithoutSwitchingLanguage() throws Exception {
        try (LocalHttp http = new LocalHttp()) {
            System.setProperty(DictionaryDownloader.URL_PROPERTY, http.url());
            prefs.putString("language", "en");
            Host h = new Host(false);                 // the keyboard's own try finds no list yet
            // Waits up to 100 × 50 ms = 5 s for that first request, then 300 ms more so it has
            // failed before the body exists; only the settings row's download can then supply
            // "zebrafinch".
            for (int i = 0; i < 100 && !http.lastRequest.containsKey("/dict/en.txt"); i++) Thread.sleep(50);
            Thread.sleep(300);
            http.bodies.put("/dict/en.txt", "zebrafinch\n");
            h.openSettings("languages");
            tapRow(h.settings, "Download offline dictionary pack");
            h.type("zebr");
            // Deleting and retyping the last letter triggers a new lookup each round, for up to 5
            // s, until the pack's word shows as a candidate.
            for (int i = 0; i < 100 && Host.withText(h.input, "zebrafinch") == null; i++) {
                Thread.sleep(50);
                h.tap("⌫");
                h.tap("r");
                settle(h);
            }
            assertNotNull("no candidate pill from the downloaded pack", Host.withText(h.input, "zebrafinch"));
        }
    }

    @Test
    public void dictionaryRowDownloadsTheKeyboardsLanguage() throws Exception {
        try (LocalHttp http = new LocalHttp()) {
            System.setProperty(DictionaryDownloader.URL_PROPERTY, http.url());
            android.app.Activity a = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(ctx, SettingsActivity.class).putExtra("zboard_route", "languages")).setup().get();
            tapRow(a, "Download offline dictionary pack");
            // Polls up to 5 s for the request the row starts.
            for (int i = 0; i < 100 && http.lastRequest.isEmpty(); i++) Thread.sleep(50);
            // The expected path uses whatever language prefs hold after reset, so the row must
            // download the keyboard's current language rather than a fixed one.
            assertTrue(http.lastRequest.keySet().toString(), http.lastRequest.containsKey("/dict/" + prefs.getLanguage() + ".txt"));
        }
    }

    @Test
    public void nextWordsStayAfterTheSpaceAndOneIsInsertedAfterIt() throws Exception {
        prefs.putString("language", "en");
        Host h = new Host(false);
        h.type("thank ");
        settle(h);
        // The extra 300 ms on the main looper lets the next-word pills appear after the space is
        // committed.
        h.idle(300);
        assertNotNull("next words shown", Host.withText(h.input, "you"));
        h.tap("you");
        assertEquals("thank you ", h.text());
    }

    @Test
    public void indonesianGetsNoPortugueseNextWords() throws Exception {
        prefs.putString("language", "id");
        Host h = new Host(false);
        h.type("bom ");
        settle(h);
        h.idle(300);
        // "bom " is also Portuguese; the Indonesian keyboard must not offer the Portuguese
        // follow-on "trabalho".
        assertNull(Host.withText(h.input, "trabalho"));
    }

    @Test
    public void aNewFieldShowsNoWordsLeftFromTheLastOne() throws Exception {
        prefs.putString("language", "es");
        Host h = new Host(false);
        h.type("hola ");
        settle(h);
        assertNotNull(Host.withText(h.input, "buenas"));
        // start() begins a new input field; the strip must switch to candidates for "y" and drop
        // the Spanish next words left from the previous field.
        h.start();
        h.type("y");
        settle(h);
        assertNotNull(Host.withText(h.input, "yo"));
        assertNull(Host.withText(h.input, "buenas"));
    }

    @Test
    public void wordDeletedOnTheDictionaryPageIsNoLongerOffered() throws Exception {
        Host h = new Host(false);
        h.type("yurtle yu");
        settle(h);
        // "yurtle" has been committed only once here; the second "rtle" completes a second use,
        // after which it is offered.
        assertNull("one use is not enough", Host.withText(h.input, "yurtle"));
        h.type("rtle yu");
        settle(h);
        assertNotNull(Host.withText(h.input, "yurtle"));

        h.openSettings("user_dictionary");
        View row = Host.withText(h.settings.findViewById(android.R.id.content), "yurtle");
        while (Host.withText(row, "Hapus") == null) row = (View) row.getParent();
        Host.withText(row, "Hapus").performClick();
        // Deleting and retyping "u" forces a new lookup now that the word has been removed.
        h.tap("⌫");
        h.tap("u");
        settle(h);
        assertNull(Host.withText(h.input, "yurtle"));
    }

    @Test
    public void theCommittedWordIsLearnedEvenWhenTheWorkerIsBusy() throws Exception {
        prefs.putString("language", "en");
        prefs.putBool("autoCorrectV2", true);
        Host h = new Host(false);
        CountDownLatch hold = new CountDownLatch(1);
        // The latch holds the background worker busy for up to 10 s while the words are typed, so
        // learning must still happen once the queued work runs.
        PerformanceOptimizer.getBgExecutor().execute(() -> {
            try { hold.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        });
        h.type("thsnks vox vo");                       // "thsnks" is corrected to "thanks"
        hold.countDown();
        settle(h);
        JSONObject words = UserDictionaryHelper.getAllWords(ctx);
        assertTrue(words.toString(), words.has("thanks") && words.has("vox"));
        // "vo" is still being composed, not committed, so it must not be learned; "thanks" is
        // learned in its corrected form.
        assertFalse(words.toString(), words.has("vo"));
    }
}
