/*
 * Offers bullet, checklist and Enter entry points for the input method: the first two have empty
 * bodies. handleEnter continues a bulleted, checklist or numbered line on Enter, and ends the list
 * when Enter is pressed on an empty item.
 */
package com.example.materialkeyboard;

import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.InputConnection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoListContinuationHelper {

    public static void toggleBullet(InputMethodService ims) {
        // stub
    }

    public static void insertChecklist(InputMethodService ims) {
        // stub
    }

    /** Indent, then a bullet ("- ", "* ", "• " …), a checkbox or a number/letter with "." or ")". */
    private static final Pattern LIST_ITEM = Pattern.compile(
            "^([ \\t]*)([-*•◦▪➤→]|[☐☑✓✔]|(\\d{1,4})([.)])|([a-zA-Z])([.)]))( +)(.*)$");

    /**
     * Returns true when it handled Enter: a new item with the next marker, or, on an item with no
     * text, the marker removed. False leaves Enter to the caller.
     */
    public static boolean handleEnter(InputMethodService ims, InputConnection ic) {
        if (ic == null) return false;
        CharSequence sel = ic.getSelectedText(0);
        if (sel != null && sel.length() > 0) return false;
        CharSequence beforeCs = ic.getTextBeforeCursor(400, 0);
        if (beforeCs == null || beforeCs.length() == 0) return false;
        String before = beforeCs.toString();
        String line = before.substring(before.lastIndexOf('\n') + 1);
        Matcher m = LIST_ITEM.matcher(line);
        if (!m.matches()) return false;
        if (m.group(8).trim().isEmpty()) {
            // Enter on an empty item ends the list.
            ic.deleteSurroundingText(line.length(), 0);
            return true;
        }
        String marker;
        if (m.group(3) != null) {
            marker = (Integer.parseInt(m.group(3)) + 1) + m.group(4);
        } else if (m.group(5) != null) {
            char c = m.group(5).charAt(0);
            if (c == 'z' || c == 'Z') return false;
            marker = (char) (c + 1) + m.group(6);
        } else {
            String b = m.group(2);
            // A ticked box continues as an empty one.
            marker = "☑".equals(b) || "✓".equals(b) || "✔".equals(b) ? "☐" : b;
        }
        ic.commitText("\n" + m.group(1) + marker + m.group(7), 1);
        return true;
    }
}
