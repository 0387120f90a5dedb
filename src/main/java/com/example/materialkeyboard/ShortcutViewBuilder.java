/*
 * Builds, entirely in code, a settings page listing the user's text shortcuts, along with an
 * inline calculator toggle, a typing-speed stats card and a backup card. build() is the single
 * rendering path: it clears the container, reads every shortcut from ShortcutStore and lays out
 * one card per item. Each card's buttons open dialogs. Their save and delete listeners write
 * through ShortcutStore and then call build() again on the same container, so every listener
 * carries the Activity and that container with it. The two Switch listeners instead persist a flag
 * through InlineCalculatorHelper or TypingMetricsTracker and leave the page as it is.
 */
package com.example.materialkeyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** Builds the shortcuts + calculator settings panel as a native LinearLayout UI. */
public class ShortcutViewBuilder {

    // Dark color tokens
    private static final int COLOR_BG             = 0xFF141713;
    /**
     * Each value is a packed ARGB int handed straight to setColor or setTextColor; cards, pills,
     * buttons and text share these constants, so changing one recolors every place it is used.
     */
    private static final int COLOR_SURFACE        = 0xFF1E221C;
    private static final int COLOR_SURFACE_HIGH   = 0xFF282D25;
    private static final int COLOR_PRIMARY        = 0xFFA0D080;
    private static final int COLOR_ON_PRIMARY     = 0xFF143800;
    private static final int COLOR_PILL_BG        = 0xFF2A3D24;
    private static final int COLOR_TEXT_PRIMARY   = 0xFFE2E4DC;
    private static final int COLOR_TEXT_SECONDARY = 0xFFC2C8BC;
    private static final int COLOR_DELETE         = 0xFFFFB4AB;

    // ── Public entry point ────────────────────────────────────────────────────

    public static void build(Activity act, LinearLayout content) {
        // Returns without drawing anything when either argument is missing, since every view below
        // needs the Activity as its Context and the page needs a parent.
        if (act == null || content == null) return;
        // Clearing first is what makes a rebuild safe: save and delete call build() on the same
        // container, and without this each refresh would append a second full page under the old
        // one.
        content.removeAllViews();

        LinearLayout page = new LinearLayout(act);
        page.setOrientation(LinearLayout.VERTICAL);
        // Padding is given in dp and converted per screen density, so the page margins look the
        // same size on any display.
        page.setPadding(dp(act, 16), dp(act, 12), dp(act, 16), dp(act, 24));
        page.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        // Inline Calculator Section
        page.addView(buildCalcToggleCard(act));
        // Sections are added strictly top to bottom, calculator card, stats card, shortcut header,
        // hint, list and backup card, with fixed-height spacers between them instead of margins.
        page.addView(buildSpacer(act, dp(act, 10)));

        // Live WPM Speedometer Section
        page.addView(buildWpmStatsCard(act));
        page.addView(buildSpacer(act, dp(act, 16)));

        // Shortcuts Section header
        LinearLayout header = new LinearLayout(act);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView title = new TextView(act);
        title.setText("Daftar Pintasan Teks");
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(COLOR_PRIMARY);
        // A width of 0 with weight 1 makes the title take all the leftover width of the row, which
        // pushes the add button to the right edge.
        LinearLayout.LayoutParams titleLp =
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        title.setLayoutParams(titleLp);
        header.addView(title);

        TextView addBtn = new TextView(act);
        addBtn.setText("+ Tambah Baru");
        addBtn.setTextSize(14);
        addBtn.setTypeface(Typeface.DEFAULT_BOLD);
        addBtn.setTextColor(COLOR_ON_PRIMARY);
        addBtn.setPadding(dp(act, 14), dp(act, 8), dp(act, 14), dp(act, 8));
        addBtn.setBackground(createRoundedDrawable(COLOR_PRIMARY, dp(act, 20)));
        // The listener keeps the container so that the dialog it opens can later hand it back to
        // build() after a save.
        addBtn.setOnClickListener(new AddBtnClickListener(act, content));
        header.addView(addBtn);
        page.addView(header);

        // Hint text
        TextView hint = new TextView(act);
        hint.setText("Ketik misalnya '!rek' lalu tekan Spasi atau Enter. Mendukung variabel dinamis: {date}, {time}, {clip}, dan penanda kursor {cursor}.");
        hint.setTextSize(12);
        hint.setTextColor(COLOR_TEXT_SECONDARY);
        hint.setPadding(0, dp(act, 4), 0, dp(act, 12));
        page.addView(hint);

        // Render each shortcut as a card
        LinearLayout list = new LinearLayout(act);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        // The list is read once per build, so it shows the store as it was at render time until
        // the next rebuild.
        java.util.List<ShortcutStore.Item> items = ShortcutStore.getAll(act);
        // With no shortcuts, a single centred message takes the place of the cards.
        if (items.isEmpty()) {
            TextView empty = new TextView(act);
            empty.setText("Belum ada pintasan teks.\nTekan '+ Tambah Baru' untuk membuat pintasan.");
            empty.setTextSize(14);
            empty.setGravity(Gravity.CENTER);
            empty.setTextColor(COLOR_TEXT_SECONDARY);
            empty.setPadding(0, dp(act, 24), 0, dp(act, 24));
            list.addView(empty);
        } else {
            for (ShortcutStore.Item item : items) {
                list.addView(buildShortcutCard(act, content, item));
                // A 10dp spacer follows every card, including the last one, so the list ends with
                // extra gap before the 16dp spacer below it.
                list.addView(buildSpacer(act, dp(act, 10)));
            }
        }
        page.addView(list);

        // Add visual spacer
        page.addView(buildSpacer(act, dp(act, 16)));

        // Add backup & restore card at the bottom
        page.addView(DataBackupHelper.createBackupCard(act));

        // The page joins the container only after it is fully assembled, so the container never
        // shows a half-built layout.
        content.addView(page);
    }

