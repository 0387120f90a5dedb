package com.example.materialkeyboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Process-wide undo history: a linear list of text snapshots plus a cursor into it. All state is
 * static, so every editor shares one history until a new session resets it.
 */
public class TextHistoryManager {

    // ── Tuning ───────────────────────────────────────────────────
    public static final int MAX_SNAPSHOTS = 40;
    public static final long DEBOUNCE_DELAY_MS = 800L;

    // ── State ────────────────────────────────────────────────────
    private static final ArrayList<String> snapshots =
            new ArrayList<String>();

    /**
     * -1 only while the list is empty; otherwise 0..snapshots.size()-1, the snapshot that matches
     * the editor text.
     */
    private static int currentIndex = -1;

    private static Handler handler = null;

    /**
     * If creating the main-looper Handler throws, this returns null and the next call tries again.
     * Callers must handle null.
     */
    private static Handler getHandler() {
        if (handler == null) {
            try { handler = new Handler(Looper.getMainLooper()); }
            catch (Throwable ignored) { }
        }
        return handler;
    }

    private static DebounceSnapshotRunnable pendingDebounceRunnable = null;

    private static boolean isRestoringSnapshot = false;

    private static View activeTimeMachineView = null;

    public interface HistoryChangeListener {
        void onHistoryChanged(boolean canUndo, boolean canRedo,
                              int currentIdx, int totalSnapshots);
    }

    private static HistoryChangeListener changeListener = null;

    public static void setChangeListener(
            HistoryChangeListener listener) {
        changeListener = listener;
    }

    // ═════════════════════════════════════════════════════════════
    // PUBLIC API : RECORD & DEBOUNCE
    // ═════════════════════════════════════════════════════════════

    public static void startNewSession(InputConnection ic) {
        // A null connection starts an empty history (index -1) instead of one with an empty-text
        // entry.
        final String initial = ic != null ? extractFullText(ic) : null;
        startNewSessionFromText(initial);
    }

    /**
     * Resets at once with an empty placeholder so old history cannot be undone into, then reads
     * the real text off the main thread.
     */
    public static void startNewSessionAsync(InputConnection ic) {
        startNewSessionFromText("");
        if (ic == null) return;
        PerformanceOptimizer.executeBg(
                new FetchInitialSessionBgRunnable(ic));
    }

    public static void startNewSessionFromText(String text) {
        cancelPendingDebounce();
        snapshots.clear();
        currentIndex = -1;
        if (text != null && !IncognitoQuietHelper.isIncognito()) {
            snapshots.add(text);
            currentIndex = 0;
        }
        notifyChange();
    }

    public static void scheduleDebouncedSnapshot(InputConnection ic) {
        if (isRestoringSnapshot || ic == null) return;
        cancelPendingDebounce();
        pendingDebounceRunnable = new DebounceSnapshotRunnable(ic);
        Handler h = getHandler();
        // With no Handler the debounced snapshot is dropped, not recorded.
        if (h != null) h.postDelayed(pendingDebounceRunnable,
                DEBOUNCE_DELAY_MS);
    }

    public static void recordImmediate(InputConnection ic) {
        // Edits made by a snapshot restore must not be recorded as new history.
        if (isRestoringSnapshot || ic == null) return;
        cancelPendingDebounce();
        recordSnapshotImmediate(ic);
    }

    private static void cancelPendingDebounce() {
        if (pendingDebounceRunnable != null) {
            Handler h = getHandler();
            if (h != null) h.removeCallbacks(pendingDebounceRunnable);
            pendingDebounceRunnable = null;
        }
    }

    // Strips trailing spaces, tabs and non-breaking spaces
    public static String normalizeWordSnapshot(String raw) {
        if (raw == null) return "";
        int i = raw.length();
        while (i > 0) {
            char c = raw.charAt(i - 1);
            if (c == ' ' || c == '\t' || c == '\u00A0') i--;
            else break;
        }
        return i == raw.length() ? raw : raw.substring(0, i);
    }

    private static synchronized void recordSnapshotImmediate(
            InputConnection ic) {
        if (ic == null) return;
        String text = extractFullText(ic);
        if (text == null) return;
        recordSnapshotFromText(text);
    }

