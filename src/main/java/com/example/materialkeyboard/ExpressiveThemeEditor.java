/*
 * Builds a theme-editor screen whose settings live in one State object, loaded from a private
 * SharedPreferences file each time build runs. Two Runnables redraw parts of the screen from that
 * state. updatePreview rebuilds the mini keyboard preview, and renderTabDef restyles the tab pills
 * and rebuilds the active tab's controls. Listeners change State and then call one or both of
 * them. Nothing is persisted until the save button is pressed: it copies the Name/Icon fields into
 * State, writes most of State back under the keys it was read from, pushes derived values through
 * ZBoardPrefsBridge and calls onBack.
 */
package com.example.materialkeyboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Liquid Glass theme editor: live mini-keyboard preview with a Light/Dark toggle, tabs
 * (Basics, Background, Keys, Panels), sliders, tint swatches and a "Save and apply" button.
 */
public class ExpressiveThemeEditor {

    public interface SliderChange {
        void onChanged(int v);
        void onReset();
    }

    // ─── Internal editor state (single source of truth) ───
    static final class State {
        /**
         * Display name and icon text; while the Basics tab is shown, the live values sit in the
         * tagged EditTexts, and they are copied here only when the tab is re-rendered or when save
         * is pressed.
         */
        String name;
        String icon;
        boolean darkPreview;
        String fontSrc; // settings | system
        String bgMode;
        boolean blurUnderKb;
        /**
         * Slider-backed values: the three percentages come from 0–100 sliders and blurDp from a
         * 0–48 slider, though values loaded from preferences are not range-checked.
         */
        int highlightPct, rimPct, rainbowPct, blurDp;
        /**
         * Full ARGB tint; its alpha is replaced when drawing preview keys, and forced opaque when
         * written as the custom color on save.
         */
        int tintColor;
        boolean panelsGlass;
        int activeTab; // 0 Basics, 1 Background, 2 Keys, 3 Panels

        /**
         * Private, but the enclosing class can still call it, so only build creates a State; the
         * listeners built in build read and change that one instance.
         */
        private State() {}
    }

