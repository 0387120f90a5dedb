/*
 * Routes taps and long presses on keyboard toolbar items, keyed by string ids, to feature panels
 * and actions, and keeps the toolbar order as a comma-separated string. Reads take the first
 * non-blank value of barItems in keyboard_prefs, then custom_toolbar_order in zboard_prefs, then
 * DEFAULT_TOOLBAR. Saves write both keys, so the two stay in sync. Rows in the position panel can
 * be reordered by drag and drop, with edge auto-scroll. Each change is saved and then the toolbar
 * and panel are redrawn. Those redraws reach into the running input method service by reflection,
 * so its concrete class must declare the named fields and methods; any failure there is swallowed
 * or only printed.
 */
package com.example.materialkeyboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper untuk mengatur tata letak toolbar/bar:
 * 1. Handle bar items (aksi tap & long-click).
 * 2. Simpan urutan item toolbar ke SharedPreferences.
 * 3. Sinkronisasi ke keyboard_prefs / prefs (dynamic bar keys).
 * 4. Muat toolbar list tanpa duplikasi.
 * 5. Reload toolbar view dinamis via reflection (buildToolbar).
 * 6. Ikon & judul item, daftar ID bawaan, plus drag-and-drop baris di panel posisi
 *    dengan auto-scroll horizontal/vertikal (handleAutoScrollOnDrag).
 */
public class ToolbarArrangeHelper {

    /**
     * Default comma-separated order, used only when neither preference key holds a non-blank
     * value. It is parsed like any stored string, so translate would still be appended if it were
     * missing.
     */
    public static final String DEFAULT_TOOLBAR = "undo,redo,ai_rewrite,selectall,copy,paste,extra,clip,translate,calc,note,font,transform,onehand,floating,autofill,position,settings";

    /** Daftar ID item bar bawaan yang tersedia di panel Atur Bilah. */
    private static final List<String> DEFAULT_BAR_IDS =
            Arrays.asList("undo","redo","ai_rewrite","timemachine","selectall","copy","paste","clip","translate","calc","autofill","note","font","transform","position","settings","lang","emoji","hide","tools","resize","onehand","floating","keycaps","text_edit");

