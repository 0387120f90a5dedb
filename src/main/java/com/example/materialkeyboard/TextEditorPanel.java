/*
 * Builds a panel of editing keys and shows it by reflectively calling the service's showPanel,
 * with a toast when that call fails. Every key press goes through act, which reads the current
 * InputConnection and then moves the cursor, toggles select mode, runs a context-menu action
 * through ContextMenuActionHelper, or deletes. The static flag selecting is shared by all of
 * these: while it is set the cursor moves keep the anchor and sendKey adds Shift, and copy, paste
 * and cut clear it. openInKeyboard resets it, and after each tap the select key's label is redrawn
 * from it.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

/**
 * "Pengeditan Teks": a panel over the keys (the service's showPanel, as AiRewritePanel does) with
 * cursor arrows, a select mode that extends the selection as the cursor moves, line start/end,
 * select all, copy, paste, cut and delete.
 */
public class TextEditorPanel {

    /**
     * Static, so it outlives any one panel; openInKeyboard resets it each time a panel is opened.
     */
    private static boolean selecting = false;

    public static void openInKeyboard(InputMethodService service) {
        if (service == null) return;
        selecting = false;
        View panel = buildPanel(service);
        try {
            // getDeclaredMethod looks only at methods declared on the service's own runtime class;
            // any failure here ends in the toast instead of the panel.
            Method show = service.getClass().getDeclaredMethod("showPanel", View.class);
            show.setAccessible(true);
            show.invoke(service, panel);
        } catch (Throwable ignored) {
            Toast.makeText(service, "Pengeditan Teks siap", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves the cursor by delta characters; in select mode the anchor stays and the selection
     * grows or shrinks.
     */
    static void moveCursor(InputConnection ic, int delta) {
        if (ic == null) return;
        // Positions are the extracted selection offsets plus startOffset; the anchor is
        // selectionStart and the moving end is selectionEnd.
        ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
        if (et == null || et.text == null) {
            // With no extracted text, a left or right arrow key event is sent instead, with Shift
            // while selecting.
            sendKey(ic, delta < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
            return;
        }
        int len = et.text.length();
        int anchor = et.selectionStart + et.startOffset;
        int caret = et.selectionEnd + et.startOffset;
        // Clamped to the range 0 to len: a caret at 0 with delta -1 stays at 0.
        int next = Math.max(0, Math.min(len, caret + delta));
        // The anchor stays put and only the caret moves; anchor 5, caret 5, delta -1 gives
        // setSelection(5, 4), a selection running backwards.
        if (selecting) ic.setSelection(anchor, next);
        else ic.setSelection(next, next);
    }

    /** To the start (-1) or end (+1) of the current line. */
    static void moveToLineEdge(InputConnection ic, int dir) {
        ExtractedText et = ic != null ? ic.getExtractedText(new ExtractedTextRequest(), 0) : null;
        if (et == null || et.text == null) return;
        String s = et.text.toString();
        int anchor = et.selectionStart + et.startOffset;
        int caret = et.selectionEnd + et.startOffset;
        int target;
        if (dir < 0) {
            // Searching back from caret-1 finds the newline before the line; +1 steps past it, and
            // a missing newline gives -1+1 = 0. In "ab\ncd" with caret 4, the newline is at 2, so
            // the target is 3.
            target = caret > 0 ? s.lastIndexOf('\n', caret - 1) + 1 : 0;
        } else {
            // The newline ending this line is the target, so the caret lands before it; in
            // "ab\ncd" with caret 1 the target is 2, and with no newline it is the text end.
            int nl = s.indexOf('\n', caret);
            target = nl < 0 ? s.length() : nl;
        }
        if (selecting) ic.setSelection(anchor, target);
        else ic.setSelection(target, target);
    }

    private static void sendKey(InputConnection ic, int code) {
        long now = SystemClock.uptimeMillis();
        // Shift on the arrow events lets the editor extend the selection while select mode is on.
        int meta = selecting ? KeyEvent.META_SHIFT_ON : 0;
        ic.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta));
        ic.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, meta));
    }

