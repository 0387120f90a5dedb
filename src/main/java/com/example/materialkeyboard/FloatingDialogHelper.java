/*
 * Shows a caller's view as a card in a separate dialog window attached to the input method's own
 * window token, so the keyboard window is not resized, and tracks that card in static fields.
 * showDialog first calls dismissDialog to clear earlier state, finds a token, reads the keyboard's
 * screen bounds, picks a vertical offset and height cap, and wraps the content in a height-capped
 * scroll view. It then sets the window flags, shows the dialog and registers a layout listener
 * that calls refreshActiveBindings. dismissDialog and DialogDismissBridge both reset the shared
 * fields activeDialog, pendingCardContent, watchedView and activeLayoutWatcher. If no token is
 * found, the content is null or any step throws, it starts an activity instead through
 * showGoogleMaterialDialog.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;

/**
 * FloatingDialogHelper:
 *
 * Shows dialogs as a card over the keyboard without resizing the IME window.
 *
 * Approach:
 * - Show an Android Dialog window (TYPE_APPLICATION_ATTACHED_DIALOG) attached to
 *   the current InputMethodService-provided window token.
 * - The dialog window wraps its content and is placed at the top of the screen,
 *   or below a floating keyboard when there is more room there.
 * - Falls back to an activity-hosted dialog when it can't be attached.
 */
public class FloatingDialogHelper {

    /**
     * True only while a dialog reference is held and that dialog reports itself showing; both
     * dismissal paths null the reference.
     */
    public static boolean isDialogOpen() {
        return activeDialog != null && activeDialog.isShowing();
    }

    /** Re-attach visible EditText bindings after keyboard rebuild (pill actions). */
    public static void refreshActiveBindings() {
        // Runs once right after show and again on every global layout of the card; it does nothing
        // once dismissDialog has cleared pendingCardContent.
        if (activeDialog == null || !activeDialog.isShowing() || pendingCardContent == null) return;
        // Make sure every visible EditText has touch->focus binding
        InternalInputRouter.attachAll(pendingCardContent);
        // Keep dialog bound to the most relevant input
        if (!InternalInputRouter.isActive()) {
            // Reached only when the router reports no active binding, so an existing binding is
            // never replaced by the first visible field.
            EditText f = InternalInputRouter.findFirstVisibleEditText(pendingCardContent);
            if (f != null) InternalInputRouter.bind(f);
        }
    }

    /**
     * The one dialog this helper owns; showDialog dismisses the previous one before storing a new
     * one, so at most one is tracked.
     */
    private static android.app.Dialog activeDialog = null;
    private static android.view.ViewTreeObserver.OnGlobalLayoutListener activeLayoutWatcher = null;
    /**
     * Kept so detachLayoutWatcher removes the listener from the same view it was added to.
     */
    private static View watchedView = null;
    // Tag of a decor overlay view that is removed on dismiss.
    public static final String TAG_OVERLAY = "zboard_decor_overlay";

    // Card content of the currently shown dialog.
    public static View pendingCardContent = null;
    /**
     * Recorded from showDialog's force argument.
     */
    public static boolean pendingIsMandatory = false;