    // ── Inline Calculator Card ─────────────────────────────────────────────────

    private static View buildCalcToggleCard(final Activity act) {
        // Builds the calculator card: a title and description column on the left and a Switch on
        // the right. Both the Switch and a tap anywhere on the card change the same persisted
        // flag.
        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createRoundedDrawable(COLOR_SURFACE, dp(act, 16)));
        card.setPadding(dp(act, 16), dp(act, 14), dp(act, 16), dp(act, 14));
        card.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(act);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout textCol = new LinearLayout(act);
        textCol.setOrientation(LinearLayout.VERTICAL);
        // The zero-width, weight-1 text column takes all the space the Switch does not need, so
        // long descriptions wrap instead of pushing the Switch off the row.
        textCol.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        TextView title = new TextView(act);
        title.setText("Inline Calculator");
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(COLOR_TEXT_PRIMARY);
        textCol.addView(title);

        TextView desc = new TextView(act);
        desc.setText("Hitung rumus matematika otomatis saat mengetik tanda '=' (misal: 12500*4=)");
        desc.setTextSize(12);
        desc.setTextColor(COLOR_TEXT_SECONDARY);
        desc.setPadding(0, dp(act, 2), 0, 0);
        textCol.addView(desc);

        header.addView(textCol);

        final Switch toggle = new Switch(act);
        // The stored state is applied before the listener is attached, so showing the page never
        // triggers a write back to InlineCalculatorHelper.
        toggle.setChecked(InlineCalculatorHelper.isEnabled(act));
        toggle.setOnCheckedChangeListener(new CalcSwitchChangeListener(act));
        header.addView(toggle);
        card.addView(header);

