/*
 * Switches the keyboard between full width and a one-handed layout that is 80% of the screen width
 * and pinned left or right, and remembers the choice in private shared preferences.
 * toggleOneHanded, switchSide and expandToFull each pick a target state and pass it to
 * applyOneHandedMode. That method saves the state, resizes and places the keyboard box, and builds
 * a bar of three buttons in the freed strip. Those buttons call back into switchSide, expandToFull
 * or the resize overlay, so every tap rebuilds the layout through the same path. The one bar
 * currently attached is kept in a static field so the next apply can detach it first.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * OneHandedModeHelper: Resizing layout papan aksara jadi mode satu tangan (Kiri/Kanan).
 *
 * Fitur:
 * - Lebar papan dikompres jadi 80% lebar layar.
 * - Area kosong di sisi lain diisi bar kontrol samping.
 * - Tombol toggle sisi (Kanan / Kiri) yang memindah posisi papan secara instan.
 * - Toggle balik ke 100% Full Screen Mode.
 */
public class OneHandedModeHelper {

    public static final String PREF_NAME = "zboard_one_handed_prefs";
    public static final String KEY_IS_ACTIVE = "one_handed_active";
    public static final String KEY_SIDE = "one_handed_side"; // 1: Kiri, 2: Kanan, 0: Full

    /**
     * Side codes stored under KEY_SIDE; getOneHandedSide falls back to SIDE_RIGHT when nothing is
     * saved or the context is null.
     */
    public static final int SIDE_FULL = 0;
    public static final int SIDE_LEFT = 1;
    public static final int SIDE_RIGHT = 2;

    // Bar kontrol samping yang sedang terpasang
    private static View sideControlBar = null;

