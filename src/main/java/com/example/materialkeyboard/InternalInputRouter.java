/*
 * Sends the keyboard's own key presses into text fields inside a floating dialog by editing their
 * text directly, and stops those fields from opening the system keyboard. attachAll walks a view
 * tree, and attachEditText gives each field focus, click and touch listeners that call bind, which
 * keeps the field in a weak reference and draws its highlight stroke. onCommit, onBackspace and
 * onEnter start from getActiveEditText, which returns null while FloatingDialogHelper reports the
 * dialog closed and otherwise re-checks that the field is attached, enabled and shown. The two
 * static references change only inside synchronized methods.
 */
package com.example.materialkeyboard;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.lang.ref.WeakReference;

/**
 * InternalInputRouter
 *
 * Router input untuk EditText yang berada di dalam dialog mengambang.
 * Saat user memfokuskan EditText di dalam dialog, router ini:
 *   1) Menyimpan EditText aktif.
 *   2) Memblokir EditText tersebut agar TIDAK memicu keyboard sistem.
 *   3) Menyediakan commit, backspace dan enter ke EditText aktif.
 *
 * Desain defensif: SELALU via getActiveEditText() agar bila EditText
 * detach / invisible, setiap komit di-drop senyap.
 */
public class InternalInputRouter {

    /**
     * View tag key marking fields that already have their listeners, so a repeated attachAll does
     * not install them again.
     */
    private static final int TAG_ATTACHED = 0x7f0a0099;

    /**
     * Weak so that a bound field from a closed dialog can still be garbage collected; a cleared
     * reference reads as no active field.
     */
    private static WeakReference<EditText> activeRef = null;
    /**
     * Remembers which field's stroke was drawn as active, so bind and clear can reset it when the
     * binding moves or ends.
     */
    private static WeakReference<EditText> highlightedRef = null;

    // ── Lifecycle ──────────────────────────────────────────────────────────

    public static synchronized void bind(EditText et) {
        if (et == null) return;
        
        // Reset highlight field sebelumnya (jika fokus pindah ke field lain)
        EditText prev = highlightedRef != null ? highlightedRef.get() : null;
        // Only a different field is reset; binding the same field again keeps its active stroke.
        if (prev != null && prev != et) {
            setFieldHighlight(prev, false);
        }
        
        activeRef = new WeakReference<>(et);
        highlightedRef = new WeakReference<>(et);
        
        // Sorot field aktif dengan neon accent stroke yang elegan
        setFieldHighlight(et, true);
        
        // requestFocus fires FocusBinder, which calls bind again on the same thread. The class
        // lock is reentrant and the field has focus by then, so the second pass skips requestFocus
        // and the chain stops. A failure in these view calls is ignored, and the binding made
        // above stays.
        try {
            et.setShowSoftInputOnFocus(false);
            et.setCursorVisible(true);
            et.setFocusable(true);
            et.setFocusableInTouchMode(true);
            if (!et.hasFocus()) et.requestFocus();
            Editable content = et.getText();
            // A negative selection start means there is no cursor; placing it at the end lets
            // later commits append there.
            if (content != null && et.getSelectionStart() < 0) {
                et.setSelection(content.length());
            }
        } catch (Throwable ignored) {
        }
    }

    private static void setFieldHighlight(EditText et, boolean active) {
        if (et == null) return;
        try {
            // Only GradientDrawable backgrounds get a stroke; fields with any other background
            // keep their look.
            if (et.getBackground() instanceof GradientDrawable) {
                GradientDrawable bg = (GradientDrawable) et.getBackground();
                // The active width is 1.8 dp and the inactive width 1 dp, truncated and floored at
                // 1 px. At density 2.75 that gives 4 px and 2 px; at density 0.75 the inactive
                // 0.75 truncates to 0 and becomes 1.
                int borderPx = Math.max(1, (int) (et.getResources().getDisplayMetrics().density * (active ? 1.8f : 1.0f)));
                int color = active ? Color.parseColor("#38BDF8") : Color.parseColor("#334155");
                bg.setStroke(borderPx, color);
            }
        } catch (Throwable ignored) {
        }
    }

    public static synchronized void unbindIfSame(EditText et) {
        if (activeRef == null) return;
        EditText cur = activeRef.get();
        // Unbinds when the given field is the bound one, or when the reference was already
        // cleared; a call for any other field leaves the current binding alone.
        if (cur == null || cur == et) {
            if (cur != null) {
                setFieldHighlight(cur, false);
            }
            activeRef = null;
            highlightedRef = null;
        }
    }

