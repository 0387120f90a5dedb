/*
 * Shows a horizontal strip of extra keys at the keyboard when the focused editor looks like a URL
 * field or a terminal, and hides it otherwise. onStartInput classifies the editor and attaches one
 * cached HorizontalScrollView as the first child of the root view returned by ToolsMenuHelper. It
 * then fills the row through populateRow with either URL snippets or terminal keys. A key tap goes
 * to handleKeyAction, which sends key events for terminal control keys and commits every other
 * label through CommitDispatcher. The row, its container, the current service, the CTRL/ALT button
 * references and their latched states are all static, so they are shared across calls and survive
 * repopulation.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class ContextualKeyRowHelper {

    /**
     * There is one row per process. It is created lazily, reused while its context is the current
     * service, and rebuilt when onStartInput sees a different service.
     */
    private static HorizontalScrollView contextualScrollView = null;
    private static LinearLayout contextualContainer = null;
    /**
     * Holds the last service passed to onStartInput or getOrCreateContextualRow. The
     * three-argument updateModifierVisual reads it to pick the theme.
     */
    private static InputMethodService currentService = null;

    /**
     * Thirteen snippets, each committed as literal text when tapped.
     */
    private static final String[] URL_KEYS;

    static {
        // Array lengkap 13 potongan teks URL
        URL_KEYS = new String[]{"www.", ".com", "/", ".id", ".org", ".net", ".co.id", ".io", "-", "_", "?", "=", "https://"};
    }

    /**
     * These labels double as dispatch keys in handleKeyAction, so renaming one here needs the
     * matching string changed there. "|", "~", "/" and "-" have no key code and are committed as
     * text.
     */
    private static final String[] TERMINAL_KEYS = new String[]{
        "ESC", "TAB", "CTRL", "ALT", "|", "~", "/", "-", "↑", "↓", "←", "→", "HOME", "END"
    };

    // ============================================================
    // PAKET BROWSER / URL
    // ============================================================
    public static boolean isUrlPackage(String pkg) {
        // Matching is by substring on the lowercased package name, so any package containing one
        // of these words counts as a browser. A null name never does.
        if (pkg == null) return false;
        String p = pkg.toLowerCase(Locale.ROOT);
        return p.contains("chrome")
            || p.contains("browser")
            || p.contains("firefox")
            || p.contains("opera")
            || p.contains("brave")
            || p.contains("samsung.android.app.sbrowser")
            || p.contains("kiwi")
            || p.contains("edge");
    }

    // ============================================================
    // PAKET TERMINAL
    // ============================================================
    public static boolean isTerminalPackage(String pkg) {
        if (pkg == null) return false;
        // Lowercasing with Locale.ROOT keeps the substring match independent of the device locale.
        String p = pkg.toLowerCase(Locale.ROOT);
        return p.contains("termux")
            || p.contains("terminal")
            || p.contains("connectbot")
            || p.contains("juicessh")
            || p.contains("serverbox")
            || p.contains("vxconnectbot")
            || p.contains("shell");
    }

    // ============================================================
    // DETEKSI URL FIELD
    // ============================================================
    public static boolean isUrlField(EditorInfo ei) {
        if (ei == null) return false;
        try {
            // Only the variation bits are kept here; the class is tested separately in the
            // condition below.
            int inputType = ei.inputType & InputType.TYPE_MASK_VARIATION;
            // The variation bits are compared only for text fields, since other input classes
            // reuse the same variation values; flags do not affect this test.
            if ((ei.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
                && (inputType == InputType.TYPE_TEXT_VARIATION_URI
                || inputType == 0x000000a0)) return true;
            // A browser package's field still counts when it uses the Go or Search action, or has
            // the TYPE_CLASS_TEXT bit set in its input type.
            if (isUrlPackage(ei.packageName)) {
                int action = ei.imeOptions & EditorInfo.IME_MASK_ACTION;
                return action == EditorInfo.IME_ACTION_GO
                    || action == EditorInfo.IME_ACTION_SEARCH
                    || (ei.inputType & InputType.TYPE_CLASS_TEXT) != 0;
            }
        } catch (Throwable ignored) {}
        // This is also the result when anything above throws.
        return false;
    }

    // ============================================================
    // DETEKSI TERMINAL
    // ============================================================
    public static boolean isTerminalApp(EditorInfo ei) {
        if (ei == null) return false;
        try {
            if (isTerminalPackage(ei.packageName)) return true;
            // An inputType of 0 (TYPE_NULL) is treated as a terminal regardless of the package.
            if (ei.inputType == 0) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    // ============================================================
    // GET OR CREATE
    // ============================================================
    public static View getOrCreateContextualRow(InputMethodService service) {
        if (service == null) return null;
        currentService = service;
        // Once built, the cached row is returned unchanged, even if density or theme have changed
        // since.
        if (contextualScrollView != null) return contextualScrollView;

        // Sizes are dp scaled by display density. For example, density 2.75 makes the 38 dp row
        // 104 px, since the int cast truncates 104.5.
        float dp = service.getResources().getDisplayMetrics().density;

        HorizontalScrollView scroll = new HorizontalScrollView(service);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        
        // Ketinggian baris 38dp
        scroll.setLayoutParams(new LinearLayout.LayoutParams(-1, (int)(38 * dp)));
        scroll.setBackgroundColor(0x00000000); // Transparan
        // The row starts hidden; onStartInput decides its visibility after attaching it.
        scroll.setVisibility(View.GONE);

        LinearLayout container = new LinearLayout(service);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setPadding((int)(4 * dp), (int)(2 * dp), (int)(4 * dp), (int)(2 * dp));
        // The container wraps its content in width, so the scroll view can scroll once the keys
        // exceed the available width.
        container.setLayoutParams(new ViewGroup.LayoutParams(-2, -1));

        scroll.addView(container);
        contextualScrollView = scroll;
        contextualContainer = container;
        return scroll;
    }

    // ============================================================
    // ON START INPUT
    // ============================================================
    public static void onStartInput(InputMethodService service, EditorInfo ei) {
        if (service == null) return;
        currentService = service;
        // A field that is both a URL field and a terminal gets the URL keys, but isTerminal still
        // switches on terminal key handling.
        boolean isUrl = isUrlField(ei);
        boolean isTerminal = isTerminalApp(ei);

        {
            try {
                // Attaching is tried on every start. If the root is missing or not a ViewGroup,
                // nothing is created or moved, and the next start tries again. A row built for an
                // earlier service is dropped, and a row under an earlier root is detached.
                View root = ToolsMenuHelper.getKeyboardRootView(service);
                if (root instanceof ViewGroup) {
                    if (contextualScrollView != null
                            && (contextualScrollView.getContext() != service
                            || contextualScrollView.getParent() != root)) {
                        if (contextualScrollView.getParent() instanceof ViewGroup) {
                            ((ViewGroup) contextualScrollView.getParent()).removeView(contextualScrollView);
                        }
                        // Dropping both references forces getOrCreateContextualRow to build a
                        // fresh row with the new service as its context.
                        if (contextualScrollView.getContext() != service) {
                            contextualScrollView = null;
                            contextualContainer = null;
                        }
                    }
                    View row = getOrCreateContextualRow(service);
                    // Index 0 makes the row the first child of the root.
                    if (row != null && row.getParent() == null) {
                        ((ViewGroup) root).addView(row, 0);
                    }
                }
            } catch (Throwable ignored) {}
        }

        // When attaching failed and no row was ever built, there is nothing to show or hide.
        if (contextualScrollView == null || contextualContainer == null) return;

        if (isUrl || isTerminal) {
            // The row is rebuilt on every start, so the CTRL/ALT button references always point at
            // the views currently shown.
            populateRow(service, isUrl ? URL_KEYS : TERMINAL_KEYS, isTerminal);
            contextualScrollView.setVisibility(View.VISIBLE);
            contextualScrollView.bringToFront();
        } else {
            contextualScrollView.setVisibility(View.GONE);
        }
    }

    private static TextView btnCtrlRef = null;
    private static TextView btnAltRef = null;
    /**
     * Latched modifier states. Being static, they persist across rows and starts until a second
     * tap or a committed label clears them.
     */
    private static boolean ctrlActive = false;
    private static boolean altActive = false;

    // Deteksi apakah theme aktif dark mode
    public static boolean isDarkTheme(Context ctx) {
        if (ctx == null) return false;
        try {
            // Only the night bits of uiMode are compared, so an undefined night mode counts as
            // light.
            int nightMode = ctx.getResources().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
            return nightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ============================================================
    // POPULATE ROW
    // ============================================================
    private static void populateRow(InputMethodService service, String[] keys, boolean isTerminal) {
        if (contextualContainer == null) return;
        // Old buttons and their listeners are discarded before the new set is added.
        contextualContainer.removeAllViews();
        float dp = service.getResources().getDisplayMetrics().density;
        // References are cleared so a URL row, which has no CTRL or ALT key, leaves them null and
        // updateModifierVisual then does nothing.
        btnCtrlRef = null;
        btnAltRef = null;

        // ── Theme-aware key colors ──
        boolean dark = isDarkTheme(service);
        // Text: gelap di light mode, putih di dark mode
        int keyTextColor = Color.parseColor(dark ? "#F1F5F9" : "#1E293B");
        // Background tombol non-aktif
        int keyBgInactive = Color.parseColor(dark ? "#2E384D" : "#E2E8F0");
        int keyBorderInactive = Color.parseColor(dark ? "#4A5568" : "#CBD5E1");

        for (String key : keys) {
            TextView tv = new TextView(service);
            tv.setText(key);
            tv.setTextSize(13f);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setTextColor(keyTextColor); // ✅ warna teks adaptif theme
            tv.setGravity(Gravity.CENTER);
            tv.setPadding((int)(12 * dp), (int)(6 * dp), (int)(12 * dp), (int)(6 * dp));

            GradientDrawable bg = new GradientDrawable();
            bg.setColor(keyBgInactive); // ✅ background adaptif theme (bukan transparan)
            bg.setCornerRadius(10 * dp);
            bg.setStroke((int)(1 * dp), keyBorderInactive);
            tv.setBackground(bg);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, (int)(32 * dp));
            lp.setMargins((int)(3 * dp), 0, (int)(3 * dp), 0);
            tv.setLayoutParams(lp);

            // CTRL and ALT are restyled after the default background is set, so a still-latched
            // modifier shows as active in the new row.
            if ("CTRL".equals(key)) {
                btnCtrlRef = tv;
                updateModifierVisual(tv, ctrlActive, dp, dark);
            } else if ("ALT".equals(key)) {
                btnAltRef = tv;
                updateModifierVisual(tv, altActive, dp, dark);
            }

            tv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Tap feedback shrinks the key to 88% and animates it back over 160 ms, while
                    // the key action runs immediately.
                    v.setScaleX(0.88f);
                    v.setScaleY(0.88f);
                    v.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
                    handleKeyAction(service, key, isTerminal);
                }
            });
            contextualContainer.addView(tv);
        }
    }

    /** Overload yang otomatis mendeteksi dark mode dari service aktif */
    private static void updateModifierVisual(TextView tv, boolean active, float dp) {
        // The theme follows currentService and falls back to light when no service has been
        // recorded.
        boolean dark = (currentService != null) ? isDarkTheme(currentService) : false;
        updateModifierVisual(tv, active, dp, dark);
    }

    private static void updateModifierVisual(TextView tv, boolean active, float dp, boolean dark) {
        if (tv == null) return;
        // A new drawable is built on each call, replacing the key's background entirely.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(10 * dp);
        if (active) {
            // Aktif: biru, teks putih — konsisten di kedua theme
            bg.setColor(Color.parseColor("#2563EB")); // Accent Blue
            bg.setStroke((int)(1.5f * dp), Color.parseColor("#93C5FD"));
            tv.setTextColor(Color.WHITE); // ✅ selalu putih saat aktif
        } else {
            // Non-aktif: ikuti theme
            bg.setColor(Color.parseColor(dark ? "#2E384D" : "#E2E8F0"));
            bg.setStroke((int)(1 * dp), Color.parseColor(dark ? "#4A5568" : "#CBD5E1"));
            tv.setTextColor(Color.parseColor(dark ? "#F1F5F9" : "#1E293B")); // ✅ adaptif
        }
        tv.setBackground(bg);
    }

    // ============================================================
    // HANDLE KEY ACTION
    // ============================================================
    private static void handleKeyAction(InputMethodService service, String key, boolean isTerminal) {
        if (service == null) return;
        InputConnection ic = service.getCurrentInputConnection();
        if (ic == null) return;
        float dp = service.getResources().getDisplayMetrics().density;

        // Terminal labels with a key code are sent as key events and return early, so they leave
        // latched modifiers in place. Every other label falls through and is committed.
        if (isTerminal) {
            if ("ESC".equals(key)) { sendKey(ic, KeyEvent.KEYCODE_ESCAPE); return; }
            if ("TAB".equals(key)) { sendKey(ic, KeyEvent.KEYCODE_TAB); return; }
            if ("CTRL".equals(key)) {
                // The toggle happens before sendKey, so the Ctrl-left press carries META_CTRL_ON.
                // Turning the latch off sends no event.
                ctrlActive = !ctrlActive;
                updateModifierVisual(btnCtrlRef, ctrlActive, dp);
                if (ctrlActive) sendKey(ic, KeyEvent.KEYCODE_CTRL_LEFT);
                return;
            }
            if ("ALT".equals(key)) {
                altActive = !altActive;
                updateModifierVisual(btnAltRef, altActive, dp);
                if (altActive) sendKey(ic, KeyEvent.KEYCODE_ALT_LEFT);
                return;
            }
            if ("↑".equals(key)) { sendKey(ic, KeyEvent.KEYCODE_DPAD_UP); return; }
            if ("↓".equals(key)) { sendKey(ic, KeyEvent.KEYCODE_DPAD_DOWN); return; }
            if ("←".equals(key)) { sendKey(ic, KeyEvent.KEYCODE_DPAD_LEFT); return; }
            if ("→".equals(key)) { sendKey(ic, KeyEvent.KEYCODE_DPAD_RIGHT); return; }
            if ("HOME".equals(key)) { sendKey(ic, KeyEvent.KEYCODE_MOVE_HOME); return; }
            if ("END".equals(key)) { sendKey(ic, KeyEvent.KEYCODE_MOVE_END); return; }
        }

        // Kirim teks tombol lewat CommitDispatcher
        CommitDispatcher.dispatchCommit(service, key);

        // Lepas modifier setelah sekali pakai
        if (ctrlActive) { 
            // Modifiers are one-shot for committed text: once a label is committed, any active
            // latch resets and its button returns to the inactive style.
            ctrlActive = false; 
            updateModifierVisual(btnCtrlRef, false, dp); 
        }
        if (altActive) { 
            altActive = false; 
            updateModifierVisual(btnAltRef, false, dp); 
        }
    }

    private static void sendKey(InputConnection ic, int keyCode) {
        if (ic == null) return;
        long now = SystemClock.uptimeMillis();
        // The meta state mirrors the latches at send time. For example, with CTRL latched, an
        // up-arrow tap is sent as Ctrl+Up.
        int metaState = 0;
        if (ctrlActive) metaState |= KeyEvent.META_CTRL_ON;
        if (altActive)  metaState |= KeyEvent.META_ALT_ON;
        
        // Down and up share one timestamp, giving a single instantaneous press.
        ic.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
        ic.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP,   keyCode, 0, metaState));
    }
}