    /** Handle tap bar item: buka Posisi, Tools, atau fitur lain */
    public static boolean handleBarItem(InputMethodService service, String barId) {
        // [REMOTE CONTROL] Cek jika fitur ini dinonaktifkan oleh Developer
        try {
            // The remote-control check runs before any dispatch. A disabled id shows a toast and
            // returns true, so callers treat the tap as handled. Any exception from the check is
            // swallowed and dispatch carries on.
            if (!RemoteControlManager.isFeatureEnabled(service, barId)) {
                android.widget.Toast.makeText(service, "Fitur ini dinonaktifkan sementara oleh Developer Raka", android.widget.Toast.LENGTH_SHORT).show();
                return true;
            }
        } catch (Throwable t) {}

        // Beyond this point both arguments are dereferenced, so a null service or id is reported
        // as not handled.
        if (service == null || barId == null) return false;

        if ("translate".equals(barId)) {
            try {
                // getDeclaredField looks only at the service's own runtime class, not its
                // superclasses. The field must be declared there, and the object in it must expose
                // a public no-argument toggle method.
                java.lang.reflect.Field f = service.getClass().getDeclaredField("translatorBar");
                f.setAccessible(true);
                Object tb = f.get(service);
                if (tb != null) {
                    tb.getClass().getMethod("toggle").invoke(tb);
                    return true;
                }
            } catch (Throwable ignored) {}
            // Reached when the field is null or reflection throws, so the caller sees the
            // translate tap as not handled.
            return false;
        } else if ("tools".equals(barId) || "menu".equals(barId)) {
            ToolsMenuHelper.openToolsMenu(service);
            return true;
        } else if ("position".equals(barId) || "arrange".equals(barId)) {
            openArrangePanel(service);
            return true;
        } else if ("keycaps".equals(barId)) {
            startKeycapsArrange(service);
            return true;
        } else if ("text_edit".equals(barId) || "textedit".equals(barId)) {
            // Pop-up Pengeditan Teks di dalam keyboard.
            TextEditorPanel.openInKeyboard(service);
            return true;
        } else if ("ai_rewrite".equals(barId) || "rewrite".equals(barId) || "sparkles".equals(barId)) {
            // Pop-up AI Rewrite di dalam keyboard.
            AiRewritePanel.openInKeyboard(service);
            return true;
        } else if ("resize".equals(barId)) {
            ToolsMenuHelper.openResizeOverlay(service);
            return true;
        } else if ("emoji".equals(barId)) {
            ToolsMenuHelper.openEmojiPicker(service);
            return true;
        } else if ("onehand".equals(barId)) {
            OneHandedModeHelper.toggleOneHanded(service);
            return true;
        } else if ("floating".equals(barId)) {
            ToolsMenuHelper.toggleFloating(service);
            return true;
        } else if ("undo".equals(barId)) {
            // Undo tries TextHistoryManager first and uses UndoRedoHelper only when that returns
            // false. Both receive the same connection, which may be null when no editor is bound.
            InputConnection ic = service.getCurrentInputConnection();
            // 1) History-manager internal.
            boolean ok = TextHistoryManager.undo(ic);
            // 2) Fallback ke UndoRedoHelper bila history-manager tidak bisa undo.
            if (!ok) ok = UndoRedoHelper.undo(ic);
            if (ok) {
                DynamicBarHelper.notifyUndoRedoExecuted(true);
                DynamicBarHelper.refreshPillsUI(service);
            } else {
                android.widget.Toast.makeText(service, "Belum ada riwayat teks untuk Undo", android.widget.Toast.LENGTH_SHORT).show();
            }
            // Undo always reports the tap as handled, even when both helpers failed and only the
            // toast was shown.
            return true;
        } else if ("redo".equals(barId)) {
            // Redo has the same two-step fallback as undo. It passes false to
            // notifyUndoRedoExecuted so DynamicBarHelper can tell the direction apart.
            InputConnection ic = service.getCurrentInputConnection();
            boolean ok = TextHistoryManager.redo(ic);
            if (!ok) ok = UndoRedoHelper.redo(ic);
            if (ok) {
                DynamicBarHelper.notifyUndoRedoExecuted(false);
                DynamicBarHelper.refreshPillsUI(service);
            } else {
                android.widget.Toast.makeText(service, "Belum ada langkah untuk Redo", android.widget.Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if ("timemachine".equals(barId)) {
            TextHistoryManager.showTimeMachineSlider(service);
            return true;
        } else if ("autofill".equals(barId) || "profile".equals(barId)) {
            QuickProfileAutoFillHelper.showProfileSettingsDialog(service);
            return true;
        } else if ("calc".equals(barId)) {
            CalculatorKeyboardHelper.openCalculator(service);
            return true;
        } else if ("font".equals(barId)) {
            UnicodeFontConverter.showFontDialog(service);
            return true;
        } else if ("note".equals(barId)) {
            ScratchpadHelper.openScratchpad(service);
            return true;
        } else if ("transform".equals(barId)) {
            TextTransformerUtils.showTransformDialog(service);
            return true;
        }
        // Ids with no branch here, such as copy, paste, selectall, clip, settings, extra, lang or
        // hide, return false, so the caller's own handling applies to them.
        return false;
    }

    /**
     * Long-click bar item → aksi per item. Ikon 'position' /
     * 'arrange' membuka PENGATURAN BILAH.
     */
    public static boolean onBarItemLongClick(InputMethodService service, String barId) {
        // Long press has its own table, separate from the tap table. Several ids repeat their tap
        // action, some add a toast, and settings and clip are handled only here.
        if (service == null || barId == null) return false;
        // One try covers every branch, so a failure in any helper or reflective call ends in the
        // catch below and the method returns false.
        try {
            // Bar-item Atur Bilah & Posisi
            if ("position".equals(barId) || "arrange".equals(barId)) {
                openArrangePanel(service);
                android.widget.Toast.makeText(service, "Pengaturan: Atur Tata Letak Toolbar", android.widget.Toast.LENGTH_SHORT).show();
                return true;
            }
            if ("keycaps".equals(barId)) {
                startKeycapsArrange(service);
                return true;
            }
            if ("tools".equals(barId) || "menu".equals(barId)) {
                ToolsMenuHelper.openToolsMenu(service);
                return true;
            }
            // Long-click Kalkulator → buka kalkulator.
            if ("calc".equals(barId)) {
                CalculatorKeyboardHelper.openCalculator(service);
                android.widget.Toast.makeText(service, "Membuka Kalkulator", android.widget.Toast.LENGTH_SHORT).show();
                return true;
            }
            // Long-click Catatan Mini → buka catatan mini.
            if ("note".equals(barId)) {
                ScratchpadHelper.openScratchpad(service);
                android.widget.Toast.makeText(service, "Membuka Catatan Mini", android.widget.Toast.LENGTH_SHORT).show();
                return true;
            }
            // Long-click Gaya Font → buka popup Gaya Font.
            if ("font".equals(barId)) {
                UnicodeFontConverter.showFontDialog(service);
                android.widget.Toast.makeText(service, "Pengaturan Gaya Font Unicode", android.widget.Toast.LENGTH_SHORT).show();
                return true;
            }
            // Long-click Transform → buka popup Transform Teks.
            if ("transform".equals(barId)) {
                TextTransformerUtils.showTransformDialog(service);
                android.widget.Toast.makeText(service, "Pengaturan Transformasi Teks", android.widget.Toast.LENGTH_SHORT).show();
                return true;
            }
            // Long click penerjemah -> toggle bilah penerjemah
            if ("translate".equals(barId)) {
                handleBarItem(service, "translate");
                android.widget.Toast.makeText(service, "Bilah Penerjemah", android.widget.Toast.LENGTH_SHORT).show();
                return true;
            }
            if ("resize".equals(barId)) { ToolsMenuHelper.openResizeOverlay(service); return true; }
            if ("emoji".equals(barId)) { ToolsMenuHelper.openEmojiPicker(service); return true; }
            if ("onehand".equals(barId)) { OneHandedModeHelper.toggleOneHanded(service); return true; }
            // Paste is the only branch whose result comes from the helper itself. The long press
            // counts as handled only when doCleanPaste returns true.
            if ("paste".equals(barId)) return CleanPasteHelper.doCleanPaste(service, service.getCurrentInputConnection(), null);

            // Undo / Redo / Timemachine bar item → buka popup time-machine slider
            if ("undo".equals(barId) || "redo".equals(barId) || "timemachine".equals(barId)) {
                // Undo, redo and timemachine all open the same time-machine slider on long press,
                // unlike the tap path, where undo and redo act at once.
                TextHistoryManager.showTimeMachineSlider(service);
                return true;
            }
            // Auto-Fill bar item → buka dialog pengaturan profil otomatis
            if ("autofill".equals(barId) || "profile".equals(barId)) {
                QuickProfileAutoFillHelper.showProfileSettingsDialog(service);
                return true;
            }
            if ("floating".equals(barId)) {
                ToolsMenuHelper.toggleFloating(service);
                return true;
            }
            if ("settings".equals(barId)) {
                // openSettings, and openClipboard below, are looked up with getDeclaredMethod on
                // the service's runtime class. If the method is absent, the exception is caught
                // and false is returned.
                java.lang.reflect.Method m = service.getClass().getDeclaredMethod("openSettings");
                m.setAccessible(true);
                m.invoke(service);
                return true;
            }
            if ("clip".equals(barId)) {
                java.lang.reflect.Method m = service.getClass().getDeclaredMethod("openClipboard");
                m.setAccessible(true);
                m.invoke(service);
                return true;
            }
        } catch (Throwable t) {
            // Failures are printed and not rethrown, so a broken reflective call never crashes the
            // keyboard's touch handling.
            t.printStackTrace();
        }
        // Ids with no long-press action fall through to false, so the system treats the long press
        // as not consumed.
        return false;
    }

    /**
     * Pasang listener long-click ke bar item.
     */
    public static void attachToolbarItem(final InputMethodService service, final ImageView view, final String bid) {
        // Only the long-click listener is set here; taps on the view are left to whatever the
        // caller installs.
        if (service == null || view == null || bid == null) return;
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onBarItemLongClick(service, bid);
            }
        });
    }

