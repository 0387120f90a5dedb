package com.example.materialkeyboard;

import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.InputConnection;

/**
 * Central single point where text produced by the keyboard lands before being
 * committed to the host app's InputConnection.
 *
 * dispatchCommit():
 *  - short-circuits the InternalInputRouter / Scratchpad overlays first,
 *  - dispatches the text via InputConnection.commitText,
 *  - reports activity to TypingMetricsTracker / UndoRedoHelper / UserDictionary,
 *  - resolves the InputConnection on every call.
 */
public class CommitDispatcher {

    /**
     * If the device registry has marked this device as banned, nothing is
     * committed and a blocking dialog is shown instead.
     * See {@link DeviceRegistryHelper}.
     */
    public static void dispatchCommit(InputMethodService ims, String text) {
        // The ban check runs before any routing, so a banned device commits nothing at all, not
        // even to the overlays.
        if (ims == null || text == null) return;
        try {
            if (DeviceRegistryHelper.isBanned(ims)) {
                DeviceRegistryHelper.showBannedBlockingDialog(ims, DeviceRegistryHelper.getBanReason(ims));
                return;
            }
        } catch (Throwable ignored) {}

        // 1) Internal overlay routers short-circuit \u2014 these don't need a live InputConnection
        try {
            if (InternalInputRouter.isActive()) {
                // The router may decline a commit and let it continue down the chain. The
                // scratchpad, when active, always consumes it.
                if (InternalInputRouter.onCommit(text)) return;
            }
        } catch (Throwable ignored) {}
        try {
            if (ScratchpadHelper.isScratchpadActive()) {
                ScratchpadHelper.onCommit(text);
                return;
            }
        } catch (Throwable ignored) {}

        // 2) Resolve the current InputConnection
        InputConnection ic = null;
        try { ic = ims.getCurrentInputConnection(); } catch (Throwable ignored) {}
        if (ic == null) return;

        // Auto-Text shortcut ("!rek" then Space/Enter) expands and re-enters through here.
        try { if (ShortcutStore.tryExpand(ims, ic, text)) return; } catch (Throwable ignored) {}

        // 3) Auto-wrap pair-insertion around a selection, if applicable
        try {
            if (AutoWrapHelper.tryWrap(ims, ic, text)) return;
        } catch (Throwable ignored) {}

        // 4) DynamicPlaceholderParser command processing
        try {
            // Wrapping and placeholder handling see the raw text, before font conversion alters
            // it.
            if (text.indexOf('{') >= 0) {
                // Fast check so we don't parse regular words
                if (DynamicPlaceholderParser.handleCommit(ims, ic, text)) return;
            }
        } catch (Throwable ignored) {}

        // 5) Anti-Peep: the digit keys commit their scrambled digit themselves (KeyboardService);
        //    anything else here, a paste included, goes on as it is.
        String toCommit = text;

        // 6) Custom font substitution if enabled
        try {
            toCommit = UnicodeFontConverter.convertActiveWithContext(ims, toCommit);
        } catch (Throwable ignored) {}

        // 7) Primary path \u2014 direct commit to host
        boolean ok = false;
        // If committing the transformed text throws or returns false, the original text is
        // committed instead.
        try { ok = ic.commitText(toCommit, 1); } catch (Throwable e) {
            try { ok = ic.commitText(text, 1); } catch (Throwable ignored) {}
        }
        if (!ok) {
            // Retry with the original text
            try { ok = ic.commitText(text, 1); } catch (Throwable ignored) {}
            if (!ok) return;
        }

        // 8) Stats / undo / dictionary updates
        try { TypingMetricsTracker.recordKeystroke(ims, toCommit); } catch (Throwable ignored) {}
        // These record toCommit, even when the original text was the one actually committed.
        try { UndoRedoHelper.onKeystrokeCommittedAsync(ic, toCommit); } catch (Throwable ignored) {}
        try {
            UserDictionaryHelper.onCommitAsync(ims, ic, toCommit);
            QuickProfileAutoFillHelper.onCommitAsync(ims, ic, toCommit);
        } catch (Throwable ignored) {}

        // 9) Refresh dynamic cursor chips
        try { DynamicBarHelper.postUpdateCursorChips(ims, ic); } catch (Throwable ignored) {}
    }
}
