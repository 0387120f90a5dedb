/*
 * Captures text from the field the keyboard is typing into and builds a panel that shows rewrites
 * of it in one of four modes. The user can then put the result back into the field, copy it, or
 * close the panel. openInKeyboard captures first, then builds the panel, shows it and starts the
 * first rewrite; buildPanel needs this order because it reads the captured text for its labels.
 * All classes share static state: the captured text, the active mode, the latest result and the
 * live widgets, which rewrite callbacks and click listeners read and write. Rewrites go through
 * AiRewriteProvider, and SmartTextRewriteEngine is used when the provider reports an error.
 */
package com.example.materialkeyboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

public class AiRewritePanel {

    // ---- state teks capture ----
    private static String capturedSource = "";
    /**
     * True when capturedSource came from a highlighted selection. ReplaceTextClick then commits
     * over the selection instead of deleting text before the cursor.
     */
    private static boolean capturedSelection = false;
    /**
     * How many characters ReplaceTextClick deletes before the cursor. It is always set to
     * capturedSource's length, so 120 captured characters become deleteSurroundingText(120, 0).
     */
    private static int capturedBeforeLen = 0;

    // ---- state hasil ----
    private static String activeMode = "spelling";
    /**
     * Result accepted for the active mode. It stays empty until a callback fills it; while empty,
     * Replace only closes the panel and Copy falls back to the captured source.
     */
    private static String latestPreview = "";

    // ---- widget ----
    private static TextView tvPreview = null;
    private static TextView tvSourceBadge = null;
    private static TextView tvOriginalInfo = null;
    /**
     * Filled by buildPanel in CHIP_MODES order, so index i here, in CHIP_MODES and in CHIP_LABELS
     * must describe the same chip.
     */
    private static final TextView[] chipViews = new TextView[4];

    /**
     * Mode keys passed to both the provider and the fallback engine. refreshChipStyles compares
     * them with activeMode to decide which chip is highlighted.
     */
    private static final String[] CHIP_MODES = {
        "spelling",
        "formal",
        "polite",
        "shorten"
    };

    private static final String[] CHIP_LABELS = {
        "\u2728 Rapikan Ejaan",
        "\uD83D\uDC54 Formal / Kerja",
        "\uD83E\uDD1D Sopan / Admin",
        "\u2702\uFE0F Persingkat"
    };

    /**
     * Mode is reset to spelling on every open. If building the theme resolver throws, its fallback
     * is used instead. The rewrite starts only after the panel exists, so the callbacks have
     * widgets to update.
     */
    public static void openInKeyboard(InputMethodService service) {
        if (service == null) return;
        captureInputText(service);
        activeMode = "spelling";
        KeyboardThemeResolver resolver;
        try {
            resolver = KeyboardThemeResolver.from(service);
        } catch (Throwable t) {
            resolver = KeyboardThemeResolver.fallback(service);
        }
        View panel = buildPanel(service, resolver);
        try {
            // getDeclaredMethod only searches the service's own runtime class, not its
            // superclasses. If showPanel(View) is not declared there, or invoking it throws, the
            // toast is shown instead of the panel.
            Method show = service.getClass().getDeclaredMethod("showPanel", View.class);
            show.setAccessible(true);
            show.invoke(service, panel);
        } catch (Throwable ignored) {
            Toast.makeText(service, "AI Rewrite siap", Toast.LENGTH_SHORT).show();
        }
        // With nothing captured, no request is sent and the panel keeps its hint text.
        if (!capturedSource.isEmpty()) {
            runRewrite(service, resolver, activeMode);
        }
    }

