/*
 * Exercises the dictionary helpers through a test IME: a new word is offered after two uses and
 * dropped once removed by sync, the suggestions switch hides learned words, and a downloaded pack
 * is parsed and stored. The download test serves a body from LocalHttp and clears the URL property
 * in finally, so later tests use the default address.
 */
package com.example.materialkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WordsToolsTest {

    @Test
    public void newWordTypedTwiceIsOfferedNextTime() {
        ToolsTestIme ime = ToolsTestIme.start();
        ime.type("zorblax ");
        ime.type("zor");
        // After one use "zorblax" is not yet offered; the second use makes it a candidate.
        assertNull("one use is not enough", ime.barItem("zorblax"));
        ime.type("blax ");
        ime.type("zor");
        TextView cand = ime.barItem("zorblax");
        assertNotNull(ime.barTexts().toString(), cand);
        cand.performClick();
        ToolsTestIme.settle();
        // Two typed words plus the clicked candidate, which replaces "zor" and adds a space.
        assertEquals("zorblax zorblax zorblax ", ime.text());

        // Removed from the dictionary page, it is no longer offered.
        UserDictionaryHelper.syncCloudMap(ime, null, Collections.singleton("zorblax"));
        assertTrue(UserDictionaryHelper.getSuggestions(ime, "zor", 3).isEmpty());
    }

    @Test
    public void suggestionsSwitchOffShowsNoCandidates() {
        ToolsTestIme ime = ToolsTestIme.start();
        UserDictionaryHelper.learnWord(ime, "kwartet");
        UserDictionaryHelper.learnWord(ime, "kwartet");
        // commit() writes the switch synchronously, before the next keystroke reads it.
        ime.getSharedPreferences("keyboard_prefs", 0).edit().putBoolean("suggestions", false).commit();
        ime.type("kwa");
        assertNull(ime.barItem("kwartet"));
    }

    @Test
    public void downloadedDictionaryAddsItsWords() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        try (LocalHttp http = new LocalHttp()) {
            // From this body the load keeps "kucing" and "anjing" (the number after it is dropped)
            // and leaves out the one-letter "x".
            http.bodies.put("/dict/xq.txt", "kucing\nanjing 12\nx\n");
            System.setProperty(DictionaryDownloader.URL_PROPERTY, http.url());
            assertTrue(OpenDictionary.INSTANCE.load(ctx, "xq").isEmpty());
            // Auto download is offered only while no pack is stored: true before the download,
            // false after it.
            assertTrue(DictionaryDownloader.INSTANCE.shouldAutoTry(ctx, "xq"));
            assertTrue(DictionaryDownloader.INSTANCE.download(ctx, "xq"));
            assertEquals(java.util.Arrays.asList("kucing", "anjing"), OpenDictionary.INSTANCE.load(ctx, "xq"));
            assertFalse(DictionaryDownloader.INSTANCE.shouldAutoTry(ctx, "xq"));
            // A language the server lacks leaves nothing behind.
            assertFalse(DictionaryDownloader.INSTANCE.download(ctx, "zz"));
            assertFalse(DictionaryDownloader.INSTANCE.has(ctx, "zz"));
        } finally {
            System.clearProperty(DictionaryDownloader.URL_PROPERTY);
        }
    }
}
