package com.example.materialkeyboard;

import android.content.Context;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper kalkulator inline.
 * - Deteksi rumus matematika saat user tekan "="
 * - Tampilkan hasil sebagai chip di bar
 * - Chip Undo/Redo muncul di bar jika ada riwayat
 */
public class InlineCalculatorHelper {

    private static final String PREF_NAME  = "zboard_settings";
    private static final String KEY_ENABLED = "inline_calc_enabled";

    /**
     * Volatile, so a value written by setEnabled is seen by readers on other threads. Null means
     * not loaded yet.
     */
    private static volatile Boolean enabledCache = null;
    // State hasil terakhir yang ditampilkan sebagai chip
    private static MathExpressionEvaluator.Result activeResult = null;

    // ── State & Toggle ────────────────────────────────────────────────────────

    public static boolean isEnabled(Context ctx) {
        // Without a context the feature counts as enabled, the same as the stored default.
        if (ctx == null) return true;
        // Read into a local once, so the null check and the returned value come from the same
        // read.
        Boolean cached = enabledCache;
        if (cached != null) return cached;
        boolean v = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                       .getBoolean(KEY_ENABLED, true);
        enabledCache = v;
        return v;
    }

    public static void setEnabled(Context ctx, boolean enabled) {
        if (ctx == null) return;
        enabledCache = enabled;
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
           .edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public static boolean hasActiveResult() { return activeResult != null; }

    public static MathExpressionEvaluator.Result getActiveResult() { return activeResult; }

    public static void clearActiveResult() { activeResult = null; }

    // ── Deteksi rumus ─────────────────────────────────────────────────────

    /**
     * Dipanggil ketika user mengetik "=".
     * Baca teks sebelum cursor, deteksi rumus, evaluasi.
     * Return daftar chip jika ada rumus valid, atau null.
     */
    public static List<String> onEqualsTyped(Context ctx, InputConnection ic) {
        if (!isEnabled(ctx) || ic == null) return null;
        try {
            // Ambil 60 karakter sebelum cursor
            CharSequence before = ic.getTextBeforeCursor(60, 0);
            if (before == null || before.length() == 0) return null;
            MathExpressionEvaluator.Result result = MathExpressionEvaluator.extractAndEvaluate(before);
            if (result != null) {
                activeResult = result;
                // Kembalikan 3 chips
                List<String> chips = new ArrayList<>();
                chips.add(result.chipInsert);   // klik→sisip
                chips.add(result.chipReplace);  // klik→timpa
                chips.add("✕");                 // ✕  klik→tutup tanpa aksi
                return chips;
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    /**
     * Undo/Redo chips — ditampilkan jika ada undo/redo history.
     */
    public static List<String> getUndoRedoChips() {
        List<String> chips = new ArrayList<>();
        if (UndoRedoHelper.canUndo()) chips.add("↶ Undo");
        if (UndoRedoHelper.canRedo()) chips.add("↷ Redo");
        // Returns null, not an empty list, when neither undo nor redo is available.
        return chips.isEmpty() ? null : chips;
    }

    /**
     * Klik salah satu dari 3 chip kalkulator.
     * choice: 0 = sisip (append), 1 = timpa/ganti, lainnya = tutup
     */
    public static boolean handleChipClick(InputConnection ic, int choice) {
        if (activeResult == null || ic == null) return false;
        try {
            // Insert commits formattedResult at the cursor, while replace commits rawResult.
            if (choice == 0) {
                // Sisipkan hasil dengan spasi di belakang
                ic.commitText(activeResult.formattedResult + " ", 1);
            } else if (choice == 1) {
                // Timpa: hapus rumus lalu ketik hasil
                int deleteLen = activeResult.formulaLength;
                // Deletes formulaLength characters before the cursor. Precondition: the cursor is
                // still directly after the formula, as it was in onEqualsTyped.
                ic.deleteSurroundingText(deleteLen, 0);
                ic.commitText(activeResult.rawResult + " ", 1);
            }
            // choice lain (✕): tutup tanpa aksi
            clearActiveResult();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // The result is also cleared on failure, so a stale chip cannot act on later text.
            clearActiveResult();
            return false;
        }
    }

    /**
     * Klik berdasarkan label chip string.
     * Menangani label "Undo", "Redo", chip ganti, "✕" dan chip sisip.
     */
    public static boolean handleChipClick(InputConnection ic, String chipText) {
        if (chipText == null || ic == null) return false;
        // ── Undo / Redo ──────────────────────────────────────────────
        if (chipText.contains("Undo") || chipText.equals("↶ Undo")) {
            return UndoRedoHelper.undo(ic);
        }
        if (chipText.contains("Redo") || chipText.equals("↷ Redo")) {
            return UndoRedoHelper.redo(ic);
        }
        // ── Kalkulator ───────────────────────────────────────────────
        if (activeResult == null) return false;
        // "Ganti jadi ..." atau replace: timpa rumus dengan hasil
        if (chipText.contains("Ganti jadi") ||
            (activeResult.chipReplace != null && chipText.equals(activeResult.chipReplace))) {
            return handleChipClick(ic, 1);
        }
        // "✕" tutup
        if (chipText.equals("✕") || chipText.equals("✕")) {
            clearActiveResult();
            return true;
        }
        // "[ =", "[=" atau chip sisip → sisipkan hasil
        if (chipText.startsWith("[ =") || chipText.startsWith("[=") ||
            (activeResult.chipInsert != null && chipText.equals(activeResult.chipInsert))) {
            return handleChipClick(ic, 0);
        }
        return false;
    }
}