    /**
     * Drops the binding whichever field holds it, resetting the highlighted field's stroke first.
     */
    public static synchronized void clear() {
        EditText prev = highlightedRef != null ? highlightedRef.get() : null;
        if (prev != null) {
            setFieldHighlight(prev, false);
        }
        activeRef = null;
        highlightedRef = null;
    }

    // ── Akses EditText aktif ───────────────────────────────────────────────

    /**
     * Kembalikan EditText aktif hanya jika dialog dalam keadaan TERBUKA.
     */
    public static synchronized EditText getActiveEditText() {
        // While the dialog is closed, every commit handler sees no field and returns false.
        if (!FloatingDialogHelper.isDialogOpen()) return null;

        EditText et = activeRef != null ? activeRef.get() : null;
        if (et != null && isEditableAndVisible(et)) return et;

        // Fallback: cari EditText pertama yang masih visible di dialog
        if (FloatingDialogHelper.pendingCardContent != null) {
            // When the bound field is gone or hidden, the first usable field in the dialog content
            // becomes the new binding, and bind moves the highlight and focus there as a side
            // effect.
            EditText first = findFirstVisibleEditText(FloatingDialogHelper.pendingCardContent);
            if (first != null) {
                bind(first);
                return first;
            }
        }
        return null;
    }

    private static boolean isEditableAndVisible(EditText et) {
        if (et == null || !et.isAttachedToWindow() || !et.isEnabled()) return false;
        // Pastikan tidak ada parent yang invisible sampai konten dialog
        View v = et;
        // Each ancestor up to the dialog content view must be VISIBLE. The walk stops at that
        // view, or at the root if the field is not inside it.
        while (v != null) {
            if (v.getVisibility() != View.VISIBLE) return false;
            if (v == FloatingDialogHelper.pendingCardContent) break;
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        // isShown adds the check on every ancestor above the content view.
        return et.isShown();
    }

    /**
     * Depth-first search in child order; a hidden or unusable field is skipped and the search
     * continues with its later siblings.
     */
    public static EditText findFirstVisibleEditText(View v) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof EditText) {
            EditText et = (EditText) v;
            return isEditableAndVisible(et) ? et : null;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                EditText r = findFirstVisibleEditText(vg.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    public static boolean isActive() {
        return getActiveEditText() != null;
    }

    // ── View Tree Attachment ───────────────────────────────────────────────

    public static void attachAll(View root) {
        if (root == null) return;
        // EditText is tested before ViewGroup so that a field is attached rather than searched;
        // views of neither kind are skipped.
        if (root instanceof EditText) {
            attachEditText((EditText) root);
        } else if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                attachAll(vg.getChildAt(i));
            }
        }
    }

    public static void attachEditText(EditText et) {
        if (et == null) return;

        // Kunci sistem: blokir keyboard sistem di EditText ini
        try {
            et.setShowSoftInputOnFocus(false);
        } catch (Throwable ignored) {
        }
        // These focus settings are applied again on every call, even for fields that are already
        // attached.
        et.setCursorVisible(true);
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);

        Object attached = et.getTag(TAG_ATTACHED);
        // On a repeat call the listeners are not installed again, but a field that already holds
        // focus is still bound.
        if (Boolean.TRUE.equals(attached)) {
            if (et.hasFocus() && isEditableAndVisible(et)) bind(et);
            return;
        }
        et.setTag(TAG_ATTACHED, true);

        // Each of these calls replaces whatever focus, click or touch listener the field had
        // before.
        et.setOnFocusChangeListener(new FocusBinder(et));
        et.setOnClickListener(new ClickBinder(et));
        et.setOnTouchListener(new TouchBinder(et));

