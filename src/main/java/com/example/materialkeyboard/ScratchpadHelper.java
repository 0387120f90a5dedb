/*
 * Runs a small note editor in a floating dialog and saves its text to SharedPreferences after
 * every edit. ensureViewCreated builds a fresh card with an EditText and four action buttons each
 * time it runs, and the static fields always point at the newest card, editor, service and close
 * callback. openScratchpad shows that card through FloatingDialogHelper and then sets the active
 * flag. While that flag is set and the dialog is open, the onCommit, onBackspace and onEnter hooks
 * edit the note directly; otherwise they return without effect. closeScratchpad clears the flag,
 * dismisses the dialog and runs any callback stored by getOrCreateScratchpadView.
 */
package com.example.materialkeyboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ScratchpadHelper {

    private static final String PREF_NAME = "zboard_feature_prefs";
    private static final String PREF_KEY = "zboard_scratchpad_content";

    /**
     * Set by openScratchpad after the dialog is shown, and cleared by closeScratchpad and by the
     * dialog's dismiss runnable; isScratchpadActive reads it for the key hooks.
     */
    private static boolean active = false;
    private static EditText activeEditText = null;
    private static LinearLayout cardRoot = null;
    private static InputMethodService boundService = null;
    /**
     * Stored only by getOrCreateScratchpadView and cleared by openScratchpad, so closeScratchpad
     * runs it only for a view handed out through the former.
     */
    private static Runnable closeCallback = null;

    /**
     * Converts dp to pixels, rounding to the nearest integer: at density 2.75, 10 dp gives 27.5 +
     * 0.5 = 28 px.
     */
    private static int dp(Context ctx, int value) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }

    public static boolean isScratchpadActive() {
        // All three conditions must hold, so the hooks do nothing once FloatingDialogHelper
        // reports the dialog closed, even if the flag is still set.
        return active && activeEditText != null && FloatingDialogHelper.isDialogOpen();
    }

    public static void setBoundService(InputMethodService service) {
        boundService = service;
    }

    public static String getSavedContent(Context ctx) {
        if (ctx == null) return "";
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREF_KEY, "");
    }

    public static void saveContent(Context ctx, String content) {
        if (ctx == null) return;
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A null note is stored as "", so reads never see a stored null; apply writes to disk
        // asynchronously.
        prefs.edit().putString(PREF_KEY, content == null ? "" : content).apply();
    }

    // Direct Commit Hook
    public static void onCommit(String text) {
        // Does nothing unless the scratchpad is active, and ignores null or empty text.
        if (!isScratchpadActive() || text == null || text.length() == 0) return;
        try {
            int start = activeEditText.getSelectionStart();
            int end = activeEditText.getSelectionEnd();
            Editable editable = activeEditText.getText();
            if (editable == null) return;
            
            // A negative selection start means there is no caret, so the text is appended at the
            // end; a negative end collapses onto the start.
            if (start < 0) start = editable.length();
            if (end < 0) end = start;
            
            int s = Math.min(start, end);
            int e = Math.max(start, end);
            
            // Replaces the normalized selection and puts the caret after the insert. With "abcd"
            // selected from 1 to 3, committing "X" gives "aXd" with the caret at 2.
            editable.replace(s, e, text);
            activeEditText.setSelection(s + text.length());
        } catch (Exception ignored) {}
    }

    // Direct Backspace Hook
    public static void onBackspace() {
        if (!isScratchpadActive()) return;
        try {
            int start = activeEditText.getSelectionStart();
            int end = activeEditText.getSelectionEnd();
            Editable editable = activeEditText.getText();
            if (editable == null || editable.length() == 0) return;
            
            // A selection is deleted as a whole; otherwise one char before the caret is removed. A
            // caret at 0 leaves the text unchanged.
            if (start != end) {
                int s = Math.min(start, end);
                int e = Math.max(start, end);
                editable.delete(s, e);
                activeEditText.setSelection(s);
            } else if (start > 0) {
                editable.delete(start - 1, start);
                activeEditText.setSelection(start - 1);
            }
        } catch (Exception ignored) {}
    }

    // Direct Enter Hook
    public static void onEnter() {
        // Enter inserts a newline through the commit path, so it also replaces any selection.
        onCommit("\n");
    }

    /**
     * Tries the given service, then the last bound one, then KeyboardService's static getInstance
     * found by reflection. Any failure in that lookup yields null.
     */
    private static InputMethodService resolveService(InputMethodService service) {
        if (service != null) return service;
        if (boundService != null) return boundService;
        try {
            Class<?> cls = Class.forName("com.example.materialkeyboard.KeyboardService");
            java.lang.reflect.Method m = cls.getMethod("getInstance");
            return (InputMethodService) m.invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    public static void openScratchpad(InputMethodService service) {
        service = resolveService(service);
        if (service == null) return;
        boundService = service;
        // Drops a callback left by getOrCreateScratchpadView so that closing this dialog does not
        // run it.
        closeCallback = null;
        final InputMethodService svc = service;
        try {
            // Compose the root layout card view
            ensureViewCreated(svc);
            
            // Reload the saved text content every time
            String saved = getSavedContent(svc);
            if (activeEditText != null) {
                // Each open builds a new EditText, so the router is given the new one here. The
                // setText call fires the TextWatcher, which saves the same text back, and the
                // caret is put at the end.
                InternalInputRouter.attachEditText(activeEditText);
                activeEditText.setText(saved);
                if (saved != null) {
                    activeEditText.setSelection(saved.length());
                }
            }

            // The runnable clears active when FloatingDialogHelper invokes it.
            FloatingDialogHelper.showDialog(svc, "note", cardRoot, new Runnable() {
                @Override
                public void run() {
                    active = false;
                }
            });
            // Set only after showDialog returns without throwing.
            active = true;
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure while building or showing the card is caught and shown as a short toast
            // carrying the exception message.
            Toast.makeText(svc, "Gagal membuka Catatan Mini: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public static void closeScratchpad(final Context ctx) {
        // Cleared first so the key hooks stop editing the note before the dialog is dismissed.
        active = false;
        // Dismisses through ctx when it is an InputMethodService, otherwise through the resolved
        // service, which may be null.
        FloatingDialogHelper.dismissDialog(ctx instanceof InputMethodService ? (InputMethodService) ctx : resolveService(null));
        if (ctx instanceof Activity) {
            ((Activity) ctx).finish();
        }
        if (closeCallback != null) {
            closeCallback.run();
        }
    }

    // Builds the scratchpad view and loads the saved text into it
    public static View getOrCreateScratchpadView(Context ctx, final Runnable onClose) {
        // Like openScratchpad, this builds a new card and replaces the static editor, but it
        // neither attaches the router nor sets active. The caller hosts the returned view, and
        // onClose runs from closeScratchpad.
        ensureViewCreated(ctx);
        closeCallback = onClose;
        String saved = getSavedContent(ctx);
        if (activeEditText != null) {
            activeEditText.setText(saved);
            if (saved != null) {
                activeEditText.setSelection(saved.length());
            }
        }
        return cardRoot;
    }

    private static void ensureViewCreated(final Context ctx) {
        float density = ctx.getResources().getDisplayMetrics().density;

        // Replaces any earlier card and editor outright. Views built earlier stay wherever they
        // were attached, but the static fields now point at these.
        cardRoot = new LinearLayout(ctx);
        cardRoot.setOrientation(LinearLayout.VERTICAL);
        
        GradientDrawable rootBg = new GradientDrawable();
        rootBg.setColor(Color.parseColor("#1E2129")); // Slate charcoal background
        rootBg.setCornerRadius(18 * density);
        rootBg.setStroke((int)(1 * density), Color.parseColor("#373E4D"));
        cardRoot.setBackground(rootBg);
        cardRoot.setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10));

        // Header Bar with Title & Close button
        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 
                dp(ctx, 40)));

        TextView title = new TextView(ctx);
        title.setText("📝 Catatan Mini (Scratchpad)");
        title.setTextColor(Color.parseColor("#E0E3EB"));
        title.setTextSize(14);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        header.addView(title);

        // Close button "✕"
        TextView closeBtn = new TextView(ctx);
        closeBtn.setText("✕");
        closeBtn.setTextColor(Color.parseColor("#A8B0C0"));
        closeBtn.setTextSize(16);
        closeBtn.setGravity(Gravity.CENTER);
        int closeSize = dp(ctx, 32);
        closeBtn.setLayoutParams(new LinearLayout.LayoutParams(closeSize, closeSize));
        
        GradientDrawable closePill = new GradientDrawable();
        closePill.setShape(GradientDrawable.OVAL);
        closePill.setColor(Color.parseColor("#2C323E"));
        closeBtn.setBackground(closePill);
        
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the close button and the Done button close through closeScratchpad, using
                // the context captured when the card was built.
                closeScratchpad(ctx);
            }
        });
        header.addView(closeBtn);
        cardRoot.addView(header);

        // Multi-line Scratchpad EditText Area
        activeEditText = new EditText(ctx);
        activeEditText.setHint("Tulis catatan cepat di sini...");
        activeEditText.setHintTextColor(Color.parseColor("#7A8090"));
        activeEditText.setTextColor(Color.parseColor("#FFFFFF"));
        activeEditText.setTextSize(14);
        activeEditText.setGravity(Gravity.TOP | Gravity.START);
        activeEditText.setMinLines(5);
        activeEditText.setMaxLines(8);
        activeEditText.setPadding(dp(ctx, 10), dp(ctx, 10), dp(ctx, 10), dp(ctx, 10));
        
        GradientDrawable editBg = new GradientDrawable();
        editBg.setColor(Color.parseColor("#14161C")); // Deep dark input background
        editBg.setCornerRadius(10 * density);
        editBg.setStroke(dp(ctx, 1), Color.parseColor("#2D3340"));
        activeEditText.setBackground(editBg);
        
        LinearLayout.LayoutParams eParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 
                dp(ctx, 160));
        eParams.setMargins(0, dp(ctx, 6), 0, dp(ctx, 8));
        activeEditText.setLayoutParams(eParams);

        // Save the text on every change
        activeEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Saves the whole note after every change, including those made by setText when
                // opening or clearing and those made by the key hooks.
                saveContent(ctx, s != null ? s.toString() : "");
            }
        });
        cardRoot.addView(activeEditText);

        // Horizontal Action Bar Row (Insert, Copy, Clear, Close)
        LinearLayout actionRow = new LinearLayout(ctx);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        actionRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 
                dp(ctx, 36)));

        // Action: Insert into text field
        TextView insertBtn = createActionButton(ctx, "📥 Masukkan ke Teks", "#2E5339", "#C3F7D5");
        insertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = (activeEditText != null && activeEditText.getText() != null) 
                        ? activeEditText.getText().toString() : "";
                if (!content.isEmpty()) {
                    InputMethodService svc = ctx instanceof InputMethodService ? (InputMethodService) ctx : resolveService(null);
                    if (svc != null) {
                        // Commits through the service's current input connection; when there is
                        // none, the text goes to CommitDispatcher instead.
                        InputConnection conn = svc.getCurrentInputConnection();
                        if (conn != null) {
                            conn.commitText(content, 1);
                        } else {
                            CommitDispatcher.dispatchCommit(svc, content);
                        }
                        Toast.makeText(ctx, "Catatan dimasukkan ke teks", Toast.LENGTH_SHORT).show();
                    }
                }
                // Closes the scratchpad whether or not anything was inserted.
                closeScratchpad(ctx);
            }
        });

        // Action: Copy to Clipboard
        TextView copyBtn = createActionButton(ctx, "📋 Salin", "#2E3A4C", "#80B3FF");
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = (activeEditText != null && activeEditText.getText() != null) 
                        ? activeEditText.getText().toString() : "";
                // Only a non-empty note is copied, and the scratchpad stays open afterward.
                if (!content.isEmpty()) {
                    ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) {
                        cm.setPrimaryClip(ClipData.newPlainText("ZBoard Scratchpad", content));
                        Toast.makeText(ctx, "Catatan disalin ke papan klip", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Action: Clear text
        TextView clearBtn = createActionButton(ctx, "🗑 Hapus", "#4D2D33", "#FFB4AB");
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activeEditText != null) {
                    // setText("") already saves through the watcher; the explicit save below still
                    // clears the stored note when there is no editor.
                    activeEditText.setText("");
                }
                saveContent(ctx, "");
                Toast.makeText(ctx, "Catatan dibersihkan", Toast.LENGTH_SHORT).show();
            }
        });

        // Action: Close Popup
        TextView doneBtn = createActionButton(ctx, "✓ Selesai", "#384852", "#E0E3EB");
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeScratchpad(ctx);
            }
        });

        actionRow.addView(insertBtn);
        actionRow.addView(copyBtn);
        actionRow.addView(clearBtn);
        actionRow.addView(doneBtn);
        cardRoot.addView(actionRow);
    }

    private static TextView createActionButton(Context ctx, String text, String bgHex, String textHex) {
        TextView btn = new TextView(ctx);
        btn.setText(text);
        btn.setTextSize(11);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setTextColor(Color.parseColor(textHex));
        btn.setGravity(Gravity.CENTER);
        
        float density = ctx.getResources().getDisplayMetrics().density;
        // This padding truncates instead of rounding as dp does: 6 dp at density 2.75 gives 16 px
        // here, where dp would give 17.
        int padH = (int)(6 * density);
        int padV = (int)(6 * density);
        btn.setPadding(padH, padV, padH, padV);
        
        // Width 0 with weight 1 makes the four buttons share the row equally, with 2 dp margins on
        // each side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, 
                ViewGroup.LayoutParams.MATCH_PARENT, 
                1.0f);
        params.setMargins((int)(2 * density), 0, (int)(2 * density), 0);
        btn.setLayoutParams(params);
        
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(8 * density);
        bg.setColor(Color.parseColor(bgHex));
        btn.setBackground(bg);
        
        return btn;
    }
}
