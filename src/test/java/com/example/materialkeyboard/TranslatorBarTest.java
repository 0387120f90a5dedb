package com.example.materialkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Checks the translate bar through MediaIme. Committed text is translated only after the typing
 * pause and can then be inserted in place of the original. In a password field the bar shows a
 * notice and no translation.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslatorBarTest {

    @Test
    public void typedTextIsTranslatedInTheBarAndInserted() {
        MediaIme ime = new MediaIme();
        // Toolbar "translate"; source stays "auto" (resolved from the text), target "en".
        assertTrue(ToolbarArrangeHelper.handleBarItem(ime.svc, "translate"));
        ime.svc.getCurrentInputConnection().commitText("halo teman aku", 1);
        MediaIme.idle(200);
        // Nothing yet: the bar waits for the typing pause (delayMs, 450 ms).
        assertEquals(null, MediaIme.find(ime.input, "hello"));
        // Another second passes the pause and lets the translation arrive.
        MediaIme.idle(1000);
        assertNotNull(MediaIme.find(ime.input, "hello friend i"));

        MediaIme.find(ime.input, "Inserir").performClick();
        // Inserting replaces the typed text, so the field holds only the translation.
        assertEquals("hello friend i", ime.text());
    }

    @Test
    public void passwordFieldsAreNotTranslated() {
        MediaIme ime = new MediaIme();
        EditorInfo ei = new EditorInfo();
        // startInput runs again with a fresh EditorInfo filled from the field, so the service sees
        // the password type before the bar opens.
        ime.field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ime.svc.onCreateInputMethodInterface().startInput(ime.field.onCreateInputConnection(ei), ei);
        ToolbarArrangeHelper.handleBarItem(ime.svc, "translate");
        ime.svc.getCurrentInputConnection().commitText("halo teman", 1);
        MediaIme.idle(1500);
        // After 1.5 s the bar shows a notice containing "senha" and no translation.
        assertNotNull(MediaIme.find(ime.input, "senha"));
        assertEquals(null, MediaIme.find(ime.input, "hello"));
    }
}
