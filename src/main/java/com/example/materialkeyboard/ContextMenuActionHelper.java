/*
 * Carries out select-all, copy, paste, cut and any other context-menu action on the focused editor
 * of an input method service. Each public entry resolves a service, either the one passed or the
 * one ExtraRowHelper supplies, and hands a Runnable to runOnMain, so the work runs on the main
 * thread, synchronously when the caller is already there. Each of the four named handlers first
 * commits any composing text. It then tries the most direct route, reading or writing the
 * selection and clipboard itself, then performContextMenuAction, and finally a synthetic Ctrl key
 * press. Throwables at almost every step are swallowed, so a failing route falls through to the
 * next one instead of aborting.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * ContextMenuActionHelper
 *
 * Handles Select All, Copy, Paste and Cut, and any other context menu action,
 * on the current InputConnection. Each action first works on the text directly
 * where it can and falls back to performContextMenuAction() and a Ctrl key event.
 */
public class ContextMenuActionHelper {

    /**
     * Returns the given service when non-null; otherwise asks ExtraRowHelper for one. Any
     * Throwable from that call yields null, which makes every caller return without acting.
     */
    private static InputMethodService resolveService(InputMethodService service) {
        if (service != null) return service;
        try {
            return ExtraRowHelper.getService();
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Post a task to the main thread. Falls back to direct call if Handler creation fails.
     */
    private static void runOnMain(Runnable task) {
        // On the main looper the task runs at once, so the handler finishes its work before
        // returning. From any other thread it is posted and runs only after the call has returned.
        try {
            if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
                task.run();
            } else {
                new android.os.Handler(android.os.Looper.getMainLooper()).post(task);
            }
        } catch (Throwable ignored) {
            // If Looper isn't available in this IME context, run directly as last resort
            try { task.run(); } catch (Throwable ignore) {}
        }
    }

    /**
     * Dispatch a context menu action by its android.R.id constant.
     */
    public static void performAction(InputMethodService service, final int id) {
        // Only these four ids get the multi-step handlers with their own fallbacks; each of those
        // resolves the service itself.
        if (id == android.R.id.selectAll) { handleSelectAll(service); return; }
        if (id == android.R.id.copy)      { handleCopy(service);      return; }
        if (id == android.R.id.paste)     { handlePaste(service);     return; }
        if (id == android.R.id.cut)       { handleCut(service);       return; }

        // Generic fallback for any other action id
        final InputMethodService ims = resolveService(service);
        // The service is resolved on the calling thread before posting, so a null service drops
        // the action without anything being scheduled.
        if (ims == null) return;
        runOnMain(new Runnable() {
            @Override public void run() {
                try {
                    android.view.inputmethod.InputConnection ic = ims.getCurrentInputConnection();
                    if (ic == null) return;
                    // Any other id goes straight to the editor with no key-event fallback, and its
                    // boolean result is ignored.
                    try { ic.performContextMenuAction(id); } catch (Throwable ignored) {}
                } catch (Throwable ignored) {}
            }
        });
    }

    // ================================================================
    // === SELECT ALL ===
    // ================================================================

    public static void handleSelectAll(InputMethodService service) {
        // Selection is tried three ways in order. The native action runs even after setSelection
        // succeeded, and Ctrl+A is sent only when neither of them reported success.
        final InputMethodService ims = resolveService(service);
        if (ims == null) return;
        runOnMain(new Runnable() {
            @Override public void run() {
                try {
                    android.view.inputmethod.InputConnection ic = ims.getCurrentInputConnection();
                    if (ic == null) return;
                    // Committing the composing text first means no composing span remains while
                    // the text is measured and the selection is set.
                    try { ic.finishComposingText(); } catch (Throwable ignored) {}

                    boolean didSomething = false;

                    // 1) Select the whole text, measured around the cursor
                    try {
                        // Each side is read up to 100000 characters, so text beyond that cap on
                        // either side is not counted in the total.
                        CharSequence before = ic.getTextBeforeCursor(100000, 0);
                        CharSequence after  = ic.getTextAfterCursor(100000, 0);
                        CharSequence sel    = ic.getSelectedText(0);
                        // The cursor-relative reads exclude the selection, so the three lengths
                        // are added. For example, 5 before, 3 selected and 2 after give
                        // setSelection(0, 10). A null read counts as 0.
                        int total = (before != null ? before.length() : 0)
                                  + (sel   != null ? sel.length()   : 0)
                                  + (after != null ? after.length() : 0);
                        // An empty field (total 0) skips setSelection and leaves didSomething
                        // false for this step.
                        if (total > 0) {
                            didSomething = ic.setSelection(0, total);
                        }
                    } catch (Throwable ignored) {}

                    // 2) Also run the native select-all action
                    try {
                        if (ic.performContextMenuAction(android.R.id.selectAll)) {
                            didSomething = true;
                        }
                    } catch (Throwable ignored) {}

                    // 3) Last resort: send CTRL+A key event
                    if (!didSomething) {
                        try {
                            long now = SystemClock.uptimeMillis();
                            // Down and up share one timestamp and both carry the Ctrl meta bits,
                            // so the editor sees a single Ctrl+A press.
                            KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
                            KeyEvent up   = new KeyEvent(now, now, KeyEvent.ACTION_UP,   KeyEvent.KEYCODE_A, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
                            ic.sendKeyEvent(down);
                            ic.sendKeyEvent(up);
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    // ================================================================
    // === COPY ===
    // ================================================================

    public static void handleCopy(InputMethodService service) {
        final InputMethodService ims = resolveService(service);
        if (ims == null) return;
        runOnMain(new Runnable() {
            @Override public void run() {
                try {
                    android.view.inputmethod.InputConnection ic = ims.getCurrentInputConnection();
                    if (ic == null) return;
                    try { ic.finishComposingText(); } catch (Throwable ignored) {}

                    boolean didSomething = false;

                    // Peek selected text first for clipboard copy
                    CharSequence sel = null;
                    // A failing read leaves sel null, which routes to the editor's own copy path
                    // below.
                    try { sel = ic.getSelectedText(0); } catch (Throwable ignored) {}

                    // With nothing selected, the editor is asked to copy by itself:
                    // performContextMenuAction first, then Ctrl+C if that returns false. With a
                    // selection, the text is written to the clipboard here and the editor is not
                    // asked at all.
                    if (sel == null || sel.length() <= 0) {
                        // Nothing selected — try the native copy action
                        try {
                            didSomething = ic.performContextMenuAction(android.R.id.copy);
                        } catch (Throwable ignored) {}

                        if (!didSomething) {
                            // Fallback: send Ctrl+C key event
                            try {
                                long now = SystemClock.uptimeMillis();
                                KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
                                KeyEvent up   = new KeyEvent(now, now, KeyEvent.ACTION_UP,   KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
                                ic.sendKeyEvent(down);
                                ic.sendKeyEvent(up);
                            } catch (Throwable ignored) {}
                        }
                    } else {
                        // Write selected text to system clipboard
                        try {
                            android.content.ClipboardManager cm =
                                    (android.content.ClipboardManager) ims.getSystemService(Context.CLIPBOARD_SERVICE);
                            if (cm != null) {
                                // The clip is plain text holding only the selected characters,
                                // under the literal label "text".
                                android.content.ClipData clip =
                                        android.content.ClipData.newPlainText("text", sel);
                                cm.setPrimaryClip(clip);
                            }
                        } catch (Throwable ignored) {}

                        try {
                            // The toast is shown on every pass through this branch, even when the
                            // clipboard write above failed inside its swallowed catch.
                            Toast.makeText(ims, "Teks disalin", Toast.LENGTH_SHORT).show();
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable t) {
                    // Exceptions outside the inner guarded steps end the action and are only
                    // printed.
                    t.printStackTrace();
                }
            }
        });
    }

    // ================================================================
    // === PASTE ===
    // ================================================================

    public static void handlePaste(InputMethodService service) {
        final InputMethodService ims = resolveService(service);
        if (ims == null) return;
        runOnMain(new Runnable() {
            @Override public void run() {
                try {
                    android.view.inputmethod.InputConnection ic = ims.getCurrentInputConnection();
                    if (ic == null) return;
                    try { ic.finishComposingText(); } catch (Throwable ignored) {}

                    // 1) Read clipboard and commit text so we never rely solely on the context menu
                    CharSequence seq = null;
                    // The clipboard read sits outside any inner try. An exception here jumps to
                    // the outer catch and skips both fallbacks and the empty-clipboard toast.
                    android.content.ClipboardManager cm =
                            (android.content.ClipboardManager) ims.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null && cm.hasPrimaryClip()) {
                        android.content.ClipData clip = cm.getPrimaryClip();
                        if (clip != null && clip.getItemCount() > 0) {
                            // Only the first clip item is used, and coerceToText converts non-text
                            // items, such as a URI, into text.
                            seq = clip.getItemAt(0).coerceToText(ims);
                        }
                    }

                    boolean didSomething = false;
                    if (seq != null && seq.length() > 0) {
                        String pasted = seq.toString();
                        try {
                            boolean committed = false;
                            try {
                                // Text containing placeholders is expanded and committed by
                                // DynamicPlaceholderParser. If that throws, the raw text is
                                // committed instead.
                                if (DynamicPlaceholderParser.hasPlaceholders(pasted)) {
                                    committed = DynamicPlaceholderParser.commitWithVariables(ims, ic, pasted);
                                } else {
                                    // newCursorPosition 1 leaves the cursor just after the
                                    // inserted text.
                                    committed = ic.commitText(pasted, 1);
                                }
                            } catch (Throwable ignored) {
                                try { committed = ic.commitText(pasted, 1); } catch (Throwable ignore) {}
                            }
                            // If the commit reports false, the paste falls back to the editor's
                            // own paste action below.
                            if (committed) didSomething = true;
                        } catch (Throwable ignored) {}
                    }

                    // 2) Otherwise perform native paste action
                    if (!didSomething) {
                        try {
                            didSomething = ic.performContextMenuAction(android.R.id.paste);
                        } catch (Throwable ignored) {}

                        if (!didSomething) {
                            // Fallback: send Ctrl+V key event
                            try {
                                long now = SystemClock.uptimeMillis();
                                KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
                                KeyEvent up   = new KeyEvent(now, now, KeyEvent.ACTION_UP,   KeyEvent.KEYCODE_V, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
                                ic.sendKeyEvent(down);
                                ic.sendKeyEvent(up);
                            } catch (Throwable ignored) {}
                        }
                    }

                    // 3) If clipboard was empty, inform the user
                    if (seq == null || seq.length() == 0) {
                        try {
                            Toast.makeText(ims, "Papan klip kosong", Toast.LENGTH_SHORT).show();
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    // ================================================================
    // === CUT ===
    // ================================================================

    public static void handleCut(InputMethodService service) {
        final InputMethodService ims = resolveService(service);
        if (ims == null) return;
        runOnMain(new Runnable() {
            @Override public void run() {
                try {
                    android.view.inputmethod.InputConnection ic = ims.getCurrentInputConnection();
                    if (ic == null) return;
                    try { ic.finishComposingText(); } catch (Throwable ignored) {}

                    boolean didSomething = false;

                    CharSequence sel = null;
                    try { sel = ic.getSelectedText(0); } catch (Throwable ignored) {}

                    // With a selection, the cut is done here in order: clipboard write, then
                    // removal, then toast. The method then returns without asking the editor.
                    if (sel != null && sel.length() > 0) {
                        String selStr = sel.toString();
                        // Write to clipboard first
                        try {
                            android.content.ClipboardManager cm =
                                    (android.content.ClipboardManager) ims.getSystemService(Context.CLIPBOARD_SERVICE);
                            if (cm != null) {
                                android.content.ClipData clip =
                                        android.content.ClipData.newPlainText("text", selStr);
                                // The clipboard is written before the selection is removed, so if
                                // the removal fails the text is still on the clipboard.
                                cm.setPrimaryClip(clip);
                            }
                        } catch (Throwable ignored) {}

                        // Delete selection by committing empty text to replace it
                        try { ic.commitText("", 1); } catch (Throwable ignored) {}

                        // The toast shows whether or not the clipboard write and the removal
                        // succeeded, since both failures are swallowed.
                        try {
                            Toast.makeText(ims, "Teks dipotong", Toast.LENGTH_SHORT).show();
                        } catch (Throwable ignored) {}
                        // Returning here keeps the native cut and Ctrl+X from running after the
                        // selection has already been replaced.
                        return;
                    }

                    // Nothing selected — try the native cut action
                    try {
                        // This is the same fallback chain as copy: the editor's own cut action
                        // first, then Ctrl+X when that reports false.
                        didSomething = ic.performContextMenuAction(android.R.id.cut);
                    } catch (Throwable ignored) {}

                    if (!didSomething) {
                        // Fallback: send Ctrl+X key event
                        try {
                            long now = SystemClock.uptimeMillis();
                            KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
                            KeyEvent up   = new KeyEvent(now, now, KeyEvent.ACTION_UP,   KeyEvent.KEYCODE_X, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
                            ic.sendKeyEvent(down);
                            ic.sendKeyEvent(up);
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }
}
