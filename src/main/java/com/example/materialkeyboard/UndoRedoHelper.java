/*
 * Keeps an undo/redo history of the text around the cursor as two static stacks of before/after
 * snapshots, capped at 50 entries each, while giving TextHistoryManager the first chance to handle
 * undo, redo and their availability checks. onSessionStart clears both stacks and pushes a
 * baseline entry that undo never pops. Commits of more than one character, or of a space, newline
 * or one of . , ! ?, record a snapshot; other single characters only schedule a debounced snapshot
 * in TextHistoryManager. Undo and redo move entries between the stacks and rewrite the field
 * through applyState; most public methods share the class lock.
 */
package com.example.materialkeyboard;

import android.view.inputmethod.InputConnection;

import java.util.ArrayList;
import java.util.List;

public class UndoRedoHelper {

    /**
     * Null parts become empty strings, so equalsState can compare with plain equals.
     */
    public static class EditorState {
        public final String before;
        public final String after;

        public EditorState(String before, String after) {
            this.before = before == null ? "" : before;
            this.after = after == null ? "" : after;
        }

        public boolean equalsState(String beforeText, String afterText) {
            String b = beforeText == null ? "" : beforeText;
            String a = afterText == null ? "" : afterText;
            return before.equals(b) && after.equals(a);
        }
    }

    private static final int MAX_STACK = 50;
    private static final List<EditorState> undoStack = new ArrayList<>();
    private static final List<EditorState> redoStack = new ArrayList<>();
    private static long lastRecordTime = 0;

    /**
     * Latest connection for async recording, held weakly so a queued job does not keep it alive.
     */
    private static volatile java.lang.ref.WeakReference<InputConnection> pendingAsyncIc = null;
    private static volatile long asyncSeq = 0;

    /**
     * Each call bumps asyncSeq, and a queued job records only if no newer call has arrived, so a
     * burst of calls yields one snapshot from the latest connection. Without a main handler it
     * records at once on the calling thread.
     */
    public static void recordAsync(InputConnection ic) {
        if (ic == null) return;
        pendingAsyncIc = new java.lang.ref.WeakReference<>(ic);
        final long mySeq = ++asyncSeq;
        if (PerformanceOptimizer.getMainHandler() == null) {
            record(ic);
            return;
        }
        PerformanceOptimizer.executeBg(new Runnable() {
            @Override
            public void run() {
                if (mySeq != asyncSeq) return;
                java.lang.ref.WeakReference<InputConnection> ref = pendingAsyncIc;
                InputConnection target = (ref != null) ? ref.get() : null;
                if (target != null) {
                    record(target);
                }
            }
        });
    }

