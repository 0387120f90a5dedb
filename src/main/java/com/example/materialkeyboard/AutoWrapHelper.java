/*
 * Wraps the user's selected text in a matching pair of characters when a quote, bracket or markup
 * key is typed, and builds a settings toggle for the feature. The enabled flag is cached in a
 * static field after the first preference read, and setEnabled updates both the cache and the
 * preference, so the toggle's listener and tryWrap agree. Selection coordinates arrive through
 * onSelectionChanged and are kept in static fields. tryWrap falls back to them when the editor
 * returns no selected text, then rewrites them after each wrap so that a second wrap builds on the
 * first.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;

public class AutoWrapHelper {

    private static final String PREF_NAME = "zboard_feature_prefs";
    private static final String KEY_AUTO_WRAP = "key_smart_wrap_selection";

    /**
     * Null means the preference has not been read yet. The field is volatile so that a value
     * written by setEnabled is visible to threads calling isEnabled.
     */
    private static volatile Boolean enabledCache = null;
    // Cached selection coordinates — used when getSelectedText returns nothing
    private static int lastSelStart = -1;
    private static int lastSelEnd   = -1;

    public static boolean isEnabled(Context ctx) {
        // A null context reports enabled without reading or caching the preference.
        if (ctx == null) return true;
        if (enabledCache != null) return enabledCache;
        boolean val = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_AUTO_WRAP, true);
        enabledCache = val;
        return val;
    }

    public static void setEnabled(Context ctx, boolean enabled) {
        if (ctx == null) return;
        enabledCache = enabled;
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_AUTO_WRAP, enabled).apply();
    }

    /**
     * Records the current selection, normalized so that start &lt;= end.
     */
    public static void onSelectionChanged(int selStart, int selEnd) {
        // -1,-1 = no selection;  start==end = cursor only
        lastSelStart = Math.min(selStart, selEnd);
        // Normalizing is needed because a backwards selection reports start after end, so (7, 3)
        // is stored as start 3, end 7.
        lastSelEnd   = Math.max(selStart, selEnd);
    }

    /**
     * Try to wrap selected text with a matching pair.
     *
     * Primary path  : getSelectedText + beginBatchEdit + commitText + setSelection
     * Fallback path : use lastSelStart/lastSelEnd + getExtractedText to find the text,
     *                 replace selection, then adjust cursor.
     */
    public static boolean tryWrap(Context ctx, InputConnection ic, String key) {
        // Only a single-character key can wrap. The filter below admits just straight double and
        // single quotes, *, _, ~ and the three opening brackets, and the switch maps each one to a
        // prefix and closing suffix, such as '(' to "(" and ")".
        if (ctx == null || ic == null || key == null || key.length() != 1) return false;
        char c = key.charAt(0);
        if (c != '"' && c != '\'' && c != '*' && c != '_' && c != '~'
                && c != '(' && c != '[' && c != '{') return false;
        if (!isEnabled(ctx)) return false;

        String prefix, suffix;
        switch (key.charAt(0)) {
            case '"':  case '\u201C': case '\u201D': prefix = "\""; suffix = "\""; break;
            case '\u2018': case '\u2019': case '\'': prefix = "'";  suffix = "'";  break;
            case '*':  prefix = "*"; suffix = "*";  break;
            case '_':  prefix = "_"; suffix = "_";  break;
            case '~':  prefix = "~"; suffix = "~";  break;
            case '(':  case ')':  prefix = "(";  suffix = ")";  break;
            case '[':  case ']':  prefix = "[";  suffix = "]";  break;
            case '{':  case '}':  prefix = "{";  suffix = "}";  break;
            case '<':  case '>':  prefix = "<";  suffix = ">";  break;
            default: return false;
        }

        // ── Step 1: get selected text ────────────────────────────────────────
        CharSequence sel = null;
        // Any failure from the editor counts as no selection and leads to the fallback.
        try { sel = ic.getSelectedText(0); } catch (Exception ignored) {}

        if (sel == null || sel.length() == 0) {
            // Fallback: use cached selection coordinates + extract text
            if (lastSelStart >= 0 && lastSelEnd > lastSelStart) {
                try {
                    android.view.inputmethod.ExtractedText et = ic.getExtractedText(
                            new android.view.inputmethod.ExtractedTextRequest(), 0);
                    if (et != null && et.text != null && et.text.length() >= lastSelEnd) {
                        sel = et.text.subSequence(lastSelStart, lastSelEnd);
                    }
                } catch (Exception ignored) {}
            }
        }

        // Returning false tells the caller that nothing was inserted.
        if (sel == null || sel.length() == 0) return false;  // no selection → don't wrap

        String selStr = sel.toString();
        // The insertion point is the cached start. If no selection was ever recorded, it is
        // estimated as the length of up to 100000 characters before the cursor.
        int selStart  = lastSelStart >= 0 ? lastSelStart : 0;

        // Fallback if cached selStart not updated yet: best-effort via textBefore
        if (lastSelStart < 0) {
            try {
                CharSequence before = ic.getTextBeforeCursor(100000, 0);
                selStart = before != null ? before.length() : 0;
            } catch (Exception ignored) {}
        }

        // ── Step 2: batch replace selection with wrapped version ─────────────
        String wrapped   = prefix + selStr + suffix;
        // Example: "abc" selected at offset 5 with '(' gives "(abc)" and a new selection from 6 to
        // 9, so the original text stays selected inside the pair.
        int    newSelStart = selStart + prefix.length();
        int    newSelEnd   = newSelStart + selStr.length();

        try {
            // The batch groups the commit and the reselection into one editor update. commitText
            // replaces the selected text, and setSelection then overrides the cursor it leaves
            // after the pair.
            ic.beginBatchEdit();
            ic.commitText(wrapped, 1);   // replaces current selection
            ic.setSelection(newSelStart, newSelEnd);
            ic.endBatchEdit();
            // Update cache so repeated wraps work correctly
            onSelectionChanged(newSelStart, newSelEnd);
            return true;
        } catch (Exception ignored) {
            // Closes the batch if an exception broke out of it; any failure here is ignored and
            // false is returned.
            try { ic.endBatchEdit(); } catch (Exception ignored2) {}
            return false;
        }
    }

    /** Build a toggle view for Settings Activity */
    public static View createSettingView(Context ctx) {
        // Builds a card with the title and description on the left, weighted to take the free
        // width, and a Switch on the right showing the current setting. Its colors are fixed and
        // are not taken from AppUiStyleManager.
        LinearLayout container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        int dp16 = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        container.setPadding(dp16, dp16, dp16, dp16);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(android.graphics.Color.parseColor("#25201C"));
        bg.setCornerRadius(24 * ctx.getResources().getDisplayMetrics().density);
        container.setBackground(bg);
        LinearLayout textCol = new LinearLayout(ctx);
        textCol.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        textCol.setLayoutParams(lp);
        android.widget.TextView title = new android.widget.TextView(ctx);
        title.setText("Smart Wrap Selection");
        title.setTextColor(android.graphics.Color.parseColor("#E6DEB9"));
        title.setTextSize(16);
        android.widget.TextView desc = new android.widget.TextView(ctx);
        desc.setText("Bungkus otomatis teks terpilih saat menekan tanda kutip, kurung, bintang, dll.");
        desc.setTextColor(android.graphics.Color.parseColor("#B0A696"));
        desc.setTextSize(12);
        textCol.addView(title);
        textCol.addView(desc);
        container.addView(textCol);
        android.widget.Switch toggle = new android.widget.Switch(ctx);
        toggle.setChecked(isEnabled(ctx));
        toggle.setOnCheckedChangeListener(new AutoWrapSwitchListener(ctx));
        container.addView(toggle);
        return container;
    }

    /**
     * Holds the Context so that each switch flip goes through setEnabled, which updates the cache
     * and the stored preference together.
     */
    static class AutoWrapSwitchListener implements android.widget.CompoundButton.OnCheckedChangeListener {
        private final Context ctx;
        AutoWrapSwitchListener(Context ctx) { this.ctx = ctx; }
        @Override public void onCheckedChanged(android.widget.CompoundButton btn, boolean checked) {
            setEnabled(ctx, checked);
        }
    }
}
