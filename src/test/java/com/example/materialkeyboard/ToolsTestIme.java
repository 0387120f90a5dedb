/*
 * Supplies a minimal InputMethodService for the tool tests. start builds the service and places an
 * EditText in an activity window, then points getCurrentInputConnection and
 * getCurrentInputEditorInfo at that field's connection and EditorInfo, so helpers edit the field
 * directly. type and settle push each keystroke's work to completion, and await waits for results
 * from other threads. barTexts, barItem, find and findEditText search view trees depth-first by
 * visible text or hint.
 */
package com.example.materialkeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The keyboard side as the tools see it: an input method whose editor is an EditText's
 * InputConnection, with the view fields (rootView, bar, toolbar, strip) the helpers reach by
 * reflection, laid out in an activity window so dialogs get a window token.
 */
public class ToolsTestIme extends InputMethodService {
    public View rootView;
    public FrameLayout bar;
    public View toolbar;
    public View strip;
    public boolean stripShown;
    /** What showPanel put over the keys (null when closed). */
    public View panel;

    /**
     * Only records the view and attaches nothing, so tests tap the panel directly through this
     * field.
     */
    public void showPanel(View v) { panel = v; }

    /**
     * Set once in start: info is filled by the field when its connection is created, and both are
     * then returned by the overridden getters.
     */
    EditText field;
    InputConnection ic;
    EditorInfo info;

    static ToolsTestIme start(int inputType) {
        // pendingCardContent is static, so a card left open by an earlier test would otherwise be
        // read by this one.
        FloatingDialogHelper.dismissDialog((InputMethodService) null);   // a card left open by an earlier test
        ToolsTestIme ime = Robolectric.buildService(ToolsTestIme.class).create().get();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ime.field = new EditText(host);
        ime.field.setInputType(inputType);
        ime.info = new EditorInfo();
        // EditText.onCreateInputConnection fills info from the field's input type and options,
        // which is why setInputType must come first.
        ime.ic = ime.field.onCreateInputConnection(ime.info);

        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(ime.field);
        ime.bar = new FrameLayout(host);
        ime.toolbar = new View(host);
        // -1 is MATCH_PARENT: the toolbar spans the bar's width at a fixed 120 px height.
        ime.bar.addView(ime.toolbar, new FrameLayout.LayoutParams(-1, 120));
        root.addView(ime.bar, new LinearLayout.LayoutParams(-1, 120));
        ime.strip = new View(host);
        root.addView(ime.strip);
        ime.rootView = root;
        host.setContentView(root);
        // Binds the scratchpad to this service and runs the dynamic bar's start and rebuild hooks,
        // so the bar has content before the test acts; settle lets their work finish.
        ScratchpadHelper.setBoundService(ime);
        DynamicBarHelper.onStartInput(ime, ime.info);
        DynamicBarHelper.onToolbarRebuilt(ime);
        settle();
        return ime;
    }

    static ToolsTestIme start() {
        // The default field is multi-line text, so Enter-based helpers can add lines.
        return start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    }

    @Override public InputConnection getCurrentInputConnection() { return ic; }
    @Override public EditorInfo getCurrentInputEditorInfo() { return info; }

    /** Types text one key at a time through the keyboard's commit path. */
    void type(String text) {
        for (int i = 0; i < text.length(); i++) {
            // Committing one character at a time, with a settle after each, lets per-key work such
            // as shortcut expansion run as it would with real typing.
            CommitDispatcher.dispatchCommit(this, String.valueOf(text.charAt(i)));
            settle();
        }
    }

    String text() { return field.getText().toString(); }

    /** Lets the background worker and the main looper finish what the last key started. */
    static void settle() {
        // Waiting on an empty task lets the worker reach it, and the looper is then idled; three
        // rounds let work handed back and forth between worker and looper finish, though a longer
        // chain could still be pending.
        for (int i = 0; i < 3; i++) {
            try {
                PerformanceOptimizer.getBgExecutor().submit(() -> { }).get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits (up to 5 s) for a network thread's result. */
    static void await(java.util.function.BooleanSupplier done) {
        // Unlike StubFlows.await this never fails on timeout and does not idle the looper while
        // waiting; after 5 s it settles and returns, leaving the check to the caller.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        settle();
    }

    /** Visible texts in the dynamic-bar slot. */
    List<TextView> barTexts() {
        List<TextView> out = new ArrayList<>();
        collect((ViewGroup) bar, out);
        return out;
    }

    private static void collect(ViewGroup g, List<TextView> out) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            // Hidden views are skipped together with their children; only visible TextViews with
            // non-empty text are kept, in depth-first order, so an item's index follows its place
            // in the bar.
            if (v.getVisibility() != View.VISIBLE) continue;
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add((TextView) v);
            if (v instanceof ViewGroup) collect((ViewGroup) v, out);
        }
    }

    TextView barItem(String contains) {
        // Returns the first bar text containing the string, or null when none does.
        for (TextView t : barTexts()) if (t.getText().toString().contains(contains)) return t;
        return null;
    }

    static EditText findEditText(View root) {
        return findEditText(root, null);
    }

    static EditText findEditText(View root, String hint) {
        // String.valueOf turns a null hint into the text "null" instead of throwing; a null search
        // hint accepts the first EditText found.
        if (root instanceof EditText && (hint == null || String.valueOf(((EditText) root).getHint()).contains(hint))) {
            return (EditText) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText t = findEditText(g.getChildAt(i), hint);
                if (t != null) return t;
            }
        }
        return null;
    }

    static TextView find(View root, String contains) {
        // Depth-first with the parent tested before its children; matching is by substring, so the
        // first containing view wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(contains)) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), contains);
                if (t != null) return t;
            }
        }
        return null;
    }
}