    public static synchronized void recordSnapshotFromText(
            String text) {
        // A field with no personalised learning (incognito) is never recorded, here or at its start.
        if (text == null || IncognitoQuietHelper.isIncognito()) return;
        String norm = normalizeWordSnapshot(text);

        // Skips duplicates so pauses or cursor moves with no text change add no undo step.
        if (currentIndex >= 0 &&
            currentIndex < snapshots.size() &&
            norm.equals(
                    normalizeWordSnapshot(
                            snapshots.get(currentIndex)))) {
            return;
        }

        // Recording after an undo discards the redo branch. With 5 snapshots at index 2, indexes 3
        // and 4 are removed, the new one lands at 3, and the size is 4.
        if (currentIndex >= 0 &&
            currentIndex < snapshots.size() - 1) {
            while (snapshots.size() > currentIndex + 1) {
                snapshots.remove(snapshots.size() - 1);
            }
        }

        snapshots.add(norm);

        // Drops the oldest entry, so the size never exceeds 40 and the index then ends at 39.
        if (snapshots.size() > MAX_SNAPSHOTS) {
            snapshots.remove(0);
        }

        currentIndex = snapshots.size() - 1;
        notifyChange();
    }

    // ═════════════════════════════════════════════════════════════
    // PUBLIC API : UNDO / REDO / QUERY
    // ═════════════════════════════════════════════════════════════

    public static boolean canUndo() {
        return currentIndex > 0 && snapshots.size() > 1;
    }

    public static boolean canRedo() {
        return currentIndex >= 0 &&
                currentIndex < snapshots.size() - 1;
    }

    public static int getCurrentIndex() { return currentIndex; }
    public static int getTotalSnapshots() { return snapshots.size(); }

    public static String getSnapshotAt(int index) {
        if (index < 0 || index >= snapshots.size()) return "";
        return snapshots.get(index);
    }

    public static boolean undo(InputConnection ic) {
        if (ic == null) return false;
        // Captures unsaved typing first so redo can return to it. canUndo is checked only after
        // that capture.
        recordImmediate(ic);
        if (!canUndo()) return false;
        return applySnapshotIndex(ic, currentIndex - 1);
    }

    public static boolean redo(InputConnection ic) {
        // Nothing is recorded here, because a new snapshot would cut off the entries redo moves
        // to.
        if (!canRedo() || ic == null) return false;
        return applySnapshotIndex(ic, currentIndex + 1);
    }

    public static boolean applySnapshotIndex(
            InputConnection ic, int targetIndex) {
        if (ic == null) return false;
        if (targetIndex < 0 || targetIndex >= snapshots.size())
            return false;

        currentIndex = targetIndex;
        String target = snapshots.get(currentIndex);

        // Blocks scheduleDebouncedSnapshot and recordImmediate while the replacement runs
        // synchronously.
        isRestoringSnapshot = true;
        try {
            replaceEntireText(ic, target);
        } finally {
            isRestoringSnapshot = false;
        }

        notifyChange();
        return true;
    }

    public static void replaceEntireText(
            InputConnection ic, String newText) {
        if (ic == null || newText == null) return;
        try {
            // Treat the whole undo/redo replacement as a single atomic action
            ic.beginBatchEdit();
            try {
                // Commits any composing span so the reads below and the delete see the final text.
                ic.finishComposingText();
            } catch (Throwable ignored) {
            }

            // Only 2500 chars on each side of the cursor are read and deleted. Text outside that
            // window is neither captured nor replaced.
            CharSequence before =
                    ic.getTextBeforeCursor(2500, 0);
            CharSequence after =
                    ic.getTextAfterCursor(2500, 0);

            int beforeLen = before != null ? before.length() : 0;
            int afterLen = after != null ? after.length() : 0;

            if (beforeLen > 0 || afterLen > 0) {
                ic.deleteSurroundingText(beforeLen, afterLen);
            }
            if (!newText.isEmpty()) {
                // newCursorPosition 1 leaves the cursor after the inserted text.
                ic.commitText(newText, 1);
            }
            ic.endBatchEdit();
        } catch (Throwable ignored) { }
    }