    /**
     * False when the context is null or the flag was never written.
     */
    public static boolean isOneHandedActive(Context context) {
        if (context == null) return false;
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_IS_ACTIVE, false);
    }

    public static int getOneHandedSide(Context context) {
        if (context == null) return SIDE_RIGHT;
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(KEY_SIDE, SIDE_RIGHT);
    }

    /**
     * Both values go through one editor, so they are written together; apply() updates the
     * in-memory preferences at once and persists in the background, so an immediate read sees the
     * new values.
     */
    public static void setOneHandedState(Context context, boolean isActive, int side) {
        if (context == null) return;
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_IS_ACTIVE, isActive)
                .putInt(KEY_SIDE, side)
                .apply();
    }

    /**
     * Toggle utama mode satu tangan.
     * Urutan klik: Full -> Kanan -> Kiri -> Full
     */
    public static void toggleOneHanded(final InputMethodService service) {
        if (service == null) return;
        boolean active = isOneHandedActive(service);
        int currentSide = getOneHandedSide(service);

        // Cycle: inactive goes to right; active on right goes to left; active on any other stored
        // side, including SIDE_FULL, goes back to full. The toast is shown after the layout is
        // applied.
        if (!active) {
            // Full -> Masuk sisi Kanan
            applyOneHandedMode(service, true, SIDE_RIGHT);
            Toast.makeText(service, "👋 Mode Satu Tangan (Kanan) Aktif", Toast.LENGTH_SHORT).show();
        } else {
            if (currentSide == SIDE_RIGHT) {
                // Kanan -> Pindah ke sisi Kiri
                applyOneHandedMode(service, true, SIDE_LEFT);
                Toast.makeText(service, "👋 Mode Satu Tangan (Kiri) Aktif", Toast.LENGTH_SHORT).show();
            } else {
                // Kiri -> Kembali ke Layar Penuh (Full Mode)
                applyOneHandedMode(service, false, SIDE_FULL);
                Toast.makeText(service, "🖥️ Mode Penuh (100%)", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Switch sisi papan secara manual via tombol panah di overlay kecil
     */
    public static void switchSide(final InputMethodService service) {
        if (service == null) return;
        int currentSide = getOneHandedSide(service);
        // Every side other than left, including SIDE_FULL, maps to left, so calling this from full
        // width turns the mode on at the left.
        int nextSide = (currentSide == SIDE_LEFT) ? SIDE_RIGHT : SIDE_LEFT;
        applyOneHandedMode(service, true, nextSide);
    }

    /**
     * Perbesar/kembalikan ke layar penuh (Full) dari menu tombol pojok
     */
    public static void expandToFull(final InputMethodService service) {
        if (service == null) return;
        applyOneHandedMode(service, false, SIDE_FULL);
    }

    /**
     * Terapkan pelebaran dan pergeseran papan aksara.
     */
    public static void applyOneHandedMode(final InputMethodService service, boolean isActive, int side) {
        if (service == null) return;

        // Any Throwable from the steps below is caught and dropped; the preference write near the
        // top is not undone when a later step fails.
        try {
            // Hindari tabrakan dengan mode floating
            if (isActive && ToolsMenuHelper.isFloatingMode(service)) {
                // Floating mode is turned off only when activating, so one-handed sizing is
                // applied to a docked keyboard rather than on top of the floating layout.
                ToolsMenuHelper.applyFloatingLayout(service, false);
            }

            // State is saved before the views are looked up, so even when the early return below
            // fires, the next toggle reads the new state.
            setOneHandedState(service, isActive, side);

            final View keyboardBox = ToolsMenuHelper.getEntireKeyboardBox(service);
            final ViewGroup keyboardParent = ToolsMenuHelper.getKeyboardParent(service);
            if (keyboardBox == null || keyboardParent == null) return;

            // Hapus control bar lama jika ada
            removeSideControlBar();

            final DisplayMetrics dm = service.getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;

            // Inactive or SIDE_FULL both mean full width. Translations are cleared because the
            // non-FrameLayout branch below positions the box with translationX, which would
            // otherwise stay shifted.
            if (!isActive || side == SIDE_FULL) {
                // Reset ke posisi normal (Penuh)
                keyboardBox.setTranslationX(0f);
                keyboardBox.setTranslationY(0f);

                ViewGroup.LayoutParams lp = keyboardBox.getLayoutParams();
                if (lp != null) {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    if (lp instanceof FrameLayout.LayoutParams) {
                        ((FrameLayout.LayoutParams) lp).gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    }
                    keyboardBox.setLayoutParams(lp);
                }
                return;
            }

            // --- MODE SATU TANGAN AKTIF (80% WIDTH) ---
            final int oneHandedWidth = (int) (screenWidth * 0.80f);
            // Example: a 1080 px wide screen gives oneHandedWidth 864 and emptySpace 216, and
            // those 216 px become the side bar width.
            final int emptySpace = screenWidth - oneHandedWidth;

            ViewGroup.LayoutParams lp = keyboardBox.getLayoutParams();
            // FrameLayout params place the box by gravity. Other params have no gravity field, so
            // the box is shifted instead: 0 for left, emptySpace for right (216 px in the
            // example).
            if (lp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                flp.width = oneHandedWidth;
                flp.gravity = (side == SIDE_LEFT) ? (Gravity.START | Gravity.BOTTOM) : (Gravity.END | Gravity.BOTTOM);
                keyboardBox.setLayoutParams(flp);
            } else if (lp != null) {
                lp.width = oneHandedWidth;
                keyboardBox.setLayoutParams(lp);
                keyboardBox.setTranslationX(side == SIDE_LEFT ? 0f : emptySpace);
            }

            // Tambahkan side controls overlay langsung ke parent view
            LinearLayout sideBar = new LinearLayout(service);
            sideBar.setOrientation(LinearLayout.VERTICAL);
            sideBar.setGravity(Gravity.CENTER);
            // Colour string is ARGB; the leading 90 byte makes the bar partly see-through.
            sideBar.setBackgroundColor(Color.parseColor("#90121B2A")); // Biru tua gelap semi-transparan

            // Tombol Ganti Sisi (Switch Side)
            final TextView btnSwitchSide = createMaterialControlBtn(service,
                    (side == SIDE_LEFT) ? "▶" : "◀",
                    "Pindah Sisi",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Rebuilds the whole layout; applyOneHandedMode removes this bar
                            // before adding the new one.
                            switchSide(service);
                        }
                    });

            // Tombol Expand Full-Screen
            final TextView btnExpand = createMaterialControlBtn(service,
                    "⤢",
                    "Perbesar",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            expandToFull(service);
                        }
                    });

            // Tombol Akses Ubah Resize Overlay Kustom
            final TextView btnResize = createMaterialControlBtn(service,
                    "↕",
                    "Tinggi",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToolsMenuHelper.openResizeOverlay(service);
                        }
                    });

            // Added in this order, so they stack top to bottom as switch, expand, resize.
            sideBar.addView(btnSwitchSide);
            sideBar.addView(btnExpand);
            sideBar.addView(btnResize);

            int barWidth = emptySpace;
            FrameLayout.LayoutParams sideLp = new FrameLayout.LayoutParams(
                    barWidth,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            // The bar takes the side opposite the keyboard, and with width emptySpace it fills
            // exactly the strip the narrower keyboard leaves free.
            sideLp.gravity = (side == SIDE_LEFT) ? (Gravity.END | Gravity.BOTTOM) : (Gravity.START | Gravity.BOTTOM);
            keyboardParent.addView(sideBar, sideLp);
            // Remembered so removeSideControlBar can detach it on the next apply.
            sideControlBar = sideBar;

        } catch (Throwable t) {
            // Abaikan error UI
        }
    }

    /**
     * Detaches the bar from whatever parent holds it. The field is cleared only when the bar was
     * attached; otherwise the old reference stays.
     */
    private static void removeSideControlBar() {
        if (sideControlBar != null && sideControlBar.getParent() != null) {
            ((ViewGroup) sideControlBar.getParent()).removeView(sideControlBar);
            sideControlBar = null;
        }
    }

    /**
     * Builds one bar button: icon above label on two lines, bold 11sp text, rounded dark fill with
     * a 1dp blue border, stretched to the bar width with side and vertical margins.
     */
    private static TextView createMaterialControlBtn(Context ctx, String icon, String label, View.OnClickListener listener) {
        TextView btn = new TextView(ctx);
        btn.setText(icon + "\n" + label);
        btn.setTextSize(11);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setTextColor(Color.parseColor("#E2E8F0"));
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(ctx, 4), dp(ctx, 10), dp(ctx, 4), dp(ctx, 10));

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor("#25334D"));
        gd.setCornerRadius(dp(ctx, 14));
        gd.setStroke(dp(ctx, 1), Color.parseColor("#3B82F6"));
        btn.setBackground(gd);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(dp(ctx, 6), dp(ctx, 8), dp(ctx, 6), dp(ctx, 8));
        btn.setLayoutParams(lp);
        btn.setOnClickListener(listener);
        return btn;
    }

    private static int dp(Context ctx, int i) {
        // Converts dp to pixels and rounds to nearest: at density 2.75, dp(ctx, 4) is 11.0 + 0.5 =
        // 11.5, cast to 11; dp(ctx, 14) is 38.5 + 0.5 = 39.
        return (int) (i * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}