    /**
     * Clears every piece of captured and result state first, so a failed or empty capture never
     * reuses text from the previous open. Any exception leaves that cleared state in place.
     */
    private static void captureInputText(InputMethodService service) {
        capturedSource = "";
        capturedSelection = false;
        capturedBeforeLen = 0;
        latestPreview = "";
        try {
            InputConnection ic = service.getCurrentInputConnection();
            if (ic == null) return;
            // Flag 0 asks for plain text without styling spans. A non-empty selection wins over
            // the text before the cursor.
            CharSequence sel = ic.getSelectedText(0);
            if (sel != null && sel.length() > 0) {
                capturedSource = sel.toString();
                capturedSelection = true;
                capturedBeforeLen = capturedSource.length();
                return;
            }
            // Only the last 500 characters before the cursor are taken. If the cursor sits after
            // "halo dunia", the capture is those 10 characters and capturedBeforeLen is 10.
            CharSequence before = ic.getTextBeforeCursor(500, 0);
            if (before != null && before.length() > 0) {
                capturedSource = before.toString();
                capturedSelection = false;
                capturedBeforeLen = capturedSource.length();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Besides returning the view tree, this assigns tvSourceBadge, tvOriginalInfo, tvPreview and
     * every chipViews slot. Later callbacks write to whatever panel was built last.
     */
    private static View buildPanel(InputMethodService service, KeyboardThemeResolver resolver) {
        LinearLayout panel = new LinearLayout(service);
        panel.setOrientation(LinearLayout.VERTICAL);
        
        int panelHeightPx = dp(service, 286);
        try {
            android.util.DisplayMetrics dm = service.getResources().getDisplayMetrics();
            // Height is 37% of the screen, clamped to 265..340 dp. On a 2400 px tall screen at
            // density 3, 888 px falls between 795 and 1020 and is kept. If reading display metrics
            // throws, the height stays at 286 dp.
            panelHeightPx = Math.max(dp(service, 265), Math.min(dp(service, 340), (int) (dm.heightPixels * 0.37f)));
        } catch (Throwable ignored) {}
        
        panel.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, panelHeightPx));
        
        // Custom background or transparent keys: let the keyboard background show through
        if (!resolver.hasCustomBg && !resolver.isTransparentKeys) {
            panel.setBackgroundColor(resolver.panelBgColor);
        } else {
            panel.setBackgroundColor(Color.TRANSPARENT);
        }
        panel.setPadding(dp(service, 10), dp(service, 6), dp(service, 10), dp(service, 8));

        // Header row
        LinearLayout header = new LinearLayout(service);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams headerP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(service, 34));
        header.setLayoutParams(headerP);

        ImageView backBtn = new ImageView(service);
        backBtn.setImageDrawable(new FeatureIconDrawable("hide", resolver.keyTextColor));
        backBtn.setRotation(90f);
        backBtn.setPadding(dp(service, 4), dp(service, 4), dp(service, 4), dp(service, 4));
        LinearLayout.LayoutParams backP = new LinearLayout.LayoutParams(dp(service, 30), dp(service, 30));
        backBtn.setLayoutParams(backP);
        backBtn.setOnClickListener(new CloseClick(service));
        header.addView(backBtn);

        TextView title = new TextView(service);
        title.setText("\u2728 AI Rewrite & Tone");
        title.setTextColor(resolver.keyTextColor);
        title.setTextSize(13.5f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(dp(service, 6), 0, 0, 0);
        LinearLayout.LayoutParams titleP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        title.setLayoutParams(titleP);
        header.addView(title);

        tvSourceBadge = new TextView(service);
        // Shows the provider name in upper case when a custom API key is set, otherwise "Offline
        // Smart". Rewrite callbacks overwrite it with the label of the source that answered.
        tvSourceBadge.setText(AiRewriteProvider.hasCustomApiKey(service) ? AiRewriteProvider.getProvider(service).toUpperCase() : "Offline Smart");
        tvSourceBadge.setTextColor(resolver.accentTextColor);
        tvSourceBadge.setTextSize(10.5f);
        tvSourceBadge.setTypeface(Typeface.DEFAULT_BOLD);
        tvSourceBadge.setPadding(dp(service, 8), dp(service, 3), dp(service, 8), dp(service, 3));
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(resolver.accentColor);
        badgeBg.setCornerRadius(dp(service, 12));
        tvSourceBadge.setBackground(badgeBg);
        header.addView(tvSourceBadge);

        ImageView settingsBtn = new ImageView(service);
        settingsBtn.setImageDrawable(new FeatureIconDrawable("settings", resolver.specialTextColor));
        settingsBtn.setPadding(dp(service, 5), dp(service, 5), dp(service, 5), dp(service, 5));
        LinearLayout.LayoutParams settingsP = new LinearLayout.LayoutParams(dp(service, 30), dp(service, 30));
        settingsP.setMargins(dp(service, 4), 0, 0, 0);
        settingsBtn.setLayoutParams(settingsP);
        settingsBtn.setOnClickListener(new OpenAiSettingsClick(service));
        header.addView(settingsBtn);

        panel.addView(header);

        // Horizontal chip scroll
        HorizontalScrollView chipScroll = new HorizontalScrollView(service);
        chipScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams chipScrollP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chipScrollP.setMargins(0, dp(service, 4), 0, dp(service, 6));
        chipScroll.setLayoutParams(chipScrollP);

        LinearLayout chipRow = new LinearLayout(service);
        chipRow.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < CHIP_MODES.length; i++) {
            TextView chip = new TextView(service);
            chip.setText(CHIP_LABELS[i]);
            chip.setTextSize(12.0f);
            chip.setTypeface(Typeface.DEFAULT_BOLD);
            chip.setPadding(dp(service, 11), dp(service, 6), dp(service, 11), dp(service, 6));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.setMargins(0, 0, dp(service, 6), 0);
            chip.setLayoutParams(cp);
            // Each chip gets its own listener that holds that chip's mode, so a tap reruns the
            // rewrite in that mode.
            chip.setOnClickListener(new ModeChipClick(service, resolver, CHIP_MODES[i]));
            chipViews[i] = chip;
            chipRow.addView(chip);
        }
        chipScroll.addView(chipRow);
        panel.addView(chipScroll);
        // Must run after the loop, because styling reads chipViews and skips empty slots.
        refreshChipStyles(service, resolver);

        // Preview scroll area
        ScrollView previewScroll = new ScrollView(service);
        LinearLayout.LayoutParams prevParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        prevParams.setMargins(0, 0, 0, dp(service, 6));
        previewScroll.setLayoutParams(prevParams);

        LinearLayout previewCard = new LinearLayout(service);
        previewCard.setOrientation(LinearLayout.VERTICAL);
        previewCard.setPadding(dp(service, 12), dp(service, 10), dp(service, 12), dp(service, 10));
        
        // Liquid glass is drawn only when the panel has its own solid background. Both branches
        // use the key radius, but never less than 12 dp.
        if (resolver.liquidGlassEnabled && !resolver.hasCustomBg && !resolver.isTransparentKeys) {
            Drawable liquidBg = ExpressiveStyleTokens.createLiquidGlassDrawable(
                    resolver.cardBgColor,
                    resolver.liquidHighlightPct,
                    resolver.liquidRimPct,
                    resolver.liquidRainbowPct,
                    dp(service, Math.max(12, (int) resolver.keyRadiusDp))
            );
            previewCard.setBackground(liquidBg);
        } else {
            GradientDrawable previewBg = new GradientDrawable();
            previewBg.setColor(resolver.cardBgColor);
            previewBg.setCornerRadius(dp(service, Math.max(12, (int) resolver.keyRadiusDp)));
            previewBg.setStroke(dp(service, 1), resolver.outlineColor);
            previewCard.setBackground(previewBg);
        }

        tvOriginalInfo = new TextView(service);
        tvOriginalInfo.setTextSize(11.0f);
        tvOriginalInfo.setTextColor(resolver.dimmedTextColor);
        tvOriginalInfo.setMaxLines(1);
        if (capturedSource.isEmpty()) {
            tvOriginalInfo.setText("Belum ada teks di kolom input");
        } else {
            final String srcLabel = capturedSelection ? "Teks diblok: " : "Teks input: ";
            // Long sources are cut to their first 44 characters plus an ellipsis, so a
            // 60-character text shows 44 of them followed by "…".
            final String srcShort = (capturedSource.length() > 44)
                    ? capturedSource.substring(0, 44) + "\u2026"
                    : capturedSource;
            tvOriginalInfo.setText(srcLabel + "\"" + srcShort + "\"");
        }
        previewCard.addView(tvOriginalInfo);

        tvPreview = new TextView(service);
        tvPreview.setTextSize(14.0f);
        tvPreview.setTextColor(resolver.keyTextColor);
        tvPreview.setPadding(0, dp(service, 4), 0, 0);
        if (capturedSource.isEmpty()) {
            tvPreview.setText("Ketik atau blok kalimat di kolom chat/catatan terlebih dahulu, lalu ketuk ikon \u2728 AI Rewrite.");
        } else {
            // The source is shown as a placeholder until a rewrite result replaces it.
            tvPreview.setText(capturedSource);
        }
        previewCard.addView(tvPreview);
        previewScroll.addView(previewCard);
        panel.addView(previewScroll);

        // Action row
        LinearLayout actionRow = new LinearLayout(service);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams actionRowP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(service, 40));
        actionRow.setLayoutParams(actionRowP);