    private static View buildPanel(final InputMethodService service) {
        final Context ctx = service;
        float density = ctx.getResources().getDisplayMetrics().density;
        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (10 * density);
        panel.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#1E2129"));
        panel.setBackground(bg);

        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(ctx);
        title.setText("✍️ Pengeditan Teks");
        title.setTextColor(Color.parseColor("#E0E3EB"));
        title.setTextSize(14);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // Closing goes through AiRewritePanel.closePanel, because both panels use the service's
        // one panel slot.
        TextView close = key(ctx, "✕");
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { AiRewritePanel.closePanel(service); }
        });
        header.addView(close, new LinearLayout.LayoutParams((int) (40 * density), (int) (36 * density)));
        panel.addView(header);

        // Created before the loop so every key's click handler can relabel it.
        final TextView selectBtn = key(ctx, "⬚ Pilih");
        // Entries are the ids act switches on; label turns some into display text, and the arrow
        // symbols show as they are.
        String[][] rows = {
                {"⇤", "▲", "⇥", "select"},
                {"◀", "▼", "▶", "all"},
                {"copy", "paste", "cut", "⌫"}};
        for (String[] row : rows) {
            LinearLayout line = new LinearLayout(ctx);
            line.setOrientation(LinearLayout.HORIZONTAL);
            for (final String id : row) {
                TextView b;
                if ("select".equals(id)) b = selectBtn;
                else b = key(ctx, label(id));
                // Width 0 with weight 1 splits each row into four equal keys.
                line.addView(b, new LinearLayout.LayoutParams(0, (int) (46 * density), 1f));
                b.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        act(service, id);
                        // Redrawn after every key, not only select, because copy, paste and cut
                        // also clear the flag.
                        selectBtn.setText(selecting ? "⬚ Pilih ✓" : "⬚ Pilih");
                    }
                });
            }
            panel.addView(line);
        }
        return panel;
    }

    private static String label(String id) {
        switch (id) {
            case "all": return "Pilih semua";
            case "copy": return "📋 Salin";
            case "paste": return "📥 Tempel";
            case "cut": return "✂️ Potong";
            default: return id;
        }
    }

    static void act(InputMethodService service, String id) {
        InputConnection ic = service.getCurrentInputConnection();
        switch (id) {
            case "◀": moveCursor(ic, -1); break;
            case "▶": moveCursor(ic, 1); break;
            // Up and down get no line arithmetic; they go as arrow key events, so the editor
            // decides the target line, with Shift while selecting.
            case "▲": if (ic != null) sendKey(ic, KeyEvent.KEYCODE_DPAD_UP); break;
            case "▼": if (ic != null) sendKey(ic, KeyEvent.KEYCODE_DPAD_DOWN); break;
            case "⇤": moveToLineEdge(ic, -1); break;
            case "⇥": moveToLineEdge(ic, 1); break;
            case "select": selecting = !selecting; break;
            // selectAll leaves the flag off, so a following left or right move collapses the
            // selection to a caret.
            case "all": ContextMenuActionHelper.performAction(service, android.R.id.selectAll); break;
            case "copy": ContextMenuActionHelper.performAction(service, android.R.id.copy); selecting = false; break;
            case "paste": ContextMenuActionHelper.performAction(service, android.R.id.paste); selecting = false; break;
            case "cut": ContextMenuActionHelper.performAction(service, android.R.id.cut); selecting = false; break;
            case "⌫":
                if (ic != null) {
                    // With a non-empty selection, committing empty text replaces it; otherwise one
                    // character before the cursor is deleted.
                    CharSequence sel = ic.getSelectedText(0);
                    if (sel != null && sel.length() > 0) ic.commitText("", 1);
                    else ic.deleteSurroundingText(1, 0);
                }
                break;
            default: break;
        }
    }

    private static TextView key(Context ctx, String text) {
        float density = ctx.getResources().getDisplayMetrics().density;
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextSize(14);
        t.setTextColor(Color.parseColor("#E0E3EB"));
        t.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable();
        g.setColor(Color.parseColor("#2C323E"));
        g.setCornerRadius(12 * density);
        // The stroke uses the panel's background color, so neighbouring keys, each filling its
        // share of the row, show a gap between them.
        g.setStroke((int) (3 * density), Color.parseColor("#1E2129"));
        t.setBackground(g);
        return t;
    }
}
