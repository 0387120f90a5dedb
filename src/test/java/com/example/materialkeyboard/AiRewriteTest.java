/*
 * Exercises the offline rewrite engine in two ways: through the toolbar button and its rewrite
 * dialog, and by calling SmartTextRewriteEngine directly.
 */
package com.example.materialkeyboard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AiRewriteTest {

    @Test
    public void offlineRewriteReplacesTheFieldsText() {
        MediaIme ime = new MediaIme();
        ime.svc.getCurrentInputConnection().commitText("sy tdk bs dtg hr ini krn macet", 1);
        // Toolbar "ai_rewrite"; no API key, so the offline engine answers.
        ToolbarArrangeHelper.handleBarItem(ime.svc, "ai_rewrite");
        // Idling lets the dialog post and lay out before its buttons are searched; find matches
        // labels by substring.
        MediaIme.idle(100);
        MediaIme.find(ime.input, "Formal").performClick();
        MediaIme.idle(100);
        MediaIme.find(ime.input, "Ganti Teks").performClick();
        // The offline engine expands each abbreviated word, capitalises the first letter and adds
        // a final stop.
        assertEquals("Saya tidak bisa datang hari ini karena macet.", ime.text());
    }

    @Test
    public void formalRewriteKeepsThanks() {
        // The only changes expected are a capital letter and a stop, so formal mode must leave the
        // thanks phrase itself untouched.
        assertEquals("Terima kasih banyak.", SmartTextRewriteEngine.rewrite("terima kasih banyak", "formal"));
    }
}