        // [Ganti Teks] Ganti teks asli di input behind panel
        TextView btnReplace = new TextView(service);
        btnReplace.setText("\u2713 Ganti Teks");
        btnReplace.setGravity(Gravity.CENTER);
        btnReplace.setTextSize(13.0f);
        btnReplace.setTypeface(Typeface.DEFAULT_BOLD);
        btnReplace.setTextColor(resolver.accentTextColor);
        GradientDrawable accentBg = new GradientDrawable();
        accentBg.setColor(resolver.activeKeyBgColor);
        accentBg.setCornerRadius(dp(service, 20));
        btnReplace.setBackground(accentBg);
        // The close button has a fixed 40 dp width. The remaining width is split 1.4 to 0.7, which
        // gives Replace two thirds and Copy one third.
        LinearLayout.LayoutParams replaceP = new LinearLayout.LayoutParams(0, dp(service, 36), 1.4f);
        replaceP.setMargins(0, 0, dp(service, 6), 0);
        btnReplace.setLayoutParams(replaceP);
        btnReplace.setOnClickListener(new ReplaceTextClick(service));
        actionRow.addView(btnReplace);

        // [Salin]
        TextView btnCopy = new TextView(service);
        btnCopy.setText("Salin");
        btnCopy.setGravity(Gravity.CENTER);
        btnCopy.setTextSize(12.5f);
        btnCopy.setTypeface(Typeface.DEFAULT_BOLD);
        btnCopy.setTextColor(resolver.keyTextColor);
        GradientDrawable copyBg = new GradientDrawable();
        copyBg.setColor(resolver.normalKeyBgColor);
        copyBg.setCornerRadius(dp(service, 20));
        btnCopy.setBackground(copyBg);
        LinearLayout.LayoutParams copyP = new LinearLayout.LayoutParams(0, dp(service, 36), 0.7f);
        copyP.setMargins(0, 0, dp(service, 6), 0);
        btnCopy.setLayoutParams(copyP);
        btnCopy.setOnClickListener(new CopyPreviewClick(service));
        actionRow.addView(btnCopy);

