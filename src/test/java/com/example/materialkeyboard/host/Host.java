package com.example.materialkeyboard.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.example.materialkeyboard.AltPopup;
import com.example.materialkeyboard.KeyView;
import com.example.materialkeyboard.KeyboardService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays Android's part for the keyboard: an activity with a focused EditText, the service created,
 * its own window shown with its input view, and input started on the field's InputConnection. Steps tap keys
 * by label, hold them, type text, open the settings activity, tap bar buttons and panel texts, copy
 * and share text. In the windows over the keyboard's (activities the app starts, dialogs) they tap views
 * and Compose nodes, move sliders, type into fields through the keyboard and press Back; a picker the app
 * asks for is answered with -Dpick, and toasts are printed as they show.
 */
public class Host {
    public final Activity activity;
    public final EditText field;
    public final KeyboardService svc;
    public View input;
    public Activity settings;
    /** The activities the app started, newest last (settings follows recreate() through its controller). */
    final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /** The view input is started on: the field, or a field in another window. */
    View target;

    public Host(boolean singleLine) { this(singleLine, null); }

    /** [kind] of field: password, email, nolearn (no personalised learning), image (takes images through commitContent). */
    public Host(boolean singleLine, String kind) {
        // Frames come at the screen's pace (see layout()).
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        target = field;
        if (singleLine) { field.setSingleLine(true); field.setImeOptions(EditorInfo.IME_ACTION_SEND); }
        if ("password".equals(kind)) field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if ("email".equals(kind)) field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if ("nolearn".equals(kind)) field.setImeOptions(field.getImeOptions() | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        if ("image".equals(kind)) field.setOnReceiveContentListener(new String[] {"image/*"}, (v, c) -> {
            System.out.println("field received: " + c.getClip().getItemAt(0).getUri() + " (" + c.getClip().getDescription().getMimeType(0) + ")");
            return null;
        });
        svc = Robolectric.buildService(KeyboardService.class).create().get();
        syncConfig(svc);
        activity.setContentView(field);
        field.requestFocus();
        idle(0);
        // The window the keyboard shows for has window focus (key events sent through the connection need it).
        field.getRootView().getViewRootImpl().windowFocusChanged(true);
        // The system gives the service's window its token (attachToken, less the display area Robolectric has none
        // of); the first start shows that window (start()).
        try {
            java.lang.reflect.Method token = svc.getWindow().getClass().getDeclaredMethod("setToken", android.os.IBinder.class);
            token.setAccessible(true);
            token.invoke(svc.getWindow(), new android.os.Binder());
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        start();
        svc.getWindow().getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(this::draw);
        layout();
    }

    /**
     * Brings the keyboard's remote config up to the feed's before it is shown, as after a first run: the first
     * config a process fetches counts as changed and rebuilds the keyboard (LiveKeyboardSync.markUiDirty).
     */
    public static void syncConfig(KeyboardService svc) {
        boolean[] synced = {false};
        com.example.materialkeyboard.RemoteControlManager.forceSyncNow(svc, () -> synced[0] = true);
        for (int i = 0; i < 600 && !synced[0]; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The view setInputView last gave the service (showing the keyboard may rebuild it: a revision left in
     * LiveKeyboardSync) takes the place of [shown] on the screen, as the IME window would show it.
     */
    public static View live(KeyboardService svc, View shown) {
        View live = (View) svc.getRootView().getParent();
        if (live == shown) return shown;
        if (live.getParent() != null) ((ViewGroup) live.getParent()).removeView(live);
        ViewGroup screen = (ViewGroup) shown.getParent();
        int at = screen.indexOfChild(shown);
        screen.removeView(shown);
        screen.addView(live, at);
        shadowOf(Looper.getMainLooper()).idle();
        return live;
    }

    /** onStartInput / onStartInputView with the target field's EditorInfo, as the framework does. */
    public void start() {
        EditorInfo ei = new EditorInfo();
        InputConnection ic = target.onCreateInputConnection(ei);
        ei.packageName = activity.getPackageName();
        svc.onCreateInputMethodInterface().startInput(ic, ei);
        // The keyboard's window shows as for showSoftInput: its input view is created and started (once shown, each
        // new input starts it again).
        if (!svc.isInputViewShown()) svc.showWindow(true);
        input = (View) svc.getRootView().getParent();
        selStart = ei.initialSelStart;
        selEnd = ei.initialSelEnd;
        idle(0);
    }

    private int selStart, selEnd;

    /** Tells the service when the field's selection has changed, as the input method manager does. */
    void selection() {
        if (!(target instanceof EditText)) return;
        android.text.Editable t = ((EditText) target).getText();
        int s = Selection.getSelectionStart(t), e = Selection.getSelectionEnd(t);
        if (s == selStart && e == selEnd) return;
        svc.onUpdateSelection(selStart, selEnd, s, e, android.view.inputmethod.BaseInputConnection.getComposingSpanStart(t),
            android.view.inputmethod.BaseInputConnection.getComposingSpanEnd(t));
        selStart = s;
        selEnd = e;
    }

    /** Lets [ms] pass frame by frame, as on screen (what runs in a frame may post work for the next ones). */
    public void idle(long ms) {
        for (long t = ms; t > 0; t -= 16) run(Math.min(16, t));
        follow();
        layout();
        selection();
        toasts();
    }

    private int toasts;

    /** Prints the toasts shown since the last call. */
    void toasts() {
        List<android.widget.Toast> t = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        try {
            for (; toasts < t.size(); toasts++) System.out.println("toast: " + get(shadowOf(t.get(toasts)), "text"));
        } catch (Exception e) { throw new AssertionError(e); }
    }

    private boolean recreated;

    /**
     * Runs the main looper for [ms]. An activity's recreate() (Robolectric's ActivityController) asks for its new
     * window's focus before that window's first frame, which comes only as time passes here: it gets it after.
     */
    private void run(long ms) {
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        } catch (NullPointerException e) {
            if (java.util.Arrays.stream(e.getStackTrace()).limit(3).noneMatch(f -> f.getMethodName().equals("windowFocusChanged")
                && f.getClassName().equals(ActivityController.class.getName()))) throw e;
            recreated = true;
        }
    }

    private Bitmap screen;

    /** Draws the keyboard as the screen does on each traversal of its window (tap sparks age only as drawn). */
    private boolean draw() {
        // Only native graphics draw (Robolectric's legacy canvas keeps no drawing caches).
        View w = input.getRootView();
        if (w.getWidth() == 0 || org.robolectric.config.ConfigurationRegistry.get(org.robolectric.annotation.GraphicsMode.Mode.class)
            != org.robolectric.annotation.GraphicsMode.Mode.NATIVE) return true;
        if (screen == null || screen.getWidth() != w.getWidth() || screen.getHeight() != w.getHeight())
            screen = Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888);
        w.draw(new Canvas(screen));
        return true;
    }

    /** When the service has built a new tree (and set it as its input view in its window), steps act on that one. */
    void follow() {
        if (!started.isEmpty()) settings = started.get(started.size() - 1).get();
        if (recreated && settings.getWindow().getDecorView().getViewRootImpl() != null) {
            recreated = false;
            started.get(started.size() - 1).windowFocusChanged(true).topActivityResumed(true);
        }
        if (svc.getRootView() != null) input = (View) svc.getRootView().getParent();
    }

    /**
     * Lets frames pass until no window waits for its layout pass. Frames come at the screen's pace, as time passes
     * (the choreographer is paused), so an animation that asks for frames all the time ends as it would on screen.
     */
    void layout() {
        for (int i = 0; i < 20; i++) {
            run(16);
            follow();
            if (android.view.inspector.WindowInspector.getGlobalWindowViews().stream().noneMatch(View::isLayoutRequested)) return;
        }
    }

    /** The text of the field input goes to. */
    public String text() {
        return target instanceof android.widget.TextView ? ((android.widget.TextView) target).getText().toString()
            : HostComposeKt.composeFocusedText(target);
    }

    public KeyView key(String label) {
        KeyView k = find(input, label);
        // A letter key shows its shifted case while shift is on.
        if (k == null) k = find(input, label.toUpperCase());
        if (k == null) throw new AssertionError("no key " + label);
        return k;
    }

    static KeyView find(View v, String label) {
        if (v instanceof KeyView && ((KeyView) v).getLabel().equals(label)) return (KeyView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            KeyView k = find(((ViewGroup) v).getChildAt(i), label);
            if (k != null) return k;
        }
        return null;
    }

    /** The shown view whose text or description is [text] (a suggestion pill, a panel row, a toolbar tool). */
    public static View withText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v.getContentDescription() != null && text.contentEquals(v.getContentDescription())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = withText(((ViewGroup) v).getChildAt(i), text);
            if (r != null) return r;
        }
        return null;
    }