    /**
     * Returns null on any failure, so callers can tell it apart from an empty field (""). Covers
     * at most 5000 chars around the cursor.
     */
    public static String extractFullText(
            InputConnection ic) {
        if (ic == null) return null;
        try {
            CharSequence before =
                    ic.getTextBeforeCursor(2500, 0);
            CharSequence after =
                    ic.getTextAfterCursor(2500, 0);
            String b = before != null ? before.toString() : "";
            String a = after != null ? after.toString() : "";
            return b + a;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * The listener is called synchronously on the calling thread.
     */
    private static void notifyChange() {
        if (changeListener != null) {
            changeListener.onHistoryChanged(
                    canUndo(), canRedo(), currentIndex, snapshots.size());
        }
    }

    // ═════════════════════════════════════════════════════════════
    // BACKGROUND RUNNABLE CLASSES
    // ═════════════════════════════════════════════════════════════

    private static final class FetchInitialSessionBgRunnable
            implements Runnable {
        /**
         * Weak so a queued task does not keep a closed connection alive.
         */
        private final WeakReference<InputConnection> icRef;
        FetchInitialSessionBgRunnable(InputConnection ic) {
            icRef = new WeakReference<InputConnection>(ic);
        }
        @Override public void run() {
            InputConnection ic = icRef.get();
            if (ic == null) return;
            String text = extractFullText(ic);
            Handler h = getHandler();
            Runnable onMain =
                    new ApplyInitialSessionRunnable(text);
            // Without a Handler the result is applied on this background thread.
            if (h != null) h.post(onMain); else onMain.run();
        }
    }

    private static final class ApplyInitialSessionRunnable
            implements Runnable {
        private final String initial;
        ApplyInitialSessionRunnable(String initial) {
            this.initial = initial;
        }
        @Override public void run() {
            // Applied only if nothing beyond the placeholder was recorded meanwhile, so
            // late-arriving initial text cannot wipe newer snapshots.
            if (snapshots.size() <= 1 && initial != null) {
                startNewSessionFromText(initial);
                UndoRedoHelper.onSessionStart(initial);
            }
        }
    }

    /**
     * Fires on the main thread after the debounce delay, moves to the background to read text,
     * then back to the main thread to record it.
     */
    private static final class DebounceSnapshotRunnable
            implements Runnable {
        private final WeakReference<InputConnection> icRef;
        DebounceSnapshotRunnable(InputConnection ic) {
            icRef = new WeakReference<InputConnection>(ic);
        }
        @Override public void run() {
            if (icRef.get() == null) return;
            PerformanceOptimizer.executeBg(
                    new DebounceSnapshotBgRunnable(icRef));
        }
    }

    private static final class DebounceSnapshotBgRunnable
            implements Runnable {
        private final WeakReference<InputConnection> icRef;
        DebounceSnapshotBgRunnable(
                WeakReference<InputConnection> icRef) {
            this.icRef = icRef;
        }
        @Override public void run() {
            InputConnection ic = icRef.get();
            if (ic == null) return;
            String raw = extractFullText(ic);
            if (raw == null) return;
            Handler h = getHandler();
            if (h != null) {
                h.post(new ApplySnapshotTextRunnable(raw));
            } else {
                recordSnapshotFromText(raw);
            }
        }
    }

    private static final class ApplySnapshotTextRunnable
            implements Runnable {
        private final String rawText;
        ApplySnapshotTextRunnable(String rawText) {
            this.rawText = rawText;
        }
        @Override public void run() {
            recordSnapshotFromText(rawText);
        }
    }

    // ═════════════════════════════════════════════════════════════
    // TIME MACHINE SLIDER UI
    // ═════════════════════════════════════════════════════════════

    public static View showTimeMachineSlider(
            InputMethodService service) {
        if (service == null) return null;
        ViewGroup bar = null;
        // Prefer the service's own "bar" container; fall back to the window's decor view
        try {
            // getDeclaredField looks only at the runtime class, not its superclasses.
            Field f =
                    service.getClass().getDeclaredField("bar");
            f.setAccessible(true);
            Object barObj = f.get(service);
            if (barObj instanceof ViewGroup) {
                bar = (ViewGroup) barObj;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (bar == null) {
                // The first getWindow() is the service's Dialog; the second is its Window.
                View decor = service.getWindow().getWindow().getDecorView();
                if (decor instanceof ViewGroup) bar = (ViewGroup) decor;
            }
            InputConnection ic =
                    service.getCurrentInputConnection();
            if (bar == null || ic == null) return null;
            return showTimeMachineSlider(
                    service, bar, ic, null);
        } catch (Throwable ignored) { return null; }
    }

    public static View showTimeMachineSlider(
            Context context,
            ViewGroup barContainer,
            InputConnection ic,
            Runnable onClose) {

        if (context == null || barContainer == null || ic == null) return null;

        // Records the current text first so the slider's last position matches the editor.
        recordImmediate(ic);

        // Empty only when no session exists and the text could not be read.
        if (snapshots.isEmpty()) {
            Toast.makeText(context,
                    "Belum ada riwayat ketik untuk dijelajahi",
                    Toast.LENGTH_SHORT).show();
            return null;
        }

        LinearLayout sliderRoot =
                new LinearLayout(context);
        sliderRoot.setOrientation(LinearLayout.HORIZONTAL);
        sliderRoot.setGravity(Gravity.CENTER_VERTICAL);
        sliderRoot.setPadding(
                dp(context, 8), dp(context, 4),
                dp(context, 8), dp(context, 4));

        GradientDrawable sliderBg = new GradientDrawable();
        sliderBg.setColor(Color.parseColor("#1E293B"));
        sliderBg.setCornerRadius(dp(context, 14));
        sliderBg.setStroke(dp(context, 1), Color.parseColor("#3B82F6"));
        sliderRoot.setBackground(sliderBg);

        final TextView[] infoHolder = new TextView[1];

        TextView infoView = new TextView(context);
        infoView.setTextSize(12);
        infoView.setTextColor(Color.parseColor("#38BDF8"));
        infoView.setTypeface(Typeface.DEFAULT_BOLD);
        infoView.setPadding(
                dp(context, 6), 0, dp(context, 6), 0);
        infoView.setText("⏳ " + (currentIndex + 1) + "/" +
                snapshots.size());
        infoHolder[0] = infoView;

        TextView btnBack = createStepButton(context, "⏮️",
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        undo(ic);
                        updateSliderView(
                                barContainer, infoHolder[0]);
                    }
                });

        SeekBar seekBar = new SeekBar(context);
        // At least 1 so the bar stays usable with a single snapshot. Five snapshots give max 4,
        // and progress 0..4 maps directly to indexes.
        seekBar.setMax(Math.max(1, snapshots.size() - 1));
        seekBar.setProgress(Math.max(0, currentIndex));
        LinearLayout.LayoutParams seekParams =
                new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        seekParams.setMargins(
                dp(context, 4), 0, dp(context, 4), 0);
        seekBar.setLayoutParams(seekParams);
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(
                            SeekBar sb, int progress, boolean fromUser) {
                        // Ignores the programmatic setProgress in updateSliderView, which would
                        // otherwise re-apply snapshots.
                        if (fromUser) {
                            applySnapshotIndex(ic, progress);
                            infoHolder[0].setText(
                                    "⏳ " + (progress + 1) + "/" +
                                            snapshots.size());
                        }
                    }
                    @Override public void onStartTrackingTouch(
                            SeekBar sb) { }
                    @Override public void onStopTrackingTouch(
                            SeekBar sb) { }
                });