    /**
     * Returns the root view of the editor; onBack is called by the header, by the exit row and
     * after a save, and onOpenImageScreen only by the Background tab's image row, with a null
     * check in both of those rows.
     */
    public static View build(final Activity act, final ExpressiveStyleTokens.PaletteTokens p, final Runnable onBack, final Runnable onOpenImageScreen) {
        // The keys read below are the same keys the save handler writes, so a saved edit is what
        // the next build loads.
        final SharedPreferences lgSp = act.getSharedPreferences("zboard_liquid_glass", Context.MODE_PRIVATE);
        final State s = new State();
        s.name = lgSp.getString("theme_name", "Liquid Glass — ZBoard");
        s.icon = lgSp.getString("theme_icon", "💎");
        s.darkPreview = lgSp.getBoolean("is_dark_preview", false);
        s.fontSrc = lgSp.getString("font_source", "settings");
        s.bgMode = lgSp.getString("bg_mode", "color");
        s.blurUnderKb = lgSp.getBoolean("blur_under_keyboard", false);
        // These four defaults and the tint default on the next lines match the values the Keys
        // tab's reset row restores.
        s.highlightPct = lgSp.getInt("highlight_pct", 75);
        s.rimPct = lgSp.getInt("rim_pct", 80);
        s.rainbowPct = lgSp.getInt("rainbow_edge_pct", 79);
        s.blurDp = lgSp.getInt("glass_blur_dp", 16);
        s.tintColor = lgSp.getInt("glass_tint_argb", 0xBCFFFFFF);
        s.panelsGlass = lgSp.getBoolean("panels_liquid_glass", true);
        // The tab is not persisted, so every build opens on Basics.
        s.activeTab = 0;
        // Used only for the backgrounds built once here; the Runnables read density again on each
        // run.
        final float density = act.getResources().getDisplayMetrics().density;

        // ── Root column: sub-header + scroll body ──
        final LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(p.bgCanvas);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(ExpressiveWidgets.buildSubHeader(act, p, "Theme editor", onBack));

        final ScrollView scroll = ExpressiveWidgets.makeCleanScrollView(act);
        // Zero height with weight 1 lets the scroll view take all height left under the
        // sub-header.
        scroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        final LinearLayout content = new LinearLayout(act);
        content.setOrientation(LinearLayout.VERTICAL);
        final int pad = dp(act, 16);
        // The larger bottom padding keeps the last row clear of the screen edge when scrolled to
        // the end.
        content.setPadding(pad, dp(act, 4), pad, dp(act, 48));

        // ───── Preview card — live Light/Dark keyboard preview ─────
        final LinearLayout previewCard = new LinearLayout(act);
        previewCard.setOrientation(LinearLayout.VERTICAL);
        previewCard.setBackground(ExpressiveStyleTokens.createSegmentedCardBg(p.cardSurface, true, true, density));
        previewCard.setPadding(dp(act, 12), dp(act, 12), dp(act, 12), dp(act, 12));

        // Emptied and refilled by updatePreview on every state change, so it must not hold
        // children added elsewhere.
        final LinearLayout kbPreviewBox = new LinearLayout(act);
        kbPreviewBox.setOrientation(LinearLayout.VERTICAL);
        kbPreviewBox.setPadding(dp(act, 10), dp(act, 8), dp(act, 10), dp(act, 10));
        previewCard.addView(kbPreviewBox);

        // Hint bawah preview
        final TextView tvPreviewHint = new TextView(act);
        tvPreviewHint.setText("The light version is the base of the theme");
        tvPreviewHint.setTextColor(p.textSecondary);
        tvPreviewHint.setTextSize(12f);
        ExpressiveWidgets.applyRoundedFont(act, tvPreviewHint, false);
        tvPreviewHint.setPadding(dp(act, 4), dp(act, 8), dp(act, 4), 0);

        // Wireframe update mini-keyboard preview di dalam kbPreviewBox setiap state berubah
        final Runnable updatePreview = new Runnable() {
            // Rebuilds the whole preview from State: a gradient background, then a top bar, four
            // letter rows and a bottom row, and finally the hint text; it is called by the
            // Light/Dark toggle, the sliders, the tint swatches and the reset row.
            @Override public void run() {
                float dens = act.getResources().getDisplayMetrics().density;
                // warna bg base light/dark + tint
                int baseLight = 0xFFE8ECF4;
                int baseDark = 0xFF141824;
                // The base color follows the Light/Dark toggle, not the device theme.
                int bgBase = s.darkPreview ? baseDark : baseLight;
                // The tint is blended into the first gradient stop with weight 0.25, and a fixed
                // blue into the last stop, weighted 0.14 in dark and 0.22 in light.
                int bgMix = ExpressiveStyleTokens.mixColors(bgBase, s.tintColor, 0.25f);

                int bgG2 = ExpressiveStyleTokens.mixColors(bgBase, 0xFF8AB4F8, s.darkPreview ? 0.14f : 0.22f);

                // Three stops running from top-left to bottom-right: tint mix, plain base, blue
                // mix.
                GradientDrawable kbg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{bgMix, bgBase, bgG2});
                kbg.setCornerRadius(20f * dens);
                kbg.setStroke(dp(act, 1), s.darkPreview ? 0x38FFFFFF : 0x60FFFFFF);
                kbPreviewBox.setBackground(kbg);
                // Needed because each run re-adds every child; without it the preview would grow
                // by another keyboard on each change.
                kbPreviewBox.removeAllViews();

                // Top suggestion bar placehoder glass
                LinearLayout topBar = new LinearLayout(act);
                topBar.setOrientation(LinearLayout.HORIZONTAL);
                topBar.setGravity(Gravity.CENTER_VERTICAL);
                topBar.setPadding(0, dp(act, 2), 0, dp(act, 6));

                ExpressiveStyleTokens.ScallopedShapeDrawable blueGlow = new ExpressiveStyleTokens.ScallopedShapeDrawable(4, 0xFF2F6BFF, 0);
                FrameLayout leftGem = new FrameLayout(act);
                leftGem.setBackground(blueGlow);
                leftGem.setLayoutParams(new LinearLayout.LayoutParams(dp(act, 22), dp(act, 22)));
                ImageView bdLeft = new ImageView(act);
                bdLeft.setImageDrawable(new ExpressiveIconDrawable("grid", 0xFFFFFFFF));
                FrameLayout.LayoutParams bdLp = new FrameLayout.LayoutParams(dp(act, 12), dp(act, 12));
                bdLp.gravity = Gravity.CENTER;
                bdLeft.setLayoutParams(bdLp);
                leftGem.addView(bdLeft);
                topBar.addView(leftGem);

                LinearLayout mid = new LinearLayout(act);
                mid.setOrientation(LinearLayout.HORIZONTAL);
                mid.setGravity(Gravity.CENTER);
                mid.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                String[] topIconsNames = {"clipboard", "translate", "sparkles", "emoji"};
                // Icon tint is a semi-transparent light color in dark mode and a semi-transparent
                // dark color in light mode, so the icons contrast with the base.
                int barTint = s.darkPreview ? 0xAAFFFFFF : 0xAA23293A;
                for (String nm : topIconsNames) {
                    ImageView iv = new ImageView(act);
                    iv.setImageDrawable(new ExpressiveIconDrawable(nm, barTint));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(act, 14), dp(act, 14));
                    lp.setMargins(dp(act, 8), 0, dp(act, 8), 0);
                    iv.setLayoutParams(lp);
                    mid.addView(iv);
                }
                topBar.addView(mid);

                FrameLayout redGlow = new FrameLayout(act);
                redGlow.setBackground(new ExpressiveStyleTokens.ScallopedShapeDrawable(4, 0xFF2F6BFF, 0));
                redGlow.setLayoutParams(new LinearLayout.LayoutParams(dp(act, 22), dp(act, 22)));
                ImageView micR = new ImageView(act);
                micR.setImageDrawable(new ExpressiveIconDrawable("mic", 0xFFFFFFFF));
                FrameLayout.LayoutParams mrLp = new FrameLayout.LayoutParams(dp(act, 12), dp(act, 12));
                mrLp.gravity = Gravity.CENTER;
                micR.setLayoutParams(mrLp);
                redGlow.addView(micR);
                topBar.addView(redGlow);
                kbPreviewBox.addView(topBar);

                // QWERTY glass rows kecil
                int kbgLight = s.darkPreview
                        ? ExpressiveStyleTokens.setAlpha(s.tintColor, 58)
                        : ExpressiveStyleTokens.setAlpha(s.tintColor, 205);
                // Key fill keeps the tint's color but gets alpha 58 in dark mode and 205 in light
                // mode (out of 255); text color contrasts with it the same way the bar icons do.
                int txtk = s.darkPreview ? 0xFFF3F6FF : 0xFF151822;

                String[][] miniLetters = {
                        {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
                        {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"},
                        {"a", "s", "d", "f", "g", "h", "j", "k", "l"},
                        {"⇧", "z", "x", "c", "v", "b", "n", "m", "⌫"}
                };
                // Exactly four rows, matching the four arrays in miniLetters.
                for (int row = 0; row < 4; row++) {
                    LinearLayout rlay = new LinearLayout(act);
                    rlay.setOrientation(LinearLayout.HORIZONTAL);
                    rlay.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(act, 28));
                    rlp.setMargins(0, dp(act, 2), 0, dp(act, 2));
                    rlay.setLayoutParams(rlp);
                    // The nine-key home row is inset 12dp on each side so it sits centered between
                    // the ten-key rows.
                    if (row == 2) rlay.setPadding(dp(act, 12), 0, dp(act, 12), 0);
                    for (String k : miniLetters[row]) {
                        TextView tv = new TextView(act);
                        tv.setText(k);
                        tv.setTextColor(txtk);
                        tv.setTextSize(10.5f);
                        ExpressiveWidgets.applyRoundedFont(act, tv, false);
                        tv.setGravity(Gravity.CENTER);

                        // Every letter key passes the current highlight, rim and rainbow values,
                        // so slider moves show here after the next updatePreview run.
                        tv.setBackground(ExpressiveStyleTokens.createLiquidGlassDrawable(kbgLight, s.highlightPct, s.rimPct, s.rainbowPct, dens * 9f));
                        // Shift and backspace get weight 1.4; their row then splits into 7×1 +
                        // 2×1.4 = 9.8 units, so each of them is about 14% of the row.
                        float weight = (k.equals("⇧") || k.equals("⌫")) ? 1.4f : 1f;
                        LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
                        kp.setMargins(dp(act, 2), 0, dp(act, 2), 0);
                        tv.setLayoutParams(kp);
                        rlay.addView(tv);
                    }
                    kbPreviewBox.addView(rlay);
                }

                // Bottom row: ?123, comma, space, period, enter
                LinearLayout bot = new LinearLayout(act);
                bot.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(act, 30));
                blp.setMargins(0, dp(act, 2), 0, 0); bot.setLayoutParams(blp);
                String[] botLabels = {"?123", ",", "English", ".", "↵"};
                // Weights sum to 8.8, so the space key labelled "English" takes 4.2/8.8, roughly
                // 48% of the row.
                float[] wts = {1.3f, 0.9f, 4.2f, 0.9f, 1.5f};
                for (int bi = 0; bi < 5; bi++) {
                    TextView tv = new TextView(act);
                    tv.setText(botLabels[bi]);
                    // Index 4 is the enter key; it alone gets white bold text and a fixed blue
                    // fill instead of the tinted one.
                    boolean accent = bi == 4;
                    tv.setTextColor(accent ? 0xFFFFFFFF : txtk);
                    tv.setTextSize(accent ? 14f : 11f);
                    ExpressiveWidgets.applyRoundedFontWeight(act, tv, accent ? 700 : 620);
                    tv.setGravity(Gravity.CENTER);
                    tv.setBackground(ExpressiveStyleTokens.createLiquidGlassDrawable(accent ? 0xFF3A73FF : kbgLight, s.highlightPct, s.rimPct, s.rainbowPct, dens * 10f));
                    LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, wts[bi]);
                    kp.setMargins(dp(act, 2), 0, dp(act, 2), 0);
                    tv.setLayoutParams(kp);
                    bot.addView(tv);
                }
                kbPreviewBox.addView(bot);