    /** Get the decor View of the IME window. */
    public static ViewGroup getDecorView(InputMethodService service) {
        // Tries the IME dialog window's decor first, then a reflectively read rootView field, and
        // returns null when neither yields a ViewGroup.
        if (service == null) return null;
        try {
            if (service.getWindow() != null && service.getWindow().getWindow() != null) {
                View decor = service.getWindow().getWindow().getDecorView();
                if (decor instanceof ViewGroup) return (ViewGroup) decor;
            }
        } catch (Throwable ignored) {}
        // Fallback: the service's rootView field, if it is a ViewGroup
        try {
            // getDeclaredField searches only the runtime class itself, not its superclasses, so
            // the field must be declared on the concrete service class; a missing field throws and
            // falls through to null.
            java.lang.reflect.Field f = service.getClass().getDeclaredField("rootView");
            f.setAccessible(true);
            View v = (View) f.get(service);
            if (v instanceof ViewGroup) return (ViewGroup) v;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * A non-IME context still clears the shared state, but through the null-service overload,
     * which skips the decor overlay, toolbar and strip steps.
     */
    public static void dismissDialog(Context context) {
        if (context instanceof InputMethodService) {
            dismissDialog((InputMethodService) context);
        } else {
            dismissDialog((InputMethodService) null);
            // Best-effort: finish any host activity context.
            if (context instanceof android.app.Activity) {
                try { ((android.app.Activity) context).finish(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Both fields are nulled even if removal throws, so the next showDialog starts with no stale
     * listener reference.
     */
    private static void detachLayoutWatcher() {
        try {
            if (watchedView != null && activeLayoutWatcher != null) {
                watchedView.getViewTreeObserver().removeOnGlobalLayoutListener(activeLayoutWatcher);
            }
        } catch (Throwable ignored) {}
        watchedView = null;
        activeLayoutWatcher = null;
    }

    /**
     * Clearing the watcher, router and pendingCardContent before dismissing makes any late
     * refreshActiveBindings call a no-op.
     */
    public static void dismissDialog(InputMethodService service) {
        detachLayoutWatcher();
        InternalInputRouter.clear();
        pendingCardContent = null;

        if (activeDialog != null) {
            try { if (activeDialog.isShowing()) activeDialog.dismiss(); } catch (Throwable ignored) {}
            // Nulling activeDialog here makes the posted DialogDismissBridge identity check fail,
            // so that listener only runs the caller's callback and the pill refresh.
            activeDialog = null;
        }

        // Remove a leftover decor overlay view
        try {
            if (service != null) {
                ViewGroup decor = getDecorView(service);
                if (decor != null) {
                    View overlay = decor.findViewWithTag(TAG_OVERLAY);
                    if (overlay != null) decor.removeView(overlay);
                }
            }
        } catch (Throwable ignored) {}

        // Restore the main toolbar and hide the suggestion strip.
        if (service != null) {
            try {
                // Each reflective step has its own try, so a missing toolbar field does not stop
                // the strip from being hidden.
                java.lang.reflect.Field tf = service.getClass().getDeclaredField("toolbar");
                tf.setAccessible(true);
                View t = (View) tf.get(service);
                if (t != null) {
                    t.setVisibility(View.VISIBLE);
                    t.setAlpha(1f);
                    t.setTranslationY(0f);
                }
            } catch (Throwable ignored) {}

            try {
                // Hide the suggestions strip
                java.lang.reflect.Field sf = service.getClass().getDeclaredField("strip");
                sf.setAccessible(true);
                View strip = (View) sf.get(service);
                if (strip != null) strip.setVisibility(View.GONE);
            } catch (Throwable ignored) {}
            try {
                // Kept in step with hiding the strip view above, so the view and the flag agree.
                java.lang.reflect.Field f = service.getClass().getDeclaredField("stripShown");
                f.setAccessible(true);
                f.setBoolean(service, false);
            } catch (Throwable ignored) {}
            try { DynamicBarHelper.refreshPillsUI(service); } catch (Throwable ignored) {}
        }
    }

    /**
     * Tries four sources in order and returns the first non-null token; a view has no token until
     * it is attached to a window, so unattached views are skipped.
     */
    public static IBinder findWindowToken(InputMethodService service) {
        if (service == null) return null;
        // Best: IME Window token from Window#getWindow().getDecorView()
        try {
            if (service.getWindow() != null && service.getWindow().getWindow() != null) {
                View decor = service.getWindow().getWindow().getDecorView();
                if (decor != null && decor.getWindowToken() != null) return decor.getWindowToken();
            }
        } catch (Throwable ignored) {}
        // Fallback: our internal rootView
        try {
            java.lang.reflect.Field f = service.getClass().getDeclaredField("rootView");
            f.setAccessible(true);
            View v = (View) f.get(service);
            if (v != null && v.getWindowToken() != null) return v.getWindowToken();
        } catch (Throwable ignored) {}
        // Fallback: any inner view
        try {
            java.lang.reflect.Field f2 = service.getClass().getDeclaredField("keyboard");
            f2.setAccessible(true);
            View kb = (View) f2.get(service);
            if (kb != null && kb.getWindowToken() != null) return kb.getWindowToken();
        } catch (Throwable ignored) {}
        try {
            java.lang.reflect.Field f3 = service.getClass().getDeclaredField("bar");
            f3.setAccessible(true);
            View bar = (View) f3.get(service);
            if (bar != null && bar.getWindowToken() != null) return bar.getWindowToken();
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Truncates toward zero: at density 2.75, dp(ctx, 10) is 27, not 28; a null context returns v
     * unchanged.
     */
    public static int dp(Context ctx, int v) {
        if (ctx == null) return v;
        return (int) (v * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns 700 px with no service; otherwise the rootView height, then the decor height, then
     * 260dp, skipping any height of 0 from a view not yet laid out.
     */
    public static int getKeyboardHeight(InputMethodService service) {
        if (service == null) return 700;
        // Root keyboard container height is the most stable “keyboard-only” height
        try {
            java.lang.reflect.Field f = service.getClass().getDeclaredField("rootView");
            f.setAccessible(true);
            View root = (View) f.get(service);
            if (root != null && root.getHeight() > 0) return root.getHeight();
        } catch (Throwable ignored) {}
        try {
            if (service.getWindow() != null && service.getWindow().getWindow() != null) {
                View decor = service.getWindow().getWindow().getDecorView();
                if (decor != null && decor.getHeight() > 0) return decor.getHeight();
            }
        } catch (Throwable ignored) {}
        return dp(service, 260);
    }

    /**
     * Reads the status bar inset from the decor's root insets (the statusBars type on API 30 and
     * up), then the platform status_bar_height dimension, and finally 28dp, so the result is
     * always positive.
     */
    private static int getStatusBarSafePx(InputMethodService service) {
        int top = 0;
        try {
            if (service != null && service.getWindow() != null && service.getWindow().getWindow() != null) {
                View decor = service.getWindow().getWindow().getDecorView();
                if (decor != null && decor.getRootWindowInsets() != null) {
                    if (Build.VERSION.SDK_INT >= 30) {
                        android.graphics.Insets ins = decor.getRootWindowInsets()
                                .getInsets(android.view.WindowInsets.Type.statusBars());
                        top = ins.top;
                    } else {
                        top = decor.getRootWindowInsets().getSystemWindowInsetTop();
                    }
                }
            }
        } catch (Throwable ignored) {}
        if (top <= 0 && service != null) {
            try {
                int resId = service.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resId > 0) top = service.getResources().getDimensionPixelSize(resId);
            } catch (Throwable ignored) {}
        }
        if (top <= 0) top = dp(service, 28);
        return top;
    }

    /**
     * Same as the five-argument form with force set to false.
     */
    public static void showDialog(InputMethodService service, String type, View content, Runnable onDismiss) {
        showDialog(service, type, content, onDismiss, false);
    }

    /** Variant that also records whether the dialog is mandatory. */
    public static void showDialog(InputMethodService service, String type, View content, Runnable onDismiss, boolean force) {
        // Without a service nothing is shown, not even the activity fallback.
        if (service == null) return;

        // Tear down any existing dialog/watchers/focus bindings.
        dismissDialog(service);

        // Set before show so the first refreshActiveBindings call below finds the content.
        pendingCardContent = content;
        pendingIsMandatory = force;

        try {
            IBinder token = findWindowToken(service);
            // A null token or null content skips the dialog and goes straight to the activity
            // fallback.
            if (token != null && content != null) {
                // Detach if re-used
                if (content.getParent() instanceof ViewGroup) {
                    // A view can have only one parent, and addView on an attached view throws
                    // IllegalStateException, which would send control to the fallback.
                    try { ((ViewGroup) content.getParent()).removeView(content); } catch (Throwable ignored) {}
                }

                android.app.Dialog d = new android.app.Dialog(
                        new android.view.ContextThemeWrapper(service, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                );
                android.view.Window w = d.getWindow();

                int screenW = service.getResources().getDisplayMetrics().widthPixels;
                int screenH = service.getResources().getDisplayMetrics().heightPixels;
                int statusBarSafe = getStatusBarSafePx(service);

                // Keyboard bounds on screen
                int keyboardTop = screenH - getKeyboardHeight(service);
                // Defaults assume the keyboard is docked at the bottom of the screen.
                int keyboardBottom = screenH;
                try {
                    android.view.View kb = ToolsMenuHelper.getEntireKeyboardBox(service);
                    if (kb != null && kb.getHeight() > 0 && kb.getVisibility() == android.view.View.VISIBLE) {
                        int[] loc = new int[2];
                        kb.getLocationOnScreen(loc);
                        // A screen y of 0 is treated as unknown, so the defaults are kept.
                        if (loc[1] > 0) {
                            keyboardTop = loc[1];
                            keyboardBottom = loc[1] + kb.getHeight();
                        }
                    }
                } catch (Throwable ignored) {}

                boolean floating = ToolsMenuHelper.isFloatingMode(service);

                // Placement:
                // 1) default: top (touching status bar area)
                // 2) floating mode with too little room above: below the keyboard if there's more room
                int aboveSpace = keyboardTop - statusBarSafe - dp(service, 10);
                // Example at density 2 with screenH 2000, statusBarSafe 50 and a floating keyboard
                // from y 300 to 900: aboveSpace = 300 - 50 - 20 = 230, belowSpace = 2000 - 900 -
                // 28 = 1072.
                int belowSpace = screenH - keyboardBottom - dp(service, 14);

                int dialogGravityY = statusBarSafe + dp(service, 6);
                // The cap is floored at 170dp even when less room is free above.
                int dialogHardMax = Math.max(dp(service, 170), aboveSpace);

                // Continuing the example: floating, 230 < 340 and 1072 > 230, so the card goes to
                // y 900 + 16 = 916 with a cap of max(320, 1072) = 1072.
                if (floating && aboveSpace < dp(service, 170) && belowSpace > aboveSpace) {
                    dialogGravityY = keyboardBottom + dp(service, 8);
                    dialogHardMax = Math.max(dp(service, 160), belowSpace);
                }

                // Nice centered width (like Gboard glass)
                int dialogW = Math.min((int) (screenW * 0.96f), dp(service, 460));

                // IMPORTANT: never let the dialog grow taller than the available space,
                // otherwise it may cover keyboard regions. We enforce with onMeasure cap.
                // Also scroll internally if the content is large.
                BoundedScrollView scroll = new BoundedScrollView(service, dialogHardMax);
                // Fill viewport stretches the content to the scroll view's height when the content
                // is shorter.
                scroll.setFillViewport(true);
                scroll.setVerticalScrollBarEnabled(true);
                scroll.addView(content, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                FrameLayout outer = new FrameLayout(service);
                outer.addView(scroll, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                if (w != null) {
                    WindowManager.LayoutParams lp = w.getAttributes();
                    // An attached-dialog window type needs the token of an existing window; here
                    // that is the IME window.
                    lp.token = token;
                    lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                    lp.setTitle("ZBoard Dialog");

                    // Let the keyboard keep focus and receive touches outside the card; no dimming.
                    int flags = lp.flags;
                    // Not focusable keeps key focus and the editor connection with the keyboard;
                    // not touch modal passes touches outside the card to the windows behind it.
                    flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
                    flags &= ~(WindowManager.LayoutParams.FLAG_DIM_BEHIND
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
                    lp.flags = flags;
                    lp.dimAmount = 0f;

                    // With TOP gravity, y is the offset from the top of the screen.
                    lp.y = dialogGravityY;

                    w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    // Width is 96% of the screen, capped at 460dp: at 1080 px wide and density
                    // 2.75 that is min(1036, 1265) = 1036.
                    w.setLayout(dialogW, WindowManager.LayoutParams.WRAP_CONTENT);
                    w.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    w.setAttributes(lp);
                }

                d.setContentView(outer);
                // Outside touches pass through to other windows instead of closing the card.
                d.setCanceledOnTouchOutside(false);
                d.setOnDismissListener(new DialogDismissBridge(service, onDismiss));
                d.show();

                // Stored only after show returns; if show throws, activeDialog stays null and the
                // fallback runs.
                activeDialog = d;

                // Watch the card layout to refresh input bindings as content changes.
                watchedView = content;
                activeLayoutWatcher = new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        // Rebind focus bindings after relayouts
                        refreshActiveBindings();
                    }
                };
                // Each layout pass of the card reruns refreshActiveBindings, so EditTexts added
                // later also get bound.
                try { content.getViewTreeObserver().addOnGlobalLayoutListener(activeLayoutWatcher); } catch (Throwable ignored) {}

                // Initial binding
                refreshActiveBindings();

                // Small Gboard-like “glass” entry animation
                content.setScaleX(0.94f);
                content.setScaleY(0.94f);
                content.setAlpha(0f);
                // Fades in from transparent and 94% scale to full size over 180 ms.
                content.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(180).start();
                return;
            }
        } catch (Throwable ignored) {}

        // Fallback when the dialog can't be attached to the IME window.
        showGoogleMaterialDialog(service, type);
    }

    /**
     * Dismisses first, then runs the callback, ignoring any exception it throws.
     */
    private static class OverlayClickListener implements View.OnClickListener {
        private final InputMethodService s;
        private final Runnable r;
        OverlayClickListener(InputMethodService s, Runnable r){ this.s = s; this.r = r; }
        @Override
        public void onClick(View v) {
            dismissDialog(s);
            if (r != null) {
                try { r.run(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Bridges the dialog's dismiss event back to the shared state, the caller's callback and the
     * pill bar.
     */
    private static class DialogDismissBridge implements android.content.DialogInterface.OnDismissListener {
        private final InputMethodService s;
        private final Runnable r;

        DialogDismissBridge(InputMethodService service, Runnable callback) {
            this.s = service;
            this.r = callback;
        }

        @Override
        public void onDismiss(android.content.DialogInterface dialog) {
            // Dialog delivers onDismiss through a posted message, so this can run after showDialog
            // has already stored a newer dialog. The identity check keeps that newer dialog's
            // shared state (dismissDialog already cleared this one's).
            if (activeDialog == dialog) {
                detachLayoutWatcher();
                InternalInputRouter.clear();
                pendingCardContent = null;
                activeDialog = null;
            }

            // The callback runs on every dismissal, including one started by dismissDialog.
            if (r != null) {
                try { r.run(); } catch (Throwable ignored) {}
            }

            // Refresh pills after the dialog closes.
            if (s != null) {
                try { DynamicBarHelper.refreshPillsUI(s); } catch (Throwable ignored) {}
            }
        }
    }

    // ============================
    // Intent fallback
    // ============================
    public static void showGoogleMaterialDialog(Context ctx, String dialogType) {
        // A null type does nothing; NEW_TASK is required when starting an activity from a
        // non-activity context such as a service.
        if (ctx == null || dialogType == null) return;
        try {
            Intent intent = new Intent(ctx, VoiceInputActivity.class);
            intent.putExtra("dialog_type", dialogType);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /** A ScrollView that caps its measured height. */
    private static class BoundedScrollView extends ScrollView {
        /**
         * Cap in pixels, chosen by showDialog from the free space above or below the keyboard.
         */
        private final int maxHeightPx;
        BoundedScrollView(Context ctx, int maxHeightPx) {
            super(ctx);
            this.maxHeightPx = maxHeightPx;
        }
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The parent's height spec is replaced, not combined, so the view is at most
            // maxHeightPx tall: with a cap of 1072 and 1500 px of content it measures 1072 and
            // scrolls the rest.
            int cappedHeightSpec = View.MeasureSpec.makeMeasureSpec(
                    maxHeightPx, View.MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, cappedHeightSpec);
        }
    }
}