        // A field that already had focus before its listeners existed will not fire onFocusChange
        // for that focus, so it is bound here directly.
        if (et.hasFocus() && isEditableAndVisible(et)) bind(et);
    }

    // ── Commit Handlers (defensif) ─────────────────────────────────────────

    /** Sisipkan teks pada posisi cursor (dengan replace pada selection). */
    public static boolean onCommit(String text) {
        EditText et = getActiveEditText();
        if (et == null || text == null || text.isEmpty()) return false;
        try {
            Editable content = et.getText();
            if (content == null) return false;
            int start = et.getSelectionStart();
            int end = et.getSelectionEnd();
            // With no cursor, the text is appended at the end.
            if (start < 0 || end < 0) {
                start = end = content.length();
            } else {
                start = Math.max(0, Math.min(content.length(), start));
                end = Math.max(0, Math.min(content.length(), end));
                // A selection dragged backwards has start after end, so the two are put in order.
                // For example, with "abc", start 3 and end 1 become 1 and 3; committing "X" gives
                // "aX" and the cursor lands at 2.
                int s = Math.min(start, end);
                int e = Math.max(start, end);
                start = s;
                end = e;
            }
            content.replace(start, end, text);
            int newPos = Math.min(content.length(), start + text.length());
            et.setSelection(newPos);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Hapus karakter sebelum cursor / range selection. */
    public static boolean onBackspace() {
        EditText et = getActiveEditText();
        if (et == null) return false;
        try {
            Editable content = et.getText();
            // Returns true when there is nothing to delete, so the key counts as handled; false
            // means there is no active field or a call failed.
            if (content == null) return true;
            int len = content.length();
            if (len == 0) return true;
            int start = et.getSelectionStart();
            int end = et.getSelectionEnd();
            if (start < 0 || end < 0) {
                // With no cursor, the last character is removed.
                content.delete(len - 1, len);
                et.setSelection(content.length());
                return true;
            }
            start = Math.max(0, Math.min(len, start));
            end = Math.max(0, Math.min(len, end));
            if (start != end) {
                int s = Math.min(start, end);
                int e = Math.max(start, end);
                content.delete(s, e);
                et.setSelection(s);
            } else if (start > 0) {
                // With a collapsed cursor, one char before it is deleted: "hello" with the cursor
                // at 5 becomes "hell" with the cursor at 4, and at position 0 nothing changes.
                int s = start - 1;
                content.delete(s, start);
                et.setSelection(s);
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Newline atau pindah ke field berikutnya untuk input single-line. */
    public static boolean onEnter() {
        EditText et = getActiveEditText();
        if (et == null) return false;
        try {
            int type = et.getInputType();
            boolean multiline = (type & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
            int max = et.getMaxLines();
            // A field counts as multi-line if its input type has the multi-line flag or it allows
            // more than one line; then Enter inserts a newline through onCommit.
            if (multiline || max > 1) {
                return onCommit("\n");
            }
            // Single-line input: pindah ke EditText berikutnya di dialog
            View next = et.focusSearch(View.FOCUS_DOWN);
            // For a single-line field, Enter moves the binding to the next field found downward.
            // If there is none, nothing happens and true is still returned.
            if (next instanceof EditText && next != et && isEditableAndVisible((EditText) next)) {
                bind((EditText) next);
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // ── Listeners ──────────────────────────────────────────────────────────

    private static class FocusBinder implements View.OnFocusChangeListener {
        private final EditText et;
        FocusBinder(EditText et) { this.et = et; }
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only gaining focus binds. Losing focus does not unbind, so the field stays bound
            // until another field binds or unbindIfSame or clear runs.
            if (hasFocus) bind(et);
        }
    }

    private static class ClickBinder implements View.OnClickListener {
        private final EditText et;
        ClickBinder(EditText et) { this.et = et; }
        @Override
        public void onClick(View v) {
            // A tap on a field that already has focus brings no new focus change, so a click binds
            // as well.
            bind(et);
        }
    }

    private static class TouchBinder implements View.OnTouchListener {
        private final EditText et;
        TouchBinder(EditText et) { this.et = et; }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                bind(et);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Tunggu layout selesai, lalu posisikan cursor di titik sentuh
                bind(et);
                // Posting runs the cursor placement after the current touch event is handled; the
                // coordinates are the touch point within the field.
                et.post(new CursorOffsetRunnable(et, event.getX(), event.getY()));
            }
            // Returning false lets the field handle the touch itself as usual.
            return false;
        }
    }

    private static class CursorOffsetRunnable implements Runnable {
        private final EditText et;
        private final float x;
        private final float y;
        CursorOffsetRunnable(EditText et, float x, float y) {
            this.et = et;
            this.x = x;
            this.y = y;
        }
        @Override
        public void run() {
            try {
                Editable content = et.getText();
                if (content == null) return;
                // Without a layout no offset can be computed, so the cursor is left where it is.
                if (et.getLayout() == null) return;
                int offset = et.getOffsetForPosition(x, y);
                // Offsets outside the text are ignored rather than passed to setSelection.
                if (offset >= 0 && offset <= content.length()) {
                    et.setSelection(offset);
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