    /**
     * Unsynchronized counterpart of onKeystrokeCommitted that routes recording through
     * recordAsync.
     */
    public static void onKeystrokeCommittedAsync(InputConnection ic, String text) {
        if (ic == null) return;
        boolean shouldRecord = false;
        if (text != null) {
            if (text.length() > 1) {
                shouldRecord = true;
            } else if (text.length() == 1) {
                char c = text.charAt(0);
                if (c == ' ' || c == '\n' || c == '.' || c == ',' || c == '!' || c == '?') {
                    shouldRecord = true;
                }
            }
        }
        if (shouldRecord) {
            recordAsync(ic);
        } else {
            try {
                TextHistoryManager.scheduleDebouncedSnapshot(ic);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Starting from a single baseline keeps canUndo false here until something is recorded, unless
     * TextHistoryManager reports its own undo.
     */
    public static synchronized void onSessionStart(String contextText) {
        undoStack.clear();
        redoStack.clear();
        String initial = TextHistoryManager.normalizeWordSnapshot(contextText == null ? "" : contextText);
        undoStack.add(new EditorState(initial, ""));
        lastRecordTime = System.currentTimeMillis();
    }

    public static synchronized void onKeystrokeCommitted(InputConnection ic, String text) {
        if (ic == null) return;
        boolean shouldRecord = false;
        if (text != null) {
            if (text.length() > 1) {
                shouldRecord = true;
            } else if (text.length() == 1) {
                char c = text.charAt(0);
                if (c == ' ' || c == '\n' || c == '.' || c == ',' || c == '!' || c == '?') {
                    shouldRecord = true;
                }
            }
        }
        if (shouldRecord) {
            record(ic);
        } else {
            try {
                TextHistoryManager.scheduleDebouncedSnapshot(ic);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Reads up to 2000 characters on each side of the cursor, passes the joined text to
     * TextHistoryManager, and pushes a new entry unless it equals the top one. Past 50 entries the
     * oldest, possibly the session baseline, is dropped; any new entry clears redo.
     */
    public static synchronized void record(InputConnection ic) {
        if (ic == null) return;
        try {
            CharSequence beforeCs = ic.getTextBeforeCursor(2000, 0);
            CharSequence afterCs = ic.getTextAfterCursor(2000, 0);
            String before = beforeCs != null ? beforeCs.toString() : "";
            String after = afterCs != null ? afterCs.toString() : "";
            try {
                TextHistoryManager.recordSnapshotFromText(before + after);
            } catch (Throwable ignored) {}

            // With the cursor at the end, the text is normalized the same way as the session
            // baseline, so the two compare consistently.
            if (after.isEmpty()) {
                before = TextHistoryManager.normalizeWordSnapshot(before);
            }

            if (!undoStack.isEmpty()) {
                EditorState top = undoStack.get(undoStack.size() - 1);
                if (top.equalsState(before, after)) {
                    return;
                }
            }

            undoStack.add(new EditorState(before, after));
            if (undoStack.size() > MAX_STACK) {
                undoStack.remove(0);
            }

            redoStack.clear();
            lastRecordTime = System.currentTimeMillis();
        } catch (Exception ignored) {}
    }

    /**
     * More than one entry is needed because the bottom entry is the state to return to, not an
     * edit.
     */
    public static synchronized boolean canUndo() {
        boolean childUndo = false;
        try {
            childUndo = TextHistoryManager.canUndo();
        } catch (Throwable ignored) {}
        return childUndo || undoStack.size() > 1;
    }

    public static synchronized boolean canRedo() {
        boolean childRedo = false;
        try {
            childRedo = TextHistoryManager.canRedo();
        } catch (Throwable ignored) {}
        return childRedo || !redoStack.isEmpty();
    }

    /**
     * Example: undo stack [base, A, B] becomes [base, A] with redo [B], and the field is rewritten
     * to A.
     */
    public static synchronized boolean undo(InputConnection ic) {
        if (ic == null) return false;
        try {
            if (TextHistoryManager.undo(ic)) {
                return true;
            }
        } catch (Throwable ignored) {}
        if (undoStack.size() <= 1) return false;
        try {
            EditorState current = undoStack.remove(undoStack.size() - 1);
            redoStack.add(current);
            if (redoStack.size() > MAX_STACK) {
                redoStack.remove(0);
            }
            EditorState target = undoStack.get(undoStack.size() - 1);
            applyState(ic, target);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reverse of undo: with redo [B] and undo [base, A], B moves back onto the undo stack and is
     * written to the field.
     */
    public static synchronized boolean redo(InputConnection ic) {
        if (ic == null) return false;
        try {
            if (TextHistoryManager.redo(ic)) {
                return true;
            }
        } catch (Throwable ignored) {}
        if (redoStack.isEmpty()) return false;
        try {
            EditorState nextState = redoStack.remove(redoStack.size() - 1);
            undoStack.add(nextState);
            applyState(ic, nextState);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Replaces up to 2000 characters on each side inside one batch edit; newCursorPosition 1
     * leaves the cursor after the before-text and 0 puts it before the after-text, so the cursor
     * ends between them.
     */
    private static void applyState(InputConnection ic, EditorState st) {
        try {
            ic.beginBatchEdit();
            ic.deleteSurroundingText(2000, 2000);
            if (st.before != null && !st.before.isEmpty()) {
                ic.commitText(st.before, 1);
            }
            if (st.after != null && !st.after.isEmpty()) {
                ic.commitText(st.after, 0);
            }
            ic.endBatchEdit();
        } catch (Exception ignored) {}
    }

    /**
     * Unlike onSessionStart, leaves no baseline, so this class's own undo stays unavailable until
     * two entries are recorded.
     */
    public static synchronized void clear() {
        undoStack.clear();
        redoStack.clear();
    }
}
