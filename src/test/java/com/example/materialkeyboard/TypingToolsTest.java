package com.example.materialkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Covers typing aids driven through ToolsTestIme. It tests shortcut expansion on space, export and
 * import of shortcuts, and fancy-font conversion of typed letters. It also tests numbered lists
 * continued on Enter, a scratchpad note that outlives its card, and undo from the tools menu. The
 * last case checks that the spaced font keeps a surrogate pair together.
 */
@RunWith(RobolectricTestRunner.class)
public class TypingToolsTest {

    @Test
    public void shortcutExpandsOnSpace() {
        ToolsTestIme ime = ToolsTestIme.start();
        // Expansion happens on the space after the shortcut, and that space is kept after the
        // expanded text.
        ShortcutStore.add(ime, "!rek", "BCA 1234567");
        ime.type("no !rek ");
        assertEquals("no BCA 1234567 ", ime.text());
    }

    @Test
    public void shortcutsSurviveExportAndImport() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        ShortcutStore.add(ctx, "!a", "alpha");
        // update renames the shortcut and changes its text at once, so only "!b" with "beta"
        // remains.
        ShortcutStore.update(ctx, "!a", "!b", "beta");
        // The export is taken before the delete and then restored by import after the store is
        // empty.
        org.json.JSONObject saved = ShortcutStore.getAllShortcuts(ctx);
        ShortcutStore.delete(ctx, "!b");
        assertTrue(ShortcutStore.getAll(ctx).isEmpty());
        ShortcutStore.importShortcuts(ctx, saved);
        assertEquals("beta", ShortcutStore.getAll(ctx).get(0).expanded);
        assertEquals("!b", ShortcutStore.getAll(ctx).get(0).shortcut);
    }

    @Test
    public void chosenFancyFontConvertsTypedLetters() {
        ToolsTestIme ime = ToolsTestIme.start();
        View picker = UnicodeFontConverter.getOrCreateFontView(ime, null);
        TextView row = ToolsTestIme.find(picker, UnicodeFontConverter.STYLE_NAMES[UnicodeFontConverter.STYLE_BOLD_SANS]);
        ((View) row.getParent()).performClick();
        ime.type("ab");
        assertEquals(UnicodeFontConverter.convertText("ab", UnicodeFontConverter.STYLE_BOLD_SANS), ime.text());
        assertTrue(!ime.text().equals("ab"));
        // The chosen style is stored in preferences, so it is set back to normal to keep later
        // typing plain.
        UnicodeFontConverter.setActiveStyleWithPref(ime, UnicodeFontConverter.STYLE_NORMAL);
    }

    @Test
    public void listContinuesOnEnter() {
        ToolsTestIme ime = ToolsTestIme.start();
        ime.type("1. susu");
        // handleEnter returns true when it handled Enter itself, here adding a line break and the
        // next number, "2. ".
        assertTrue(AutoListContinuationHelper.handleEnter(ime, ime.ic));
        ime.type("roti");
        assertTrue(AutoListContinuationHelper.handleEnter(ime, ime.ic));
        assertEquals("1. susu\n2. roti\n3. ", ime.text());
        // Enter on the empty item ends the list.
        assertTrue(AutoListContinuationHelper.handleEnter(ime, ime.ic));
        // Enter on an empty item removes its "3. " prefix and keeps the line break.
        assertEquals("1. susu\n2. roti\n", ime.text());
    }

    @Test
    public void scratchpadKeepsAndInsertsANote() {
        ToolsTestIme ime = ToolsTestIme.start();
        ScratchpadHelper.openScratchpad(ime);
        assertTrue(ScratchpadHelper.isScratchpadActive());
        ime.type("beli");          // keys go to the open note, not the field
        assertEquals("", ime.text());
        // Closing the card does not throw the note away.
        FloatingDialogHelper.dismissDialog(ime);
        ToolsTestIme.settle();

        ScratchpadHelper.openScratchpad(ime);   // the note is still there
        TextView insert = ToolsTestIme.find(FloatingDialogHelper.pendingCardContent, "Masukkan ke Teks");
        assertNotNull(insert);
        insert.performClick();
        ToolsTestIme.settle();
        assertEquals("beli", ime.text());
    }

    @Test
    public void undoFromToolsMenuRestoresEarlierText() {
        ToolsTestIme ime = ToolsTestIme.start();
        ime.type("halo ");
        ime.type("dunia ");
        ToolsMenuHelper.executeTool(ime, "undo");
        ToolsTestIme.settle();
        // Undo goes back past the last word and its space, and also drops the space after "halo".
        assertEquals("halo", ime.text());
    }

    @Test
    public void spacedFontKeepsAnEmojiWhole() {
        // A space goes between "a" and the pair but not between the pair's two chars, which would
        // split the code point.
        assertEquals("a \uD83D\uDE00", UnicodeFontConverter.convertText("a\uD83D\uDE00", UnicodeFontConverter.STYLE_SPACED));
    }
}
