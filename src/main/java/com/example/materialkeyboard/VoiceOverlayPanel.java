package com.example.materialkeyboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

/**
 * Panel suara di dalam keyboard: mikrofon, bahasa, status dan transkrip dari InAppVoiceEngine.
 * Teks akhir di-commit oleh engine ke kolom input; panel hanya menampilkan hasilnya.
 * Ikon gir membuka pengaturan engine (sistem / Whisper API).
 */
public class VoiceOverlayPanel {

    private static boolean open = false;
    private static String lastTranscript = "";

    // ---- widget ----
    private static TextView tvStatus = null;
    private static TextView tvTranscript = null;
    private static TextView btnMic = null;
    private static View levelBar = null;
    private static LinearLayout langRow = null;
    private static LinearLayout settingsBox = null;
    private static KeyboardThemeResolver theme = null;

    private static final PanelListener listener = new PanelListener();

    public static void openInKeyboard(InputMethodService service) {
        if (service == null) return;
        KeyboardThemeResolver resolver;
        try {
            resolver = KeyboardThemeResolver.from(service);
        } catch (Throwable t) {
            resolver = KeyboardThemeResolver.fallback(service);
        }
        theme = resolver;
        lastTranscript = "";
        View panel = buildPanel(service, resolver);
        try {
            Method show = service.getClass().getDeclaredMethod("showPanel", View.class);
            show.setAccessible(true);
            show.invoke(service, panel);
        } catch (Throwable ignored) {
            Toast.makeText(service, "Input suara siap", Toast.LENGTH_SHORT).show();
        }
        open = true;
        InAppVoiceEngine.setListener(listener);
        // Membuka panel langsung mulai mendengarkan.
        if (!InAppVoiceEngine.isListening()) InAppVoiceEngine.startListening(service);
    }

    /**
     * Dipanggil saat keyboard tampil untuk kolom baru. Panel yang masih terbuka kembali menerima
     * callback engine, dan perekaman yang menunggu izin mikrofon dilanjutkan.
     */
    public static void onWindowShown(InputMethodService service) {
        if (!open || service == null) return;
        InAppVoiceEngine.setListener(listener);
        InAppVoiceEngine.onPermissionGrantedResume(service);
        updateMicButton(InAppVoiceEngine.isListening(), InAppVoiceEngine.isProcessing());
    }

