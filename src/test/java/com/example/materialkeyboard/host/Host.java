package com.example.materialkeyboard.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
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
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part for the keyboard: an activity with a focused EditText, the service created,
 * its input view built and shown, and input started on the field's InputConnection. Steps tap keys
 * by label, hold them, type text, open the settings activity, tap bar buttons and panel texts, copy
 * and share text.
 */
public class Host {
    public final Activity activity;
    public final EditText field;
    public final KeyboardService svc;
    public View input;
    public Activity settings;

    public Host(boolean singleLine) {
        // Frames come at the screen's pace (see layout()).
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        if (singleLine) { field.setSingleLine(true); field.setImeOptions(EditorInfo.IME_ACTION_SEND); }
        svc = Robolectric.buildService(KeyboardService.class).create().get();
        syncConfig(svc);
        input = svc.onCreateInputView();
        // The keyboard pane sits under the field in the activity's window (no IME window here), in a frame as in the
        // IME window's input frame.
        android.widget.LinearLayout screen = new android.widget.LinearLayout(activity);
        screen.setOrientation(android.widget.LinearLayout.VERTICAL);
        screen.addView(field);
        screen.addView(new View(activity), new android.widget.LinearLayout.LayoutParams(-1, 0, 1f));
        android.widget.FrameLayout frame = new android.widget.FrameLayout(activity);
        frame.addView(input);
        screen.addView(frame);
        activity.setContentView(screen);
        field.requestFocus();
        idle(0);
        // The window the keyboard shows for has window focus (key events sent through the connection need it).
        field.getRootView().getViewRootImpl().windowFocusChanged(true);
        activity.getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(this::draw);
        start();
        input = live(svc, input);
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

    /** onStartInput / onStartInputView with the field's EditorInfo, as the framework does. */
    public void start() {
        EditorInfo ei = new EditorInfo();
        InputConnection ic = field.onCreateInputConnection(ei);
        ei.packageName = activity.getPackageName();
        svc.onCreateInputMethodInterface().startInput(ic, ei);
        svc.onStartInputView(ei, false);
        idle(0);
    }

    /** Lets [ms] pass frame by frame, as on screen (what runs in a frame may post work for the next ones). */
    public void idle(long ms) {
        for (long t = ms; t > 0; t -= 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, t)));
        follow();
        layout();
    }

    private Bitmap screen;

    /** Draws the keyboard as the screen does on each traversal of its window (tap sparks age only as drawn). */
    private boolean draw() {
        // Only native graphics draw (Robolectric's legacy canvas keeps no drawing caches).
        if (input.getWidth() == 0 || org.robolectric.config.ConfigurationRegistry.get(org.robolectric.annotation.GraphicsMode.Mode.class)
            != org.robolectric.annotation.GraphicsMode.Mode.NATIVE) return true;
        if (screen == null || screen.getWidth() != input.getWidth() || screen.getHeight() != input.getHeight())
            screen = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        input.draw(new Canvas(screen));
        return true;
    }


    /** When the service has built a new tree (and set it as its input view), the screen shows that one. */
    void follow() {
        View box = svc.getRootView() == null ? null : (View) svc.getRootView().getParent();
        if (box == null || box == input) return;
        ViewGroup screen = (ViewGroup) input.getParent();
        int at = screen.indexOfChild(input);
        screen.removeView(input);
        if (box.getParent() != null) ((ViewGroup) box.getParent()).removeView(box);
        screen.addView(box, at);
        input = box;
    }

    /**
     * Lets frames pass until no window waits for its layout pass. Frames come at the screen's pace, as time passes
     * (the choreographer is paused), so an animation that asks for frames all the time ends as it would on screen.
     */
    void layout() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            follow();
            if (android.view.inspector.WindowInspector.getGlobalWindowViews().stream().noneMatch(View::isLayoutRequested)) return;
        }
    }

    public String text() { return field.getText().toString(); }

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

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) down = now;
        MotionEvent e = MotionEvent.obtain(down, now, action, x, y, 0);
        input.getRootView().dispatchTouchEvent(e);
        e.recycle();
    }

    private float[] center(View k) {
        int[] loc = new int[2];
        k.getLocationOnScreen(loc);
        return new float[] {loc[0] + k.getWidth() / 2f, loc[1] + k.getHeight() / 2f};
    }

    public void tap(String label) {
        if (find(input, label) == null && find(input, label.toUpperCase()) == null) {
            // Not a key: a shown view with that text or description (a toolbar tool, a panel's button) is clicked.
            View v = withText(input.getRootView(), label);
            if (v == null) throw new AssertionError("no key or view " + label);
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
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        settings = Robolectric.buildActivity(c, i).setup().get();
        idle(0);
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

    public void step(String s) throws Exception {
        int at = s.indexOf(':');
        String op = at < 0 ? s : s.substring(0, at), arg = at < 0 ? null : s.substring(at + 1);
        switch (op) {
            case "tap": tap(arg.equals("space") ? "" : arg); break;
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
            case "bar": {
                View b = withDesc(input, arg);
                if (b == null) b = withText(input, arg);
                if (b == null) throw new AssertionError("no bar item " + arg);
                b.performClick();
                idle(0);
                break;
            }
            case "tool": com.example.materialkeyboard.ToolsMenuHelper.executeTool(svc, arg); idle(0); break;
            case "chip": chip(arg, 0); break;
            case "swipe": chip(arg, -500); break;
            case "slide": drag(key(""), Float.parseFloat(arg), 0); break;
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