        // [Tutup]
        TextView btnClose = new TextView(service);
        btnClose.setText("\u2715");
        btnClose.setGravity(Gravity.CENTER);
        btnClose.setTextSize(14.0f);
        btnClose.setTypeface(Typeface.DEFAULT_BOLD);
        btnClose.setTextColor(resolver.specialTextColor);
        // Copies the copy button's drawable through its constant state and calls mutate. The close
        // button then owns a separate background, so changing one button's drawable leaves the
        // other unchanged.
        btnClose.setBackground(copyBg.getConstantState().newDrawable().mutate());
        btnClose.setLayoutParams(new LinearLayout.LayoutParams(dp(service, 40), dp(service, 36)));
        btnClose.setOnClickListener(new CloseClick(service));
        actionRow.addView(btnClose);

        panel.addView(actionRow);
        return panel;
    }

    /**
     * Builds a fresh drawable for each chip on every call. The chip matching activeMode gets the
     * active fill and accent text; the others get the card fill, a 1 dp outline and key text
     * color.
     */
    private static void refreshChipStyles(Context context, KeyboardThemeResolver resolver) {
        int rPx = dp(context, 18);
        for (int i = 0; i < chipViews.length; i++) {
            TextView chip = chipViews[i];
            if (chip == null) continue;
            boolean active = CHIP_MODES[i].equals(activeMode);
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(rPx);
            if (active) {
                gd.setColor(resolver.activeKeyBgColor);
                chip.setTextColor(resolver.accentTextColor);
            } else {
                gd.setColor(resolver.cardBgColor);
                gd.setStroke(dp(context, 1), resolver.outlineColor);
                chip.setTextColor(resolver.keyTextColor);
            }
            chip.setBackground(gd);
        }
    }

    /**
     * Sets activeMode before sending the request, so callbacks from earlier requests can recognise
     * that they are stale. The "processing" text appears only when a custom key is set, because
     * otherwise the preview keeps its current text until the offline result arrives.
     */
    private static void runRewrite(InputMethodService service, KeyboardThemeResolver resolver, final String mode) {
        if (capturedSource.isEmpty()) return;
        activeMode = mode;
        refreshChipStyles(service, resolver);
        if (tvPreview != null && AiRewriteProvider.hasCustomApiKey(service)) {
            tvPreview.setText("Memproses dengan AI...");
        }
        AiRewriteProvider.rewriteAsync(service, capturedSource, mode, new AiRewriteProvider.RewriteCallback() {
            public void onResult(String result, boolean usedOnline, String sourceLabel) {
                // Drops results for a mode that is no longer active. If the user taps Formal and
                // then Persingkat, a late Formal result is ignored. Two requests for the same mode
                // are both accepted, in whatever order they arrive.
                if (!mode.equals(activeMode)) return;
                latestPreview = (result == null) ? "" : result;
                if (tvPreview != null) {
                    // A null or empty result leaves latestPreview empty while the preview shows
                    // the source again, so Replace will close without editing.
                    tvPreview.setText(latestPreview.isEmpty() ? capturedSource : latestPreview);
                }
                if (tvSourceBadge != null) {
                    tvSourceBadge.setText(sourceLabel);
                }
            }
            public void onError(String reason) {
                if (!mode.equals(activeMode)) return;
                // On error, the text is rewritten locally in the same mode and the badge reports
                // the fallback.
                String fallback = SmartTextRewriteEngine.rewrite(capturedSource, mode);
                latestPreview = fallback;
                if (tvPreview != null) tvPreview.setText(fallback);
                if (tvSourceBadge != null) tvSourceBadge.setText("Offline Fallback");
            }
        });
    }

    private static class ModeChipClick implements View.OnClickListener {
        final InputMethodService service;
        final KeyboardThemeResolver resolver;
        final String mode;
        ModeChipClick(InputMethodService service, KeyboardThemeResolver resolver, String mode) {
            this.service = service;
            this.resolver = resolver;
            this.mode = mode;
        }
        public void onClick(View v) {
            runRewrite(service, resolver, mode);
        }
    }

    /**
     * Writes only latestPreview back into the field. If there is no result or no captured source,
     * it just closes the panel.
     */
    private static class ReplaceTextClick implements View.OnClickListener {
        final InputMethodService service;
        ReplaceTextClick(InputMethodService service) {
            this.service = service;
        }
        public void onClick(View v) {
            String finalResult = (latestPreview != null && !latestPreview.isEmpty()) ? latestPreview : "";
            if (finalResult.isEmpty() || capturedSource.isEmpty()) {
                closePanel(service);
                return;
            }
            try {
                InputConnection ic = service.getCurrentInputConnection();
                if (ic != null) {
                    // The batch groups the delete and the commit, so the editor treats them as a
                    // single change.
                    ic.beginBatchEdit();
                    if (capturedSelection) {
                        // commitText replaces whatever is selected at this moment, and
                        // newCursorPosition 1 leaves the cursor after the inserted text.
                        ic.commitText(finalResult, 1);
                    } else {
                        if (capturedBeforeLen > 0) {
                            // Deletes exactly capturedBeforeLen characters before the cursor, then
                            // inserts the result where they were.
                            ic.deleteSurroundingText(capturedBeforeLen, 0);
                            ic.commitText(finalResult, 1);
                        }
                    }
                    ic.endBatchEdit();
                    Toast.makeText(service, "Teks berhasil diganti!", Toast.LENGTH_SHORT).show();
                }
            } catch (Throwable ignored) {}
            // Reached on every path, including when an exception was swallowed, so the panel
            // always closes after a tap.
            closePanel(service);
        }
    }

    private static class CopyPreviewClick implements View.OnClickListener {
        final InputMethodService service;
        CopyPreviewClick(InputMethodService service) {
            this.service = service;
        }
        public void onClick(View v) {
            // Prefers the latest result and falls back to the captured source. When both are empty
            // the tap does nothing.
            String toCopy = (latestPreview != null && !latestPreview.isEmpty()) ? latestPreview : capturedSource;
            if (toCopy == null || toCopy.isEmpty()) return;
            try {
                ClipboardManager cm = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    ClipData clip = ClipData.newPlainText("ZBoard AI Rewrite", toCopy);
                    cm.setPrimaryClip(clip);
                    Toast.makeText(service, "Hasil disalin ke clipboard", Toast.LENGTH_SHORT).show();
                }
            } catch (Throwable ignored) {}
        }
    }

    private static class CloseClick implements View.OnClickListener {
        final InputMethodService service;
        CloseClick(InputMethodService service) {
            this.service = service;
        }
        public void onClick(View v) {
            closePanel(service);
        }
    }

    /**
     * First tries showPanel(null) on the service's own class. If that fails it tries hidePanel(),
     * and if both fail the panel is simply left as it is. Package-private so other classes can
     * call it.
     */
    static void closePanel(InputMethodService service) {
        try {
            Method show = service.getClass().getDeclaredMethod("showPanel", View.class);
            show.setAccessible(true);
            show.invoke(service, (View) null);
        } catch (Throwable ignored) {
            try {
                Method hide = service.getClass().getDeclaredMethod("hidePanel");
                hide.setAccessible(true);
                hide.invoke(service);
            } catch (Throwable ignored2) {}
        }
    }

    private static class OpenAiSettingsClick implements View.OnClickListener {
        final InputMethodService service;
        OpenAiSettingsClick(InputMethodService service) {
            this.service = service;
        }
        public void onClick(View v) {
            try {
                // The settings activity is looked up by name, and any failure, including a missing
                // class, is ignored.
                Class<?> settings = Class.forName("com.example.materialkeyboard.SettingsActivity");
                Intent intent = new Intent(service, settings);
                // NEW_TASK is required because the activity is started from a service context, not
                // from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The route extra asks the settings screen to open its AI assistant section.
                intent.putExtra("zboard_route", "ai_assistant");
                service.startActivity(intent);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Converts dp to pixels and rounds half up. 10 dp at density 2.75 gives 27.5 + 0.5, which
     * truncates to 28.
     */
    private static int dp(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