    /**
     * Pasang listener ke row item di panel posisi untuk dipindah posisinya di bar.
     * Menggunakan Android Native Drag & Drop & Auto-Scroll.
     */
    public static void attachPosRow(final InputMethodService service, final View row, final String itemId) {
        // Each row is both a drag source and a drop target. The drag carries the row's id as plain
        // text, so a drop on another row can identify both ends.
        if (service == null || row == null || itemId == null) return;

        // 1. Drag Source (Initiate drag dengan long click)
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    // The label pos_item_id is only descriptive. Receivers read the text of item
                    // 0, and accept the drag because its MIME type is plain text.
                    ClipData data = ClipData.newPlainText("pos_item_id", itemId);
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                    v.startDragAndDrop(data, shadowBuilder, v, 0);
                    // The source row stays dimmed until ACTION_DRAG_ENDED reaches this row's drag
                    // listener and resets alpha to 1.
                    v.setAlpha(0.35f); // ghosting effect saat ditahan
                } catch (Throwable t) {
                    // If starting the drag throws, for example because startDragAndDrop needs API
                    // 24, the ordinary long-press action runs for this id instead.
                    return onBarItemLongClick(service, itemId); // Fallback
                }
                try {
                    Vibrator vib = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
                    // The 35 ms buzz only follows a successful drag start, because the fallback
                    // path above returns first.
                    if (vib != null) vib.vibrate(35);
                } catch (Throwable ignored) {}
                return true;
            }
        });

        // 2. Drag Target (Sebagai penerima lepasan drag & tracking auto-scroll)
        row.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        // Returning false for a drag without plain-text data makes Android stop
                        // sending that drag's later events to this row, so foreign drags are never
                        // dropped here.
                        return event.getClipDescription() != null && event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
                    case DragEvent.ACTION_DRAG_ENTERED:
                        v.setAlpha(0.6f);
                        return true;
                    case DragEvent.ACTION_DRAG_ENDED:
                        // ENDED goes to every row that accepted the drag. Resetting row here also
                        // clears the 0.35 ghosting on the source row, wherever it was dropped.
                        row.setAlpha(1.0f);
                        return true;
                    // Each location update nudges the enclosing scroll views. Holding near an edge
                    // keeps producing updates, and each one scrolls a further step.
                    case DragEvent.ACTION_DRAG_LOCATION:
                        // Gulung ScrollView pembungkus saat drag mendekati tepi
                        handleAutoScrollOnDrag(v, event);
                        return true;
                    case DragEvent.ACTION_DROP:
                        v.setAlpha(1.0f);
                        ClipData data = event.getClipData();
                        if (data != null && data.getItemCount() > 0) {
                            // The dragged id comes from the clip text and the target id from this
                            // row's own closure, so each row knows its id without any lookup.
                            String draggedId = data.getItemAt(0).getText().toString();
                            String targetId = itemId;
                            // Dropping a row onto itself is ignored, so the order is not saved
                            // again and no toast appears.
                            if (draggedId != null && !draggedId.equals(targetId)) {
                                handlePosRowDrop(service, draggedId, targetId);
                            }
                        }
                        return true;
                    case DragEvent.ACTION_DRAG_EXITED:
                        v.setAlpha(1.0f);
                        return true;
                    default:
                        return true;
                }
            }
        });
    }

    /**
     * Otomatis scroll ScrollView vertikal/horizontal saat DragEvent berada di tepi kontainer.
     */
    public static void handleAutoScrollOnDrag(View v, DragEvent event) {
        // Scrolls the nearest vertical and horizontal scroll ancestors of v when the drag point is
        // within 60 dp of one of their edges.
        if (v == null || event == null) return;
        try {
            // Cari parent ScrollViews
            ViewParent p = v.getParent();
            ScrollView sv = null;
            HorizontalScrollView hsv = null;
            // The walk starts at v's parent and goes up to the root, keeping the first ScrollView
            // and the first HorizontalScrollView it meets. v itself is never the one that gets
            // scrolled.
            while (p != null) {
                if (p instanceof ScrollView && sv == null) sv = (ScrollView) p;
                if (p instanceof HorizontalScrollView && hsv == null) hsv = (HorizontalScrollView) p;
                p = p.getParent();
            }
            float density = v.getResources().getDisplayMetrics().density;
            // Both sizes scale with screen density. At density 2.75 the threshold is 165 px and
            // each step is 49 px, since 18 × 2.75 = 49.5 and the int cast truncates it.
            int threshold = (int) (60 * density);
            int scrollSpeed = (int) (18 * density);

            if (sv != null) {
                int[] svLoc = new int[2];
                sv.getLocationOnScreen(svLoc);
                int scrollHeight = sv.getHeight();

                int[] vLoc = new int[2];
                v.getLocationOnScreen(vLoc);
                
                // event.getY() is relative to v, so v's screen top is added and the scroll view's
                // screen top subtracted. This gives the point's distance from the visible top of
                // the scroll view.
                float touchYInScrollView = (vLoc[1] + event.getY()) - svLoc[1];

                // With height 800 and threshold 165, y below 165 scrolls up one step, y above 635
                // scrolls down, and anything between leaves the view still.
                if (touchYInScrollView < threshold) {
                    sv.smoothScrollBy(0, -scrollSpeed);
                } else if (touchYInScrollView > (scrollHeight - threshold)) {
                    sv.smoothScrollBy(0, scrollSpeed);
                }
            }

            if (hsv != null) {
                int[] hsLoc = new int[2];
                hsv.getLocationOnScreen(hsLoc);
                int scrollWidth = hsv.getWidth();

                int[] vLoc = new int[2];
                v.getLocationOnScreen(vLoc);

                // Same conversion on the x axis. The horizontal check runs on its own, so a point
                // near a corner can scroll both views in one event.
                float touchXInScrollView = (vLoc[0] + event.getX()) - hsLoc[0];

                if (touchXInScrollView < threshold) {
                    hsv.smoothScrollBy(-scrollSpeed, 0);
                } else if (touchXInScrollView > (scrollWidth - threshold)) {
                    hsv.smoothScrollBy(scrollSpeed, 0);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Pasang listener drag di container scrollView panel (posScroll) untuk tracking auto-scroll vertikal/horizontal.
     */
    public static void attachAutoScrollDragListener(View scrollWrapper) {
        if (scrollWrapper == null) return;
        // Used on the panel's scroll wrapper so auto-scroll continues while the pointer is over
        // gaps between rows. It never acts on a drop.
        scrollWrapper.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    // Accepting every drag at start is what lets this view receive the location
                    // events below, including drags that carry no plain text.
                    case DragEvent.ACTION_DRAG_STARTED:
                        return true;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        handleAutoScrollOnDrag(v, event);
                        return true;
                    default:
                        return true;
                }
            }
        });
    }

    /**
     * Perbarui urutan bar saat sebuah baris dijatuhkan ke baris lain:
     * pindah posisi, tambah ke bar, atau hapus dari bar.
     */
    private static void handlePosRowDrop(final InputMethodService service, final String draggedId, final String targetId) {
        // Handles three cases, depending on whether each id is in the stored list. When neither is
        // in it, nothing happens.
        if (service == null || draggedId == null || targetId == null) return;

        // The list is the stored order, deduplicated and guaranteed to contain translate. Ids
        // disabled by remote control stay in it, so saving keeps them for when they return.
        List<String> current = getStoredToolbarList(service);
        // The list is read fresh from the preferences on every drop, so no in-memory copy can go
        // stale between drags.
        int draggedIdx = current.indexOf(draggedId);
        int targetIdx = current.indexOf(targetId);

        // targetIdx is taken before removal, so a forward move lands after the target. With [undo,
        // redo, copy], dragging undo onto copy gives [redo, copy, undo]; dragging copy onto undo
        // gives [copy, undo, redo].
        if (draggedIdx != -1 && targetIdx != -1) {
            // Keduanya ada di list: pindahkan ke posisi tujuan
            current.remove(draggedIdx);
            // Each successful branch saves, which also rebuilds the toolbar, and then posts a
            // redraw of the position panel, so both views show the new order.
            current.add(targetIdx, draggedId);
            saveToolbar(service, current);
            refreshPositionPanel(service);
            android.widget.Toast.makeText(service, "Posisi " + getBarTitle(draggedId) + " dipindahkan!", android.widget.Toast.LENGTH_SHORT).show();
        } else if (draggedIdx == -1 && targetIdx != -1) {
            // Asal bukan dari list, tujuan ada di list: tambah ke list
            current.add(targetIdx, draggedId);
            // An id from outside the list is inserted at the target's index, which places it just
            // before the target row.
            saveToolbar(service, current);
            refreshPositionPanel(service);
            android.widget.Toast.makeText(service, getBarTitle(draggedId) + " ditambahkan ke bilah!", android.widget.Toast.LENGTH_SHORT).show();
        } else if (draggedIdx != -1 && targetIdx == -1) {
            // Asal ada di list, drop ke daftar yang tersedia -> hapus dari list
            // Item "position" tidak boleh dihapus dari bar
            if (!"position".equals(draggedId)) {
                // Removal happens only when the drop lands on a row whose id is not in the stored
                // list. Saving still appends translate, so translate cannot be removed this way.
                current.remove(draggedIdx);
                saveToolbar(service, current);
                refreshPositionPanel(service);
                android.widget.Toast.makeText(service, getBarTitle(draggedId) + " dihapus dari bilah!", android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ===== Core Persistence & Management Logic =====

    /** Mengembalikan daftar urutan saat ini dari Preferences dengan menghilangkan duplikat. */
    public static List<String> getToolbarList(Context service) {
        // With no context, filterDisabled receives null and returns the parsed default list
        // unfiltered, because it cannot query remote control.
        if (service == null) return filterDisabled(service, parseToolbarString(DEFAULT_TOOLBAR));
        // Works on the unfiltered stored list, so the migration below sees ids that remote control
        // currently hides.
        List<String> out = getStoredToolbarList(service);

        // ── One-time migrasi: sisipkan 'undo'/'redo' bila belum ada, lalu beri flag ──
        try {
            // The migration flag and the fallback order share zboard_prefs; the main order key
            // lives in keyboard_prefs.
            SharedPreferences migPrefs = service.getSharedPreferences("zboard_prefs", Context.MODE_PRIVATE);
            // Undo goes to the front and redo after it, each only if it is missing and enabled.
            // For example, [copy, paste, translate] becomes [undo, redo, copy, paste, translate].
            if (!migPrefs.getBoolean("migrated_undo_redo_v2", false)) {
                boolean changed = false;
                if (!out.contains("undo") && RemoteControlManager.isFeatureEnabled(service, "undo")) {
                    // Undo: posisi pertama.
                    out.add(0, "undo"); changed = true;
                }
                if (!out.contains("redo") && RemoteControlManager.isFeatureEnabled(service, "redo")) {
                    // Redo: tepat setelah Undo.
                    int uIdx = out.indexOf("undo");
                    // If undo is absent, for instance because it is disabled, redo goes to index 0
                    // instead.
                    out.add(uIdx >= 0 ? uIdx + 1 : 0, "redo"); changed = true;
                }
                // The flag is set even when nothing was inserted, so the migration runs only until
                // it first gets this far. An id disabled at that moment is not added later.
                migPrefs.edit().putBoolean("migrated_undo_redo_v2", true).apply();
                if (changed) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < out.size(); i++) {
                        if (i > 0) sb.append(",");
                        sb.append(out.get(i));
                    }
                    String migrated = sb.toString();
                    // Both keys get the migrated order, but the toolbar view is not rebuilt here.
                    // The next rebuild picks up the new order.
                    migPrefs.edit().putString("custom_toolbar_order", migrated).apply();
                    service.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)
                            .edit().putString("barItems", migrated).apply();
                }
            }
        } catch (Throwable ignored) {}
        // Item yang dinonaktifkan lewat Remote Control dibuang dari daftar.
        return filterDisabled(service, out);
    }

    /** Urutan tersimpan tanpa filter Remote Control (item nonaktif tetap ada). */
    static List<String> getStoredToolbarList(Context service) {
        // Returns the stored order after parseToolbarString, so duplicates, list and autolist are
        // gone and translate is present. Remote-control filtering is not applied.
        String saved = null;
        try {
            saved = service.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE).getString("barItems", null);
        } catch (Throwable ignored) {}
        // A blank value counts as absent, so an empty barItems falls back to the zboard_prefs key
        // and then to DEFAULT_TOOLBAR. A null context ends at the default, because its exception
        // is caught.
        if (saved == null || saved.trim().isEmpty()) {
            try {
                saved = service.getSharedPreferences("zboard_prefs", Context.MODE_PRIVATE).getString("custom_toolbar_order", null);
            } catch (Throwable ignored) {}
        }
        if (saved == null || saved.trim().isEmpty()) saved = DEFAULT_TOOLBAR;
        return parseToolbarString(saved);
    }

    /**
     * Mengembalikan hanya ID yang diizinkan Remote Control (urutan tetap terjaga,
     * duplikat dan ID kosong dibuang).
     */
    private static List<String> filterDisabled(Context ctx, List<String> ids) {
        // A null context or list is passed through unchanged. Otherwise a new list is built and
        // the input list is left as it was.
        if (ctx == null || ids == null) return ids;
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            if (id == null || id.isEmpty()) continue;
            // The contains check keeps only the first copy of an id. The order of enabled ids is
            // kept.
            if (RemoteControlManager.isFeatureEnabled(ctx, id) && !out.contains(id)) out.add(id);
        }
        return out;
    }

    /** Mengembalikan daftar string ID secara tunggal tanpa duplikasi. */
    private static List<String> parseToolbarString(String saved) {
        // Example: "copy, ,paste,copy,list" becomes [copy, paste, translate]. Blanks, the second
        // copy and list are dropped, and translate is appended.
        List<String> out = new ArrayList<>();
        if (saved == null) return out;
        String[] parts = saved.split(",");
        for (String p : parts) {
            String id = p.trim();
            // The contains checks make the parse quadratic in the number of ids, which stays small
            // for a toolbar.
            if (!id.isEmpty() && !"list".equals(id) && !"autolist".equals(id) && !out.contains(id)) out.add(id);
        }
        // 'translate' selalu ada di daftar: disisipkan di akhir bila belum ada.
        if (!out.contains("translate")) { out.add("translate"); }
        return out;
    }

    /** Simpan daftar ID item ke kedua prefs (pastikan tersinkronisasi). */
    public static void saveToolbar(Context service, List<String> ids) {
        // Normalises the list the same way parseToolbarString does, so a saved string always
        // parses back to the same list.
        if (service == null || ids == null) return;
        List<String> unique = new ArrayList<>();
        for (String id : ids) {
            if (id != null && !id.isEmpty() && !"list".equals(id) && !"autolist".equals(id) && !unique.contains(id)) unique.add(id);
        }
        // 'translate' selalu dipertahankan di daftar.
        if (!unique.contains("translate")) unique.add("translate");
        // The ids are joined with bare commas and no spaces, which is the form parseToolbarString
        // splits on.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < unique.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(unique.get(i));
        }
        String csv = sb.toString();
        // Each write sits in its own try, so a failure on one file does not stop the other.
        // apply() updates the in-memory value at once and writes to disk in the background.
        try {
            service.getSharedPreferences("zboard_prefs", Context.MODE_PRIVATE).edit().putString("custom_toolbar_order", csv).apply();
        } catch (Throwable ignored) {}
        try {
            service.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE).edit().putString("barItems", csv).apply();
        } catch (Throwable ignored) {}

        // Only an input method service gets the reflective write and the redraw. A plain Context
        // just has its two preference files updated.
        if (service instanceof InputMethodService) {
            InputMethodService ims = (InputMethodService) service;
            try {
                java.lang.reflect.Field f = ims.getClass().getDeclaredField("prefs");
                f.setAccessible(true);
                Object pObj = f.get(ims);
                if (pObj != null) {
                    // The service's prefs field must hold an object with a public
                    // putString(String, String) method; a missing field or method is silently
                    // skipped.
                    java.lang.reflect.Method putString = pObj.getClass().getMethod("putString", String.class, String.class);
                    putString.invoke(pObj, "barItems", csv);
                }
            } catch (Throwable ignored) {}
            // The rebuild is posted to the main thread, so it runs after this call returns and
            // reads the values written above.
            reloadToolbarView(ims);
            // Refresh tampilan pill via DynamicBarHelper
            DynamicBarHelper.refreshPillsUI(ims);
        }
    }

    /** Sinkronisasi simpan dan re-render instan. */
    public static void onSaveBar(InputMethodService service, String csv) {
        // Unlike saveToolbar, the string is stored exactly as given, with no dedup, no blank
        // removal and no translate insertion. Readers normalise it later when they parse it.
        if (service == null || csv == null) return;
        try {
            // Both the zboard_prefs key and barItems in keyboard_prefs are written, since
            // getToolbarList reads barItems first when it is non-blank.
            service.getSharedPreferences("zboard_prefs", Context.MODE_PRIVATE).edit().putString("custom_toolbar_order", csv).apply();
        } catch (Throwable ignored) {}
        try {
            service.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE).edit().putString("barItems", csv).apply();
        } catch (Throwable ignored) {}
        // Runs the same redraw as saveToolbar, but the service's reflective prefs field is not
        // written here.
        reloadToolbarView(service);
        DynamicBarHelper.refreshPillsUI(service);
    }

    /** Reload UI Toolbar Utama menggunakan runtime reflection. */
    public static void reloadToolbarView(final InputMethodService service) {
        if (service == null) return;
        // Each call creates a Handler on the main looper and posts a fresh runnable. Calling this
        // from any thread is allowed, and the rebuild always runs on the UI thread.
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new ReloadToolbarRunnable(service));
    }

    /** Refresh tampilan Panel Posisi untuk memplot ulang item. */
    public static void refreshPositionPanel(final InputMethodService service) {
        if (service == null) return;
        Handler main = new Handler(Looper.getMainLooper());
        // The panel refresh is also deferred, so it reads the order as saved by the time the
        // runnable runs.
        main.post(new RefreshPositionRunnable(service));
    }

    /**
     * Returns 0 when no drawable is mapped. Each item has its own drawable (aliases share it).
     */
    public static int getBarIcon(String id) {
        // The sparkles alias opens AI rewrite on tap but has no branch here, so it gets 0 like
        // copy, paste or settings.
        if ("translate".equals(id)) return com.example.materialkeyboard.R.drawable.ic_translate;
        if ("tools".equals(id) || "menu".equals(id)) return com.example.materialkeyboard.R.drawable.ic_tune;
        if ("position".equals(id) || "arrange".equals(id)) return com.example.materialkeyboard.R.drawable.ic_position;
        if ("resize".equals(id)) return com.example.materialkeyboard.R.drawable.ic_size;
        if ("emoji".equals(id)) return com.example.materialkeyboard.R.drawable.ic_emoji;
        if ("onehand".equals(id)) return com.example.materialkeyboard.R.drawable.ic_onehand;
        if ("floating".equals(id)) return com.example.materialkeyboard.R.drawable.ic_floating;
        if ("calc".equals(id)) return com.example.materialkeyboard.R.drawable.ic_calc;
        if ("keycaps".equals(id)) return com.example.materialkeyboard.R.drawable.ic_keycaps;
        if ("text_edit".equals(id) || "textedit".equals(id)) return com.example.materialkeyboard.R.drawable.ic_text_edit;
        if ("ai_rewrite".equals(id) || "rewrite".equals(id)) return com.example.materialkeyboard.R.drawable.ic_ai_rewrite;
        if ("font".equals(id)) return com.example.materialkeyboard.R.drawable.ic_font;
        if ("note".equals(id)) return com.example.materialkeyboard.R.drawable.ic_note;
        if ("transform".equals(id)) return com.example.materialkeyboard.R.drawable.ic_transform;
        if ("undo".equals(id)) return com.example.materialkeyboard.R.drawable.ic_undo;
        if ("redo".equals(id)) return com.example.materialkeyboard.R.drawable.ic_redo;
        if ("timemachine".equals(id)) return com.example.materialkeyboard.R.drawable.ic_history;
        if ("autofill".equals(id) || "profile".equals(id)) return com.example.materialkeyboard.R.drawable.ic_autofill;
        return 0;
    }

    /**
     * Unknown ids are returned unchanged as their own title, so copy shows as "copy". A null id
     * returns null.
     */
    public static String getBarTitle(String id) {
        if ("translate".equals(id)) return "Penerjemah";
        if ("tools".equals(id) || "menu".equals(id)) return "Menu Fitur";
        if ("position".equals(id) || "arrange".equals(id)) return "Atur Bar & Keycaps";
        if ("resize".equals(id)) return "Ubah Ukuran";
        if ("emoji".equals(id)) return "Emoji";
        if ("onehand".equals(id)) return "Satu Tangan";
        if ("floating".equals(id)) return "Mengambang";
        if ("calc".equals(id)) return "Kalkulator";
        if ("keycaps".equals(id)) return "Atur Keycaps";
        if ("text_edit".equals(id) || "textedit".equals(id)) return "Pengeditan Teks";
        if ("ai_rewrite".equals(id) || "rewrite".equals(id)) return "AI Rewrite";
        if ("font".equals(id)) return "Gaya Font";
        if ("note".equals(id)) return "Catatan Mini";
        if ("transform".equals(id)) return "Transform Teks";
        if ("undo".equals(id)) return "Undo";
        if ("redo".equals(id)) return "Redo";
        if ("timemachine".equals(id)) return "Time-Machine";
        if ("autofill".equals(id) || "profile".equals(id)) return "Auto-Fill Profil";
        if ("extra".equals(id)) return "Baris Ekstra";
        return id;
    }

    /** Mengembalikan urutan tersimpan berupa string CSV bagi kebutuhan panel posisi lain. */
    public static String getStoredBarString(InputMethodService service) {
        // Goes through getToolbarList, so the string leaves out remote-disabled ids and may
        // trigger the one-time migration. On any exception the default string is returned.
        if (service == null) return DEFAULT_TOOLBAR;
        try {
            // The join uses bare commas, matching the form saveToolbar writes.
            List<String> list = getToolbarList(service);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) sb.append(",");
                sb.append(list.get(i));
            }
            return sb.toString();
        } catch (Throwable ignored) {}
        return DEFAULT_TOOLBAR;
    }

    /**
     * Menggabungkan daftar ID bawaan dengan field allBarIds milik service (bila ada).
     */
    public static List<String> getAllBarIds(InputMethodService service) {
        // The defaults come first in their fixed order. Ids from the service's own list are
        // appended after them, skipping duplicates.
        List<String> out = new ArrayList<>();
        for (String id : DEFAULT_BAR_IDS) out.add(id);
        if (service == null) return out;
        // Baca dari field allBarIds jika tersedia
        try {
            java.lang.reflect.Field f = service.getClass().getDeclaredField("allBarIds");
            f.setAccessible(true);
            // If the field is missing or is not a List, the exception is caught and only the
            // defaults are returned.
            List<?> cached = (List<?>) f.get(service);
            if (cached != null) {
                for (Object obj : cached) {
                    String id = String.valueOf(obj);
                    // Each element becomes a string through String.valueOf. list is skipped but
                    // autolist is not.
                    if (!"list".equals(id) && !out.contains(id)) out.add(id);
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** Mulai mode susunan tombol keyboard */
    public static void startKeycapsArrange(final InputMethodService service) {
        if (service == null) return;
        try {
            // The service's setKeycapMode(boolean) is called with true. The toast appears only if
            // that call succeeds.
            java.lang.reflect.Method m = service.getClass().getDeclaredMethod("setKeycapMode", boolean.class);
            m.setAccessible(true);
            m.invoke(service, true);
            android.widget.Toast.makeText(service, "Mode Atur Keycaps Aktif: Seret tombol apa saja untuk menukar posisi!", android.widget.Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /** Tidak melakukan apa pun. */
    public static void ensurePanelOpaque(InputMethodService service, View panel) {
    }

    /** Buka panel pengaturan posisi toolbar+keycaps. */
    public static void openArrangePanel(final InputMethodService service) {
        // Opens the panel through the service's openPosition(boolean, int), then attaches the
        // scroll wrapper's drag listener once the panel exists.
        if (service == null) return;
        try {
            java.lang.reflect.Method openPos = service.getClass().getDeclaredMethod("openPosition", boolean.class, int.class);
            openPos.setAccessible(true);
            // This first call runs synchronously. If it throws, the delayed attach below is never
            // scheduled.
            openPos.invoke(service, false, 0);
            
            // Setelah panel dibuka, pasang pelacak auto-scroll ke posScroll panel
            final Handler h = new Handler(Looper.getMainLooper());
            // posScroll is read 100 ms later on the main thread. If it is still null then, no
            // auto-scroll listener is attached and no retry follows.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Field fScroll = service.getClass().getDeclaredField("posScroll");
                        fScroll.setAccessible(true);
                        View scrollWrap = (View) fScroll.get(service);
                        if (scrollWrap != null) {
                            attachAutoScrollDragListener(scrollWrap);
                        }
                    } catch (Throwable ignored) {}
                }
            }, 100);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Rebuilds the toolbar inside the service's bar container. It runs on the main thread via
     * reloadToolbarView.
     */
    private static class ReloadToolbarRunnable implements Runnable {
        private final InputMethodService service;
        ReloadToolbarRunnable(InputMethodService service) { this.service = service; }
        public void run() {
            try {
                // bar must be declared on the service's runtime class and hold a FrameLayout;
                // otherwise the cast or lookup throws and the rebuild is skipped.
                java.lang.reflect.Field f = service.getClass().getDeclaredField("bar");
                f.setAccessible(true);
                FrameLayout bar = (FrameLayout) f.get(service);
                if (bar != null) {
                    // Bar hanya tampil bila fitur 'dynamic_bar' aktif.
                    boolean dmOn = RemoteControlManager.isFeatureEnabled(service, "dynamic_bar");
                    // When dynamic_bar is off, the container is hidden and not rebuilt, so its old
                    // children stay until it is enabled again.
                    bar.setVisibility(dmOn ? View.VISIBLE : View.GONE);
                    if (dmOn) {
                        java.lang.reflect.Method buildToolbar = service.getClass().getDeclaredMethod("buildToolbar");
                        buildToolbar.setAccessible(true);
                        View newBar = (View) buildToolbar.invoke(service);
                        // A null result from buildToolbar leaves the current toolbar in place
                        // rather than emptying the container.
                        if (newBar != null) {
                            bar.removeAllViews();
                            // The new toolbar fills the container in both directions.
                            // DynamicBarHelper is notified only after the swap, so it sees the new
                            // views.
                            bar.addView(newBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                            bar.requestLayout();
                            bar.invalidate();
                            // Beri tahu DynamicBarHelper bahwa toolbar sudah dibangun ulang.
                            DynamicBarHelper.onToolbarRebuilt(service);
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Calls the service's refreshPosition so the position panel redraws its rows from the saved
     * order.
     */
    private static class RefreshPositionRunnable implements Runnable {
        private final InputMethodService service;
        RefreshPositionRunnable(InputMethodService service) { this.service = service; }
        public void run() {
            try {
                // A missing method is printed and ignored, so the panel simply keeps its old
                // order.
                java.lang.reflect.Method refreshPos = service.getClass().getDeclaredMethod("refreshPosition");
                refreshPos.setAccessible(true);
                refreshPos.invoke(service);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
