/*
 * Pastes the clipboard's first item after tidying it. Text starting with an http or https scheme
 * has known tracking parameters removed from its query. Any other text has hard line breaks inside
 * sentences joined and extra blanks collapsed. clean chooses between the two cases, doCleanPaste
 * reads the clipboard and commits the result, and attachToPasteButton wires this to a long press
 * on the paste button.
 */
package com.example.materialkeyboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CleanPasteHelper {

    /**
     * Keys are compared after lowercasing, and any key starting with "utm_" is dropped even if it
     * is not listed here.
     */
    private static final Set<String> TRACKING_PARAMS = new HashSet<>(Arrays.asList(
            "utm_source", "utm_medium", "utm_campaign",
            "utm_term",   "utm_content", "utm_id",
            "utm_source_platform",
            "igshid", "fbclid", "si",
            "gclid", "gclsrc", "dclid",
            "msclkid", "mc_eid", "twclid", "spm",
            "scm", "pvid", "share_id", "tt_from",
            "is_from_webapp", "sender_device",
            "aff_trace_key", "ws_ab_test",
            "tracking_id", "ref", "ref_", "_ref", "src"
    ));

    public static String cleanUrl(String url) {
        if (url == null || url.trim().isEmpty()) return "";
        String inUrl = url.trim();

        int qIndex = inUrl.indexOf('?');
        // Only the text after the first '?' is treated as the query, so a URL without '?' comes
        // back trimmed but otherwise unchanged.
        if (qIndex == -1) return inUrl;

        String base     = inUrl.substring(0, qIndex);
        String queryStr = inUrl.substring(qIndex + 1);
        String fragment = "";

        int fIndex = queryStr.indexOf('#');
        if (fIndex != -1) {
            fragment = queryStr.substring(fIndex);
            queryStr = queryStr.substring(0, fIndex);
        }

        String[] params = queryStr.split("&");
        StringBuilder cleanQuery = new StringBuilder();

        for (String param : params) {
            if (param.isEmpty()) continue;
            int assign  = param.indexOf('=');
            String key  = assign != -1 ? param.substring(0, assign) : param;
            key = key.toLowerCase().trim();

            if (!TRACKING_PARAMS.contains(key) && !key.startsWith("utm_")) {
                if (cleanQuery.length() > 0) cleanQuery.append("&");
                cleanQuery.append(param);
            }
        }

        if (cleanQuery.length() > 0) return base + "?" + cleanQuery.toString() + fragment;
        return base + fragment;
    }

    public static String cleanParagraph(String text) {
        if (text == null || text.isEmpty()) return "";
        // Line endings are first normalized to \n. A single newline becomes a space when the
        // character before it is not a newline or one of . ? ! : ; and the next is an ASCII letter
        // or digit. So "hello\nworld" joins, but "end.\nNext" stays split. Runs of spaces or tabs
        // then shrink to one space, and three or more newlines shrink to one blank line.
        return text
                .replace("\r\n", "\n")
                .replace("\r",   "\n")
                .replaceAll("(?<=[^\\n\\.\\?!:;])\\n(?=[a-zA-Z0-9])", " ")
                .replaceAll("[ \\t]{2,}", " ")
                .replaceAll("\\n{3,}", "\n\n")
                .trim();
    }

    public static String clean(String text) {
        if (text == null) return "";
        String stripped = text.trim();
        if (stripped.startsWith("http://") || stripped.startsWith("https://")) {
            return cleanUrl(stripped);
        }
        return cleanParagraph(text);
    }

    public static boolean doCleanPaste(Context ctx, InputConnection ic, View v) {
        if (ctx == null || ic == null) return false;
        try {
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            // Only a missing clipboard shows a toast; an empty clip or an empty item returns false
            // silently.
            if (cm == null || !cm.hasPrimaryClip()) {
                Toast.makeText(ctx, "Clipboard kosong", Toast.LENGTH_SHORT).show();
                return false;
            }

            ClipData clip = cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return false;

            CharSequence seq = clip.getItemAt(0).coerceToText(ctx);
            if (seq == null || seq.length() == 0) return false;

            // The cleaned text replaces any current selection, and the cursor lands after it.
            ic.commitText(clean(seq.toString()), 1);
            if (v != null) v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            Toast.makeText(ctx, "Cleaned & Pasted!", Toast.LENGTH_SHORT).show();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void attachToPasteButton(final InputMethodService ims, ImageView button) {
        if (ims == null || button == null) return;
        button.setFocusable(false);
        button.setLongClickable(true);

        // The listener's result decides whether the long press is consumed, so a failed clean
        // paste leaves it unconsumed.
        button.setOnLongClickListener(new PasteLongClickListener(ims));
    }

    /** Handles long-press on the paste button with a cleaned paste. */
    static class PasteLongClickListener implements View.OnLongClickListener {
        private final InputMethodService service;

        PasteLongClickListener(InputMethodService service) {
            this.service = service;
        }

        @Override
        public boolean onLongClick(View v) {
            InputConnection ic = service.getCurrentInputConnection();
            return doCleanPaste(service, ic, v);
        }
    }
}