                // Runs last, so the hint always matches the darkPreview value used for this
                // rebuild.
                tvPreviewHint.setText(s.darkPreview
                        ? "Use the dark version as the theme companion" : "The light version is the base of the theme");
            }
        };

        // Toggle Light/Dark — segmented pill switch
        final LinearLayout toggleRow = new LinearLayout(act);
        toggleRow.setPadding(0, dp(act, 10), 0, dp(act, 2));
        final String lightText = "Light"; final String darkText = "Dark";
        // Starts on "Dark" when the loaded darkPreview is true; picking a side changes only State
        // and the preview until save.
        toggleRow.addView(ExpressiveWidgets.buildSegmentedPillToggle(act, p, new String[]{lightText, darkText},
                s.darkPreview ? 1 : 0, new ExpressiveWidgets.OnIndexSelected() {
            @Override public void onSelected(int idx) { s.darkPreview = (idx == 1); updatePreview.run(); }
        }));
        previewCard.addView(toggleRow);
        previewCard.addView(tvPreviewHint);
        // First draw, before the card is attached, so the preview is filled when the screen
        // appears.
        updatePreview.run();
        content.addView(previewCard);

        // CTA Simpan & langsung pakai
        TextView btnSave = new TextView(act);
        btnSave.setText("Save and apply");
        btnSave.setTextColor(p.accentPillText);
        btnSave.setTextSize(15f);
        ExpressiveWidgets.applyRoundedFont(act, btnSave, true);
        btnSave.setGravity(Gravity.CENTER);
        // Click handling is attached further down, after tabContent exists, because the handler
        // reads the Name/Icon fields from it.
        btnSave.setBackground(ExpressiveStyleTokens.createPillBg(p.accentPillBg, 28f, density));
        btnSave.setPadding(0, dp(act, 15), 0, dp(act, 15));
        LinearLayout.LayoutParams bsp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bsp.setMargins(0, dp(act, 14), 0, dp(act, 14));
        btnSave.setLayoutParams(bsp);
        content.addView(btnSave);

        // ── Tab pills horizontal scroll (Basics / Background / Keys / Panels) ──
        final HorizontalScrollView hscroll = new HorizontalScrollView(act);
        hscroll.setHorizontalScrollBarEnabled(false);
        final LinearLayout tabRow = new LinearLayout(act);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        final String[] tabs = {"Basics", "Background", "Keys", "Panels"};
        // Kept so renderTabDef can restyle every pill by index when the active tab changes.
        final TextView[] tabViews = new TextView[tabs.length];
        for (int ti = 0; ti < tabs.length; ti++) {
            TextView tvt = new TextView(act);
            tvt.setText(tabs[ti]);
            tvt.setTextSize(14f);
            ExpressiveWidgets.applyRoundedFont(act, tvt, true);
            tvt.setPadding(dp(act, 18), dp(act, 10), dp(act, 18), dp(act, 10));
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tlp.setMargins(0, 0, dp(act, 8), 0);
            tvt.setLayoutParams(tlp);
            tabViews[ti] = tvt;
            tabRow.addView(tvt);
        }
        hscroll.addView(tabRow);
        LinearLayout.LayoutParams hsp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hsp.setMargins(0, 0, 0, dp(act, 10));
        hscroll.setLayoutParams(hsp); content.addView(hscroll);

        // Tab content container
        final LinearLayout tabContent = new LinearLayout(act);
        tabContent.setOrientation(LinearLayout.VERTICAL);
        content.addView(tabContent);

        // One-slot holder so listeners created inside renderTabDef can call renderTabDef itself;
        // the variable cannot name itself in its own initializer, and the slot is filled right
        // after definition.
        final Runnable[] renderTabHolder = new Runnable[1];
        final Runnable renderTabDef = new Runnable() {
            // Restyles the pills, saves any typed Name/Icon, clears tabContent, then adds a header
            // and the controls for s.activeTab; any index other than 0–2 falls into the last
            // branch, Panels.
            @Override public void run() {
                float dens = act.getResources().getDisplayMetrics().density;
                for (int ti = 0; ti < tabViews.length; ti++) {
                    // Only the active pill gets the accent background and text color; the others
                    // use the card surface and secondary text.
                    boolean on = (ti == s.activeTab);
                    tabViews[ti].setBackground(on ? ExpressiveStyleTokens.createPillBg(p.accentPillBg, 22f, dens)
                            : ExpressiveStyleTokens.createPillBg(p.cardSurface, 22f, dens));
                    tabViews[ti].setTextColor(on ? p.accentPillText : p.textSecondary);
                }
                // Clears the previous tab, including any Name/Icon fields. Their typed text is
                // copied into the state first, so it survives the rebuild.
                View nmf = tabContent.findViewWithTag("name_field"); if (nmf instanceof EditText) s.name = ((EditText) nmf).getText().toString().trim();
                View icf = tabContent.findViewWithTag("icon_field"); if (icf instanceof EditText) s.icon = ((EditText) icf).getText().toString().trim();
                tabContent.removeAllViews();

                final TextView secHeader = new TextView(act);
                secHeader.setText(tabs[s.activeTab]);
                secHeader.setTextColor(p.accentPillBg);
                secHeader.setTextSize(13f);
                ExpressiveWidgets.applyRoundedFont(act, secHeader, true);
                secHeader.setPadding(dp(act, 6), dp(act, 4), dp(act, 6), dp(act, 8));
                tabContent.addView(secHeader);

                if (s.activeTab == 0) {
                    LinearLayout basicsCard = new LinearLayout(act);
                    basicsCard.setOrientation(LinearLayout.VERTICAL);
                    basicsCard.setBackground(ExpressiveStyleTokens.createSegmentedCardBg(p.cardSurface, true, false, dens));
                    basicsCard.setPadding(dp(act, 16), dp(act, 14), dp(act, 16), dp(act, 14));
                    // -1 and -2 are the values of MATCH_PARENT and WRAP_CONTENT.
                    LinearLayout.LayoutParams blpc = new LinearLayout.LayoutParams(-1, -2);
                    blpc.setMargins(0, 0, 0, dp(act, 2));
                    basicsCard.setLayoutParams(blpc);

                    EditText enName = buildLabeledField(act, p, "Name", s.name);
                    // buildLabeledField returns the EditText already placed inside its outlined
                    // box, so the box (its parent) is what gets added here.
                    basicsCard.addView(enName.getParent() instanceof View ? (View) enName.getParent() : enName);
                    EditText enIcon = buildLabeledField(act, p, "Icon (emoji)", s.icon);
                    LinearLayout.LayoutParams iplp = new LinearLayout.LayoutParams(-1, -2);
                    iplp.setMargins(0, dp(act, 10), 0, 0);
                    ((View) enIcon.getParent()).setLayoutParams(iplp);
                    basicsCard.addView((View) enIcon.getParent());
                    tabContent.addView(basicsCard);

                    LinearLayout fontCard = new LinearLayout(act);
                    fontCard.setOrientation(LinearLayout.VERTICAL);
                    fontCard.setBackground(ExpressiveStyleTokens.createSegmentedCardBg(p.cardSurface, false, true, dens));
                    fontCard.setPadding(dp(act, 16), dp(act, 14), dp(act, 16), dp(act, 16));
                    LinearLayout frow = new LinearLayout(act);
                    frow.setOrientation(LinearLayout.HORIZONTAL);
                    frow.setGravity(Gravity.CENTER_VERTICAL);
                    frow.setPadding(0, 0, 0, dp(act, 12));
                    FrameLayout fontBadge = new FrameLayout(act);
                    ExpressiveWidgets.styleIconBadge(fontBadge, p, p.badgeColors[0]);
                    LinearLayout.LayoutParams fblp = new LinearLayout.LayoutParams(dp(act, 36), dp(act, 36));
                    fblp.setMargins(0, 0, dp(act, 12), 0);
                    fontBadge.setLayoutParams(fblp);
                    ImageView fi = new ImageView(act);
                    fi.setImageDrawable(new ExpressiveIconDrawable("font", p.textPrimary));
                    FrameLayout.LayoutParams filp = new FrameLayout.LayoutParams(dp(act, 18), dp(act, 18));
                    filp.gravity = Gravity.CENTER; fi.setLayoutParams(filp);
                    fontBadge.addView(fi);
                    frow.addView(fontBadge);

                    TextView fl = new TextView(act);
                    fl.setText("Font");
                    fl.setTextColor(p.textPrimary);
                    fl.setTextSize(15f);
                    ExpressiveWidgets.applyRoundedFont(act, fl, true);
                    frow.addView(fl);
                    fontCard.addView(frow);

                    // Only the exact string "system" selects the second option; any other stored
                    // value shows "From settings".
                    fontCard.addView(ExpressiveWidgets.buildSegmentedPillToggle(act, p, new String[]{"From settings", "System"},
                            "system".equals(s.fontSrc) ? 1 : 0, new ExpressiveWidgets.OnIndexSelected() {
                        @Override public void onSelected(int idx) {
                            // Only State changes; the preview does not use the font source.
                            s.fontSrc = (idx == 1) ? "system" : "settings";
                        }
                    }));
                    tabContent.addView(fontCard);
                    // Tags are set last; the lookups in renderTabDef and in the save handler
                    // search by these tags, so renaming one side breaks text capture.
                    enName.setTag("name_field"); enIcon.setTag("icon_field");
                } else if (s.activeTab == 1) {
                    tabContent.addView(ExpressiveWidgets.buildSegmentedRow(act, p, "image", p.badgeColors[0],
                            "Image / Video / TikTok 8K",
                            "Pilih foto, video HD, GIF, atau unduh TikTok tanpa watermark",
                            true, false, "chevron", new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // Opens the image screen through the caller's callback; nothing in
                            // State changes here.
                            if (onOpenImageScreen != null) onOpenImageScreen.run();
                        }
                    }));
                    tabContent.addView(ExpressiveWidgets.buildSwitchRow(act, p, "shapes", p.badgeColors[2],
                            "Blur under keyboard",
                            "Efek buram halus di belakang panel keyboard pada Android 12+",
                            false, true, s.blurUnderKb, new ExpressiveWidgets.OnCheckedChange() {
                        @Override public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView sw, boolean c) {
                            // Only stored; save turns it into the bgBlur value written through the
                            // bridge.
                            s.blurUnderKb = c;
                        }
                    }));
                } else if (s.activeTab == 2) {
                    tabContent.addView(ExpressiveWidgets.buildSliderCard(act, p, "Highlight", "Kilau cahaya permukaan kaca",
                            0, 100, s.highlightPct, "%", true, false, new ExpressiveWidgets.OnSliderChange() {
                        // Each slider writes its State field and redraws the preview right away;
                        // the "d" flag is not used.
                        @Override public void onChanged(int v, boolean d) { s.highlightPct = v; updatePreview.run(); }
                    }));
                    tabContent.addView(ExpressiveWidgets.buildSliderCard(act, p, "Rim", "Ketajaman garis biasan kaca di tepi tombol",
                            0, 100, s.rimPct, "%", false, false, new ExpressiveWidgets.OnSliderChange() {
                        @Override public void onChanged(int v, boolean d) { s.rimPct = v; updatePreview.run(); }
                    }));
                    tabContent.addView(ExpressiveWidgets.buildSliderCard(act, p, "Rainbow edge", "Efek pembiasan warna pelangi halus",
                            0, 100, s.rainbowPct, "%", false, false, new ExpressiveWidgets.OnSliderChange() {
                        @Override public void onChanged(int v, boolean d) { s.rainbowPct = v; updatePreview.run(); }
                    }));
                    tabContent.addView(ExpressiveWidgets.buildSliderCard(act, p, "Background blur under glass", "Tingkat buram di belakang keycaps",
                            0, 48, s.blurDp, " dp", false, false, new ExpressiveWidgets.OnSliderChange() {
                        // The blur slider's range is 0–48; at save, blurDp × 3 becomes blurAmount,
                        // capped at 100.
                        @Override public void onChanged(int v, boolean d) { s.blurDp = v; updatePreview.run(); }
                    }));

                    // Swatch tint — item heterogen, row khusus
                    LinearLayout tintRow = new LinearLayout(act);
                    tintRow.setOrientation(LinearLayout.VERTICAL);
                    tintRow.setBackground(ExpressiveStyleTokens.createSegmentedCardBg(p.cardSurface, false, false, dens));
                    LinearLayout.LayoutParams trlp = new LinearLayout.LayoutParams(-1, -2);
                    trlp.setMargins(0, 0, 0, dp(act, 2)); tintRow.setLayoutParams(trlp);
                    tintRow.setPadding(dp(act, 16), dp(act, 14), dp(act, 16), dp(act, 14));

                    TextView ttit = new TextView(act);
                    // Shows the current tint in hex, for example 0xBCFFFFFF → "#BCFFFFFF"; it
                    // refreshes because picking a swatch re-renders this tab.
                    ttit.setText("Glass tint  (#" + Integer.toHexString(s.tintColor).toUpperCase() + ")");
                    ttit.setTextColor(p.textPrimary);
                    ttit.setTextSize(14.5f);
                    ExpressiveWidgets.applyRoundedFont(act, ttit, true);
                    tintRow.addView(ttit);

                    LinearLayout swatchHost = new LinearLayout(act);
                    swatchHost.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams shlp = new LinearLayout.LayoutParams(-1, -2);
                    shlp.setMargins(0, dp(act, 10), 0, 0); swatchHost.setLayoutParams(shlp);
                    // The first preset equals the default tint, so on first use it starts
                    // selected.
                    int[] preset = {0xBCFFFFFF, 0xB8C7E2FF, 0xBCEAD5FA, 0xBCA6E3C5, 0xB8212533};
                    for (final int col : preset) {
                        View sw = new View(act);
                        GradientDrawable sdg = new GradientDrawable(); sdg.setColor(col); sdg.setCornerRadius(dens * 14f);
                        // Selection is exact ARGB equality, so a stored tint that matches no
                        // preset leaves every swatch with the thin outline.
                        sdg.setStroke(dp(act, s.tintColor == col ? 2 : 1), s.tintColor == col ? p.accentPillBg : p.outlineSubtle);
                        sw.setBackground(sdg);
                        LinearLayout.LayoutParams swlp = new LinearLayout.LayoutParams(dp(act, 40), dp(act, 38));
                        swlp.setMargins(0, 0, dp(act, 10), 0); sw.setLayoutParams(swlp);
                        sw.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                ExpressiveStyleTokens.animateSpringTap(v);
                                // Re-renders the tab through the holder so the selected outline
                                // and hex title follow the new tint; this also rebuilds the
                                // sliders from State.
                                s.tintColor = col; updatePreview.run(); renderTabHolder[0].run();
                            }
                        });
                        swatchHost.addView(sw);
                    }
                    tintRow.addView(swatchHost);
                    tabContent.addView(tintRow);

                    tabContent.addView(ExpressiveWidgets.buildSegmentedRow(act, p, "reset", p.badgeColors[1],
                            "Reset this group", "Kembalikan slider & Glass tint ke standar Liquid Glass", false, true, "chevron", new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // Same values as the load defaults in build; the new values are kept
                            // only if save is then pressed.
                            s.highlightPct = 75; s.rimPct = 80; s.rainbowPct = 79; s.blurDp = 16;
                            // The preview and tab are both redrawn so the sliders and swatch
                            // outlines show the restored values.
                            s.tintColor = 0xBCFFFFFF; updatePreview.run(); renderTabHolder[0].run();
                        }
                    }));
                } else {
                    tabContent.addView(ExpressiveWidgets.buildSwitchRow(act, p, "sparkles", p.badgeColors[0],
                            "Liquid Glass Panels & Toolbars",
                            "Terapkan rim biasan kaca pada panel AI Rewrite, Editor Teks & Voice", true, true, s.panelsGlass, new ExpressiveWidgets.OnCheckedChange() {
                        // Only stored; not shown in the preview.
                        @Override public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView sw, boolean c) { s.panelsGlass = c; }
                    }));
                }
            }
        };
        // Filled before any click listener can run, so swatch and reset clicks always find a
        // Runnable here.
        renderTabHolder[0] = renderTabDef;
        for (int ti = 0; ti < tabs.length; ti++) {
            final int idx = ti;
            tabViews[ti].setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ExpressiveStyleTokens.animateSpringTap(v);
                    // Calls the Runnable directly, since this listener is created after the
                    // Runnable exists.
                    s.activeTab = idx; renderTabDef.run();
                }
            });
        }
        // Initial render of the Basics tab, which also creates and tags the Name/Icon fields.
        renderTabDef.run();

        // ── Spacer sebelum daftar aksi sekunder ──
        LinearLayout actionGroup = new LinearLayout(act);
        actionGroup.setPadding(0, dp(act, 16), 0, 0);
        content.addView(actionGroup);

        content.addView(ExpressiveWidgets.buildSegmentedRow(act, p, "share", p.badgeColors[0],
                "Share theme file",
                "Bagikan preset JSON Liquid Glass ke aplikasi lain",
                true, false, "chevron", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Any failure while building the JSON or starting the chooser is swallowed, so the
                // row then does nothing visible.
                try {
                    JSONObject jo = new JSONObject();
                    // Uses the Name/Icon values from State, so text typed since the last tab
                    // render is not included.
                    jo.put("name", s.name); jo.put("icon", s.icon);
                    jo.put("highlight", s.highlightPct); jo.put("rim", s.rimPct);
                    jo.put("rainbow_edge", s.rainbowPct); jo.put("blur_dp", s.blurDp);
                    // Tint is written as a hex string, for example "#BCFFFFFF".
                    jo.put("tint", "#" + Integer.toHexString(s.tintColor).toUpperCase());
                    Intent in = new Intent(Intent.ACTION_SEND); in.setType("text/plain");
                    // The JSON is indented by two spaces and sent as plain text.
                    in.putExtra(Intent.EXTRA_TEXT, jo.toString(2));
                    act.startActivity(Intent.createChooser(in, "Share ZBoard Liquid Glass Theme"));
                } catch (Throwable ignored) {}
            }
        }));
        content.addView(ExpressiveWidgets.buildSegmentedRow(act, p, "trash", p.badgeColors[2],
                "Exit without saving", "Tutup editor tanpa menyimpan perubahan", false, true, null, new View.OnClickListener() {
            // Only leaves the screen; State is dropped without being written.
            @Override public void onClick(View v) { if (onBack != null) onBack.run(); }
        }));

        // save presses: baca field → persist → kembali
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ExpressiveStyleTokens.animateSpringTap(v);
                // The fields exist only while Basics is shown; on other tabs the lookups return
                // null and State keeps the text copied at the last tab switch.
                View nm = tabContent.findViewWithTag("name_field"); if (nm instanceof EditText) s.name = ((EditText) nm).getText().toString().trim();
                View ic = tabContent.findViewWithTag("icon_field"); if (ic instanceof EditText) s.icon = ((EditText) ic).getText().toString().trim();
                // Empty (after trim) name or icon is saved as the same defaults used when loading,
                // so a blank field never gets stored.
                lgSp.edit()
                        .putString("theme_name", s.name.isEmpty() ? "Liquid Glass — ZBoard" : s.name)
                        .putString("theme_icon", s.icon.isEmpty() ? "💎" : s.icon)
                        .putBoolean("is_dark_preview", s.darkPreview)
                        .putString("font_source", s.fontSrc)
                        .putBoolean("blur_under_keyboard", s.blurUnderKb)
                        .putInt("highlight_pct", s.highlightPct)
                        .putInt("rim_pct", s.rimPct)
                        .putInt("rainbow_edge_pct", s.rainbowPct)
                        .putInt("glass_blur_dp", s.blurDp)
                        .putInt("glass_tint_argb", s.tintColor)
                        .putBoolean("panels_liquid_glass", s.panelsGlass)
                        .apply();

                // Terapkan langsung ke pengaturan keyboard aktif
                ZBoardPrefsBridge.putInt(act, "preset", 0);
                ZBoardPrefsBridge.putInt(act, "theme", s.darkPreview ? Prefs.THEME_DARK : Prefs.THEME_LIGHT);
                ZBoardPrefsBridge.putInt(act, "keyStyle", 2);
                // blurDp × 3 clamped to 0–100: 16 → 48, and 48 → 144 → 100.
                ZBoardPrefsBridge.putInt(act, "blurAmount", Math.max(0, Math.min(100, s.blurDp * 3)));
                // Zero when blur is off; when on, at least 20: blurDp 5 → max(20, 15) = 20, and
                // blurDp 16 → 48.
                ZBoardPrefsBridge.putInt(act, "bgBlur", s.blurUnderKb ? Math.max(20, s.blurDp * 3) : 0);
                // Integer division: highlight 75 → 100 − 18 = 82, and 100 → 75; in the slider's
                // 0–100 range the result stays between 75 and 100.
                ZBoardPrefsBridge.putInt(act, "keyAlpha", Math.max(40, Math.min(100, 100 - s.highlightPct / 4)));
                // Keeps the tint's RGB and forces full alpha, for example 0xBCFFFFFF → 0xFFFFFFFF.
                ZBoardPrefsBridge.putCustomColor(act, (s.tintColor & 0xFFFFFF) | 0xFF000000);

                Toast.makeText(act, "Tema Liquid Glass disimpan & langsung diterapkan ke keyboard!", Toast.LENGTH_SHORT).show();
                // Leaves the editor after saving, if a back callback was given.
                if (onBack != null) onBack.run();
            }
        });

        scroll.addView(content);
        root.addView(scroll);
        return root;
    }

    // ────────────────────────────────────────────
    // Labeled EditText (transparent box outline)
    // ────────────────────────────────────────────
    private static EditText buildLabeledField(Context ctx, ExpressiveStyleTokens.PaletteTokens p, String lab, String seed) {
        final float dens = ctx.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        // Transparent fill, so only the rounded outline shows.
        GradientDrawable bdg = new GradientDrawable(); bdg.setColor(0x00000000); bdg.setCornerRadius(dens * 14f);
        bdg.setStroke(dp(ctx, 1), 0x449BA1B0);
        box.setBackground(bdg);
        box.setPadding(dp(ctx, 14), dp(ctx, 8), dp(ctx, 14), dp(ctx, 10));

        TextView tl = new TextView(ctx); tl.setText(lab); tl.setTextColor(p.textSecondary); tl.setTextSize(11.5f);
        ExpressiveWidgets.applyRoundedFont(ctx, tl, false); box.addView(tl);

        EditText et = new EditText(ctx); et.setText(seed); et.setTextColor(p.textPrimary);
        et.setTextSize(15f); ExpressiveWidgets.applyRoundedFont(ctx, et, false);
        // Removing the default background drops the platform underline and its padding, so the
        // text lines up under the label.
        et.setBackground(null); et.setPadding(0, dp(ctx, 3), 0, 0);
        box.addView(et);
        return et;
    }

    /**
     * Delegates to ExpressiveWidgets.dp.
     */
    public static int dp(Context ctx, int d) { return ExpressiveWidgets.dp(ctx, d); }
}