        // A tap on the card flips the Switch. That fires CalcSwitchChangeListener, so both ways of
        // toggling go through one save path.
        card.setOnClickListener(new CalcCardClickListener(toggle));
        return card;
    }

    // ── Shortcut Card ────────────────────────────────────────────────────────

    private static View buildShortcutCard(final Activity act, final LinearLayout content,
                                           final ShortcutStore.Item item) {
        // Builds one card for a stored item: a monospace pill with the trigger text, then Edit and
        // Hapus actions, then the expanded text below. Both actions get the same item object that
        // was read in build().
        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createRoundedDrawable(COLOR_SURFACE, dp(act, 14)));
        card.setPadding(dp(act, 14), dp(act, 12), dp(act, 14), dp(act, 12));
        card.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        // Header row: pill label + action buttons
        LinearLayout titleRow = new LinearLayout(act);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView pill = new TextView(act);
        pill.setText(item.shortcut);
        pill.setTextSize(13);
        pill.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        pill.setTextColor(COLOR_PRIMARY);
        pill.setBackground(createRoundedDrawable(COLOR_PILL_BG, dp(act, 8)));
        pill.setPadding(dp(act, 10), dp(act, 4), dp(act, 10), dp(act, 4));
        titleRow.addView(pill);

        View spacer = new View(act);
        LinearLayout.LayoutParams spacerLp =
            new LinearLayout.LayoutParams(0, 1, 1f);
        spacer.setLayoutParams(spacerLp);
        titleRow.addView(spacer);

        TextView editBtn = new TextView(act);
        editBtn.setText("Edit");
        editBtn.setTextSize(13);
        editBtn.setTextColor(COLOR_PRIMARY);
        editBtn.setPadding(dp(act, 8), dp(act, 4), dp(act, 8), dp(act, 4));
        // Edit reopens the shared add/edit dialog prefilled from this item; delete goes through a
        // confirmation dialog first.
        editBtn.setOnClickListener(new EditBtnClickListener(act, content, item));
        titleRow.addView(editBtn);

        TextView delBtn = new TextView(act);
        delBtn.setText("Hapus");
        delBtn.setTextSize(13);
        delBtn.setTextColor(COLOR_DELETE);
        delBtn.setPadding(dp(act, 10), dp(act, 4), dp(act, 4), dp(act, 4));
        delBtn.setOnClickListener(new DeleteBtnClickListener(act, content, item));
        titleRow.addView(delBtn);

        card.addView(titleRow);

        TextView body = new TextView(act);
        // The expansion is shown exactly as stored, so placeholders such as {date} or {cursor}
        // appear literally here rather than being resolved.
        body.setText(item.expanded);
        body.setTextSize(14);
        body.setTextColor(COLOR_TEXT_PRIMARY);
        body.setPadding(dp(act, 2), dp(act, 8), dp(act, 2), dp(act, 2));
        card.addView(body);

        return card;
    }

    // ── Add/Edit Dialog ──────────────────────────────────────────────────────

    public static void showAddEditDialog(final Activity act, final LinearLayout content,
                                          final ShortcutStore.Item existing) {
        // One dialog serves both modes: a null existing means add, and anything else means edit
        // with the fields prefilled and a different title.
        final boolean isEdit = existing != null;
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(isEdit ? "Edit Pintasan Teks" : "Tambah Pintasan Teks");

        LinearLayout layout = new LinearLayout(act);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(act, 20), dp(act, 12), dp(act, 20), dp(act, 12));

        TextView labelShortcut = new TextView(act);
        labelShortcut.setText("Pintasan (contoh: !rek)");
        labelShortcut.setTextSize(12);
        labelShortcut.setTextColor(COLOR_TEXT_SECONDARY);
        layout.addView(labelShortcut);

        final EditText etShortcut = new EditText(act);
        etShortcut.setHint("!rek");
        // Only in edit mode are the current values placed in the fields; in add mode they start
        // empty with hints only.
        if (isEdit) etShortcut.setText(existing.shortcut);
        layout.addView(etShortcut);

        TextView labelExpanded = new TextView(act);
        labelExpanded.setText("Teks Perluasan (contoh: BCA 12345678 a.n ...)");
        labelExpanded.setTextSize(12);
        labelExpanded.setTextColor(COLOR_TEXT_SECONDARY);
        labelExpanded.setPadding(0, dp(act, 12), 0, 0);
        layout.addView(labelExpanded);

        final EditText etExpanded = new EditText(act);
        etExpanded.setHint("Nomor rekening atau teks panjang...");
        if (isEdit) etExpanded.setText(existing.expanded);
        layout.addView(etExpanded);

        builder.setView(layout);
        // The save listener receives the two EditText views themselves and reads their text only
        // when Simpan is pressed. The negative button has no listener, so Batal just closes the
        // dialog without saving.
        builder.setPositiveButton("Simpan", new DialogSaveListener(act, content, existing, etShortcut, etExpanded));
        builder.setNegativeButton("Batal", null);
        builder.show();
    }

    public static void confirmDelete(final Activity act, final LinearLayout content,
                                      final ShortcutStore.Item item) {
        // The message quotes the item's shortcut so the user can see which entry will be removed.
        // Only the positive button leads to the delete.
        new AlertDialog.Builder(act)
            .setTitle("Hapus Pintasan")
            .setMessage("Yakin ingin menghapus pintasan '" + item.shortcut + "'?")
            .setPositiveButton("Hapus", new DialogDeleteListener(act, content, item))
            .setNegativeButton("Batal", null)
            .show();
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static GradientDrawable createRoundedDrawable(int color, int radius) {
        // The radius is in pixels, so callers pass it through dp(); the result is a solid fill
        // with all four corners rounded equally.
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    private static View buildSpacer(Activity act, int heightPx) {
        // A blank view with a fixed pixel height and full width, used for vertical gaps inside
        // vertical LinearLayouts.
        View v = new View(act);
        v.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, heightPx));
        return v;
    }

    private static int dp(Activity act, int dp) {
        // Multiplies by the screen density and adds 0.5 before truncating, which rounds to the
        // nearest pixel; for example 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5px instead of
        // 4.
        return (int) (dp * act.getResources().getDisplayMetrics().density + 0.5f);
    }

    // ── Global Listeners & Click Handlers ────────────────────────────────────

    public static class AddBtnClickListener implements View.OnClickListener {
        /**
         * Opens the dialog in add mode by passing null as the existing item.
         */
        private final Activity act;
        private final LinearLayout content;

        public AddBtnClickListener(Activity act, LinearLayout content) {
            this.act = act;
            this.content = content;
        }

        @Override
        public void onClick(View v) {
            showAddEditDialog(act, content, null);
        }
    }

    public static class CalcCardClickListener implements View.OnClickListener {
        /**
         * Holds the Switch so that a tap on the whole card can toggle it.
         */
        private final Switch sw;

        public CalcCardClickListener(Switch sw) {
            this.sw = sw;
        }

        @Override
        public void onClick(View v) {
            // toggle() changes the checked state, which calls the Switch's change listener just as
            // a direct tap would.
            sw.toggle();
        }
    }

    public static class CalcSwitchChangeListener implements CompoundButton.OnCheckedChangeListener {
        private final Activity act;

        public CalcSwitchChangeListener(Activity act) {
            this.act = act;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Stores the new state right away; the page is not rebuilt because the Switch already
            // shows it.
            InlineCalculatorHelper.setEnabled(act, isChecked);
        }
    }

    public static class EditBtnClickListener implements View.OnClickListener {
        private final Activity act;
        private final LinearLayout content;
        /**
         * The item is the one captured when the card was built, so the dialog is prefilled from
         * that snapshot.
         */
        private final ShortcutStore.Item item;

        public EditBtnClickListener(Activity act, LinearLayout content, ShortcutStore.Item item) {
            this.act = act;
            this.content = content;
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            showAddEditDialog(act, content, item);
        }
    }

    public static class DeleteBtnClickListener implements View.OnClickListener {
        private final Activity act;
        private final LinearLayout content;
        private final ShortcutStore.Item item;

        public DeleteBtnClickListener(Activity act, LinearLayout content, ShortcutStore.Item item) {
            this.act = act;
            this.content = content;
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // Deletes nothing itself; it only opens the confirmation dialog.
            confirmDelete(act, content, item);
        }
    }

    public static class DialogSaveListener implements DialogInterface.OnClickListener {
        private final Activity act;
        private final LinearLayout content;
        /**
         * When existing is null the save adds a new entry; otherwise it updates the entry keyed by
         * the old shortcut.
         */
        private final ShortcutStore.Item existing;
        private final EditText etShortcut;
        private final EditText etExpanded;

        public DialogSaveListener(Activity act, LinearLayout content, ShortcutStore.Item existing,
                                   EditText etShortcut, EditText etExpanded) {
            this.act = act;
            this.content = content;
            this.existing = existing;
            this.etShortcut = etShortcut;
            this.etExpanded = etExpanded;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Both inputs are trimmed, so "  !rek  " is saved as "!rek" and a field that holds
            // only spaces counts as empty.
            String sc = etShortcut.getText().toString().trim();
            String ex = etExpanded.getText().toString().trim();
            if (TextUtils.isEmpty(sc) || TextUtils.isEmpty(ex)) {
                // An empty field shows a warning and stops before any write. The AlertDialog
                // button still closes the dialog, so what was typed is lost and the user has to
                // reopen it.
                Toast.makeText(act, "Pintasan dan teks tidak boleh kosong", Toast.LENGTH_SHORT).show();
                return;
            }
            if (existing != null) {
                // The old shortcut is passed as the key along with the new values, which lets an
                // edit rename the trigger as well as change the expansion.
                ShortcutStore.update(act, existing.shortcut, sc, ex);
            } else {
                ShortcutStore.add(act, sc, ex);
            }
            // Rebuilds the whole page after writing so that the list shows the stored data, then
            // confirms with a toast.
            build(act, content);
            Toast.makeText(act, "Pintasan berhasil disimpan!", Toast.LENGTH_SHORT).show();
        }
    }

    public static class DialogDeleteListener implements DialogInterface.OnClickListener {
        private final Activity act;
        private final LinearLayout content;
        private final ShortcutStore.Item item;

        public DialogDeleteListener(Activity act, LinearLayout content, ShortcutStore.Item item) {
            this.act = act;
            this.content = content;
            this.item = item;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Deletes by the item's shortcut text, then rebuilds the page so the removed card goes
            // away.
            ShortcutStore.delete(act, item.shortcut);
            build(act, content);
            Toast.makeText(act, "Pintasan dihapus", Toast.LENGTH_SHORT).show();
        }
    }

    public static class WpmSwitchListener implements CompoundButton.OnCheckedChangeListener {
        private final Activity act;

        public WpmSwitchListener(Activity act) {
            this.act = act;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Stores the live WPM badge flag right away; as with the calculator Switch, the page
            // is not rebuilt.
            TypingMetricsTracker.setLiveWpmEnabled(act, isChecked);
        }
    }

    // ── Live WPM Speedometer & Ketukan Harian Card ────────────────────────────

    private static View buildWpmStatsCard(final Activity act) {
        // Builds the typing-metrics card: a header with the live WPM Switch, then a row with
        // today's keystroke count and the best WPM.
        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createRoundedDrawable(COLOR_SURFACE, dp(act, 16)));
        card.setPadding(dp(act, 16), dp(act, 14), dp(act, 16), dp(act, 14));
        card.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(act);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout textCol = new LinearLayout(act);
        textCol.setOrientation(LinearLayout.VERTICAL);
        textCol.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        TextView title = new TextView(act);
        title.setText("⚡ Live WPM Speedometer & Ketukan");
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(COLOR_PRIMARY);
        textCol.addView(title);

        TextView desc = new TextView(act);
        desc.setText("Tampilkan badge kecepatan WPM saat mengetik cepat");
        desc.setTextSize(12);
        desc.setTextColor(COLOR_TEXT_SECONDARY);
        desc.setPadding(0, dp(act, 2), 0, 0);
        textCol.addView(desc);

        header.addView(textCol);

        final Switch toggle = new Switch(act);
        // The stored state is set before the listener is attached, so drawing the card does not
        // write the flag back.
        toggle.setChecked(TypingMetricsTracker.isLiveWpmEnabled(act));
        toggle.setOnCheckedChangeListener(new WpmSwitchListener(act));
        header.addView(toggle);
        card.addView(header);

        // Horizontal stats row
        LinearLayout statsRow = new LinearLayout(act);
        statsRow.setOrientation(LinearLayout.HORIZONTAL);
        statsRow.setPadding(0, dp(act, 10), 0, 0);

        TextView keystrokesText = new TextView(act);
        // The count is read once while building, so it does not change while the page is open and
        // only updates when build() runs again.
        keystrokesText.setText("Hari ini: " + TypingMetricsTracker.getKeystrokesToday(act) + " ketukan");
        keystrokesText.setTextSize(12);
        keystrokesText.setTextColor(COLOR_TEXT_PRIMARY);
        // Weight 1 lets the keystroke text fill the row, which keeps the record value pushed to
        // the right.
        keystrokesText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        statsRow.addView(keystrokesText);

        TextView bestWpmText = new TextView(act);
        // The highest WPM is also read only at build time and is joined into the label as it is
        // returned.
        bestWpmText.setText("Rekor: " + TypingMetricsTracker.getHighestWpm(act) + " WPM");
        bestWpmText.setTextSize(12);
        bestWpmText.setTypeface(Typeface.DEFAULT_BOLD);
        bestWpmText.setTextColor(COLOR_PRIMARY);
        statsRow.addView(bestWpmText);

        card.addView(statsRow);

        return card;
    }
}
