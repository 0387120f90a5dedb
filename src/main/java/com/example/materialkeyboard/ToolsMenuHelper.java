package com.example.materialkeyboard;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ToolsMenuHelper {
    /**
     * Shared preferences file for the floating-mode flag ("is_floating_mode"), the card width
     * fraction ("floating_width_pct") and the card position fractions ("floating_frac_x",
     * "floating_frac_y"). The toolbar order itself is read and written through
     * ToolbarArrangeHelper.
     */
    public static final String PREF_NAME = "zboard_prefs";
    public static final String KEY_CUSTOM_TOOLBAR = "custom_toolbar_order";
    /**
     * Comma-separated toolbar ids. Several of them (translate, selectall, copy, paste) have no
     * ToolItem in ALL_TOOLS, so a title for such an id is resolved through the
     * ToolbarArrangeHelper.getBarTitle fallback in getToolTitle.
     */
    private static final String DEFAULT_TOOLBAR = "undo,redo,selectall,copy,paste,clip,translate,calc,note,font,transform,position,settings";

    /**
     * Describes one grid tile. id is the key shared by the toolbar list,
     * RemoteControlManager.isFeatureEnabled, FeatureIconDrawable.createIconView and the
     * executeTool dispatch. title is the label shown under the icon and on active-bar chips, and
     * iconSymbol is what getToolSymbol returns.
     */
    public static class ToolItem {
        public final String id;
        public final String title;
        public final String iconSymbol;
        public final String subtitle;
        public ToolItem(String id, String title, String iconSymbol, String subtitle) {
            this.id = id;
            this.title = title;
            this.iconSymbol = iconSymbol;
            this.subtitle = subtitle;
        }
    }

    /**
     * The order here is the grid order. renderToolsGrid drops ids that RemoteControlManager
     * reports as disabled, then lays the rest out three per row. The list comes from
     * Arrays.asList, so it is fixed-size: adding or removing tools means editing this initializer.
     */
    public static final List<ToolItem> ALL_TOOLS = Arrays.asList(
        new ToolItem("resize", "Ubah ukuran", "📐", null),
        new ToolItem("emoji", "Emoji", "😊", ">"),
        new ToolItem("stiker", "Stiker", "🎭", ">"),
        new ToolItem("gif", "GIF", "🎬", ">"),
        new ToolItem("masukan", "Masukan suara", "🎙️", ">"),
        new ToolItem("ai_rewrite", "AI Rewrite", "✨", null),
        new ToolItem("text_edit", "Pengeditan Teks", "✍️", null),
        new ToolItem("theme", "Tema", "🎨", ">"),
        new ToolItem("floating", "Mengambang", "🚀", null),
        new ToolItem("onehand", "Satu tangan", "📱", null),
        new ToolItem("undo", "Undo", "↩️", null),
        new ToolItem("redo", "Redo", "↪️", null),
        new ToolItem("timemachine", "Time-Machine", "⏳", null),
        new ToolItem("autofill", "Auto-Fill Profil", "👤", null),
        new ToolItem("calc", "Kalkulator", "🔢", null),
        new ToolItem("note", "Catatan Mini", "📝", null),
        new ToolItem("font", "Gaya Font", "🔤", null),
        new ToolItem("transform", "Transformasi", "🔄", null),
        new ToolItem("clip", "Papan Klip", "📋", null),
        new ToolItem("position", "Atur Posisi & Bar", "🎛️", null),
        new ToolItem("keycaps", "Atur Keycaps", "⌨️", null),
        new ToolItem("settings", "Setelan", "⚙️", null),
        new ToolItem("update", "Pembaruan", "🚀", null)
    );

    /**
     * Each row pairs the label shown on a GIF tile (index 0) with the text committed when that
     * tile is tapped (index 1). openGifPicker places two rows of this table per grid row, so its
     * eight entries fill four grid rows.
     */
    private static final String[][] GIF_REACTIONS = {{"\ud83d\ude02 Ngakak",
            "[GIF: Ngakak Guling-Guling \ud83e\udd23 https://tenor.com/search/laughing-gifs]"},
            {"\ud83d\udc4d Mantap", "[GIF: Acungan Jempol Mantap \ud83d\udc4d https://tenor.com/search/thumbs-up-gifs]"},
            {"\ud83e\udd2f Kaget", "[GIF: Otak Meledak Kaget \ud83e\udd2f https://tenor.com/search/mind-blown-gifs]"},
            {"\ud83c\udf89 Pesta", "[GIF: Pesta Heboh \ud83c\udf89 https://tenor.com/search/party-gifs]"},
            {"\ud83d\udc4f Keren", "[GIF: Tepuk Tangan Meriah \ud83d\udc4f https://tenor.com/search/applause-gifs]"},
            {"\ud83d\udc83 Joget", "[GIF: Joget Asyik \ud83d\udc83 https://tenor.com/search/dance-gifs]"},
            {"\ud83d\udc31 Kucing", "[GIF: Kucing Lucu Gemas \ud83d\udc31 https://tenor.com/search/cute-cat-gifs]"},
            {"\ud83d\udd25 Semangat", "[GIF: Membara Semangat \ud83d\udd25 https://tenor.com/search/fire-gifs]"}};

    /**
     * Seeds PanelState and re-saves in openToolsMenu. The list it returns is what the panel edits,
     * so ids disabled remotely reach the panel only if ToolbarArrangeHelper.getToolbarList keeps
     * them.
     */
    public static List<String> getCustomToolbar(Context context) {
        return com.example.materialkeyboard.ToolbarArrangeHelper.getToolbarList(context);
    }

    public static void saveCustomToolbar(Context context, List<String> list) {
        // Ids disabled by remote control are not shown here. They go back after the id stored
        // before them, so they return when enabled again.
        List<String> ids = new ArrayList<>(list);
        // prev is the last stored id already present in ids, so a hidden id is inserted right
        // after it. If no earlier id matched, indexOf(null) returns -1 and the insert lands at
        // index 0. Example: stored [a,b,c], panel list [a,c], b disabled. Visiting a sets prev=a;
        // b is absent and disabled, so it goes to index 1, giving [a,b,c], and prev becomes b. An
        // absent id that is enabled is left out, since that means the user removed it.
        String prev = null;
        for (String id : com.example.materialkeyboard.ToolbarArrangeHelper.getStoredToolbarList(context)) {
            if (!ids.contains(id) && !RemoteControlManager.isFeatureEnabled(context, id)) ids.add(ids.indexOf(prev) + 1, id);
            if (ids.contains(id)) prev = id;
        }
        com.example.materialkeyboard.ToolbarArrangeHelper.saveToolbar(context, ids);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncation.
     * Example: 14 dp at density 2.75 gives 38.5 + 0.5, which truncates to 39. With a null context
     * the dp value is returned unchanged, so pixel sizes silently fall back to raw dp numbers.
     */
    private static int dp(Context c, int v) {
        if (c == null) return v;
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Mutable state shared by the header buttons, renderActiveToolbar, renderToolsGrid and the
     * listener classes near the end of the file. activeIds is copied from the caller's list, so
     * edits never touch the list ToolbarArrangeHelper returned. Edits are persisted only through
     * saveCustomToolbar calls.
     */
    public static class PanelState {
        public LinearLayout activeBarLayout;
        public LinearLayout gridLayout;
        /**
         * Controls three things on every redraw: whether chips carry a remove badge and remove
         * themselves on tap, whether tiles tinted green mark toolbar membership, and whether a
         * tile tap edits the list instead of running the tool.
         */
        public boolean isEditMode = false;
        public final Context context;
        public final List<String> activeIds;
        /**
         * May be null. Every caller that runs it checks first, and when it is null the close paths
         * fall back to FloatingDialogHelper.dismissDialog if the context is an InputMethodService.
         */
        public Runnable onDismiss;
        public TextView titleView;
        public TextView btnEditMode;
        public TextView editModeNotice;
        public View editSubtitle;
        public View activeToolbarScroll;
        public View fabPencil;
        public TextView headerTitle;
        public ImageView btnClose;

        public PanelState(Context context, List<String> initialActiveIds, Runnable onDismiss) {
            this.context = context;
            this.activeIds = new ArrayList<>(initialActiveIds);
            this.onDismiss = onDismiss;
        }
    }

    /**
     * Builds a new panel on every call: a header with close and edit buttons, an edit-mode hint,
     * the horizontally scrolling active bar and the vertically scrolling grid. The bar and grid
     * layouts are stored in the PanelState before the first render. Both render methods return
     * early while their layout field is null, so that order is required.
     */
    public static View getOrCreateToolsView(Context ctx, Runnable onFinish) {
        float density = ctx.getResources().getDisplayMetrics().density;

        // Snapshot of the saved toolbar. From here on the panel works only on state.activeIds
        // until each edit saves it back.
        final PanelState state = new PanelState(ctx, getCustomToolbar(ctx), onFinish);

        LinearLayout scroll = new LinearLayout(ctx);
        scroll.setOrientation(LinearLayout.VERTICAL);

        GradientDrawable bg = new GradientDrawable();
        // The leading 0x70 alpha keeps the panel translucent over whatever is behind the dialog.
        bg.setColor(Color.parseColor("#70121622"));
        bg.setCornerRadius(22 * density);
        bg.setStroke((int) (1 * density), Color.parseColor("#60404A5C"));
        scroll.setBackground(bg);
        scroll.setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12));

        // Header
        RelativeLayout header = new RelativeLayout(ctx);
        header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 42)));

        TextView closeBtn = new TextView(ctx);
        closeBtn.setText("✕");
        closeBtn.setTextSize(17);
        closeBtn.setTextColor(Color.parseColor("#A8B0C0"));
        closeBtn.setGravity(Gravity.CENTER);
        int closeSize = dp(ctx, 32);
        RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(closeSize, closeSize);
        closeLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        closeLp.addRule(RelativeLayout.CENTER_VERTICAL);
        closeBtn.setLayoutParams(closeLp);
        GradientDrawable cbg = new GradientDrawable();
        cbg.setShape(GradientDrawable.OVAL);
        cbg.setColor(Color.parseColor("#252B38"));
        closeBtn.setBackground(cbg);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onFinish takes precedence; openToolsMenu passes one that re-saves the toolbar
                // before dismissing. Without it, a service context falls back to a plain dismiss,
                // and any other context makes this button do nothing.
                if (onFinish != null) {
                    onFinish.run();
                } else if (ctx instanceof InputMethodService) {
                    FloatingDialogHelper.dismissDialog((InputMethodService) ctx);
                }
            }
        });
        header.addView(closeBtn);

        TextView title = new TextView(ctx);
        title.setText("✨ Fitur & Penyesuaian");
        title.setTextColor(Color.WHITE);
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        title.setLayoutParams(tlp);
        header.addView(title);
        state.titleView = title;

        TextView btnEdit = new TextView(ctx);
        btnEdit.setText("✎ Atur Bar");
        btnEdit.setTextSize(11);
        btnEdit.setTypeface(Typeface.DEFAULT_BOLD);
        btnEdit.setTextColor(Color.parseColor("#80B3FF"));
        btnEdit.setGravity(Gravity.CENTER);
        btnEdit.setPadding(dp(ctx, 8), dp(ctx, 4), dp(ctx, 8), dp(ctx, 4));
        RelativeLayout.LayoutParams elp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(ctx, 30));
        elp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        elp.addRule(RelativeLayout.CENTER_VERTICAL);
        btnEdit.setLayoutParams(elp);
        GradientDrawable elbg = new GradientDrawable();
        elbg.setColor(Color.parseColor("#2A364A"));
        elbg.setCornerRadius(10 * density);
        btnEdit.setBackground(elbg);
        state.btnEditMode = btnEdit;
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering edit mode only changes labels and shows the hint. Leaving it saves
                // activeIds and shows a toast. Both directions redraw the bar and grid, because
                // the remove badges, the green tile tint and the tap behaviour all depend on
                // isEditMode at render time. state.editModeNotice is assigned further down in this
                // method, which is safe because a click can only arrive after construction.
                state.isEditMode = !state.isEditMode;
                if (state.isEditMode) {
                    btnEdit.setText("✓ Selesai");
                    btnEdit.setTextColor(Color.parseColor("#66BB6A"));
                    state.titleView.setText("✎ Edit Bilah Alat (Tap ikon)");
                    state.editModeNotice.setVisibility(View.VISIBLE);
                } else {
                    btnEdit.setText("✎ Atur Bar");
                    btnEdit.setTextColor(Color.parseColor("#80B3FF"));
                    state.titleView.setText("✨ Fitur & Penyesuaian");
                    state.editModeNotice.setVisibility(View.GONE);
                    // Each individual edit has already saved the list. This final save also
                    // re-runs the reinsertion of remotely disabled ids from saveCustomToolbar
                    // against the finished order.
                    saveCustomToolbar(ctx, state.activeIds);
                    Toast.makeText(ctx, "Susunan bilah alat berhasil disimpan!", Toast.LENGTH_SHORT).show();
                }
                renderActiveToolbar(state);
                renderToolsGrid(state);
            }
        });
        header.addView(btnEdit);

        scroll.addView(header);

        TextView notice = new TextView(ctx);
        notice.setText("💡 Seret (drag and drop) untuk atur posisi atau sentuh untuk tambah/hapus");
        notice.setTextColor(Color.parseColor("#FFD54F"));
        notice.setTextSize(11);
        notice.setPadding(0, dp(ctx, 4), 0, dp(ctx, 4));
        notice.setVisibility(View.GONE);
        scroll.addView(notice);
        state.editModeNotice = notice;

        TextView barTitle = new TextView(ctx);
        barTitle.setText("📌 Bilah Cepat Aktif:");
        barTitle.setTextColor(Color.parseColor("#9EABC0"));
        barTitle.setTextSize(11);
        barTitle.setTypeface(Typeface.DEFAULT_BOLD);
        barTitle.setPadding(0, dp(ctx, 6), 0, dp(ctx, 4));
        scroll.addView(barTitle);

        // The bar gets a fixed 44dp height and no scrollbar. Chips that do not fit are reached by
        // scrolling sideways or by the auto-scroll drag handling that ToolbarArrangeHelper
        // attaches to this scroller.
        HorizontalScrollView barScroll = new HorizontalScrollView(ctx);
        barScroll.setHorizontalScrollBarEnabled(false);
        barScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 44)));

        LinearLayout activeBar = new LinearLayout(ctx);
        activeBar.setOrientation(LinearLayout.HORIZONTAL);
        activeBar.setGravity(Gravity.CENTER_VERTICAL);
        barScroll.addView(activeBar);
        scroll.addView(barScroll);
        state.activeBarLayout = activeBar;
        ToolbarArrangeHelper.attachAutoScrollDragListener(barScroll);

        TextView gridTitle = new TextView(ctx);
        gridTitle.setText("⚙️ Semua Fitur & Utilitas:");
        gridTitle.setTextColor(Color.parseColor("#9EABC0"));
        gridTitle.setTextSize(11);
        gridTitle.setTypeface(Typeface.DEFAULT_BOLD);
        gridTitle.setPadding(0, dp(ctx, 8), 0, dp(ctx, 4));
        scroll.addView(gridTitle);

        ScrollView gridScroll = new ScrollView(ctx);
        // The grid has a fixed 210dp viewport, so the panel's total height does not change with
        // how many tools are visible. About three rows of 58dp tiles show before scrolling.
        gridScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 210)));

        LinearLayout grid = new LinearLayout(ctx);
        grid.setOrientation(LinearLayout.VERTICAL);
        gridScroll.addView(grid);
        scroll.addView(gridScroll);
        state.gridLayout = grid;
        ToolbarArrangeHelper.attachAutoScrollDragListener(gridScroll);

        renderActiveToolbar(state);
        renderToolsGrid(state);

        return scroll;
    }

    /**
     * Shows the panel in the floating dialog slot named "tools". The finish callback re-saves the
     * currently stored toolbar, running the disabled-id reinsertion once more, and then dismisses
     * the dialog. A null service returns before anything is built.
     */
    public static void openToolsMenu(final InputMethodService service) {
        if (service == null) return;
        FloatingDialogHelper.showDialog(service, "tools", getOrCreateToolsView(service, new Runnable() {
            @Override
            public void run() {
                saveCustomToolbar(service, getCustomToolbar(service));
                FloatingDialogHelper.dismissDialog(service);
            }
        }), null);
    }

    /**
     * Clears and rebuilds every chip from state.activeIds. Each chip's listeners capture their
     * index in pos, and those captured indices stay valid only because every mutation below calls
     * this method again straight after changing the list.
     */
    private static void renderActiveToolbar(final PanelState state) {
        if (state.activeBarLayout == null) return;
        state.activeBarLayout.removeAllViews();
        Context ctx = state.context;
        float density = ctx.getResources().getDisplayMetrics().density;

        // Bilah aktif: terima ubin yang diseret dari grid untuk menambahkannya.
        state.activeBarLayout.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // The listener returns true for every event, which keeps it registered for the
                // rest of the drag. A drop that lands on a chip goes to that chip's own listener,
                // so this branch sees drops in the gaps and after the last chip. Such a drop
                // appends a tile dragged from the grid.
                if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                    ToolbarArrangeHelper.handleAutoScrollOnDrag(v, event);
                    return true;
                }
                if (event.getAction() == DragEvent.ACTION_DROP) {
                    ClipData cd = event.getClipData();
                    if (cd != null && cd.getItemCount() > 0) {
                        String data = cd.getItemAt(0).getText().toString();
                        String label = event.getClipDescription() != null
                                ? String.valueOf(event.getClipDescription().getLabel()) : "";
                        // The clip label tells the two drag sources apart: "grid_tool" carries a
                        // tool id and "active_chip" carries an index. A chip dropped onto the bar
                        // background is ignored here, and an id already in the bar is never added
                        // twice.
                        if ("grid_tool".equals(label) && !state.activeIds.contains(data)) {
                            state.activeIds.add(data); // di akhir; chip menerima drop ini sendiri untuk disisipkan di posisi tepat
                            saveCustomToolbar(ctx, state.activeIds);
                            renderActiveToolbar(state);
                            renderToolsGrid(state);
                        }
                    }
                    return true;
                }
                return true;
            }
        });

        for (int i = 0; i < state.activeIds.size(); i++) {
            final String id = state.activeIds.get(i);
            // pos is the chip's index at render time. The long-click and drop listeners use it
            // both to encode the drag source and to choose where to insert.
            final int pos = i;
            LinearLayout chip = new LinearLayout(ctx);
            chip.setOrientation(LinearLayout.HORIZONTAL);
            chip.setGravity(Gravity.CENTER_VERTICAL);
            chip.setPadding(dp(ctx, 8), dp(ctx, 4), dp(ctx, 8), dp(ctx, 4));
            GradientDrawable cbg = new GradientDrawable();
            cbg.setColor(Color.parseColor("#2E3748"));
            cbg.setCornerRadius(12 * density);
            chip.setBackground(cbg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(ctx, 32));
            lp.setMargins(0, 0, dp(ctx, 6), 0);
            chip.setLayoutParams(lp);

            ImageView icon = FeatureIconDrawable.createIconView(ctx, id, Color.parseColor("#80B3FF"), dp(ctx, 16));
            ((LinearLayout.LayoutParams) icon.getLayoutParams()).setMargins(0, 0, dp(ctx, 5), 0);
            chip.addView(icon);

            TextView label = new TextView(ctx);
            label.setText(getToolTitle(id));
            label.setTextColor(Color.WHITE);
            label.setTextSize(11);
            chip.addView(label);

            // Seret chip untuk menukar posisi (susun ulang).
            chip.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The drag carries the chip's index as plain text under the "active_chip"
                    // label, and passes the chip view itself as local state so the grid listener
                    // can restore its alpha when the drag ends. If starting the drag throws,
                    // returning false leaves the long click unconsumed and nothing is dimmed. The
                    // short vibration runs only after a drag has started, and any failure there is
                    // swallowed.
                    try {
                        ClipData cd = ClipData.newPlainText("active_chip", String.valueOf(pos));
                        v.startDragAndDrop(cd, new View.DragShadowBuilder(v), v, 0);
                        v.setAlpha(0.35f);
                    } catch (Throwable e) { return false; }
                    try {
                        android.os.Vibrator vib = (android.os.Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                        if (vib != null) vib.vibrate(35);
                    } catch (Throwable ignored) {}
                    return true;
                }
            });
            // Lepas ke chip untuk menyisipkan di posisi ini.
            chip.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    // While a drag hovers, the chip gets an outlined highlight that is swapped
                    // back on exit or drop. Drag locations are forwarded to
                    // ToolbarArrangeHelper.handleAutoScrollOnDrag so the bar can scroll while the
                    // finger sits over a chip.
                    switch (event.getAction()) {
                        case DragEvent.ACTION_DRAG_ENTERED:
                            GradientDrawable hi = new GradientDrawable();
                            hi.setColor(Color.parseColor("#3B4B64"));
                            hi.setCornerRadius(12 * density);
                            hi.setStroke(dp(ctx, 2), Color.parseColor("#80B3FF"));
                            v.setBackground(hi);
                            break;
                        case DragEvent.ACTION_DRAG_LOCATION:
                            ToolbarArrangeHelper.handleAutoScrollOnDrag(v, event);
                            break;
                        case DragEvent.ACTION_DRAG_EXITED:
                            GradientDrawable norm = new GradientDrawable();
                            norm.setColor(Color.parseColor("#2E3748"));
                            norm.setCornerRadius(12 * density);
                            v.setBackground(norm);
                            break;
                        case DragEvent.ACTION_DROP:
                            GradientDrawable normD = new GradientDrawable();
                            normD.setColor(Color.parseColor("#2E3748"));
                            normD.setCornerRadius(12 * density);
                            v.setBackground(normD);
                            ClipData cd = event.getClipData();
                            if (cd != null && cd.getItemCount() > 0) {
                                String data = cd.getItemAt(0).getText().toString();
                                String dlabel = event.getClipDescription() != null ? String.valueOf(event.getClipDescription().getLabel()) : "";
                                if ("active_chip".equals(dlabel)) {
                                    try {
                                        // Reordering removes the dragged entry and then inserts it
                                        // at this chip's index. Example: [a,b,c,d] with a dragged
                                        // onto the chip at pos 2 becomes [b,c,d] and then
                                        // [b,c,a,d], so moving right lands after the target.
                                        // Dragging d (index 3) onto pos 1 gives [a,d,b,c], so
                                        // moving left lands before it. Dropping a chip on itself,
                                        // a stale index or unparsable text changes nothing.
                                        int from = Integer.parseInt(data);
                                        if (from != pos && from >= 0 && from < state.activeIds.size()) {
                                            String moved = state.activeIds.remove(from);
                                            state.activeIds.add(pos, moved);
                                            saveCustomToolbar(ctx, state.activeIds);
                                            renderActiveToolbar(state);
                                            renderToolsGrid(state);
                                        }
                                    } catch (Throwable ignored) {}
                                } else if ("grid_tool".equals(dlabel)) {
                                    // A grid tile dropped on a chip is inserted at that chip's
                                    // index, which pushes the chip one place to the right. An id
                                    // already in the bar is ignored, which keeps the list free of
                                    // duplicates.
                                    if (!state.activeIds.contains(data)) {
                                        state.activeIds.add(pos, data);
                                        saveCustomToolbar(ctx, state.activeIds);
                                        renderActiveToolbar(state);
                                        renderToolsGrid(state);
                                    }
                                }
                            }
                            break;
                        case DragEvent.ACTION_DRAG_ENDED:
                            // Every listener that accepted the drag receives ACTION_DRAG_ENDED, so
                            // each chip resets its own alpha. Only the chip that was dragged had
                            // been dimmed, and a drop that failed still restores it here.
                            chip.setAlpha(1f);
                            break;
                    }
                    return true;
                }
            });

            // In edit mode each chip shows a red ✕ and removes the entry at its captured index
            // when tapped. Outside edit mode a chip has no click handler; it can only be dragged.
            if (state.isEditMode) {
                TextView badgeRemove = new TextView(ctx);
                badgeRemove.setText(" ✕");
                badgeRemove.setTextColor(Color.parseColor("#FF6B6B"));
                badgeRemove.setTextSize(11);
                badgeRemove.setTypeface(Typeface.DEFAULT_BOLD);
                chip.addView(badgeRemove);

                chip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        state.activeIds.remove(pos);
                        saveCustomToolbar(ctx, state.activeIds);
                        renderActiveToolbar(state);
                        renderToolsGrid(state);
                    }
                });
            }

            state.activeBarLayout.addView(chip);
        }
    }

    /**
     * Rebuilds every tile from ALL_TOOLS. Visible tools are only those RemoteControlManager
     * reports as enabled, and membership in the active bar and the floating or one-handed toggle
     * state decide each tile's tint.
     */
    private static void renderToolsGrid(final PanelState state) {
        if (state.gridLayout == null) return;
        state.gridLayout.removeAllViews();
        Context ctx = state.context;
        float density = ctx.getResources().getDisplayMetrics().density;

        // Grid: terima "chip" yang diseret dari bilah aktif untuk menghapusnya.
        state.gridLayout.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // A chip from the active bar dropped anywhere on the grid is removed from the
                // toolbar by index, after a range check. Grid tiles dropped back on the grid carry
                // the "grid_tool" label and are ignored.
                if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                    ToolbarArrangeHelper.handleAutoScrollOnDrag(v, event);
                    return true;
                }
                if (event.getAction() == DragEvent.ACTION_DROP) {
                    ClipData cd = event.getClipData();
                    if (cd != null && cd.getItemCount() > 0) {
                        String data = cd.getItemAt(0).getText().toString();
                        String label = event.getClipDescription() != null
                                ? String.valueOf(event.getClipDescription().getLabel()) : "";
                        if ("active_chip".equals(label)) {
                            try {
                                int from = Integer.parseInt(data);
                                if (from >= 0 && from < state.activeIds.size()) {
                                    state.activeIds.remove(from);
                                    saveCustomToolbar(ctx, state.activeIds);
                                    renderActiveToolbar(state);
                                    renderToolsGrid(state);
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                    return true;
                }
                // The dragged view is the local state. Its alpha is restored when any drag ends,
                // whether or not the drop succeeded.
                if (event.getAction() == DragEvent.ACTION_DRAG_ENDED && event.getLocalState() instanceof View) {
                    ((View) event.getLocalState()).setAlpha(1f);
                }
                return true;
            }
        });

        // Fitur yang dimatikan jarak jauh via RemoteControlManager tidak
        // ditampilkan di grid.
        java.util.List<ToolItem> visibleTools = new java.util.ArrayList<ToolItem>();
        // Filtering happens before rows are formed, so disabled tools leave no gaps in the grid.
        // The row and column placement of every later tile shifts instead.
        for (ToolItem t : ALL_TOOLS) {
            if (RemoteControlManager.isFeatureEnabled(ctx, t.id)) visibleTools.add(t);
        }

        // Starts a new row every third visible tool. Example: all 23 tools visible give rows at
        // indices 0, 3, …, 21, which is eight rows, and the eighth holds two tiles. The padding
        // below then adds one filler.
        LinearLayout currentRow = null;
        for (int i = 0; i < visibleTools.size(); i++) {
            final ToolItem item = visibleTools.get(i);
            // Captured when the tile is rendered. A tap in edit mode uses this snapshot to choose
            // between add and remove. It stays accurate because every toggle redraws the grid with
            // new snapshots.
            final boolean isActiveInBar = state.activeIds.contains(item.id);

            if (i % 3 == 0) {
                currentRow = new LinearLayout(ctx);
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                currentRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                state.gridLayout.addView(currentRow);
            }

            LinearLayout tile = new LinearLayout(ctx);
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER);
            tile.setPadding(dp(ctx, 6), dp(ctx, 8), dp(ctx, 6), dp(ctx, 8));
            // Width 0 with weight 1 splits each row into equal thirds, whatever the label lengths.
            // This only holds if every row has exactly three children, which the filler step
            // guarantees for the last row.
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, dp(ctx, 58), 1f);
            tlp.setMargins(dp(ctx, 3), dp(ctx, 3), dp(ctx, 3), dp(ctx, 3));
            tile.setLayoutParams(tlp);

            GradientDrawable tbg = new GradientDrawable();
            tbg.setCornerRadius(12 * density);

            // Only the floating and one-handed tiles can show the on state. It is read live from
            // isFloatingMode and OneHandedModeHelper, so it matches the current layout each time
            // the grid is drawn.
            boolean isToggleOn = false;
            if ("floating".equals(item.id) && isFloatingMode(ctx)) isToggleOn = true;
            if ("onehand".equals(item.id) && OneHandedModeHelper.isOneHandedActive(ctx)) isToggleOn = true;

            // Edit-mode membership (green) outranks the toggle tint (blue). So while editing, an
            // active-bar tool that is also switched on shows green, and the blue tint and icon
            // colour hint only appear for it outside edit mode.
            if (state.isEditMode && isActiveInBar) {
                tbg.setColor(Color.parseColor("#1E382A"));
                tbg.setStroke(dp(ctx, 1), Color.parseColor("#4CAF50"));
            } else if (isToggleOn) {
                tbg.setColor(Color.parseColor("#1A355B"));
                tbg.setStroke(dp(ctx, 1), Color.parseColor("#4DA3FF"));
            } else {
                tbg.setColor(Color.parseColor("#242B38"));
            }
            tile.setBackground(tbg);

            ImageView icon = FeatureIconDrawable.createIconView(ctx, item.id, isToggleOn ? Color.parseColor("#64B5F6") : Color.parseColor("#DCE2EE"), dp(ctx, 22));
            ((LinearLayout.LayoutParams) icon.getLayoutParams()).setMargins(0, 0, 0, dp(ctx, 4));
            tile.addView(icon);

            TextView label = new TextView(ctx);
            label.setText(item.title);
            label.setTextSize(10);
            label.setTextColor(Color.parseColor("#DCE2EE"));
            label.setSingleLine(true);
            label.setGravity(Gravity.CENTER);
            tile.addView(label);

            // Seret ubin ke bilah aktif untuk menambah fitur ini pada toolbar.
            tile.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Starts a drag labelled "grid_tool" that carries the tool id, with the tile
                    // itself as local state. Dropping it on the bar appends the tool, and dropping
                    // it on a chip inserts it before that chip. The grid listener restores the
                    // tile's alpha on ACTION_DRAG_ENDED.
                    try {
                        ClipData cd = ClipData.newPlainText("grid_tool", item.id);
                        v.startDragAndDrop(cd, new View.DragShadowBuilder(v), v, 0);
                        v.setAlpha(0.4f);
                    } catch (Throwable e) { return false; }
                    try {
                        android.os.Vibrator vib = (android.os.Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                        if (vib != null) vib.vibrate(35);
                    } catch (Throwable ignored) {}
                    return true;
                }
            });

            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In edit mode a tap toggles membership and saves. Outside it, the panel's
                    // dismiss callback runs first, then the dialog is dismissed directly, and only
                    // then does executeTool run. That order means a tool which opens its own
                    // dialog does not have that dialog closed straight after it appears. When the
                    // context is not an InputMethodService, the tool is never executed.
                    if (state.isEditMode) {
                        if (isActiveInBar) {
                            state.activeIds.remove(item.id);
                        } else {
                            state.activeIds.add(item.id);
                        }
                        saveCustomToolbar(ctx, state.activeIds);
                        renderActiveToolbar(state);
                        renderToolsGrid(state);
                    } else {
                        // First close the menu overlay
                        if (state.onDismiss != null) {
                            state.onDismiss.run();
                        }
                        if (state.context instanceof InputMethodService) {
                            FloatingDialogHelper.dismissDialog((InputMethodService) state.context);
                            executeTool((InputMethodService) state.context, item.id);
                        }
                    }
                }
            });

            if (currentRow != null) {
                currentRow.addView(tile);
            }
        }

        // Pads the last row with invisible weighted views, so its tiles keep a third of the width
        // each instead of stretching. Example: 23 visible tools leave two in the last row, so one
        // 58dp filler is added.
        if (currentRow != null && currentRow.getChildCount() < 3) {
            int remaining = 3 - currentRow.getChildCount();
            for (int r = 0; r < remaining; r++) {
                View filler = new View(ctx);
                filler.setLayoutParams(new LinearLayout.LayoutParams(0, dp(ctx, 58), 1f));
                currentRow.addView(filler);
            }
        }
    }

    /**
     * Runs one tool by id. The remote feature check comes first: a disabled id shows a toast and
     * returns, and any exception from the lookup is swallowed so the tool still runs. After the
     * null guard, a chain of string comparisons sends each id to a helper class or to a method or
     * field on the service found by reflection. Ids with no branch of their own, and reflective
     * lookups that fail for clip, theme, settings and translate, go to
     * ToolbarArrangeHelper.handleBarItem.
     */
    public static void executeTool(final InputMethodService service, final String id) {
        // Kunci jarak jauh: fitur yang dimatikan tidak bisa dibuka meski diketuk.
        try {
            if (!RemoteControlManager.isFeatureEnabled(service, id)) {
                Toast.makeText(service, "Fitur ini dinonaktifkan sementara oleh Developer Arka", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Throwable ignored) {}

        // The remote check above runs before this guard, so with a null service or id that check's
        // failure is what gets swallowed, and the method still ends here.
        if (service == null || id == null) return;

        if ("update".equals(id)) {
            AppUpdateInstallerHelper.checkAndUpdateFromMenu(service);
        } else if ("resize".equals(id)) {
            openResizeOverlay(service);
        } else if ("emoji".equals(id)) {
            try {
                // getDeclaredMethod searches only the concrete class of the service, not its
                // superclasses, so the method must be declared in that class. setAccessible makes
                // a private one callable. If it is missing, only a toast appears and no panel
                // opens.
                Method openEmoji = service.getClass().getDeclaredMethod("openEmoji");
                openEmoji.setAccessible(true);
                openEmoji.invoke(service);
            } catch (Throwable e) {
                Toast.makeText(service, "Emoji panel dibuka", Toast.LENGTH_SHORT).show();
            }
        } else if ("stiker".equals(id)) {
            openStickerPicker(service);
        } else if ("gif".equals(id)) {
            openGifPicker(service);
        } else if ("onehand".equals(id)) {
            OneHandedModeHelper.toggleOneHanded(service);
        } else if ("undo".equals(id) || "redo".equals(id)) {
            // Same path as the bar item: UndoRedoHelper fallback and the dynamic bar's undo hint.
            com.example.materialkeyboard.ToolbarArrangeHelper.handleBarItem(service, id);
        } else if ("timemachine".equals(id)) {
            com.example.materialkeyboard.TextHistoryManager.showTimeMachineSlider(service);
        } else if ("autofill".equals(id)) {
            com.example.materialkeyboard.QuickProfileAutoFillHelper.showProfileSettingsDialog(service);
        } else if ("floating".equals(id)) {
            toggleFloating(service);
        } else if ("calc".equals(id)) {
            com.example.materialkeyboard.CalculatorKeyboardHelper.openCalculator(service);
        } else if ("note".equals(id)) {
            com.example.materialkeyboard.ScratchpadHelper.openScratchpad(service);
        } else if ("font".equals(id)) {
            com.example.materialkeyboard.UnicodeFontConverter.showFontDialog(service);
        } else if ("transform".equals(id)) {
            com.example.materialkeyboard.TextTransformerUtils.showTransformDialog(service);
        } else if ("masukan".equals(id)) {
            com.example.materialkeyboard.VoiceRecognitionHelper.startVoiceTyping(service);
        } else if ("text_edit".equals(id) || "textedit".equals(id)) {
            com.example.materialkeyboard.TextEditorPanel.openInKeyboard(service);
        } else if ("ai_rewrite".equals(id) || "rewrite".equals(id)) {
            com.example.materialkeyboard.AiRewritePanel.openInKeyboard(service);
        } else if ("translate".equals(id)) {
            try {
                // Reads the service's translatorBar field and calls its public toggle method,
                // found with getMethod so an inherited toggle also counts. Only when the field is
                // missing or null, or the call throws, does control fall through to handleBarItem.
                Field translatorBarField = service.getClass().getDeclaredField("translatorBar");
                translatorBarField.setAccessible(true);
                Object translatorBar = translatorBarField.get(service);
                if (translatorBar != null) {
                    Method toggle = translatorBar.getClass().getMethod("toggle");
                    toggle.invoke(translatorBar);
                    return;
                }
            } catch (Throwable ignored) {}
            com.example.materialkeyboard.ToolbarArrangeHelper.handleBarItem(service, id);
        } else if ("position".equals(id)) {
            com.example.materialkeyboard.ToolbarArrangeHelper.openArrangePanel(service);
        } else if ("keycaps".equals(id)) {
            com.example.materialkeyboard.ToolbarArrangeHelper.startKeycapsArrange(service);
        } else if ("clip".equals(id)) {
            try {
                // As with emoji, the clipboard method has to be declared in the service's own
                // class. The return after a successful call keeps the handleBarItem fallback from
                // running as well.
                Method openClipboard = service.getClass().getDeclaredMethod("openClipboard");
                openClipboard.setAccessible(true);
                openClipboard.invoke(service);
                return;
            } catch (Throwable ignored) {}
            com.example.materialkeyboard.ToolbarArrangeHelper.handleBarItem(service, id);
        } else if ("theme".equals(id) || "settings".equals(id)) {
            try {
                // "theme" and "settings" share the same settings screen. There is no separate
                // theme entry point in this dispatch.
                Method openSettings = service.getClass().getDeclaredMethod("openSettings");
                openSettings.setAccessible(true);
                openSettings.invoke(service);
                return;
            } catch (Throwable ignored) {}
            com.example.materialkeyboard.ToolbarArrangeHelper.handleBarItem(service, id);
        } else {
            // Fitur bilah lainnya ditangani oleh ToolbarArrangeHelper.
            com.example.materialkeyboard.ToolbarArrangeHelper.handleBarItem(service, id);
        }
    }

    /**
     * Resolves a chip label: first the ALL_TOOLS title, then a title known to ToolbarArrangeHelper
     * for bar-only ids such as translate or copy, and finally the raw id. So a chip is never
     * blank, even for an id neither source knows.
     */
    private static String getToolTitle(String id) {
        for (ToolItem ti : ALL_TOOLS) {
            if (ti.id.equals(id)) return ti.title;
        }
        if (com.example.materialkeyboard.ToolbarArrangeHelper.getBarTitle(id) != null) {
            return com.example.materialkeyboard.ToolbarArrangeHelper.getBarTitle(id);
        }
        return id;
    }

    /**
     * Returns the ToolItem emoji symbol, or "✦" for any id not in ALL_TOOLS.
     */
    private static String getToolSymbol(String id) {
        for (ToolItem ti : ALL_TOOLS) {
            if (ti.id.equals(id)) return ti.iconSymbol;
        }
        return "✦";
    }

    /**
     * Goes through executeTool, so the remote feature check and the reflective openEmoji lookup
     * apply here exactly as they do for a tile tap.
     */
    public static void openEmojiPicker(InputMethodService service) {
        executeTool(service, "emoji");
    }

    // ==========================================================
    // UBAH UKURAN: atur tinggi kunci
    // ==========================================================

    /** Tinggi baris kunci saat ini (dp), dibaca dari pengaturan yang aktif. */
    private static int getCurrentKeyHeight(Context c) {
        // Prefers the live object in the service's prefs field and its getKeyHeight method, so the
        // value matches what the keyboard currently uses. If the field or method is missing, or
        // the result is not an Integer, the exception is swallowed and the keyHeight entry of
        // keyboard_prefs is read instead. Both paths default to 58 dp.
        if (c instanceof InputMethodService) {
            try {
                InputMethodService s = (InputMethodService) c;
                Field pf = s.getClass().getDeclaredField("prefs");
                pf.setAccessible(true);
                Object prefs = pf.get(s);
                return (Integer) prefs.getClass().getMethod("getKeyHeight").invoke(prefs);
            } catch (Throwable ignored) {}
        }
        try {
            android.content.SharedPreferences sp = c.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE);
            return sp.getInt("keyHeight", 58);
        } catch (Throwable ignored) {}
        return 58;
    }

    /** Terapkan tinggi baris kunci (dp) dan bangun ulang keyboard yang aktif. */
    private static void applyKeyHeight(Context c, int dpValue) {
        // Writes keyboard_prefs first, then the live prefs object, then calls rebuildKeys so the
        // new height takes effect at once. If a reflective step fails, the stack trace is printed
        // and the keyboard_prefs value may already be saved, so the height can change on the next
        // rebuild rather than now.
        try {
            c.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)
             .edit().putInt("keyHeight", dpValue).apply();
            if (c instanceof InputMethodService) {
                InputMethodService s = (InputMethodService) c;
                Field pf = s.getClass().getDeclaredField("prefs");
                pf.setAccessible(true);
                Object prefs = pf.get(s);
                prefs.getClass().getMethod("setKeyHeight", int.class).invoke(prefs, dpValue);
                Method rebuild = s.getClass().getDeclaredMethod("rebuildKeys");
                rebuild.setAccessible(true);
                rebuild.invoke(s);
            }
        } catch (Throwable t) { t.printStackTrace(); }
    }

    /** Kartu "Ubah ukuran keyboard": +/- tinggi baris kunci, pintasan preset, Selesai. */
    public static View getOrCreateResizeView(final Context ctx, final Runnable onFinish) {
        // Builds the docked resize card. The minus, plus and preset buttons each apply their value
        // at once through applyKeyHeight, so both the close button and the done button only
        // dismiss; nothing is pending by then. Without an onFinish callback, both fall back to
        // dismissing the dialog when the context is a service.
        final float density = ctx.getResources().getDisplayMetrics().density;

        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#E61E2129"));
        bg.setCornerRadius(18 * density);
        bg.setStroke((int) (1 * density), Color.parseColor("#373E4D"));
        panel.setBackground(bg);
        int pad = (int) (16 * density);
        int padVert = (int) (14 * density);
        panel.setPadding(pad, padVert, pad, padVert);

        // Header judul + tombol tutup
        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 38)));

        TextView title = new TextView(ctx);
        title.setText("📐 Ubah Ukuran Keyboard");
        title.setTextColor(Color.parseColor("#E0E3EB"));
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(title);

        TextView closeBtn = new TextView(ctx);
        closeBtn.setText("✕");
        closeBtn.setTextColor(Color.parseColor("#A8B0C0"));
        closeBtn.setTextSize(16);
        closeBtn.setGravity(Gravity.CENTER);
        int closeSize = dp(ctx, 32);
        closeBtn.setLayoutParams(new LinearLayout.LayoutParams(closeSize, closeSize));
        GradientDrawable cbg = new GradientDrawable();
        cbg.setShape(GradientDrawable.OVAL);
        cbg.setColor(Color.parseColor("#2C323E"));
        closeBtn.setBackground(cbg);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (onFinish != null) onFinish.run();
                else if (ctx instanceof InputMethodService) FloatingDialogHelper.dismissDialog((InputMethodService) ctx);
            }
        });
        header.addView(closeBtn);
        panel.addView(header);

        // Tampilan nilai tinggi saat ini (dp)
        final TextView valueText = new TextView(ctx);
        valueText.setTextSize(14);
        valueText.setTextColor(Color.parseColor("#80B3FF"));
        valueText.setGravity(Gravity.CENTER);
        valueText.setPadding(0, dp(ctx, 8), 0, dp(ctx, 10));
        panel.addView(valueText);

        // A one-element array gives the anonymous click listeners a shared mutable current value.
        // It starts from getCurrentKeyHeight, so the readout reflects the active setting when the
        // card opens.
        final int[] curDp = {getCurrentKeyHeight(ctx)};
        valueText.setText("Tinggi Kunci Saat Ini: " + curDp[0] + " dp");

        // Tombol - dan +
        LinearLayout stepRow = new LinearLayout(ctx);
        stepRow.setOrientation(LinearLayout.HORIZONTAL);
        stepRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 44)));

        TextView minusBtn = createResizeButton(ctx, "➖ Kurangi (-4dp)", density);
        minusBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Steps by 4 dp with a floor of 38. Example: from 58 each tap gives 54, 50, …, 38,
                // and a tap at 40 gives max(38, 36) = 38. The ceiling on the plus side is 88,
                // which is above clampKeyHeightDp's 76 used for the floating card.
                curDp[0] = Math.max(38, curDp[0] - 4);
                applyKeyHeight(ctx, curDp[0]);
                valueText.setText("Tinggi Kunci Saat Ini: " + curDp[0] + " dp");
            }
        });
        stepRow.addView(minusBtn);

        TextView plusBtn = createResizeButton(ctx, "➕ Tambah (+4dp)", density);
        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                curDp[0] = Math.min(88, curDp[0] + 4);
                applyKeyHeight(ctx, curDp[0]);
                valueText.setText("Tinggi Kunci Saat Ini: " + curDp[0] + " dp");
            }
        });
        stepRow.addView(plusBtn);
        panel.addView(stepRow);

        // Pintasan preset cepat
        TextView presetLabel = new TextView(ctx);
        presetLabel.setText("Preset Ukuran Cepat:");
        presetLabel.setTextColor(Color.parseColor("#9EABC0"));
        presetLabel.setTextSize(12);
        presetLabel.setPadding(0, dp(ctx, 10), 0, dp(ctx, 6));
        panel.addView(presetLabel);

        LinearLayout presetRow = new LinearLayout(ctx);
        presetRow.setOrientation(LinearLayout.HORIZONTAL);
        presetRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 38)));

        // Preset heights paired by index with the names on presetNames. A preset sets the value
        // directly, skipping the 4 dp stepping, and the following plus or minus taps continue from
        // it.
        final int[] presetDps = {46, 52, 58, 66, 74};
        final String[] presetNames = {"Sangat Pendek", "Pendek", "Normal", "Tinggi", "Ekstra"};
        for (int i = 0; i < presetDps.length; i++) {
            final int pd = presetDps[i];
            TextView pb = createResizeButton(ctx, presetNames[i], density);
            pb.setTextSize(10);
            pb.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    curDp[0] = pd;
                    applyKeyHeight(ctx, curDp[0]);
                    valueText.setText("Tinggi Kunci Saat Ini: " + curDp[0] + " dp");
                }
            });
            presetRow.addView(pb);
        }
        panel.addView(presetRow);

        // Tombol Selesai
        TextView doneBtn = new TextView(ctx);
        doneBtn.setText("✓ Selesai & Simpan");
        doneBtn.setTextColor(Color.WHITE);
        doneBtn.setTextSize(14);
        doneBtn.setTypeface(Typeface.DEFAULT_BOLD);
        doneBtn.setGravity(Gravity.CENTER);
        doneBtn.setPadding(0, dp(ctx, 12), 0, dp(ctx, 12));
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dlp.setMargins(0, dp(ctx, 14), 0, 0);
        doneBtn.setLayoutParams(dlp);
        GradientDrawable dbg = new GradientDrawable();
        dbg.setColor(Color.parseColor("#2A4E7A"));
        dbg.setCornerRadius(12 * density);
        doneBtn.setBackground(dbg);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (onFinish != null) onFinish.run();
                else if (ctx instanceof InputMethodService) FloatingDialogHelper.dismissDialog((InputMethodService) ctx);
            }
        });
        panel.addView(doneBtn);

        return panel;
    }

    /** Buka panel "Ubah ukuran" sebagai dialog, atau mode ubah-ukuran kartu saat mengambang. */
    public static void openResizeOverlay(final InputMethodService service) {
        // In floating mode the resize command turns on the card's four-corner frame instead of
        // opening this dialog. So the same tool id changes key height in two ways depending on
        // layout.
        if (service == null) return;
        // Di mode mengambang, aktifkan kerangka 4 sudut pada kartu untuk
        // mengatur lebar dan tinggi.
        if (isFloatingMode(service)) {
            setFloatingResizeMode(service, true);
            return;
        }
        View card = getOrCreateResizeView(service, new Runnable() {
            @Override public void run() {
                FloatingDialogHelper.dismissDialog(service);
            }
        });
        FloatingDialogHelper.showDialog(service, "resize", card, null);
    }

    /**
     * Weight 1 with zero width shares the row equally among its buttons, and MATCH_PARENT height
     * fills the fixed-height row. Five presets therefore each get a fifth of the width, which is
     * why their text is shrunk to 10sp.
     */
    private static TextView createResizeButton(Context ctx, String text, float density) {
        TextView btn = new TextView(ctx);
        btn.setText(text);
        btn.setTextSize(11);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setTextColor(Color.parseColor("#E0E3EB"));
        btn.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        int m = (int) (2 * density);
        lp.setMargins(m, 0, m, 0);
        btn.setLayoutParams(lp);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#272C37"));
        bg.setCornerRadius(8 * density);
        btn.setBackground(bg);
        return btn;
    }

    // ==========================================================
    // MODE SATU TANGAN & MENGAMBANG (MULTI-LAYOUT)
    // ==========================================================

    public static View getKeyboardRootView(InputMethodService service) {
        // Looks up the service's rootView field first and falls back to keysContainer. Both are
        // read by reflection, so renaming either field in the service makes every layout mode here
        // silently do nothing.
        if (service == null) return null;
        try {
            Field rootF = service.getClass().getDeclaredField("rootView");
            rootF.setAccessible(true);
            View root = (View) rootF.get(service);
            if (root != null) return root;
        } catch (Throwable ignored) {}
        try {
            Field kf = service.getClass().getDeclaredField("keysContainer");
            kf.setAccessible(true);
            return (View) kf.get(service);
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * The card that moves, resizes and gets a background is the root view's parent when there is
     * one. One-handed and floating layouts both act on this box, not on the root.
     */
    public static View getEntireKeyboardBox(InputMethodService service) {
        if (service == null) return null;
        View root = getKeyboardRootView(service);
        if (root != null && root.getParent() instanceof ViewGroup) {
            return (View) root.getParent();
        }
        return root;
    }

    /**
     * The container the box sits in. It receives the one-handed sidebar, the dock banner and, when
     * the box is not a ViewGroup, the floating handle, and it supplies the bounds for clamping the
     * floating card.
     */
    public static ViewGroup getKeyboardParent(InputMethodService service) {
        View box = getEntireKeyboardBox(service);
        if (box != null && box.getParent() instanceof ViewGroup) {
            return (ViewGroup) box.getParent();
        }
        return null;
    }

    public static void toggleOneHanded(InputMethodService service) {
        if (service == null) return;
        OneHandedModeHelper.toggleOneHanded(service);
    }

    /**
     * At most one sidebar exists at a time. Each applyOneHandedLayout call removes the previous
     * one before adding another, which also lets toggleFloating tell that the one-handed layout is
     * showing.
     */
    private static View oneHandedSideBar = null;

    /**
     * Stores the side, removes any earlier sidebar and, for SIDE_FULL, restores full width and
     * returns. For left or right it shrinks the box and puts a sidebar of swap and restore buttons
     * on the other side. The side is written to OneHandedModeHelper's preferences file under
     * KEY_ONE_HANDED_SIDE so that helper reads back the same value.
     */
    public static void applyOneHandedLayout(final InputMethodService service, final int side) {
        if (service == null) return;
        try {
            View boxView = getEntireKeyboardBox(service);
            final ViewGroup parent = getKeyboardParent(service);
            if (boxView == null || parent == null) return;

            // Stored in OneHandedModeHelper's file, where the side is read back.
            SharedPreferences prefs = service.getSharedPreferences(OneHandedModeHelper.PREF_NAME, Context.MODE_PRIVATE);
            prefs.edit().putInt(KEY_ONE_HANDED_SIDE, side).apply();

            if (oneHandedSideBar != null && oneHandedSideBar.getParent() != null) {
                ((ViewGroup) oneHandedSideBar.getParent()).removeView(oneHandedSideBar);
                oneHandedSideBar = null;
            }

            int screenWidth = service.getResources().getDisplayMetrics().widthPixels;
            float density = service.getResources().getDisplayMetrics().density;

            if (side == OneHandedModeHelper.SIDE_FULL) {
                boxView.setTranslationX(0f);
                boxView.setTranslationY(0f);
                ViewGroup.LayoutParams lp = boxView.getLayoutParams();
                if (lp != null) {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    boxView.setLayoutParams(lp);
                }
                Toast.makeText(service, "Mode Satu Tangan Dinonaktifkan (Penuh)", Toast.LENGTH_SHORT).show();
                return;
            }

            // The keyboard takes 78% of the screen width and the sidebar the rest. Example: 1080
            // px gives 842 px for the keyboard (842.4 truncated) and 238 px for the sidebar.
            int keyboardWidth = (int) (screenWidth * 0.78f);
            int sideBarWidth = screenWidth - keyboardWidth;

            ViewGroup.LayoutParams lp = boxView.getLayoutParams();
            // A FrameLayout child is pinned to the bottom-left or bottom-right by gravity. Any
            // other layout type only gets the narrower width plus a translation by the sidebar's
            // width to reach the right side.
            if (lp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                flp.width = keyboardWidth;
                flp.gravity = (side == OneHandedModeHelper.SIDE_LEFT) ? Gravity.BOTTOM | Gravity.LEFT : Gravity.BOTTOM | Gravity.RIGHT;
                boxView.setLayoutParams(flp);
            } else if (lp != null) {
                lp.width = keyboardWidth;
                boxView.setLayoutParams(lp);
                float tx = (side == OneHandedModeHelper.SIDE_LEFT) ? 0f : sideBarWidth;
                boxView.setTranslationX(tx);
            }

            LinearLayout sidebar = new LinearLayout(service);
            sidebar.setOrientation(LinearLayout.VERTICAL);
            sidebar.setGravity(Gravity.CENTER);
            sidebar.setBackgroundColor(Color.parseColor("#90121622"));
            // Before the box has been laid out its height is 0, so 260dp is used instead, and the
            // sidebar may not match the keyboard height until this method runs again.
            int boxHeight = boxView.getHeight() > 0 ? boxView.getHeight() : dp(service, 260);
            FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(sideBarWidth, boxHeight, (side == OneHandedModeHelper.SIDE_LEFT) ? Gravity.BOTTOM | Gravity.RIGHT : Gravity.BOTTOM | Gravity.LEFT);
            sidebar.setLayoutParams(slp);

            TextView swapBtn = new TextView(service);
            swapBtn.setText((side == OneHandedModeHelper.SIDE_LEFT) ? "⇨" : "⇦");
            swapBtn.setTextSize(24);
            swapBtn.setTextColor(Color.WHITE);
            swapBtn.setGravity(Gravity.CENTER);
            int btnSize = (int) (48 * density);
            LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(btnSize, btnSize);
            int vMar = (int) (14 * density);
            btnLp.setMargins(0, vMar, 0, vMar);
            swapBtn.setLayoutParams(btnLp);
            GradientDrawable circ = new GradientDrawable();
            circ.setShape(GradientDrawable.OVAL);
            circ.setColor(Color.parseColor("#373F50"));
            swapBtn.setBackground(circ);
            // Swapping sides calls this method again with the other side. That call removes this
            // sidebar and builds a mirrored one, so the arrow always points to where the keyboard
            // will move.
            swapBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    int nextSide = (side == OneHandedModeHelper.SIDE_LEFT) ? OneHandedModeHelper.SIDE_RIGHT : OneHandedModeHelper.SIDE_LEFT;
                    applyOneHandedLayout(service, nextSide);
                }
            });
            sidebar.addView(swapBtn);

            TextView restoreBtn = new TextView(service);
            restoreBtn.setText("⤢");
            restoreBtn.setTextSize(24);
            restoreBtn.setTextColor(Color.WHITE);
            restoreBtn.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams restoreLp = new LinearLayout.LayoutParams(btnSize, btnSize);
            restoreLp.setMargins(0, vMar, 0, vMar);
            restoreBtn.setLayoutParams(restoreLp);
            GradientDrawable rcirc = new GradientDrawable();
            rcirc.setShape(GradientDrawable.OVAL);
            rcirc.setColor(Color.parseColor("#2C3240"));
            restoreBtn.setBackground(rcirc);
            restoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    applyOneHandedLayout(service, OneHandedModeHelper.SIDE_FULL);
                }
            });
            sidebar.addView(restoreBtn);

            // bringToFront keeps the sidebar above the box even when the box was added to the
            // parent later. The layout and redraw requests apply the new width and sidebar at
            // once.
            parent.addView(sidebar);
            sidebar.bringToFront();
            oneHandedSideBar = sidebar;
            parent.requestLayout();
            parent.invalidate();
            Toast.makeText(service, (side == OneHandedModeHelper.SIDE_LEFT) ? "Mode Satu Tangan: Kiri" : "Mode Satu Tangan: Kanan", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) { t.printStackTrace(); }
    }

    /**
     * Views and listeners owned by the current floating card. cleanupFloatingOverlays removes them
     * and sets these fields back to null at the start of every apply, so reapplying never stacks a
     * second handle, frame or banner.
     */
    private static View floatingHandleBar = null;
    private static View floatingResizeOverlay = null;
    private static TextView floatingDockBanner = null;
    /**
     * Whether the four-corner resize frame is shown. It is set by setFloatingResizeMode, read when
     * the card is rebuilt, and cleared whenever the keyboard docks.
     */
    private static boolean floatingResizeActive = false;
    private static View.OnLayoutChangeListener floatingLayoutListener = null;

    // State tata-letak asli window/keyboard, ditangkap sekali sebelum kartu
    // mengambang pertama kali diterapkan.
    private static boolean origWinCaptured = false;
    /**
     * Recorded once per process, before the first floating layout changes the window and
     * ancestors. MATCH_PARENT heights are stored as WRAP_CONTENT and missing width or gravity as
     * full width at the bottom, which matches the docked shape postDockRebuild restores.
     */
    private static int origWinWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private static int origWinHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static int origWinGravity = Gravity.BOTTOM;
    private static int origInputAreaHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static int origRootHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    /** Lebar kartu mengambang sebagai fraksi lebar induk. */
    public static final float DEFAULT_FLOATING_WIDTH_PCT = 0.78f;
    /**
     * The card width stays between 62% and 94% of the parent width. The key height under the
     * corner frame stays between 38 and 76 dp, checked by clampFloatingWidthPct and
     * clampKeyHeightDp.
     */
    public static final float MIN_FLOATING_WIDTH_PCT = 0.62f;
    public static final float MAX_FLOATING_WIDTH_PCT = 0.94f;
    public static final int MIN_FLOATING_KEY_HEIGHT_DP = 38;
    public static final int MAX_FLOATING_KEY_HEIGHT_DP = 76;

    /**
     * Reads the saved width fraction and clamps it. A stored value outside 0.62 to 0.94, or a
     * failed read, never produces a card wider than its parent or narrower than the minimum.
     */
    public static float getFloatingWidthFraction(Context ctx) {
        if (ctx == null) return DEFAULT_FLOATING_WIDTH_PCT;
        try {
            float pct = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .getFloat("floating_width_pct", DEFAULT_FLOATING_WIDTH_PCT);
            return clampFloatingWidthPct(pct);
        } catch (Throwable ignored) {}
        return DEFAULT_FLOATING_WIDTH_PCT;
    }

    /** Perkiraan luminansi rata-rata warna (0..1) untuk memilih warna kontras. */
    public static boolean isLightColor(int color) {
        // Uses the familiar 0.299/0.587/0.114 weights for red, green and blue. Example: #1E222D
        // gives (8.97 + 19.96 + 5.13) / 255 ≈ 0.13, which is below 0.58, so the card is dark and
        // gets light text, a light accent and the dark halo on the corner brackets.
        double lum = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0;
        return lum > 0.58;
    }

    /** Warna permukaan kartu yang mengikuti palet tema aktif. */
    public static int computeFloatingSurfaceColor(Context ctx, InputMethodService service) {
        // Asks the service's pal field for getSurface. A missing field, a null value or a
        // non-Integer result leaves the dark default. The alpha is then forced to 0xF4 while the
        // RGB is kept, so the card is almost opaque. Example: 0xFF1E222D becomes 0xF41E222D.
        int surface = Color.parseColor("#1E222D"); // default gelap
        if (service != null) {
            try {
                Field palF = service.getClass().getDeclaredField("pal");
                palF.setAccessible(true);
                Object pal = palF.get(service);
                if (pal != null) {
                    Method getSurface = pal.getClass().getMethod("getSurface");
                    Object s = getSurface.invoke(pal);
                    if (s instanceof Integer) surface = (Integer) s;
                }
            } catch (Throwable ignored2) {}
        }
        return ((surface & 0x00FFFFFF) | 0xF4000000);
    }

    /**
     * Runs its body only the first time. origWinCaptured is set only after every read succeeds, so
     * an exception part way leaves it false and the next call retries, keeping whatever fields
     * were already written.
     */
    private static void captureOriginalWindowState(ViewGroup parent, android.view.Window win) {
        if (origWinCaptured) return;
        try {
            if (win != null && win.getAttributes() != null) {
                android.view.WindowManager.LayoutParams a = win.getAttributes();
                origWinWidth = (a.width != 0) ? a.width : ViewGroup.LayoutParams.MATCH_PARENT;
                origWinHeight = (a.height != ViewGroup.LayoutParams.MATCH_PARENT) ? a.height : ViewGroup.LayoutParams.WRAP_CONTENT;
                origWinGravity = (a.gravity != 0) ? a.gravity : Gravity.BOTTOM;
            }
            if (parent != null && parent.getLayoutParams() != null) {
                int ih = parent.getLayoutParams().height;
                origInputAreaHeight = (ih != ViewGroup.LayoutParams.MATCH_PARENT) ? ih : ViewGroup.LayoutParams.WRAP_CONTENT;
                if (parent.getParent() instanceof ViewGroup) {
                    ViewGroup root = (ViewGroup) parent.getParent();
                    if (root.getLayoutParams() != null) {
                        int rh = root.getLayoutParams().height;
                        origRootHeight = (rh != ViewGroup.LayoutParams.MATCH_PARENT) ? rh : ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                }
            }
            origWinCaptured = true;
        } catch (Throwable ignored) {}
    }

    /** Bangun ulang tampilan keyboard docked setelah mode mengambang dimatikan. */
    private static void postDockRebuild(final InputMethodService service, final boolean toast) {
        // Posts the docked rebuild to the main looper, so it runs after the current call and
        // layout pass have finished. It gives up if floating mode was switched back on in the
        // meantime. Each step has its own try block, so one failing step does not stop the window
        // reset, colours, shown state or insets refresh that follow.
        if (service == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() { try {
            if (isFloatingMode(service)) return; // sudah balik mengambang; jangan ganggu
            // 1) Pulihkan window ke lebar penuh di bagian bawah.
            try {
                Window w = (service.getWindow() != null) ? service.getWindow().getWindow() : null;
                if (w != null) {
                    w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    w.setGravity(Gravity.BOTTOM);
                }
            } catch (Throwable ignored) {}
            // 2) Bangun ulang UI lewat buildUi dan pasang sebagai input view.
            try {
                // buildUi is called by reflection to get a new root view. Its position, scale and
                // transparency are reset before setInputView, so nothing left over from the
                // floating card carries into the docked keyboard.
                Method bu = service.getClass().getDeclaredMethod("buildUi");
                bu.setAccessible(true);
                View root = (View) bu.invoke(service);
                if (root != null) {
                    root.setVisibility(View.VISIBLE);
                    root.setAlpha(1f);
                    root.setScaleX(1f);
                    root.setScaleY(1f);
                    root.setTranslationX(0f);
                    root.setTranslationY(0f);
                    service.setInputView(root);
                    android.view.ViewParent rootParent = root.getParent();
                    if (rootParent instanceof ViewGroup) {
                        prepareFloatingHierarchy(service, (ViewGroup) rootParent,
                                (service.getWindow() != null) ? service.getWindow().getWindow() : null, false);
                    }
                }
            } catch (Throwable ignored) {}
            // 3) Terapkan ulang warna window keyboard.
            try {
                java.lang.reflect.Method awc = service.getClass().getDeclaredMethod("applyWindowColors");
                awc.setAccessible(true);
                awc.invoke(service);
            } catch (Throwable ignored) {}
            // 4) Perbarui status tampilan input view.
            try {
                service.updateInputViewShown();
            } catch (Throwable ignored) {}
            requestInsetsRefresh(service);
            if (toast) {
                Toast.makeText(service, "Mode Mengambang Dinonaktifkan", Toast.LENGTH_SHORT).show();
            }
        } catch (Throwable ignored) {} } });
    }

    /**
     * Prepares the keyboard's parent and every ancestor up to the decor view for one mode.
     * Floating mode turns clipping off so the card's shadow and the dock banner can draw outside
     * their bounds, and stretches containers to MATCH_PARENT so the card can move anywhere. Docked
     * mode turns clipping back on and wraps the content.
     */
    private static void prepareFloatingHierarchy(InputMethodService service, ViewGroup parent, android.view.Window win, boolean floating) {
        if (parent == null) return;
        View decor = (win != null) ? win.getDecorView() : null;
        if (floating) {
            // Pastikan state asli tata-letak (lebar/gravity window & tinggi area
            // keyboard) tersimpan.
            captureOriginalWindowState(parent, win);
        }
        // The parent always loses its background and padding. In floating mode anything painted
        // here would show as a full-screen layer behind the card.
        parent.setBackgroundColor(Color.TRANSPARENT);
        parent.setPadding(0, 0, 0, 0);
        parent.setClipChildren(!floating);
        parent.setClipToPadding(!floating);

        ViewGroup.LayoutParams plp = parent.getLayoutParams();
        if (plp != null) {
            plp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Floating mode makes the parent fill its container, with weight 1 when it sits in a
            // LinearLayout, so translations have the whole window height. Docked mode wraps the
            // content with weight 0 and bottom gravity so the keyboard hugs the bottom edge.
            plp.height = floating ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            if (plp instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) plp).weight = floating ? 1f : 0f;
                ((LinearLayout.LayoutParams) plp).gravity = Gravity.BOTTOM;
            }
            parent.setLayoutParams(plp);
        }

        // Walks up the ancestors until the decor view, which is the last one changed. depth 0 is
        // the parent's own parent.
        ViewParent current = parent.getParent();
        int depth = 0;
        while (current instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) current;
            vg.setClipChildren(!floating);
            vg.setClipToPadding(!floating);

            // Decor dan android.R.id.content dibiarkan; induk lain dibuat transparan
            // dan diatur ulang ukurannya.
            if (vg != decor && vg.getId() != android.R.id.content) {
                vg.setBackgroundColor(Color.TRANSPARENT);
                if (!floating && vg instanceof LinearLayout) {
                    ((LinearLayout) vg).setGravity(Gravity.BOTTOM);
                }
                ViewGroup.LayoutParams lp = vg.getLayoutParams();
                if (lp != null && vg.getParent() != null) {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    // When docked, only the first ancestor wraps its content and everything above
                    // it fills. When floating, every ancestor fills. Layout params change only on
                    // views that still have a parent, so a detached root is never resized.
                    lp.height = (floating || depth != 0) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
                    vg.setLayoutParams(lp);
                }
            }
            if (vg == decor) break;
            current = vg.getParent();
            depth++;
        }
    }

    /**
     * Removes the handle, resize frame and dock banner from whatever parent each currently has,
     * and unregisters the layout-change listener from both views it was added to.
     * applyFloatingLayoutInternal calls this before building anything new.
     */
    private static void cleanupFloatingOverlays(View boxView, ViewGroup parent) {
        if (floatingHandleBar != null) {
            if (floatingHandleBar.getParent() instanceof ViewGroup) {
                ((ViewGroup) floatingHandleBar.getParent()).removeView(floatingHandleBar);
            }
            floatingHandleBar = null;
        }
        if (floatingResizeOverlay != null) {
            if (floatingResizeOverlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) floatingResizeOverlay.getParent()).removeView(floatingResizeOverlay);
            }
            floatingResizeOverlay = null;
        }
        if (floatingDockBanner != null) {
            if (floatingDockBanner.getParent() instanceof ViewGroup) {
                ((ViewGroup) floatingDockBanner.getParent()).removeView(floatingDockBanner);
            }
            floatingDockBanner = null;
        }
        if (floatingLayoutListener != null) {
            if (boxView != null) boxView.removeOnLayoutChangeListener(floatingLayoutListener);
            if (parent != null) parent.removeOnLayoutChangeListener(floatingLayoutListener);
            floatingLayoutListener = null;
        }
    }

    /**
     * Finds the status bar height: the API 30+ statusBars insets, then the older system-window top
     * inset, then the status_bar_height system dimension, then 28dp. The result is always
     * positive, so the card is always kept at least some distance below the top.
     */
    private static int getStatusBarSafePx(Context ctx, View anchor) {
        int statusInset = 0;
        try {
            if (Build.VERSION.SDK_INT >= 30 && anchor != null && anchor.getRootWindowInsets() != null) {
                statusInset = anchor.getRootWindowInsets().getInsets(WindowInsets.Type.statusBars()).top;
            } else if (anchor != null && anchor.getRootWindowInsets() != null) {
                statusInset = anchor.getRootWindowInsets().getSystemWindowInsetTop();
            }
        } catch (Throwable ignored) {}
        if (statusInset <= 0 && ctx != null) {
            try {
                int resId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resId > 0) statusInset = ctx.getResources().getDimensionPixelSize(resId);
            } catch (Throwable ignored2) {}
        }
        if (statusInset <= 0) statusInset = dp(ctx, 28);
        return statusInset;
    }

    /**
     * Finds the navigation bar height the same way, but without a dp fallback. It can return 0,
     * for example when gesture navigation reports no inset and the dimension lookup fails, and
     * then no extra bottom padding is added.
     */
    private static int getNavBarSafePx(Context ctx, View anchor) {
        int navInset = 0;
        try {
            if (Build.VERSION.SDK_INT >= 30 && anchor != null && anchor.getRootWindowInsets() != null) {
                navInset = anchor.getRootWindowInsets().getInsets(WindowInsets.Type.navigationBars()).bottom;
            } else if (anchor != null && anchor.getRootWindowInsets() != null) {
                navInset = anchor.getRootWindowInsets().getSystemWindowInsetBottom();
            }
        } catch (Throwable ignored) {}
        if (navInset <= 0 && ctx != null) {
            try {
                int resId = ctx.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (resId > 0) navInset = ctx.getResources().getDimensionPixelSize(resId);
            } catch (Throwable ignored2) {}
        }
        return Math.max(0, navInset);
    }

    /**
     * Returns {minX, maxX, minY, maxY} for the card's translation inside the parent. Measured
     * sizes are used when laid out, with fallbacks of display size for the parent and the
     * preferred width and 310dp for the card before layout.
     */
    private static int[] computeParentSafeBounds(InputMethodService service, View boxView, ViewGroup parent) {
        int parentW = parent.getWidth();
        if (parentW <= 0) parentW = service.getResources().getDisplayMetrics().widthPixels;
        int parentH = parent.getHeight();
        if (parentH <= 0) parentH = service.getResources().getDisplayMetrics().heightPixels;

        int floatingW = boxView.getWidth();
        if (floatingW <= 0 && boxView.getLayoutParams() != null && boxView.getLayoutParams().width > 0) {
            floatingW = boxView.getLayoutParams().width;
        }
        if (floatingW <= 0) floatingW = computeFloatingWidthPx(parentW, getFloatingWidthFraction(service));

        int floatingH = boxView.getHeight();
        if (floatingH <= 0) floatingH = dp(service, 310);

        int[] parentLoc = new int[2];
        parent.getLocationOnScreen(parentLoc);
        int statusSafe = getStatusBarSafePx(service, parent);
        int navSafe = getNavBarSafePx(service, parent);
        int screenH = service.getResources().getDisplayMetrics().heightPixels;

        int topPadding = dp(service, 4);
        // Pads the top only as far as the parent reaches under the status bar. Example: parent at
        // screen y 0 and status bar 84 px at density 3 give topPadding 84 + 12 = 96. A parent that
        // starts below the status bar keeps only the 4dp margin.
        if (parentLoc[1] < statusSafe) {
            topPadding = (statusSafe - parentLoc[1]) + dp(service, 4);
        }

        // The same for the bottom edge against the navigation bar. Example: 2400 px screen, 144 px
        // nav bar and a parent ending at 2400 give visibleBottom 2256 and bottomPadding 144 + 24 =
        // 168 at density 3.
        int bottomPadding = dp(service, 8);
        int parentBottomScreen = parentLoc[1] + parentH;
        if (navSafe > 0) {
            int visibleBottom = screenH - navSafe;
            if (parentBottomScreen > visibleBottom) {
                bottomPadding = (parentBottomScreen - visibleBottom) + dp(service, 8);
            }
        }
        return computeFloatingBounds(parentW, parentH, floatingW, floatingH, topPadding, bottomPadding, dp(service, 4));
    }

    /**
     * Converts the saved position fractions back into translations within the current bounds, so
     * the card keeps its relative place when the parent or card size changes. Defaults 0.5 and 1
     * put a card with no saved position centred horizontally at the lowest allowed height.
     */
    private static void reclampFloatingCard(InputMethodService service, View boxView, ViewGroup parent) {
        if (service == null || boxView == null || parent == null) return;
        SharedPreferences prefs = service.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        float fracX = clampFraction(prefs.getFloat("floating_frac_x", 0.5f));
        float fracY = clampFraction(prefs.getFloat("floating_frac_y", 1f));
        int[] bounds = computeParentSafeBounds(service, boxView, parent);
        float targetX = computeCoordFromFraction(bounds[0], bounds[1], fracX);
        float targetY = computeCoordFromFraction(bounds[2], bounds[3], fracY);
        boxView.setTranslationX(targetX);
        boxView.setTranslationY(targetY);
    }

    /**
     * Posts the re-clamp so it runs after the pending layout has measured the new size. The posted
     * task does nothing if a drag started meanwhile or floating mode was switched off, so it never
     * fights the finger or moves a docked keyboard.
     */
    private static void postReclampAndInsets(final InputMethodService service, final View boxView, final ViewGroup parent, final boolean[] isDragging) {
        if (boxView == null || parent == null) return;
        boxView.post(new Runnable() {
            @Override public void run() {
                if (isDragging != null && isDragging[0]) return;
                if (!isFloatingMode(service)) return;
                reclampFloatingCard(service, boxView, parent);
                requestInsetsRefresh(service);
            }
        });
    }

    /**
     * show=false hides the banner and undoes any shrink on the card. show=true creates the banner
     * lazily, recreating it when the parent changed, then styles it for the dock zone or the
     * approach zone.
     */
    private static void updateDockBannerUI(InputMethodService service, ViewGroup parent, View boxView, boolean show, boolean activeZone, boolean isLightTheme) {
        if (service == null || parent == null) return;
        if (!show) {
            if (floatingDockBanner != null) floatingDockBanner.setVisibility(View.GONE);
            if (boxView != null) {
                boxView.setScaleX(1f);
                boxView.setScaleY(1f);
                boxView.setAlpha(1f);
            }
            return;
        }

        // A banner left in an old parent after a rebuild is taken out before a new one is added.
        // The bottom margin clears the navigation bar so the banner sits just above it.
        if (floatingDockBanner == null || floatingDockBanner.getParent() != parent) {
            if (floatingDockBanner != null && floatingDockBanner.getParent() instanceof ViewGroup) {
                ((ViewGroup) floatingDockBanner.getParent()).removeView(floatingDockBanner);
            }
            float density = service.getResources().getDisplayMetrics().density;
            TextView banner = new TextView(service);
            banner.setText("⬇ Lepaskan untuk tempel ke bawah");
            banner.setTextSize(12.5f);
            banner.setTypeface(Typeface.DEFAULT_BOLD);
            banner.setGravity(Gravity.CENTER);
            banner.setPadding(dp(service, 18), dp(service, 9), dp(service, 18), dp(service, 9));
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            blp.bottomMargin = getNavBarSafePx(service, parent) + dp(service, 10);
            banner.setLayoutParams(blp);
            banner.setElevation(24 * density);
            parent.addView(banner);
            floatingDockBanner = banner;
        }

        float density = service.getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(24 * density);
        // Inside the dock zone the banner turns solid blue and the card shrinks to 96% at 88%
        // opacity, a visual cue that letting go will dock it. Outside it the banner is muted and
        // the card keeps full size.
        if (activeZone) {
            bg.setColor(Color.parseColor("#E61A73E8"));
            bg.setStroke((int) (1.5f * density), Color.parseColor("#90CAF9"));
            floatingDockBanner.setText("⬇ Lepaskan sekarang untuk kembali normal");
            floatingDockBanner.setTextColor(Color.WHITE);
            if (boxView != null) {
                boxView.setScaleX(0.96f);
                boxView.setScaleY(0.96f);
                boxView.setAlpha(0.88f);
            }
        } else {
            bg.setColor(Color.parseColor(isLightTheme ? "#E6202632" : "#E61A202C"));
            bg.setStroke((int) (1f * density), Color.parseColor("#5580B3FF"));
            floatingDockBanner.setText("⬇ Tarik ke bawah untuk tempel");
            floatingDockBanner.setTextColor(Color.parseColor("#DCE7F7"));
            if (boxView != null) {
                boxView.setScaleX(1f);
                boxView.setScaleY(1f);
                boxView.setAlpha(1f);
            }
        }
        floatingDockBanner.setBackground(bg);
        floatingDockBanner.setVisibility(View.VISIBLE);
        floatingDockBanner.bringToFront();
    }

    /**
     * NaN goes to the default 0.78. Other values are clamped: 0.5 becomes 0.62 and 1.2 becomes
     * 0.94.
     */
    public static float clampFloatingWidthPct(float value) {
        if (Float.isNaN(value)) return DEFAULT_FLOATING_WIDTH_PCT;
        return Math.max(MIN_FLOATING_WIDTH_PCT, Math.min(MAX_FLOATING_WIDTH_PCT, value));
    }

    public static int clampKeyHeightDp(int value) {
        return Math.max(MIN_FLOATING_KEY_HEIGHT_DP, Math.min(MAX_FLOATING_KEY_HEIGHT_DP, value));
    }

    /**
     * NaN goes to 0.5 (centre). Any other value is clamped into 0 to 1, so a corrupt saved
     * position can only put the card at an edge or the centre of its range.
     */
    public static float clampFraction(float value) {
        if (Float.isNaN(value)) return 0.5f;
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Multiplies the parent width by the clamped fraction and rounds, with a floor of 240 px
     * capped at the parent width. Example: 1080 px × 0.78 = 842.4, which rounds to 842. A 200 px
     * parent gives 200, the parent's full width. A parent of width 0 or less gives 0.
     */
    public static int computeFloatingWidthPx(int parentWidth, float widthPct) {
        if (parentWidth <= 0) return 0;
        int preferred = Math.round(parentWidth * clampFloatingWidthPct(widthPct));
        int min = Math.min(parentWidth, 240);
        return Math.max(min, Math.min(parentWidth, preferred));
    }

    /**
     * The max() calls keep every range non-empty: when the card is wider or taller than the room
     * left, maxX equals minX or maxY equals minY, which pins it to the start edge. Example:
     * 1080×2000 parent, 842×900 card, top 96, bottom 168 and margin 12 give {12, 226, 96, 932}.
     */
    public static int[] computeFloatingBounds(int parentWidth, int parentHeight, int floatingWidth,
            int floatingHeight, int topSafeTop, int safeBottom, int margin) {
        int safeMargin = Math.max(0, margin);
        int minX = safeMargin;
        int maxX = Math.max(minX, parentWidth - floatingWidth - safeMargin);
        int minY = Math.max(0, topSafeTop);
        int maxY = Math.max(minY, parentHeight - floatingHeight - Math.max(0, safeBottom));
        return new int[] { minX, maxX, minY, maxY };
    }

    /**
     * Linear mapping with the fraction clamped and the span never negative. Example: min 12, max
     * 226 and fraction 0.5 give 12 + round(107) = 119.
     */
    public static int computeCoordFromFraction(int min, int max, float frac) {
        return min + Math.round(Math.max(0, max - min) * clampFraction(frac));
    }

    /**
     * Inverse of computeCoordFromFraction, clamped to 0 to 1. With an empty range (card fills the
     * available space) it returns 0, so the saved position falls back to the start edge.
     */
    public static float computeFractionFromCoord(int min, int max, float coord) {
        int range = max - min;
        if (range <= 0) return 0f;
        return clampFraction((coord - min) / (float) range);
    }

    /**
     * The dock zone starts zonePx below the lowest normal position. Example: maxY 932 and 22dp at
     * density 3 (66 px) make any y of 998 or more count as docking. The drag listener allows y up
     * to maxY + 48dp, so the zone can actually be reached.
     */
    public static boolean isInsideDockZone(float y, int maxY, int zonePx) {
        return y >= maxY + Math.max(0, zonePx);
    }

    /**
     * Turns the IME window into a full-screen transparent surface without dim, blur or nav-bar
     * tint, so only the card is visible. Returns true whenever floating mode is on and a window
     * exists, even if one of the setters inside threw.
     */
    public static boolean applyFloatingWindowIfActive(Context ctx, android.view.Window win) {
        boolean floating = isFloatingMode(ctx);
        if (!floating || win == null) return false;
        try {
            win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            win.setGravity(Gravity.NO_GRAVITY);
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            win.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            if (Build.VERSION.SDK_INT >= 31) {
                try {
                    win.clearFlags(android.view.WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                } catch (Throwable ignored) {}
                win.setBackgroundBlurRadius(0);
            }
            if (win.getDecorView() != null) {
                win.getDecorView().setBackgroundColor(Color.TRANSPARENT);
            }
            win.setNavigationBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= 28) {
                win.setNavigationBarDividerColor(Color.TRANSPARENT);
            }
            if (Build.VERSION.SDK_INT >= 29) {
                win.setNavigationBarContrastEnforced(false);
            }
        } catch (Throwable ignored) {}
        // true means the window was reshaped for floating. The return depends only on the flag and
        // the window, not on whether every call above succeeded.
        return true;
    }

    /**
     * Reads the persisted flag, so every helper and callback agrees on the mode without shared
     * fields. A null context or a read error counts as docked.
     */
    public static boolean isFloatingMode(Context ctx) {
        if (ctx == null) return false;
        try {
            return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean("is_floating_mode", false);
        } catch (Throwable ignored) {}
        return false;
    }

    public static void toggleFloating(InputMethodService service) {
        if (service == null) return;
        boolean active = isFloatingMode(service);
        if (!active) {
            // Matikan mode satu tangan dulu bila aktif.
            boolean wasOneHanded = oneHandedSideBar != null;
            // Before going floating, one-handed mode is switched off through OneHandedModeHelper
            // if that helper reports it active. The sidebar from applyOneHandedLayout is then
            // cleared as well, and the existing sidebar field alone is enough to trigger that.
            try {
                if (OneHandedModeHelper.isOneHandedActive(service)) {
                    wasOneHanded = true;
                    OneHandedModeHelper.applyOneHandedMode(service, false, OneHandedModeHelper.SIDE_FULL);
                }
            } catch (Throwable ignored) {}
            if (wasOneHanded) applyOneHandedLayout(service, OneHandedModeHelper.SIDE_FULL);
        }
        // Flips the persisted mode and rebuilds with a toast. Turning it off also goes through the
        // docked branch, which clears the resize frame flag.
        applyFloatingLayoutInternal(service, !active, true);
    }

    /** Nyalakan/matikan mode ubah-ukuran kartu mengambang dari tombol di kartunya. */
    public static void setFloatingResizeMode(InputMethodService service, boolean active) {
        // The flag is stored even when floating mode is off, so the next floating layout starts
        // with the frame shown. Only in floating mode is the card rebuilt right away, with the
        // toast suppressed so only the resize hint appears.
        floatingResizeActive = active;
        if (service == null || !isFloatingMode(service)) return;
        applyFloatingLayoutInternal(service, true, false);
        if (active) {
            Toast.makeText(service,
                    "Seret 4 sudut biru untuk atur lebar & tinggi",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /** Ubah tinggi baris kunci langsung pada view yang ada; mengembalikan nilai dp yang dipakai. */
    private static int applyLiveKeyRowHeightInPlace(InputMethodService service, View boxView, int keyDp) {
        // Resizes the existing key rows and the service's host view in place instead of
        // rebuilding, so the corner drag stays smooth. Example: 56 dp at density 3 gives 168 px
        // rows; four rows make a 672 px host. The clamped dp is returned even when reflection
        // fails, so the caller's bookkeeping keeps going.
        int clamped = clampKeyHeightDp(keyDp);
        if (service == null) return clamped;
        try {
            int rowPx = dp(service, clamped);
            Field keysField = service.getClass().getDeclaredField("keysContainer");
            keysField.setAccessible(true);
            Object keys = keysField.get(service);
            int rowCount;
            // Weight is zeroed so a fixed row height is not overridden by weight distribution
            // inside a vertical LinearLayout. When keysContainer has no rows, four rows are
            // assumed only for sizing the host.
            if (keys instanceof ViewGroup && ((ViewGroup) keys).getChildCount() > 0) {
                ViewGroup rows = (ViewGroup) keys;
                rowCount = rows.getChildCount();
                for (int r = 0; r < rows.getChildCount(); r++) {
                    View row = rows.getChildAt(r);
                    ViewGroup.LayoutParams rlp = row.getLayoutParams();
                    if (rlp != null) {
                        rlp.height = rowPx;
                        if (rlp instanceof LinearLayout.LayoutParams) {
                            ((LinearLayout.LayoutParams) rlp).weight = 0f;
                        }
                        row.setLayoutParams(rlp);
                    }
                }
            } else {
                rowCount = 4;
            }
            Field hostField = service.getClass().getDeclaredField("host");
            hostField.setAccessible(true);
            Object host = hostField.get(service);
            if (host instanceof View) {
                View hostView = (View) host;
                ViewGroup.LayoutParams hlp = hostView.getLayoutParams();
                if (hlp != null) {
                    hlp.height = rowPx * Math.max(1, rowCount);
                    hostView.setLayoutParams(hlp);
                }
            }
            if (boxView != null) {
                boxView.requestLayout();
            }
        } catch (Throwable ignored) {}
        return clamped;
    }

    /**
     * Draws an accent border over the whole card plus four draggable corner brackets, and adds
     * them inside the box. Any earlier frame is removed first. Nothing is built unless the box is
     * a ViewGroup and resize mode is on.
     */
    private static void buildCornerResizeOverlay(final InputMethodService service, final View boxView, final ViewGroup parent, boolean isLightCard, int accent) {
        if (floatingResizeOverlay != null && floatingResizeOverlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) floatingResizeOverlay.getParent()).removeView(floatingResizeOverlay);
            floatingResizeOverlay = null;
        }
        if (!(boxView instanceof ViewGroup) || !floatingResizeActive) return;
        final float density = service.getResources().getDisplayMetrics().density;

        FrameLayout overlay = new FrameLayout(service);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setCornerRadius(22 * density);
        border.setStroke((int) (2.2f * density), accent);
        overlay.setBackground(border);

        int markLen = dp(service, 46);
        // Index 0 to 3 is top-left, top-right, bottom-left, bottom-right. The same index goes to
        // CornerBracketView and selects which sides the touch handler treats as grabbed, so all
        // three must stay in this order.
        int[] corners = {
                Gravity.TOP | Gravity.LEFT,
                Gravity.TOP | Gravity.RIGHT,
                Gravity.BOTTOM | Gravity.LEFT,
                Gravity.BOTTOM | Gravity.RIGHT
        };

        final SharedPreferences prefs = service.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        for (int i = 0; i < 4; i++) {
            final int corner = i;
            CornerBracketView bracket = new CornerBracketView(service, corner, accent, isLightCard);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(markLen, markLen, corners[i]);
            bracket.setLayoutParams(lp);
            bracket.setOnTouchListener(new View.OnTouchListener() {
                // Per-bracket drag state captured on ACTION_DOWN. Every move is computed from
                // these start values plus the total finger offset, not accumulated step by step,
                // so rounding errors do not build up.
                private float downRawX;
                private float downRawY;
                private int lastAppliedKeyDp;
                private float startBottomEdge;
                private int startH;
                private int startKeyDp;
                private float startRightEdge;
                private int startW;
                private float startX;
                private float startY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        // Records the card's size, translation and far edges, and the starting key
                        // height clamped to 38 to 76 dp. Returning true claims the gesture so the
                        // moves that follow reach this bracket.
                        case MotionEvent.ACTION_DOWN:
                            downRawX = event.getRawX();
                            downRawY = event.getRawY();
                            startW = boxView.getWidth();
                            startH = boxView.getHeight();
                            startX = boxView.getTranslationX();
                            startY = boxView.getTranslationY();
                            startRightEdge = startX + startW;
                            startBottomEdge = startY + startH;
                            startKeyDp = clampKeyHeightDp(getCurrentKeyHeight(service));
                            lastAppliedKeyDp = startKeyDp;
                            return true;
                        case MotionEvent.ACTION_MOVE: {
                            int parentW = parent.getWidth();
                            if (parentW <= 0) parentW = service.getResources().getDisplayMetrics().widthPixels;
                            float dx = event.getRawX() - downRawX;
                            float dy = event.getRawY() - downRawY;
                            boolean grabLeft = (corner == 0 || corner == 2);
                            boolean grabTop = (corner == 0 || corner == 1);
                            int minW = computeFloatingWidthPx(parentW, MIN_FLOATING_WIDTH_PCT);
                            int maxW = computeFloatingWidthPx(parentW, MAX_FLOATING_WIDTH_PCT);
                            // Horizontal drag changes the width within 62% to 94% of the parent. A
                            // left corner grows with leftward motion and is repositioned so its
                            // right edge stays fixed. Example: startW 842, startRightEdge 938, dx
                            // −60 gives newW 902 and nx 36. Right corners keep their start x. The
                            // result is then kept within the 4dp side margins.
                            int newW = Math.round(Math.max(minW, Math.min(maxW, grabLeft ? (startW - dx) : (startW + dx))));
                            ViewGroup.LayoutParams lpw = boxView.getLayoutParams();
                            if (lpw != null && lpw.width != newW) {
                                lpw.width = newW;
                                boxView.setLayoutParams(lpw);
                            }
                            // Sudut kiri menahan tepi kanan kartu; sudut kanan menahan tepi kiri.
                            float nx = grabLeft ? startRightEdge - newW : startX;
                            int margin = dp(service, 4);
                            int maxX = Math.max(margin, parentW - newW - margin);
                            if (nx < margin) nx = margin;
                            if (nx > maxX) nx = maxX;
                            boxView.setTranslationX(nx);
                            // Seret vertikal mengubah tinggi baris kunci (satu langkah per 4dp).
                            int steps = Math.round((grabTop ? -dy : dy) / (density * 4f));
                            // Vertical drag changes the key row height by 1 dp for each 4 dp of
                            // finger travel. Example: at density 3 a 60 px downward drag on a
                            // bottom corner is 5 steps, so 56 dp becomes 61 dp. Top corners invert
                            // dy, so dragging up grows the keys. Rows are only resized when the
                            // clamped value actually changes.
                            int keyDp = clampKeyHeightDp(startKeyDp + steps);
                            if (keyDp != lastAppliedKeyDp) {
                                lastAppliedKeyDp = applyLiveKeyRowHeightInPlace(service, boxView, keyDp);
                                if (grabTop) {
                                    // Sudut atas: tepi bawah kartu tetap di tempatnya.
                                    int growPx = Math.round((lastAppliedKeyDp - startKeyDp) * 4f * density);
                                    // The growth is estimated as four rows times the per-row
                                    // change in pixels. Example: +5 dp at density 3 is 60 px, so
                                    // the card moves up 60 px and its bottom stays put. The new
                                    // top is kept below the status bar.
                                    float ny = startBottomEdge - (startH + growPx);
                                    int statusSafe = getStatusBarSafePx(service, parent);
                                    int[] parentLoc = new int[2];
                                    parent.getLocationOnScreen(parentLoc);
                                    float minY = parentLoc[1] < statusSafe
                                            ? statusSafe - parentLoc[1] + dp(service, 4) : dp(service, 4);
                                    boxView.setTranslationY(ny < minY ? minY : ny);
                                }
                            }
                            return true;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            // On release, the width is saved as a fraction of the parent and the
                            // position as fractions of the current safe bounds, so later re-clamps
                            // restore this placement. A changed key height is persisted through
                            // applyKeyHeight, which also rebuilds the keys. Otherwise only the
                            // insets are refreshed.
                            int parentW = parent.getWidth();
                            if (parentW <= 0) parentW = service.getResources().getDisplayMetrics().widthPixels;
                            ViewGroup.LayoutParams blp = boxView.getLayoutParams();
                            int cardW = (blp != null && blp.width > 0) ? blp.width : boxView.getWidth();
                            float widthPct = clampFloatingWidthPct((float) cardW / Math.max(1, parentW));
                            prefs.edit().putFloat("floating_width_pct", widthPct).apply();
                            int[] bounds = computeParentSafeBounds(service, boxView, parent);
                            float fracX = computeFractionFromCoord(bounds[0], bounds[1], boxView.getTranslationX());
                            float fracY = computeFractionFromCoord(bounds[2], bounds[3], boxView.getTranslationY());
                            prefs.edit().putFloat("floating_frac_x", fracX).putFloat("floating_frac_y", fracY).apply();
                            if (lastAppliedKeyDp != startKeyDp) {
                                applyKeyHeight(service, lastAppliedKeyDp);
                            } else {
                                requestInsetsRefresh(service);
                            }
                            return true;
                        }
                        default:
                            return false;
                    }
                }
            });
            overlay.addView(bracket);
        }
        ((ViewGroup) boxView).addView(overlay);
        overlay.bringToFront();
        floatingResizeOverlay = overlay;
    }

    /**
     * Public entry point that always shows the mode toast. toggleFloating and
     * setFloatingResizeMode go to the internal method directly to control that toast.
     */
    public static void applyFloatingLayout(final InputMethodService service, boolean floating) {
        applyFloatingLayoutInternal(service, floating, true);
    }

    /**
     * Switches the live keyboard to one layout. Both branches first persist the mode and tear down
     * the previous floating extras. The docked branch restores the window, ancestors and box and
     * then posts a full UI rebuild. The floating branch reshapes window and ancestors, sizes and
     * styles the card, adds the handle and optional corner frame, and installs drag and layout
     * listeners. Any exception is printed and leaves the layout as far as it got.
     */
    private static void applyFloatingLayoutInternal(final InputMethodService service, boolean floating, boolean showToast) {
        if (service == null) return;
        try {
            View boxView = getEntireKeyboardBox(service);
            final ViewGroup parent = getKeyboardParent(service);
            final View rootView = getKeyboardRootView(service);
            if (boxView == null || parent == null) return;

            final SharedPreferences prefs = service.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // Turning off uses commit, which writes to disk before returning. Turning on uses
            // apply, which writes in the background.
            if (!floating) {
                // Status OFF disimpan secara sinkron.
                prefs.edit().putBoolean("is_floating_mode", false).commit();
            } else {
                prefs.edit().putBoolean("is_floating_mode", true).apply();
            }
            // Runs in both directions, so a docked keyboard never keeps a handle, banner or
            // listener from the last floating card.
            cleanupFloatingOverlays(boxView, parent);

            final float density = service.getResources().getDisplayMetrics().density;
            android.view.Window win = (service.getWindow() != null) ? service.getWindow().getWindow() : null;

            if (!floating) {
                // Kembali docked: matikan juga mode ubah-ukuran kartu.
                floatingResizeActive = false;
                // Hentikan animasi kartu yang mungkin masih berjalan.
                try { boxView.animate().cancel(); } catch (Throwable ignored) {}

                // Ancestors are reset to wrapping and clipping before the window returns to full
                // width at the bottom. The box then loses the card styling and the translation it
                // had while floating.
                prepareFloatingHierarchy(service, parent, win, false);
                if (win != null) {
                    win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    win.setGravity(Gravity.BOTTOM);
                }

                boxView.setVisibility(View.VISIBLE);
                boxView.setTranslationX(0f);
                boxView.setTranslationY(0f);
                boxView.setScaleX(1f);
                boxView.setScaleY(1f);
                boxView.setAlpha(1f);
                boxView.setBackground(null);
                boxView.setElevation(0f);
                boxView.setClipToOutline(false);

                ViewGroup.LayoutParams lp = boxView.getLayoutParams();
                if (lp != null) {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    if (lp instanceof FrameLayout.LayoutParams) {
                        ((FrameLayout.LayoutParams) lp).leftMargin = 0;
                        ((FrameLayout.LayoutParams) lp).topMargin = 0;
                        ((FrameLayout.LayoutParams) lp).bottomMargin = 0;
                        ((FrameLayout.LayoutParams) lp).gravity = Gravity.BOTTOM;
                    }
                    boxView.setLayoutParams(lp);
                }

                // The bottom margin reserved for the handle is removed. Docked padding is reset
                // before insets are requested again, so the edge-to-edge helper computes from a
                // clean state.
                if (rootView != null && rootView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams rlp = (FrameLayout.LayoutParams) rootView.getLayoutParams();
                    rlp.bottomMargin = 0;
                    rootView.setLayoutParams(rlp);
                    // Reset padding docked sebelum insets diterapkan ulang.
                    EdgeToEdgeImeHelper.resetDockedPaddingBeforeInsets(service, rootView);
                    rootView.requestApplyInsets();
                }

                parent.requestLayout();
                parent.invalidate();
                // The in-place reset above is followed by a posted rebuild, which creates a new
                // root through buildUi. Some of the restored view state may therefore be replaced
                // straight away.
                postDockRebuild(service, showToast);
                return;
            }

            // Simpan keadaan asli window/tinggi area keyboard sebelum induk
            // diubah menjadi MATCH_PARENT.
            captureOriginalWindowState(parent, win);

            // The window is reshaped only after the original state was captured, since
            // captureOriginalWindowState reads the attributes this call overwrites.
            applyFloatingWindowIfActive(service, win);

            prepareFloatingHierarchy(service, parent, win, true);

            // Before the parent is laid out its width is 0, so the display width is used to size
            // the card.
            int parentW = parent.getWidth();
            if (parentW <= 0) parentW = service.getResources().getDisplayMetrics().widthPixels;
            int floatingW = computeFloatingWidthPx(parentW, getFloatingWidthFraction(service));
            // Tinggi bilah pegangan di bawah kartu; rootView diberi margin bawah setinggi ini.
            int handleH = dp(service, 34);
            // The root gets a small inset and a bottom margin as tall as the handle (34dp). The
            // handle, pinned to the bottom of the box, therefore sits below the keys rather than
            // over the last row.
            if (rootView != null) {
                rootView.setPadding(dp(service, 6), dp(service, 4), dp(service, 6), dp(service, 4));
                if (rootView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams rlp = (FrameLayout.LayoutParams) rootView.getLayoutParams();
                    rlp.bottomMargin = handleH;
                    rootView.setLayoutParams(rlp);
                }
                rootView.requestApplyInsets();
            }

            ViewGroup.LayoutParams blp = boxView.getLayoutParams();
            // TOP|LEFT gravity with zero margins makes the translation equal the card's offset
            // from the parent's top-left corner. The bounds from computeParentSafeBounds assume
            // exactly that.
            if (blp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) blp;
                flp.width = floatingW;
                flp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                flp.gravity = Gravity.TOP | Gravity.LEFT;
                flp.leftMargin = 0;
                flp.topMargin = 0;
                flp.bottomMargin = 0;
                boxView.setLayoutParams(flp);
            } else if (blp != null) {
                blp.width = floatingW;
                blp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                boxView.setLayoutParams(blp);
            }

            // The card colour follows the theme surface and its lightness picks the accent,
            // stroke, handle and text colours, so the card stays readable on light and dark
            // themes.
            int routedSurface = computeFloatingSurfaceColor(service, service);
            final boolean isLightCard = isLightColor(routedSurface);
            int stripAccentColor = Color.parseColor(isLightCard ? "#1A73E8" : "#64B5F6");
            GradientDrawable cardBg = new GradientDrawable();
            cardBg.setColor(routedSurface);
            cardBg.setCornerRadius(22 * density);
            cardBg.setStroke((int) (1.2f * density), Color.parseColor(isLightCard ? "#26000000" : "#3A4458"));
            boxView.setBackground(cardBg);
            boxView.setElevation(18 * density);
            boxView.setClipToOutline(true);

            // The handle strip is, from left to right: a dock button, a stretching grip area with
            // a pill marker, an optional reset button while resizing, and the resize toggle. The
            // strip and the grip area both take the drag listener below.
            LinearLayout handle = new LinearLayout(service);
            handle.setOrientation(LinearLayout.HORIZONTAL);
            handle.setGravity(Gravity.CENTER_VERTICAL);
            handle.setPadding(dp(service, 8), 0, dp(service, 8), 0);
            FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, handleH, Gravity.BOTTOM);
            handle.setLayoutParams(hlp);

            TextView collapseBtn = new TextView(service);
            collapseBtn.setText("⌄");
            collapseBtn.setTextColor(Color.parseColor(isLightCard ? "#3C4043" : "#B0C4DE"));
            collapseBtn.setTextSize(20);
            collapseBtn.setTypeface(Typeface.DEFAULT_BOLD);
            collapseBtn.setGravity(Gravity.CENTER);
            collapseBtn.setPadding(dp(service, 4), 0, dp(service, 4), dp(service, 3));
            collapseBtn.setLayoutParams(new LinearLayout.LayoutParams(dp(service, 36), LinearLayout.LayoutParams.MATCH_PARENT));
            // Docks the keyboard directly, with the same effect as dragging into the dock zone.
            collapseBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    applyFloatingLayoutInternal(service, false, true);
                }
            });
            handle.addView(collapseBtn);

            LinearLayout handleTouch = new LinearLayout(service);
            handleTouch.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams htlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            handleTouch.setLayoutParams(htlp);

            View dragHandle = new View(service);
            dragHandle.setLayoutParams(new LinearLayout.LayoutParams(dp(service, 60), dp(service, 5)));
            GradientDrawable dhbg = new GradientDrawable();
            dhbg.setColor(Color.parseColor(isLightCard ? "#755F6368" : "#88A8B4CF"));
            dhbg.setCornerRadius(3 * density);
            dragHandle.setBackground(dhbg);
            handleTouch.addView(dragHandle);
            handle.addView(handleTouch);

            // Captured when the card is built. The reset button exists only while resize mode is
            // on, and the toggle's icon and colour reflect this value until the next rebuild.
            final boolean resizeOn = floatingResizeActive;
            if (resizeOn) {
                final TextView resetBtn = new TextView(service);
                resetBtn.setText("↺");
                resetBtn.setTextColor(stripAccentColor);
                resetBtn.setTextSize(16);
                resetBtn.setTypeface(Typeface.DEFAULT_BOLD);
                resetBtn.setGravity(Gravity.CENTER);
                resetBtn.setLayoutParams(new LinearLayout.LayoutParams(dp(service, 32), LinearLayout.LayoutParams.MATCH_PARENT));
                resetBtn.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Resets the width fraction and sets the key height back to 56 dp. When
                        // the height is already 56, applyKeyHeight would not change anything
                        // visible, so the card is rebuilt directly to apply the default width.
                        // Otherwise the rebuild that applyKeyHeight starts is relied on to resize
                        // the card.
                        prefs.edit()
                                .putFloat("floating_width_pct", DEFAULT_FLOATING_WIDTH_PCT)
                                .apply();
                        // Kembalikan tinggi kunci ke 56dp; bila sudah 56dp cukup terapkan ulang kartu.
                        int cur = getCurrentKeyHeight(service);
                        if (cur != 56) {
                            applyKeyHeight(service, 56);
                        } else {
                            applyFloatingLayoutInternal(service, true, false);
                        }
                        Toast.makeText(service, "Ukuran mengambang direset ke standar", Toast.LENGTH_SHORT).show();
                    }
                });
                handle.addView(resetBtn);
            }

            // Tombol "Ubah ukuran": toggle mode seret-kerangka 4-sudut di kartu ini.
            final TextView resizeBtn = new TextView(service);
            resizeBtn.setText(resizeOn ? "✓" : "⛶");
            resizeBtn.setTextColor(resizeOn ? stripAccentColor
                    : Color.parseColor(isLightCard ? "#3C4043" : "#B0C4DE"));
            resizeBtn.setTextSize(resizeOn ? 17 : 16);
            resizeBtn.setTypeface(Typeface.DEFAULT_BOLD);
            resizeBtn.setGravity(Gravity.CENTER);
            resizeBtn.setLayoutParams(new LinearLayout.LayoutParams(dp(service, 36), LinearLayout.LayoutParams.MATCH_PARENT));
            // Reads the live flag, not the captured one, so repeated taps flip the current state.
            // Each flip rebuilds the card through setFloatingResizeMode.
            resizeBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    setFloatingResizeMode(service, !floatingResizeActive);
                }
            });
            handle.addView(resizeBtn);

            // The handle goes inside the card when the box can hold children, so it moves with the
            // card. Otherwise it lands in the parent.
            if (boxView instanceof ViewGroup) {
                ((ViewGroup) boxView).addView(handle);
                handle.bringToFront();
            } else {
                parent.addView(handle);
                handle.bringToFront();
            }
            floatingHandleBar = handle;

            // The corner frame is added after the handle, and the handle is then raised again so
            // its buttons stay tappable above the frame's full-size overlay.
            if (floatingResizeActive) {
                buildCornerResizeOverlay(service, boxView, parent, isLightCard, stripAccentColor);
                handle.bringToFront();
            }

            // Positions the card from its saved fractions immediately. The posted re-clamp at the
            // end corrects it once real sizes are measured.
            reclampFloatingCard(service, boxView, parent);
            // Shared with the layout listener and the posted re-clamps, which skip their work
            // while this is true. Layout passes caused by the drag therefore do not snap the card
            // back to its saved place.
            final boolean[] isDragging = { false };
            View.OnTouchListener dragListener = new View.OnTouchListener() {
                private float dX, dY, startX, startY;
                private boolean wasActiveZone = false;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        // Records the finger's screen position and the card's translation. The
                        // moves that follow add the finger's total offset to these, so the card
                        // tracks the finger without drift.
                        case MotionEvent.ACTION_DOWN:
                            isDragging[0] = true;
                            startX = event.getRawX();
                            startY = event.getRawY();
                            dX = boxView.getTranslationX();
                            dY = boxView.getTranslationY();
                            wasActiveZone = false;
                            return true;
                        // Clamps to the safe bounds on three sides, but lets the card go up to
                        // 48dp below maxY so the dock zone can be entered. Bounds are recomputed
                        // on every move, since the card's measured size can change during a drag.
                        case MotionEvent.ACTION_MOVE:
                            float mdx = event.getRawX() - startX;
                            float mdy = event.getRawY() - startY;
                            float newX = dX + mdx;
                            float newY = dY + mdy;
                            int[] bounds = computeParentSafeBounds(service, boxView, parent);
                            int minX = bounds[0], maxX = bounds[1];
                            int minY = bounds[2], maxY = bounds[3];
                            if (newX < minX) newX = minX;
                            if (newX > maxX) newX = maxX;
                            if (newY < minY) newY = minY;
                            int dockRange = dp(service, 48);
                            if (newY > maxY + dockRange) newY = maxY + dockRange;
                            boxView.setTranslationX(newX);
                            boxView.setTranslationY(newY);

                            // Two thresholds: from 6dp past maxY the banner appears in its
                            // approach style. From 22dp it switches to the release-to-dock style.
                            boolean inActiveZone = newY >= maxY + dp(service, 6);
                            boolean inPotentialDockZone = isInsideDockZone(newY, maxY, dp(service, 22));

                            // Vibrates once when entering the dock zone. wasActiveZone remembers
                            // the last move's state, so staying inside the zone does not buzz
                            // again.
                            if (inPotentialDockZone && !wasActiveZone) {
                                try {
                                    android.os.Vibrator vibrator = (android.os.Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
                                    if (vibrator != null) {
                                        vibrator.vibrate(20);
                                    }
                                } catch (Throwable ignored) {}
                            }
                            wasActiveZone = inPotentialDockZone;
                            updateDockBannerUI(service, parent, boxView, inActiveZone, inPotentialDockZone, isLightCard);
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isDragging[0] = false;
                            int[] finalBounds = computeParentSafeBounds(service, boxView, parent);
                            int minX2 = finalBounds[0], maxX2 = finalBounds[1];
                            int minY2 = finalBounds[2], maxY2 = finalBounds[3];
                            float curX = boxView.getTranslationX();
                            float curY = boxView.getTranslationY();

                            // A cancelled gesture never docks, even inside the zone, so a touch
                            // stream the system interrupted cannot switch modes.
                            boolean isCancel = event.getActionMasked() == MotionEvent.ACTION_CANCEL;
                            boolean shouldDock = !isCancel && isInsideDockZone(curY, maxY2, dp(service, 22));

                            updateDockBannerUI(service, parent, boxView, false, false, isLightCard);

                            if (shouldDock) {
                                try {
                                    android.os.Vibrator vibrator = (android.os.Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
                                    if (vibrator != null) {
                                        vibrator.vibrate(25);
                                    }
                                } catch (Throwable ignored) {}
                                applyFloatingLayoutInternal(service, false, true);
                                return true;
                            }

                            // Snaps back inside the normal bounds, animating only the vertical
                            // return from the dock overshoot. The fractions are computed from
                            // these clamped targets, not from where the animation currently is, so
                            // the saved position matches where the card comes to rest.
                            float finalY = Math.max(minY2, Math.min(maxY2, curY));
                            float finalX = Math.max(minX2, Math.min(maxX2, curX));
                            if (finalY != curY) {
                                boxView.animate().translationY(finalY).setDuration(110).start();
                            }
                            boxView.setTranslationX(finalX);

                            float fracX = computeFractionFromCoord(minX2, maxX2, finalX);
                            float fracY = computeFractionFromCoord(minY2, maxY2, finalY);
                            prefs.edit().putFloat("floating_frac_x", fracX).putFloat("floating_frac_y", fracY).apply();
                            postInsetsRefresh(service, boxView);
                            return true;
                    }
                    return false;
                }
            };
            // Both the grip area and the strip drag the card. The buttons in the strip are
            // clickable views that take their own taps.
            handleTouch.setOnTouchListener(dragListener);
            handle.setOnTouchListener(dragListener);

            // Any change in the size or origin of the card or parent (keys rebuilt, rotation,
            // window resize) re-clamps the card to its saved fractions after layout. Nothing is
            // done while dragging or after docking. The listener is stored so
            // cleanupFloatingOverlays can remove it from both views.
            floatingLayoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (isDragging[0]) return;
                    if (!isFloatingMode(service)) return;
                    boolean sizeChanged = (right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop);
                    boolean origMoved = (left != oldLeft) || (top != oldTop);
                    if (sizeChanged || origMoved) {
                        postReclampAndInsets(service, boxView, parent, isDragging);
                    }
                }
            };
            boxView.addOnLayoutChangeListener(floatingLayoutListener);
            parent.addOnLayoutChangeListener(floatingLayoutListener);

            // The initial re-clamp is posted with no drag flag, so it always runs once the new
            // layout has been measured, correcting the estimate made before measurement.
            parent.requestLayout();
            parent.invalidate();
            postReclampAndInsets(service, boxView, parent, null);
            if (showToast) {
                Toast.makeText(service, "Mode Mengambang Aktif. Geser bebas atau tarik ke bawah untuk tempel", Toast.LENGTH_SHORT).show();
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * With an anchor, the refresh runs after that view's pending layout, once the card has its
     * final position. Without one it runs at once.
     */
    private static void postInsetsRefresh(final InputMethodService service, final View anchor) {
        if (anchor == null) {
            requestInsetsRefresh(service);
            return;
        }
        anchor.post(new Runnable() {
            @Override
            public void run() {
                requestInsetsRefresh(service);
            }
        });
    }

    /**
     * Requests a new layout of the IME window's decor view, so touch and content insets are
     * recomputed after the card has moved or resized. A missing dialog or window makes this a
     * no-op.
     */
    private static void requestInsetsRefresh(InputMethodService service) {
        try {
            if (service == null || service.getWindow() == null) return;
            Window window = service.getWindow().getWindow();
            if (window == null) return;
            View decor = window.getDecorView();
            if (decor != null) {
                decor.requestLayout();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Re-applies the persisted layout mode to a freshly built UI. Floating is checked first and
     * takes precedence, so one-handed mode is restored only while floating is off. The floating
     * rebuild passes showToast=false so starting input stays silent.
     */
    public static void syncLayoutModesOnUiBuilt(InputMethodService service) {
        if (service == null) return;
        try {
            if (isFloatingMode(service)) {
                applyFloatingLayoutInternal(service, true, false);
            } else if (OneHandedModeHelper.isOneHandedActive(service)) {
                OneHandedModeHelper.applyOneHandedMode(service, true, OneHandedModeHelper.getOneHandedSide(service));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * After the keys are rebuilt the card's height may have changed, so its position is re-derived
     * from the saved fractions after the new layout. Docked mode needs nothing here.
     */
    public static void onKeysRebuilt(final InputMethodService service) {
        if (service == null) return;
        try {
            if (isFloatingMode(service)) {
                final View boxView = getEntireKeyboardBox(service);
                final ViewGroup parent = getKeyboardParent(service);
                if (boxView != null && parent != null) {
                    boxView.post(new Runnable() {
                        @Override public void run() {
                            reclampFloatingCard(service, boxView, parent);
                            requestInsetsRefresh(service);
                        }
                    });
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Refreshes the remote feature switches before re-applying the layout mode, so a change to
     * them takes effect at the start of each input session. A failed refresh does not block the
     * layout sync.
     */
    public static void onStartInputView(InputMethodService service) {
        // Segarkan status fitur jarak jauh bila sudah waktunya.
        try {
            RemoteControlManager.refreshIfDue(service);
        } catch (Throwable ignored) {}
        syncLayoutModesOnUiBuilt(service);
    }

    /**
     * Only acts in floating mode; otherwise the service's own insets stay as they are. Setting the
     * content and visible top insets to the full window height means the app behind the card is
     * not pushed up as it would be by a docked keyboard.
     */
    public static void onComputeInsets(InputMethodService service, InputMethodService.Insets outInsets) {
        if (service == null || outInsets == null) return;
        try {
            if (!isFloatingMode(service)) return;

            android.view.View decor = (service.getWindow() != null && service.getWindow().getWindow() != null)
                    ? service.getWindow().getWindow().getDecorView()
                    : null;
            // The decor view's height is preferred over the display height when it is laid out,
            // because the window may not cover the full display.
            int screenH = service.getResources().getDisplayMetrics().heightPixels;
            if (decor != null && decor.getHeight() > 0) screenH = decor.getHeight();

            // Kartu mengambang tidak menggeser konten aplikasi di belakangnya.
            outInsets.contentTopInsets = screenH;
            outInsets.visibleTopInsets = screenH;

            // Saat overlay dekor tampil, seluruh jendela menerima sentuhan.
            if (decor != null && decor.findViewWithTag("zboard_decor_overlay") != null) {
                outInsets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_FRAME;
                return;
            }

            // While the card is hidden or not yet measured, the touch region is left unchanged,
            // instead of limiting touch input to a zero-sized area.
            android.view.View box = getEntireKeyboardBox(service);
            if (box == null || box.getVisibility() != View.VISIBLE || box.getWidth() <= 0 || box.getHeight() <= 0) return;

            // Hanya area kartu (ditambah margin kecil) yang menerima sentuhan.
            int[] loc = new int[2];
            // The touchable region is the card's window rectangle grown by 2dp on each side, so
            // touches anywhere else pass through to the app. Example: card at (100, 1200),
            // 842×900, pad 6 px gives (94, 1194) to (948, 2106).
            box.getLocationInWindow(loc);
            int pad = dp(service, 2);
            final int left = Math.max(0, loc[0] - pad);
            final int top = Math.max(0, loc[1] - pad);
            final int right = left + box.getWidth() + pad * 2;
            final int bottom = top + box.getHeight() + pad * 2;
            outInsets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_REGION;
            outInsets.touchableRegion.set(left, top, right, bottom);
        } catch (Throwable ignored) {}
    }

    // ==========================================================
    // STIKER (KAOMOJI) & GIF REAKSI
    // ==========================================================

    public static void openStickerPicker(final InputMethodService service) {
        // Builds the kaomoji card: header with the bank's total count, a search field, one tab per
        // KaomojiMegaBank category and a scrolling two-column list. It then shows the card in the
        // "stiker" dialog slot. Tabs and search both redraw the same container through
        // renderStickerList.
        if (service == null) return;
        final float density = service.getResources().getDisplayMetrics().density;
        final List<KaomojiMegaBank.Category> cats = KaomojiMegaBank.getCategories();
        int totalCount = KaomojiMegaBank.getTotalCount();

        LinearLayout panel = new LinearLayout(service);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#1E2129"));
        bg.setCornerRadius(20 * density);
        bg.setStroke((int) (1 * density), Color.parseColor("#373E4D"));
        panel.setBackground(bg);
        panel.setPadding(dp(service, 14), dp(service, 12), dp(service, 14), dp(service, 12));

        LinearLayout header = new LinearLayout(service);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(service, 38)));

        TextView title = new TextView(service);
        title.setText("🎭 Stiker & " + totalCount + " Face Emoji");
        title.setTextColor(Color.WHITE);
        title.setTextSize(14);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(title);

        TextView closeBtn = new TextView(service);
        closeBtn.setText("✕");
        closeBtn.setTextColor(Color.parseColor("#A8B0C0"));
        closeBtn.setTextSize(16);
        closeBtn.setGravity(Gravity.CENTER);
        int closeSize = dp(service, 32);
        closeBtn.setLayoutParams(new LinearLayout.LayoutParams(closeSize, closeSize));
        GradientDrawable cbg = new GradientDrawable();
        cbg.setShape(GradientDrawable.OVAL);
        cbg.setColor(Color.parseColor("#2C323E"));
        closeBtn.setBackground(cbg);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                FloatingDialogHelper.dismissDialog(service);
            }
        });
        header.addView(closeBtn);
        panel.addView(header);

        EditText search = new EditText(service);
        search.setHint("Cari mood (senang, cinta, kucing, marah, sedih...)");
        search.setHintTextColor(Color.parseColor("#7E889B"));
        search.setTextColor(Color.WHITE);
        search.setTextSize(12);
        search.setSingleLine(true);
        search.setPadding(dp(service, 10), dp(service, 6), dp(service, 10), dp(service, 6));
        GradientDrawable sbg = new GradientDrawable();
        sbg.setColor(Color.parseColor("#262C38"));
        final float tabRadius = 10 * density;
        sbg.setCornerRadius(tabRadius);
        search.setBackground(sbg);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(service, 36));
        slp.setMargins(0, dp(service, 2), 0, dp(service, 6));
        search.setLayoutParams(slp);
        panel.addView(search);

        HorizontalScrollView tabScroll = new HorizontalScrollView(service);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(service, 34)));
        LinearLayout tabRow = new LinearLayout(service);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        tabScroll.addView(tabRow);
        panel.addView(tabScroll);

        ScrollView gridScroll = new ScrollView(service);
        gridScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(service, 230)));
        final LinearLayout stickerGrid = new LinearLayout(service);
        stickerGrid.setOrientation(LinearLayout.VERTICAL);
        gridScroll.addView(stickerGrid);
        panel.addView(gridScroll);

        final TextView[] tabViews = new TextView[cats.size()];
        // The selected tab index lives in a one-element array so the tab listeners can change it
        // and the search watcher can read it. Clearing the search returns to the last selected
        // category.
        final int[] selectedCat = {0};
        for (int i = 0; i < cats.size(); i++) {
            final KaomojiMegaBank.Category cat = cats.get(i);
            final int catIdx = i;
            TextView tab = new TextView(service);
            tab.setText(cat.title + " (" + cat.items.size() + ")");
            tab.setTextSize(11);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setTextColor(Color.parseColor(i == 0 ? "#80B3FF" : "#A0A8BA"));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(service, 10), dp(service, 4), dp(service, 10), dp(service, 4));
            GradientDrawable tbg = new GradientDrawable();
            tbg.setColor(Color.parseColor(i == 0 ? "#24354E" : "#272C37"));
            tbg.setCornerRadius(tabRadius);
            tab.setBackground(tbg);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(service, 28));
            tlp.setMargins(0, 0, dp(service, 6), 0);
            tab.setLayoutParams(tlp);
            tabViews[i] = tab;
            // A tap restyles every tab from scratch and redraws the list from that category. It
            // does not clear the search text, so the tab's list shows until the next keystroke
            // sends the search results back.
            tab.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    selectedCat[0] = catIdx;
                    for (int t = 0; t < tabViews.length; t++) {
                        tabViews[t].setTextColor(Color.parseColor(t == catIdx ? "#80B3FF" : "#A0A8BA"));
                        GradientDrawable sel = new GradientDrawable();
                        sel.setColor(Color.parseColor(t == catIdx ? "#24354E" : "#272C37"));
                        sel.setCornerRadius(density * 10);
                        tabViews[t].setBackground(sel);
                    }
                    renderStickerList(service, stickerGrid, cat.items);
                }
            });
            tabRow.addView(tab);
        }

        // A trimmed empty query shows the current category. Anything else shows results from
        // KaomojiMegaBank.search, which searches all categories at once.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s != null ? s.toString().trim() : "";
                if (query.isEmpty()) {
                    renderStickerList(service, stickerGrid, cats.get(selectedCat[0]).items);
                } else {
                    renderStickerList(service, stickerGrid, KaomojiMegaBank.search(query));
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        renderStickerList(service, stickerGrid, cats.get(0).items);
        FloatingDialogHelper.showDialog(service, "stiker", panel, null);
    }

    /**
     * Replaces the container's children with up to 260 items, two per row. Example: a list of 300
     * shows the first 260 in 130 rows. An odd count leaves the last item alone in its row, where
     * its weight stretches it to full width.
     */
    private static void renderStickerList(final InputMethodService service, LinearLayout container, List<String> stickers) {
        container.removeAllViews();
        float density = service.getResources().getDisplayMetrics().density;
        int count = Math.min(stickers.size(), 260);
        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            final String sticker = stickers.get(i);
            if (row == null || row.getChildCount() >= 2) {
                row = new LinearLayout(service);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                container.addView(row);
            }
            TextView item = new TextView(service);
            item.setText(sticker);
            item.setTextSize(13);
            item.setTextColor(Color.WHITE);
            item.setGravity(Gravity.CENTER);
            item.setPadding(dp(service, 5), dp(service, 8), dp(service, 5), dp(service, 8));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(service, 42), 1f);
            lp.setMargins(dp(service, 3), dp(service, 3), dp(service, 3), dp(service, 3));
            item.setLayoutParams(lp);
            GradientDrawable ibg = new GradientDrawable();
            ibg.setColor(Color.parseColor("#262C38"));
            ibg.setCornerRadius(10 * density);
            item.setBackground(ibg);
            item.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Closed first: until then its search box takes the keys' text (InternalInputRouter).
                    FloatingDialogHelper.dismissDialog(service);
                    CommitDispatcher.dispatchCommit(service, sticker);
                }
            });
            row.addView(item);
        }
    }

    /**
     * Builds the GIF card: a search field that only feeds the browser button, and a two-column
     * grid of reaction tiles from GIF_REACTIONS that commit that table's text. The card is shown
     * in the "gif" dialog slot.
     */
    public static void openGifPicker(final InputMethodService service) {
        if (service == null) return;
        float density = service.getResources().getDisplayMetrics().density;

        LinearLayout panel = new LinearLayout(service);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#1E2129"));
        bg.setCornerRadius(20 * density);
        bg.setStroke((int) (1 * density), Color.parseColor("#373E4D"));
        panel.setBackground(bg);
        panel.setPadding(dp(service, 14), dp(service, 12), dp(service, 14), dp(service, 12));

        LinearLayout header = new LinearLayout(service);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(service, 38)));

        TextView title = new TextView(service);
        title.setText("🎬 Animasi & GIF Reaksi");
        title.setTextColor(Color.WHITE);
        title.setTextSize(14);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(title);

        TextView closeBtn = new TextView(service);
        closeBtn.setText("✕");
        closeBtn.setTextColor(Color.parseColor("#A8B0C0"));
        closeBtn.setTextSize(16);
        closeBtn.setGravity(Gravity.CENTER);
        int closeSize = dp(service, 32);
        closeBtn.setLayoutParams(new LinearLayout.LayoutParams(closeSize, closeSize));
        GradientDrawable cbg = new GradientDrawable();
        cbg.setShape(GradientDrawable.OVAL);
        cbg.setColor(Color.parseColor("#2C323E"));
        closeBtn.setBackground(cbg);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                FloatingDialogHelper.dismissDialog(service);
            }
        });
        header.addView(closeBtn);
        panel.addView(header);

        final EditText etSearch = new EditText(service);
        etSearch.setHint("Cari GIF di Tenor / Google...");
        etSearch.setHintTextColor(Color.parseColor("#7E889B"));
        etSearch.setTextColor(Color.WHITE);
        etSearch.setTextSize(13);
        etSearch.setSingleLine(true);
        etSearch.setPadding(dp(service, 12), dp(service, 8), dp(service, 12), dp(service, 8));
        GradientDrawable sbg = new GradientDrawable();
        sbg.setColor(Color.parseColor("#272C38"));
        sbg.setCornerRadius(14 * density);
        etSearch.setBackground(sbg);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(service, 40));
        slp.setMargins(0, dp(service, 6), 0, dp(service, 8));
        etSearch.setLayoutParams(slp);
        panel.addView(etSearch);

        TextView browserBtn = new TextView(service);
        browserBtn.setText("🔍 Cari GIF Online di Browser");
        browserBtn.setTextColor(Color.parseColor("#80B3FF"));
        browserBtn.setTextSize(11);
        browserBtn.setTypeface(Typeface.DEFAULT_BOLD);
        browserBtn.setGravity(Gravity.CENTER);
        browserBtn.setPadding(0, dp(service, 6), 0, dp(service, 6));
        browserBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String query = etSearch.getText().toString().trim();
                // An empty query searches the default term "trending gif". The term is URL-encoded
                // before it goes into the Tenor search path.
                String term = query.isEmpty() ? "trending gif" : query;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://tenor.com/search/" + Uri.encode(term)));
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // service context, not from an activity. The dialog is dismissed only after
                    // the start succeeds. If it fails, the card stays open and a toast reports it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.startActivity(intent);
                    FloatingDialogHelper.dismissDialog(service);
                } catch (Throwable e) {
                    Toast.makeText(service, "Browser tidak dapat dibuka", Toast.LENGTH_SHORT).show();
                }
            }
        });
        panel.addView(browserBtn);

        ScrollView gridScroll = new ScrollView(service);
        gridScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(service, 180)));
        LinearLayout grid = new LinearLayout(service);
        grid.setOrientation(LinearLayout.VERTICAL);
        gridScroll.addView(grid);
        panel.addView(gridScroll);

        // A new row starts at every even index, so the eight reactions fill four rows of two.
        LinearLayout row = null;
        for (int i = 0; i < GIF_REACTIONS.length; i++) {
            final String[] reaction = GIF_REACTIONS[i];
            if (i % 2 == 0) {
                row = new LinearLayout(service);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                grid.addView(row);
            }
            TextView item = new TextView(service);
            item.setText(reaction[0]);
            item.setTextSize(13);
            item.setTypeface(Typeface.DEFAULT_BOLD);
            item.setTextColor(Color.WHITE);
            item.setGravity(Gravity.CENTER);
            item.setPadding(dp(service, 8), dp(service, 10), dp(service, 8), dp(service, 10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(service, 42), 1f);
            lp.setMargins(dp(service, 3), dp(service, 3), dp(service, 3), dp(service, 3));
            item.setLayoutParams(lp);
            GradientDrawable ibg = new GradientDrawable();
            ibg.setColor(Color.parseColor("#252B36"));
            ibg.setCornerRadius(10 * density);
            item.setBackground(ibg);
            item.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Closed first, as the kaomoji card: until then its search box takes the keys' text.
                    FloatingDialogHelper.dismissDialog(service);
                    CommitDispatcher.dispatchCommit(service, reaction[1]);
                }
            });
            if (row != null) {
                row.addView(item);
            }
        }
        FloatingDialogHelper.showDialog(service, "gif", panel, null);
    }

    // ==========================================================
    // Pembantu untuk listener panel lama
    // ==========================================================

    private static int getDrawableResId(Context context, String name) {
        // getIdentifier returns 0 when no drawable of that name exists in the app's package.
        // Callers skip setting the image in that case.
        if (context == null) return 0;
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Returning to the keyboard here only dismisses the floating dialog.
     */
    private static void restoreKeyboard(InputMethodService service) {
        if (service == null) return;
        FloatingDialogHelper.dismissDialog(service);
    }

    /**
     * Calls the service's declared rebuildKeys by reflection so a saved toolbar order shows up.
     * Failures are swallowed.
     */
    private static void refreshServiceToolbar(InputMethodService service) {
        if (service == null) return;
        try {
            Method rebuild = service.getClass().getDeclaredMethod("rebuildKeys");
            rebuild.setAccessible(true);
            rebuild.invoke(service);
        } catch (Throwable ignored) {}
    }

    private static void renderEmojis(InputMethodService service, LinearLayout container, int catIdx) {
        // An index outside the category list leaves the container as it is.
        List<KaomojiMegaBank.Category> cats = KaomojiMegaBank.getCategories();
        if (catIdx < 0 || catIdx >= cats.size()) return;
        renderStickerList(service, container, cats.get(catIdx).items);
    }

    private static void searchGlobalEmojis(InputMethodService service, LinearLayout container, String query) {
        renderStickerList(service, container, KaomojiMegaBank.search(query));
    }

    /**
     * Key under which applyOneHandedLayout stores the one-handed side, in OneHandedModeHelper's
     * preferences file rather than PREF_NAME.
     */
    public static final String KEY_ONE_HANDED_SIDE = "one_handed_side";

    /**
     * Listener for a tool tile driven by a PanelState. In edit mode it only adds a missing id and
     * redraws, without saving or removing. Outside edit mode it casts the context to
     * InputMethodService and runs the tool.
     */
    public static class TileClickListener implements View.OnClickListener {
        private final PanelState state;
        private final ToolItem item;

        public TileClickListener(PanelState state, ToolItem item) {
            this.state = state;
            this.item = item;
        }

        @Override public void onClick(View v) {
            if (state.isEditMode) {
                if (!state.activeIds.contains(item.id)) {
                    state.activeIds.add(item.id);
                    renderActiveToolbar(state);
                    renderToolsGrid(state);
                }
            } else {
                executeTool((InputMethodService) state.context, item.id);
            }
        }
    }

    /**
     * Enters edit mode by showing the subtitle and active-toolbar views stored in PanelState and
     * hiding the pencil button. It needs editSubtitle, activeToolbarScroll, fabPencil, headerTitle
     * and btnClose all set before it runs.
     */
    public static class PencilClickListener implements View.OnClickListener {
        private final PanelState state;

        public PencilClickListener(PanelState state) {
            this.state = state;
        }

        @Override public void onClick(View v) {
            state.isEditMode = true;
            state.editSubtitle.setVisibility(View.VISIBLE);
            state.activeToolbarScroll.setVisibility(View.VISIBLE);
            state.fabPencil.setVisibility(View.GONE);
            state.headerTitle.setText("Sesuaikan Toolbar");
            // The check icon replaces the close icon only if an ic_check drawable exists in the
            // app.
            int drawableId = getDrawableResId((InputMethodService) state.context, "ic_check");
            if (drawableId != 0) state.btnClose.setImageResource(drawableId);
            renderActiveToolbar(state);
            renderToolsGrid(state);
        }
    }

    /**
     * While editing, a tap saves the list, leaves edit mode, restores the header and icon, and
     * rebuilds the service's keys so the toolbar shows the new order. Outside edit mode it only
     * dismisses the dialog.
     */
    public static class CloseClickListener implements View.OnClickListener {
        private final PanelState state;

        public CloseClickListener(PanelState state) {
            this.state = state;
        }

        @Override public void onClick(View v) {
            if (state.isEditMode) {
                state.isEditMode = false;
                saveCustomToolbar(state.context, state.activeIds);
                state.editSubtitle.setVisibility(View.GONE);
                state.activeToolbarScroll.setVisibility(View.GONE);
                state.fabPencil.setVisibility(View.VISIBLE);
                state.headerTitle.setText("Menu Fitur & Penyesuaian");
                int drawableId = getDrawableResId((InputMethodService) state.context, "ic_close");
                if (drawableId != 0) state.btnClose.setImageResource(drawableId);
                renderToolsGrid(state);
                refreshServiceToolbar((InputMethodService) state.context);
            } else {
                restoreKeyboard((InputMethodService) state.context);
            }
        }
    }

    /**
     * Removes by value with List.remove(Object), which drops only the first match. It redraws but
     * does not save; saving is left to whatever ends edit mode.
     */
    public static class RemoveChipClickListener implements View.OnClickListener {
        private final PanelState state;
        private final String id;

        public RemoveChipClickListener(PanelState state, String id) {
            this.state = state;
            this.id = id;
        }

        @Override public void onClick(View v) {
            state.activeIds.remove(id);
            renderActiveToolbar(state);
            renderToolsGrid(state);
        }
    }

    /**
     * Stores the tapped category index in the shared array so a search watcher using that array
     * returns to it, then redraws that category.
     */
    public static class CategoryTabClickListener implements View.OnClickListener {
        private final InputMethodService service;
        private final LinearLayout emojiContainer;
        private final int[] activeCategory;
        private final int catIdx;

        public CategoryTabClickListener(InputMethodService service, LinearLayout emojiContainer, int[] activeCategory, int catIdx) {
            this.service = service;
            this.emojiContainer = emojiContainer;
            this.activeCategory = activeCategory;
            this.catIdx = catIdx;
        }

        @Override public void onClick(View v) {
            activeCategory[0] = catIdx;
            renderEmojis(service, emojiContainer, catIdx);
        }
    }

    /**
     * Closes the floating dialog through restoreKeyboard.
     */
    public static class BackClickListener implements View.OnClickListener {
        private final InputMethodService service;

        public BackClickListener(InputMethodService service) {
            this.service = service;
        }

        @Override public void onClick(View v) {
            restoreKeyboard(service);
        }
    }

    /**
     * Commits the emoji directly, without dismissing any dialog first.
     */
    public static class EmojiItemClickListener implements View.OnClickListener {
        private final InputMethodService service;
        private final String emoji;

        public EmojiItemClickListener(InputMethodService service, String emoji) {
            this.service = service;
            this.emoji = emoji;
        }

        @Override public void onClick(View v) {
            CommitDispatcher.dispatchCommit(service, emoji);
        }
    }

    /**
     * Same flow as the sticker search, except the query is lower-cased before
     * KaomojiMegaBank.search. An empty query redraws the category in the shared index.
     */
    public static class EmojiSearchTextWatcher implements TextWatcher {
        private final InputMethodService service;
        private final LinearLayout emojiContainer;
        private final int[] activeCategory;

        public EmojiSearchTextWatcher(InputMethodService service, LinearLayout emojiContainer, int[] activeCategory) {
            this.service = service;
            this.emojiContainer = emojiContainer;
            this.activeCategory = activeCategory;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            String query = s != null ? s.toString().trim().toLowerCase() : "";
            if (query.isEmpty()) {
                renderEmojis(service, emojiContainer, activeCategory[0]);
            } else {
                searchGlobalEmojis(service, emojiContainer, query);
            }
        }
        @Override public void afterTextChanged(Editable s) {}
    }

    /**
     * Draws one rounded L-shaped corner mark. A wide translucent halo is drawn under a thinner
     * accent stroke, so the mark stands out on both light and dark cards.
     */
    private static class CornerBracketView extends View {
        private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int corner;

        CornerBracketView(Context ctx, int corner, int strokeColor, boolean isLightCard) {
            super(ctx);
            this.corner = corner;
            float density = ctx.getResources().getDisplayMetrics().density;
            haloPaint.setStyle(Paint.Style.STROKE);
            haloPaint.setStrokeCap(Paint.Cap.ROUND);
            haloPaint.setStrokeJoin(Paint.Join.ROUND);
            haloPaint.setStrokeWidth(6f * density);
            // The halo contrasts with the card: translucent white on light cards, translucent
            // near-black on dark ones.
            haloPaint.setColor(isLightCard ? 0x66FFFFFF : 0x770D1117);

            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeWidth(3.4f * density);
            strokePaint.setColor(strokeColor);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth(), h = getHeight();
            float density = getResources().getDisplayMetrics().density;
            float pad = 4.5f * density;
            // The arm length is 42% of the shorter side, and the curve radius is at most 13dp and
            // at most 65% of the arm. Example: the 46dp view at density 3 is 138 px, so len ≈ 58
            // px, rad = min(39, 37.7) ≈ 37.7 px, with 13.5 px padding from the edges.
            float len = Math.min(w, h) * 0.42f;
            float rad = Math.min(13f * density, len * 0.65f);
            path.reset();
            // Each branch starts at the end of one arm, curves through the corner using it as the
            // quadratic control point, and ends at the other arm. The four branches match the
            // corner gravities used in buildCornerResizeOverlay.
            if (corner == 0) {
                path.moveTo(pad, pad + len);
                path.lineTo(pad, pad + rad);
                path.quadTo(pad, pad, pad + rad, pad);
                path.lineTo(pad + len, pad);
            } else if (corner == 1) {
                path.moveTo(w - pad - len, pad);
                path.lineTo(w - pad - rad, pad);
                path.quadTo(w - pad, pad, w - pad, pad + rad);
                path.lineTo(w - pad, pad + len);
            } else if (corner == 2) {
                path.moveTo(pad, h - pad - len);
                path.lineTo(pad, h - pad - rad);
                path.quadTo(pad, h - pad, pad + rad, h - pad);
                path.lineTo(pad + len, h - pad);
            } else {
                path.moveTo(w - pad - len, h - pad);
                path.lineTo(w - pad - rad, h - pad);
                path.quadTo(w - pad, h - pad, w - pad, h - pad - rad);
                path.lineTo(w - pad, h - pad - len);
            }
            // Halo first, then the stroke, so the accent line sits on top of the halo.
            canvas.drawPath(path, haloPaint);
            canvas.drawPath(path, strokePaint);
        }
    }

    public static class ResizeDragTouchListener implements View.OnTouchListener {
        private final InputMethodService service;
        private float startY = 0f;

        public ResizeDragTouchListener(InputMethodService service) {
            this.service = service;
        }

        /**
         * Returns false without handling the event, so touches pass on to other handlers.
         */
        @Override public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    }

    /**
     * Shows a toast and removes the given overlay from its parent. Nothing is saved here.
     */
    public static class DoneResizeClickListener implements View.OnClickListener {
        private final InputMethodService service;
        private final View overlay;

        public DoneResizeClickListener(InputMethodService service, View overlay) {
            this.service = service;
            this.overlay = overlay;
        }

        @Override public void onClick(View v) {
            Toast.makeText(service, "Ukuran keyboard berhasil disimpan!", Toast.LENGTH_SHORT).show();
            if (overlay != null && overlay.getParent() != null) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
        }
    }

    public static class ResetResizeClickListener implements View.OnClickListener {
        private final InputMethodService service;
        private final View overlay;

        public ResetResizeClickListener(InputMethodService service, View overlay) {
            this.service = service;
            this.overlay = overlay;
        }

        /**
         * Writes a scale of 100 under kb_height_scale in the zboard_feature_prefs file, shows a
         * toast and removes the overlay. The key height in keyboard_prefs is left unchanged.
         */
        @Override public void onClick(View v) {
            SharedPreferences prefs = service.getSharedPreferences(
                    "zboard_feature_prefs", Context.MODE_PRIVATE);
            prefs.edit().putInt("kb_height_scale", 100).apply();
            Toast.makeText(service, "Ukuran keyboard diatur ulang ke default (100%)", Toast.LENGTH_SHORT).show();
            dismissOverlay();
        }

        private void dismissOverlay() {
            if (overlay != null && overlay.getParent() != null) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
        }
    }
}