    private static View buildPanel(final InputMethodService service, KeyboardThemeResolver r) {
        LinearLayout panel = new LinearLayout(service);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(service, 286)));
        if (!r.hasCustomBg && !r.isTransparentKeys) {
            panel.setBackgroundColor(r.panelBgColor);
        } else {
            panel.setBackgroundColor(Color.TRANSPARENT);
        }
        panel.setPadding(dp(service, 10), dp(service, 6), dp(service, 10), dp(service, 8));

        // Header
        LinearLayout header = new LinearLayout(service);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(service, 34)));

        ImageView backBtn = new ImageView(service);
        backBtn.setImageDrawable(new FeatureIconDrawable("hide", r.keyTextColor));
        backBtn.setRotation(90f);
        backBtn.setPadding(dp(service, 4), dp(service, 4), dp(service, 4), dp(service, 4));
        backBtn.setLayoutParams(new LinearLayout.LayoutParams(dp(service, 30), dp(service, 30)));
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { close(service); }
        });
        header.addView(backBtn);

        TextView title = new TextView(service);
        title.setText("\uD83C\uDF99 Input Suara");
        title.setTextColor(r.keyTextColor);
        title.setTextSize(13.5f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(dp(service, 6), 0, 0, 0);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(title);

        ImageView gear = new ImageView(service);
        gear.setImageDrawable(new FeatureIconDrawable("settings", r.specialTextColor));
        gear.setPadding(dp(service, 5), dp(service, 5), dp(service, 5), dp(service, 5));
        gear.setLayoutParams(new LinearLayout.LayoutParams(dp(service, 30), dp(service, 30)));
        gear.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openSettings(service); }
        });
        header.addView(gear);
        panel.addView(header);

        // Bahasa
        HorizontalScrollView langScroll = new HorizontalScrollView(service);
        langScroll.setHorizontalScrollBarEnabled(false);
        langRow = new LinearLayout(service);
        langRow.setOrientation(LinearLayout.HORIZONTAL);
        for (final InAppVoiceEngine.VoiceLang lang : InAppVoiceEngine.ALL_LANGUAGES) {
            TextView chip = new TextView(service);
            chip.setText(lang.displayLabel());
            chip.setTag(lang.code);
            chip.setTextSize(12f);
            chip.setPadding(dp(service, 10), dp(service, 5), dp(service, 10), dp(service, 5));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.setMargins(0, 0, dp(service, 6), 0);
            chip.setLayoutParams(cp);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    InAppVoiceEngine.setSelectedLang(service, lang.code);
                    refreshLangChips(service);
                }
            });
            langRow.addView(chip);
        }
        langScroll.addView(langRow);
        LinearLayout.LayoutParams lsp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lsp.setMargins(0, dp(service, 4), 0, dp(service, 6));
        langScroll.setLayoutParams(lsp);
        panel.addView(langScroll);
        refreshLangChips(service);

        // Pengaturan engine (gir)
        settingsBox = buildSettings(service, r);
        settingsBox.setVisibility(View.GONE);
        panel.addView(settingsBox);

        // Status + level + transkrip
        LinearLayout card = new LinearLayout(service);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(service, 12), dp(service, 10), dp(service, 12), dp(service, 10));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(r.cardBgColor);
        cardBg.setCornerRadius(dp(service, Math.max(12, (int) r.keyRadiusDp)));
        cardBg.setStroke(dp(service, 1), r.outlineColor);
        card.setBackground(cardBg);
        card.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        tvStatus = new TextView(service);
        tvStatus.setTextSize(11f);
        tvStatus.setTextColor(r.dimmedTextColor);
        tvStatus.setText("Siap mendengarkan");
        card.addView(tvStatus);

        levelBar = new View(service);
        levelBar.setBackgroundColor(r.accentColor);
        LinearLayout.LayoutParams lvp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(service, 3));
        lvp.setMargins(0, dp(service, 4), 0, dp(service, 4));
        levelBar.setLayoutParams(lvp);
        levelBar.setPivotX(0f);
        levelBar.setScaleX(0f);
        card.addView(levelBar);

        tvTranscript = new TextView(service);
        tvTranscript.setTextSize(14f);
        tvTranscript.setTextColor(r.keyTextColor);
        tvTranscript.setText("Bicara sekarang...");
        card.addView(tvTranscript);
        panel.addView(card);

        // Tombol
        LinearLayout actions = new LinearLayout(service);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(service, 40));
        ap.setMargins(0, dp(service, 6), 0, 0);
        actions.setLayoutParams(ap);

        btnMic = makeButton(service, "\uD83C\uDF99 Mulai", r.accentTextColor, r.activeKeyBgColor);
        btnMic.setLayoutParams(new LinearLayout.LayoutParams(0, dp(service, 36), 1.4f));
        btnMic.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { InAppVoiceEngine.toggleListening(service); }
        });
        actions.addView(btnMic);

        TextView btnSpeak = makeButton(service, "\uD83D\uDD0A", r.keyTextColor, r.normalKeyBgColor);
        LinearLayout.LayoutParams spp = new LinearLayout.LayoutParams(dp(service, 48), dp(service, 36));
        spp.setMargins(dp(service, 6), 0, 0, 0);
        btnSpeak.setLayoutParams(spp);
        btnSpeak.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                InAppVoiceEngine.speakText(service, lastTranscript, InAppVoiceEngine.getSelectedLang(service));
            }
        });
        actions.addView(btnSpeak);

        TextView btnCancel = makeButton(service, "\u2715", r.specialTextColor, r.normalKeyBgColor);
        LinearLayout.LayoutParams cnp = new LinearLayout.LayoutParams(dp(service, 48), dp(service, 36));
        cnp.setMargins(dp(service, 6), 0, 0, 0);
        btnCancel.setLayoutParams(cnp);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                InAppVoiceEngine.cancelAll();
                InAppVoiceEngine.stopTts();
                updateMicButton(false, false);
                if (tvStatus != null) tvStatus.setText("Dibatalkan");
            }
        });
        actions.addView(btnCancel);
        panel.addView(actions);
        return panel;
    }

    private static LinearLayout buildSettings(final InputMethodService service, KeyboardThemeResolver r) {
        LinearLayout box = new LinearLayout(service);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(service, 10), dp(service, 10), dp(service, 10), dp(service, 10));
        box.setBackgroundColor(0xFF000000 | r.cardBgColor);   // opaque: the card sits over the app

        LinearLayout modes = new LinearLayout(service);
        modes.setOrientation(LinearLayout.HORIZONTAL);
        final TextView sys = makeButton(service, "Sistem", r.keyTextColor, r.normalKeyBgColor);
        final TextView whisper = makeButton(service, "Whisper API", r.keyTextColor, r.normalKeyBgColor);
        sys.setLayoutParams(new LinearLayout.LayoutParams(0, dp(service, 32), 1f));
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(0, dp(service, 32), 1f);
        wp.setMargins(dp(service, 6), 0, 0, 0);
        whisper.setLayoutParams(wp);
        modes.addView(sys);
        modes.addView(whisper);
        box.addView(modes);
        markMode(service, sys, whisper);
        sys.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { InAppVoiceEngine.setEngineMode(service, 0); markMode(service, sys, whisper); }
        });
        whisper.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { InAppVoiceEngine.setEngineMode(service, 2); markMode(service, sys, whisper); }
        });

        final EditText url = makeField(service, r, "URL Whisper", InAppVoiceEngine.getWhisperUrl(service));
        final EditText key = makeField(service, r, "API Key", InAppVoiceEngine.getWhisperKey(service));
        key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText model = makeField(service, r, "Model", InAppVoiceEngine.getWhisperModel(service));
        box.addView(url);
        box.addView(key);
        box.addView(model);

        TextView save = makeButton(service, "\u2713 Simpan", r.accentTextColor, r.activeKeyBgColor);
        save.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(service, 32)));
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                InAppVoiceEngine.saveWhisperConfig(service, url.getText().toString(),
                        key.getText().toString(), model.getText().toString());
                Toast.makeText(service, "Pengaturan Whisper disimpan", Toast.LENGTH_SHORT).show();
                FloatingDialogHelper.dismissDialog(service);
            }
        });
        box.addView(save);
        // Keyboard ini sendiri mengetik ke kolom pengaturan.
        InternalInputRouter.attachAll(box);
        return box;
    }

    /**
     * Pengaturan engine sebagai kartu di atas tombol (FloatingDialogHelper), seperti kartu lain yang
     * punya kolom: panel suara menutup agar tombol terlihat, dan InternalInputRouter mengetik ke kolomnya.
     */
    private static void openSettings(InputMethodService service) {
        close(service);
        settingsBox.setVisibility(View.VISIBLE);
        FloatingDialogHelper.showDialog(service, "voice", settingsBox, null);
    }

    private static void markMode(Context ctx, TextView sys, TextView whisper) {
        boolean w = InAppVoiceEngine.getEngineMode(ctx) == 2;
        styleChip(ctx, sys, !w);
        styleChip(ctx, whisper, w);
    }

    private static void refreshLangChips(Context ctx) {
        if (langRow == null) return;
        String sel = InAppVoiceEngine.getSelectedLang(ctx);
        for (int i = 0; i < langRow.getChildCount(); i++) {
            View c = langRow.getChildAt(i);
            if (c instanceof TextView) styleChip(ctx, (TextView) c, sel.equalsIgnoreCase(String.valueOf(c.getTag())));
        }
    }

    private static void styleChip(Context ctx, TextView chip, boolean active) {
        KeyboardThemeResolver r = theme;
        if (r == null) return;
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(dp(ctx, 18));
        if (active) {
            gd.setColor(r.activeKeyBgColor);
            chip.setTextColor(r.accentTextColor);
        } else {
            gd.setColor(r.cardBgColor);
            gd.setStroke(dp(ctx, 1), r.outlineColor);
            chip.setTextColor(r.keyTextColor);
        }
        chip.setBackground(gd);
    }

    private static void updateMicButton(boolean listening, boolean processing) {
        if (btnMic == null) return;
        btnMic.setText(listening ? "\u25A0 Berhenti" : processing ? "\u23F3 Memproses" : "\uD83C\uDF99 Mulai");
    }

    private static void close(InputMethodService service) {
        open = false;
        InAppVoiceEngine.cancelAll();
        InAppVoiceEngine.stopTts();
        InAppVoiceEngine.setListener(null);
        AiRewritePanel.closePanel(service);
    }

    /** Callback engine; semuanya datang di thread utama. */
    private static class PanelListener implements InAppVoiceEngine.Listener {
        @Override public void onStateChanged(boolean isListening, boolean isProcessing, String statusMessage) {
            if (tvStatus != null && statusMessage != null) tvStatus.setText(statusMessage);
            updateMicButton(isListening, isProcessing);
        }
        @Override public void onPartialTranscript(String text, String detectedLangCode) {
            if (tvTranscript != null && text != null) tvTranscript.setText(text);
        }
        @Override public void onFinalTranscript(String text, String detectedLangCode) {
            lastTranscript = text == null ? "" : text;
            if (tvTranscript != null) tvTranscript.setText(lastTranscript);
            if (tvStatus != null) tvStatus.setText("Terkirim (" + InAppVoiceEngine.findLanguage(detectedLangCode).name + ")");
        }
        @Override public void onAudioLevel(float level) {
            if (levelBar != null) levelBar.setScaleX(Math.max(0f, Math.min(1f, level)));
        }
        @Override public void onError(String errorMessage, boolean isConfigError) {
            if (tvStatus != null) tvStatus.setText(errorMessage);
            updateMicButton(false, false);
            // Kesalahan konfigurasi membuka pengaturan engine.
            if (isConfigError && settingsBox != null) openSettings((InputMethodService) settingsBox.getContext());
        }
        @Override public void onTtsStateChanged(boolean isSpeaking) {
            if (tvStatus != null && isSpeaking) tvStatus.setText("Membacakan...");
        }
    }

    private static TextView makeButton(Context ctx, String text, int fg, int bg) {
        TextView b = new TextView(ctx);
        b.setText(text);
        b.setGravity(Gravity.CENTER);
        b.setTextSize(12.5f);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(fg);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(bg);
        gd.setCornerRadius(dp(ctx, 20));
        b.setBackground(gd);
        return b;
    }

    private static EditText makeField(Context ctx, KeyboardThemeResolver r, String hint, String value) {
        EditText et = new EditText(ctx);
        et.setHint(hint);
        et.setText(value);
        et.setSingleLine(true);
        et.setTextSize(12f);
        et.setTextColor(r.keyTextColor);
        et.setHintTextColor(r.dimmedTextColor);
        return et;
    }

    private static int dp(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