        TextView btnForward = createStepButton(context, "⏭️",
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        redo(ic);
                        updateSliderView(
                                barContainer, infoHolder[0]);
                    }
                });

        TextView btnClose = createStepButton(context, "✕",
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        dismissTimeMachineSlider(barContainer);
                        if (onClose != null) onClose.run();
                    }
                });

        sliderRoot.addView(infoView);
        sliderRoot.addView(btnBack);
        sliderRoot.addView(seekBar);
        sliderRoot.addView(btnForward);
        sliderRoot.addView(btnClose);

        // Removes any earlier slider so at most one is attached. activeTimeMachineView tracks it.
        dismissTimeMachineSlider(barContainer);
        activeTimeMachineView = sliderRoot;
        barContainer.addView(sliderRoot,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(context, 46)));

        return sliderRoot;
    }

    private static void updateSliderView(
            ViewGroup barContainer,
            TextView infoView) {
        if (barContainer == null) return;
        // Updates every SeekBar inside any LinearLayout child of the container, not only this
        // slider.
        for (int i = 0; i < barContainer.getChildCount(); i++) {
            View child = barContainer.getChildAt(i);
            if (!(child instanceof LinearLayout)) continue;
            LinearLayout layout = (LinearLayout) child;
            for (int j = 0;
                 j < layout.getChildCount(); j++) {
                View lv = layout.getChildAt(j);
                if (lv instanceof SeekBar) {
                    SeekBar sb = (SeekBar) lv;
                    sb.setMax(Math.max(1, snapshots.size() - 1));
                    sb.setProgress(Math.max(0, currentIndex));
                }
            }
        }
        if (infoView != null) {
            infoView.setText("⏳ " + (currentIndex + 1) + "/" +
                    snapshots.size());
        }
    }

    public static void dismissTimeMachineSlider(
            ViewGroup barContainer) {
        // Removes the view from its actual parent, whatever container was passed.
        if (activeTimeMachineView != null) {
            if (activeTimeMachineView.getParent() != null) {
                ((ViewGroup)
                        activeTimeMachineView.getParent())
                        .removeView(activeTimeMachineView);
            }
            activeTimeMachineView = null;
        }
    }

    private static TextView createStepButton(
            Context context, String label,
            View.OnClickListener listener) {
        TextView btn = new TextView(context);
        btn.setText(label);
        btn.setTextSize(14);
        btn.setTextColor(Color.WHITE);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(context, 6), dp(context, 2),
                dp(context, 6), dp(context, 2));
        btn.setOnClickListener(listener);
        return btn;
    }

    private static int dp(Context context, int value) {
        float d = context.getResources()
                .getDisplayMetrics().density;
        // Rounds to the nearest pixel: 46dp at density 2.625 is 120.75, plus 0.5, giving 121.
        return (int) (value * d + 0.5f);
    }
}