    private long down;

    private void touch(int action, float x, float y) { touch(input.getRootView(), action, x, y); }

    /** A touch event at (x, y) in window [w]. */
    private void touch(View w, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) down = now;
        MotionEvent e = MotionEvent.obtain(down, now, action, x, y, 0);
        w.dispatchTouchEvent(e);
        e.recycle();
    }

    private float[] center(View k) {
        int[] loc = new int[2];
        k.getLocationInWindow(loc);
        return new float[] {loc[0] + k.getWidth() / 2f, loc[1] + k.getHeight() / 2f};
    }

    /** The shown windows over the keyboard's (activities, dialogs, popups), newest first. */
    public List<View> windows() {
        List<View> out = new ArrayList<>();
        for (View w : android.view.inspector.WindowInspector.getGlobalWindowViews())
            // The keys' own popups (previews, alternates) are no windows to act in.
            if (w.isShown() && w != input.getRootView() && w != field.getRootView()
                && type(w) != android.view.WindowManager.LayoutParams.TYPE_APPLICATION_PANEL)
                out.add(0, w);
        // An activity's dialog shows above the activity's own window, though it may have been added first (in onCreate).
        for (int i = 0; i < out.size(); i++)
            for (int j = i + 1; j < out.size(); j++)
                if (type(out.get(i)) == android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION && type(out.get(j)) != type(out.get(i))
                    && ((android.view.WindowManager.LayoutParams) out.get(j).getLayoutParams()).token
                        == ((android.view.WindowManager.LayoutParams) out.get(i).getLayoutParams()).token) out.add(i++, out.remove(j));
        return out;
    }

    static int type(View w) { return ((android.view.WindowManager.LayoutParams) w.getLayoutParams()).type; }

    /** Where [text] shows in window [w]: a view (scrolled into sight) or a Compose node (the page swiped up to it). */
    float[] at(View w, String text) {
        View v = withText(w, text);
        if (v != null) return center(scrolledTo(v));
        float[] c = HostComposeKt.composeTextCenter(w, text);
        for (int i = 0; i < 8 && c == null && HostComposeKt.composeTextCenter(w, "") != null; i++) {
            swipe(w);
            c = HostComposeKt.composeTextCenter(w, text);
        }
        return c;
    }

    private View scrolledTo(View v) {
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        idle(0);
        return v;
    }

    /** Drags window [w]'s content up by a third of its height, held still before letting go (no fling). */
    void swipe(View w) {
        float x = w.getWidth() / 2f, y = w.getHeight() * 0.7f, d = w.getHeight() / 3f;
        touch(w, MotionEvent.ACTION_DOWN, x, y);
        for (int k = 1; k <= 10; k++) { idle(16); touch(w, MotionEvent.ACTION_MOVE, x, y - d * k / 10); }
        idle(200);
        touch(w, MotionEvent.ACTION_MOVE, x, y - d);
        touch(w, MotionEvent.ACTION_UP, x, y - d);
        idle(300);
    }

    /** Presses what shows [text] in the newest window that has it, for [ms], as a finger would. */
    public void press(String text, long ms) {
        for (View w : windows()) {
            float[] c = at(w, text);
            if (c == null) continue;
            touch(w, MotionEvent.ACTION_DOWN, c[0], c[1]);
            idle(ms);
            touch(w, MotionEvent.ACTION_UP, c[0], c[1]);
            idle(300);
            return;
        }
        throw new AssertionError("no key or view " + text);
    }

    /** Moves the slider under the title [title] (the first after it) in the newest window that has one to [f] of its track. */
    public void slider(String title, float f) {
        for (View w : windows()) {
            float[] b = HostComposeKt.composeSliderBounds(w, title);
            View t = b == null ? withText(w, title) : null;
            View s = t == null ? null : sliderAfter(w, t, new boolean[1]);
            if (s != null) {
                int[] l = new int[2];
                scrolledTo(s).getLocationInWindow(l);
                b = new float[] {l[0] + s.getPaddingLeft(), l[1], l[0] + s.getWidth() - s.getPaddingRight(), l[1] + s.getHeight()};
            }
            if (b == null) continue;
            // A tap on the track (its ends a little inside the bounds): the thumb goes there.
            float in = (b[2] - b[0]) * 0.02f, x = Math.max(b[0] + in, Math.min(b[2] - in, b[0] + (b[2] - b[0]) * f)), y = (b[1] + b[3]) / 2;
            touch(w, MotionEvent.ACTION_DOWN, x, y);
            idle(16);
            touch(w, MotionEvent.ACTION_UP, x, y);
            idle(300);
            return;
        }
        throw new AssertionError("no slider under " + title);
    }

    /** The first shown slider after [t] in the tree under [v]; [seen][0] is set once [t] is passed. */
    static View sliderAfter(View v, View t, boolean[] seen) {
        if (v == t) seen[0] = true;
        else if (seen[0] && v.isShown() && (v instanceof android.widget.AbsSeekBar || v.getClass().getSimpleName().endsWith("Slider"))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = sliderAfter(((ViewGroup) v).getChildAt(i), t, seen);
            if (r != null) return r;
        }
        return null;
    }

    /** Taps the text field with hint (or Compose label) [hint] in the newest window that has one, and starts input on it. */
    public void focusField(String hint) {
        for (View w : windows()) {
            View f = withHint(w, hint);
            float[] c = f != null ? center(scrolledTo(f)) : at(w, hint);
            if (c == null) continue;
            touch(w, MotionEvent.ACTION_DOWN, c[0], c[1]);
            touch(w, MotionEvent.ACTION_UP, c[0], c[1]);
            idle(300);
            View v = w.findFocus();
            if (v == null || !v.onCheckIsTextEditor()) throw new AssertionError("no text field took focus at " + hint);
            target = v;
            start();
            return;
        }
        throw new AssertionError("no field " + hint);
    }

    static View withHint(View v, String hint) {
        if (v.isShown() && v instanceof EditText && hint.contentEquals(String.valueOf(((EditText) v).getHint()))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = withHint(((ViewGroup) v).getChildAt(i), hint);
            if (r != null) return r;
        }
        return null;
    }

    /** Back, sent to the newest window: a dialog closes, an activity goes back a page or finishes (and leaves). */
    public void back() {
        List<View> ws = windows();
        if (ws.isEmpty()) throw new AssertionError("no window over the keyboard's");
        ws.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ws.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(300);
    }

    /** Starts an activity as the system would: it is created on top and its window takes the focus. */
    void launch(Intent i) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        (settings != null ? settings.getWindow().getDecorView() : field.getRootView()).getViewRootImpl().windowFocusChanged(false);
        started.add(Robolectric.buildActivity(c, i).setup());
        settings = started.get(started.size() - 1).get();
        idle(0);
        settings.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        idle(0);
    }

    /**
     * After a step: a recognition the app started is heard; the app's own activities it started are launched and
     * those that finished closed; a picker it asked for gets -Dpick.
     */
    void afterStep() throws Exception {
        listen();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(activity.getPackageName())) launch(i);
        // An activity that finished (Back, or finish() of its own) is closed.
        while (settings != null && settings.isFinishing()) {
            started.remove(started.size() - 1).pause().stop().destroy();
            settings = started.isEmpty() ? null : started.get(started.size() - 1).get();
            // The window under it has focus again; so has the field when it shows again.
            (settings != null ? settings.getWindow().getDecorView() : field.getRootView()).getViewRootImpl().windowFocusChanged(true);
            if (settings == null) { target = field; start(); }
        }
        org.robolectric.shadows.ShadowActivity.IntentForResult r;
        do r = shadowOf(activity).getNextStartedActivityForResult(); while (r != null && r.requestCode < 0);   // plain starts
        if (r == null) return;
        String file = System.getProperty("pick");
        System.out.println("picker: " + r.intent + (file == null ? ", no -Dpick to answer it" : ", answered with " + file));
        if (file == null || settings == null) return;
        // The picker's window had the focus meanwhile.
        View w = settings.getWindow().getDecorView();
        w.getViewRootImpl().windowFocusChanged(false);
        idle(0);
        shadowOf(settings).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file).getAbsoluteFile())));
        w.getViewRootImpl().windowFocusChanged(true);
        idle(300);
    }

    public void tap(String label) {
        if (find(input, label) == null && find(input, label.toUpperCase()) == null) {
            // Not a key: a shown view with that text or description (a toolbar tool, a panel's button) is clicked;
            // else what shows it in the windows over the keyboard's is touched.
            View v = withText(input.getRootView(), label);
            if (v == null) { press(label, 0); return; }
            v.performClick();
            idle(0);
            return;
        }
        float[] c = center(key(label));
        touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(MotionEvent.ACTION_UP, c[0], c[1]);
        idle(0);
    }

    /** Holds a key past the long-press delay; with [pick] slides to that alternate first. */
    public void longPress(String label, String pick) throws Exception {
        KeyView k = key(label);
        float[] c = center(k);
        touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        idle(1100);
        if (pick != null) {
            AltPopup pop = k.getAltPopup();
            List<?> shown = (List<?>) get(pop, "shown");
            int i = shown.indexOf(pick);
            if (i < 0) throw new AssertionError("no alternate " + pick + " in " + shown);
            float x = (int) get(pop, "left") + (int) get(pop, "pad") + ((int) get(pop, "itemW")) * (i + 0.5f);
            touch(MotionEvent.ACTION_MOVE, x, c[1]);
            touch(MotionEvent.ACTION_UP, x, c[1]);
        } else touch(MotionEvent.ACTION_UP, c[0], c[1]);
        idle(0);
    }

    /** Types text by tapping keys: ⇧ before capitals, ?123 for digits and symbols. */
    public void type(String s) {
        for (char ch : s.toCharArray()) {
            String c = String.valueOf(ch);
            if (ch == ' ') { tap(""); continue; }
            boolean letter = Character.isLetter(ch);
            boolean sym = !letter && find(input, c) == null;
            if (sym) tap("?123");
            if (letter && find(input, c) == null) tap("⇧");
            tap(c);
            if (sym) tap("ABC");
        }
    }

    /** Drags from the centre of [v] by (dx, dy) pixels. */
    public void drag(View v, float dx, float dy) {
        float[] c = center(v);
        touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(MotionEvent.ACTION_MOVE, c[0] + dx, c[1] + dy);
        touch(MotionEvent.ACTION_UP, c[0] + dx, c[1] + dy);
        idle(0);
    }

    /** Swaps two letter keys in keycap edit mode by dragging one onto the other. */
    public void swap(String a, String b) {
        float[] p = center(key(a)), q = center(key(b));
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(MotionEvent.ACTION_MOVE, q[0], q[1]);
        touch(MotionEvent.ACTION_UP, q[0], q[1]);
        idle(0);
    }

    /** Opens the settings activity the service starts (optionally at a route). */
    public void openSettings(String route) throws Exception {
        svc.openSettings();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (i == null) throw new AssertionError("no activity started");
        if (route != null) i.putExtra("zboard_route", route);
        // As the system would: the launcher icon the home page draws (Robolectric has none until set).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(
            activity.getPackageName(), new android.graphics.drawable.ColorDrawable(0xFF22C55E));
        launch(i);
    }

    /** The shown view described as [desc] (a bar button; else bar: looks for its text, e.g. the pill's ✕). */
    static View withDesc(View v, String desc) {
        if (v.isShown() && desc.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = withDesc(((ViewGroup) v).getChildAt(i), desc);
            if (r != null) return r;
        }
        return null;
    }

    View barItem(String name) {
        View b = withDesc(input, name);
        if (b == null) b = withText(input, name);
        if (b == null) throw new AssertionError("no bar item " + name);
        return b;
    }

    /**
     * Feeds the microphone from a 16-bit PCM WAV file, in real time, then silence: one source for every record, so
     * it keeps its place across reads. The user has granted the microphone.
     */
    public static void mic(String wav) throws java.io.IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(wav));
        in.skip(44);
        org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource src = new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                try {
                    Thread.sleep(len * 1000L / 32000);   // 16 kHz mono 16-bit
                    int n = in.readNBytes(b, off, len);
                    java.util.Arrays.fill(b, off + n, off + len, (byte) 0);
                } catch (Exception e) { throw new AssertionError(e); }
                return len;
            }
        };
        org.robolectric.shadows.ShadowAudioRecord.setSourceProvider(r -> src);
        // The system's speech recogniser is there too, and hears the same file (listen).
        android.content.ComponentName rec = new android.content.ComponentName("android.speech.host", "Recognizer");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addServiceIfNotPresent(rec);
        pm.addIntentFilterForService(rec, new android.content.IntentFilter(android.speech.RecognitionService.SERVICE_INTERFACE));
        micWav = wav;
    }

    static String micWav;
    Intent heard;

    /**
     * Android's speech recogniser, for a session the app started: it hears -Dmic from the start, reports its level
     * every 100 ms and the end of speech, then hands the sound to the stand-in transcription server (no
     * speech model is had here) and reports its text, or no match when it has none.
     */
    void listen() throws Exception {
        android.speech.SpeechRecognizer latest = org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (micWav == null || latest == null || shadowOf(latest).isDestroyed()) return;
        org.robolectric.shadows.ShadowSpeechRecognizer r = shadowOf(latest);
        Intent i = r.getLastRecognizerIntent();
        if (i == null || i == heard) return;
        heard = i;
        byte[] wav = java.nio.file.Files.readAllBytes(new File(micWav).toPath());
        r.triggerOnReadyForSpeech(new android.os.Bundle());
        for (int at = 44; at + 3200 <= wav.length; at += 3200) {
            long sum = 0;
            for (int k = at; k < at + 3200; k += 2) { int v = (short) ((wav[k] & 0xff) | wav[k + 1] << 8); sum += (long) v * v; }
            double rms = Math.sqrt(sum / 1600.0);
            r.triggerOnRmsChanged((float) (10 * Math.log10(Math.max(1, rms) / 200)));
            idle(100);
        }
        r.triggerOnEndOfSpeech();
        idle(0);
        String text;
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://api.groq.com/openai/v1/audio/transcriptions").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Authorization", "Bearer host");
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=host");
            try (java.io.OutputStream o = c.getOutputStream()) {
                o.write(("--host\r\nContent-Disposition: form-data; name=\"language\"\r\n\r\n" + i.getStringExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE)
                        + "\r\n--host\r\nContent-Disposition: form-data; name=\"file\"; filename=\"mic.wav\"\r\nContent-Type: audio/wav\r\n\r\n").getBytes());
                o.write(wav);
                o.write("\r\n--host--\r\n".getBytes());
            }
            text = new org.json.JSONObject(new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).optString("text");
        } catch (java.io.IOException e) {
            r.triggerOnError(android.speech.SpeechRecognizer.ERROR_NETWORK);
            idle(0);
            return;
        }
        if (text.isEmpty()) r.triggerOnError(android.speech.SpeechRecognizer.ERROR_NO_MATCH);
        else {
            android.os.Bundle b = new android.os.Bundle();
            b.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
            r.triggerOnResults(b);
        }
        idle(0);
    }

    /** Taps the Compose text [text] in a shown panel; with [dx] drags that far sideways from it instead. */
    public void chip(String text, float dx) {
        idle(300);
        float[] c = HostComposeKt.composeTextCenter(input, text);
        if (c == null) throw new AssertionError("no " + text + " on screen");
        touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        for (int k = 1; k <= 10; k++) { idle(16); if (dx != 0) touch(MotionEvent.ACTION_MOVE, c[0] + dx * k / 10, c[1]); }
        touch(MotionEvent.ACTION_UP, c[0] + dx, c[1]);
        idle(500);
    }

    /**
     * Touches a point of a window's picture, [arg] {@code keyboard|settings:x,y} in its pixels (settings: the newest
     * window over the keyboard's); with [drag] ({@code :x,y,x2,y2}) the finger moves on to the second point and lifts.
     */
    public void point(String arg, boolean drag) {
        View w = arg.startsWith("settings:") ? windows().get(0) : input.getRootView();
        String[] n = arg.substring(arg.indexOf(':') + 1).split(",");
        float x = Float.parseFloat(n[0]), y = Float.parseFloat(n[1]), dx = drag ? Float.parseFloat(n[2]) - x : 0, dy = drag ? Float.parseFloat(n[3]) - y : 0;
        touch(w, MotionEvent.ACTION_DOWN, x, y);
        for (int k = 1; k <= 10; k++) { idle(16); if (drag) touch(w, MotionEvent.ACTION_MOVE, x + dx * k / 10, y + dy * k / 10); }
        touch(w, MotionEvent.ACTION_UP, x + dx, y + dy);
        idle(300);
    }

    public void step(String s) throws Exception {
        int at = s.indexOf(':');
        String op = at < 0 ? s : s.substring(0, at), arg = at < 0 ? null : s.substring(at + 1);
        switch (op) {
            case "tap": tap(arg.equals("space") ? "" : arg); break;
            case "slider": slider(arg.substring(0, arg.lastIndexOf('=')), Float.parseFloat(arg.substring(arg.lastIndexOf('=') + 1))); break;
            case "field": focusField(arg); break;
            case "back": back(); break;
            case "longpress": {
                int eq = arg.indexOf('=');
                longPress(eq < 0 ? arg : arg.substring(0, eq), eq < 0 ? null : arg.substring(eq + 1));
                break;
            }
            case "type": type(arg); break;
            // Work on other threads (a recording, a request) gets the same time.
            case "wait": for (long t = Long.parseLong(arg); t > 0; t -= 50) { idle(Math.min(50, t)); Thread.sleep(Math.min(50, t)); } break;
            case "settings": openSettings(null); break;
            case "route": openSettings(arg); break;
            case "bar": barItem(arg).performClick(); idle(0); break;
            case "hold": {
                float[] c = center(scrolledTo(barItem(arg)));
                touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
                idle(android.view.ViewConfiguration.getLongPressTimeout() + 100);
                touch(MotionEvent.ACTION_UP, c[0], c[1]);
                idle(0);
                break;
            }
            case "shot": {
                System.out.println("keyboard: " + png(input.getRootView(), arg + ".png"));
                if (!windows().isEmpty()) System.out.println("settings: " + png(windows().get(0), arg + "-settings.png"));
                break;
            }
            case "tool": com.example.materialkeyboard.ToolsMenuHelper.executeTool(svc, arg); idle(0); break;
            case "chip": chip(arg, 0); break;
            case "swipe": chip(arg, -500); break;
            case "slide": drag(key(""), Float.parseFloat(arg), 0); break;
            case "touch": case "drag": point(arg, op.equals("drag")); break;
            case "copy": {
                android.content.ClipboardManager cm = (android.content.ClipboardManager) svc.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(android.content.ClipData.newPlainText("t", arg));
                idle(0);
                break;
            }
            case "share": {
                Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg);
                Robolectric.buildActivity(com.example.materialkeyboard.VoiceInputActivity.class, i).setup();
                idle(0);
                break;
            }
            default: throw new IllegalArgumentException("unknown step " + s);
        }
        afterStep();
    }

    /** Draws a view tree into a PNG. */
    public static File png(View v, String name) throws Exception {
        if (v.getWidth() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(v.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getResources().getDisplayMetrics().heightPixels, View.MeasureSpec.AT_MOST));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File f = new File("target/host/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        return f;
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
