/*
 * Builds a settings section in code and appends it to a given root layout. The section holds a
 * title and a rounded card, and the card holds an enable switch, a status line, upload/test/reset
 * buttons, pitch/speed/volume sliders and a studio button. All state is read and written through
 * CustomKeycapSfxManager. Each slider change rereads the other saved values and saves them
 * together with the one that changed. The upload and studio buttons open VoiceInputActivity, and a
 * "dialog_type" extra selects the screen. The section is attached to root only after the card is
 * complete.
 */
package com.example.materialkeyboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class CustomSfxAndKeycapsBuilder {

    /**
     * The accent color is shared by the section title, the slider value labels and the slider
     * tracks.
     */
    private static final int COLOR_CARD = Color.parseColor("#25232A");
    private static final int COLOR_TEXT = Color.parseColor("#E6E1E5");
    private static final int COLOR_ACCENT = Color.parseColor("#80E3A8");

    // Callback for slider value changes
    private interface FloatCb {
        /**
         * Receives the slider's raw integer position and the label beside it; each implementation
         * converts the raw position to its own unit, updates the label and saves the result.
         */
        void onChange(int rawVp, TextView tvVal);
    }

    /**
     * Converts dp to pixels and rounds to the nearest whole pixel by adding 0.5 before truncating;
     * for example 10 dp at density 1.75 is 17.5 + 0.5, which becomes 18.
     */
    private static int dp(Context c, int dp) {
        return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static String profileStatus(Activity activity) {
        boolean hasCustomAll = CustomKeycapSfxManager.hasCustomForSlot(activity, "all");
        int customSlots = CustomKeycapSfxManager.countCustomSlots(activity);
        // If no custom slots exist yet, show hint instead
        if (!hasCustomAll && customSlots <= 0) {
            return "Status: Belum ada SFX kustom (Masih memakai suara default). Batas durasi SFX wajar maks 1.500 ms (1,5 detik).";
        }
        // The summary line looks like "Status: SFX Kustom AKTIF • 2 slot (Crop 0-800 ms)".
        return "Status: " + (CustomKeycapSfxManager.isEnabled(activity) ? "SFX Kustom AKTIF" : "SFX Tersimpan (Switch Nonaktif)") +
                " • " + customSlots + " slot (Crop " + 
                CustomKeycapSfxManager.getStartMs(activity) + "-" + CustomKeycapSfxManager.getEndMs(activity) + " ms)";
    }

    public static void buildFeedbackExtras(Activity activity, LinearLayout root) {
        // With a missing activity or root nothing is built or added.
        if (activity == null || root == null) return;

        LinearLayout section = new LinearLayout(activity);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 28));

        TextView title = new TextView(activity);
        title.setText("CUSTOM SFX AUDIO KEYCAPS & KUSTOMISASI TOMBOL");
        title.setTextColor(COLOR_ACCENT);
        title.setTextSize(11);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setLetterSpacing(0.08f);
        title.setPadding(0, dp(activity, 8), 0, dp(activity, 8));
        section.addView(title);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD);
        bg.setCornerRadius(dp(activity, 16));
        card.setBackground(bg);
        card.setPadding(dp(activity, 14), dp(activity, 14), dp(activity, 14), dp(activity, 14));

        // Header Switch
        Switch sw = new Switch(activity);
        sw.setText("Aktifkan Suara SFX Kustom Keycaps");
        sw.setTextColor(COLOR_TEXT);
        sw.setTextSize(13.5f);
        
        // The checked state is set before the listener is attached, so restoring the saved flag
        // does not write it back or show the toast.
        sw.setChecked(CustomKeycapSfxManager.isEnabled(activity));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                CustomKeycapSfxManager.setEnabled(activity, checked);
                // The hint toast appears only when the switch is turned on and no custom file
                // exists yet.
                if (checked && !CustomKeycapSfxManager.hasAnyCustomFile(activity)) {
                    Toast.makeText(activity, "SFX Kustom ON — klik 'Upload & Crop SFX HP' untuk memilih suara!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        card.addView(sw);

        // Status/info label showing profile summary
        final TextView tvStatus = new TextView(activity);
        tvStatus.setText(profileStatus(activity));
        // Slots are saved in the studio, another activity: when this window regains focus the line
        // is computed again, so a save shows on return.
        tvStatus.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                if (hasFocus) tvStatus.setText(profileStatus(activity));
            }
        });
        
        CustomKeycapSfxManager.preloadAll(activity);

        tvStatus.setTextColor(Color.parseColor("#CAC4D0"));
        tvStatus.setTextSize(11.5f);
        tvStatus.setPadding(0, dp(activity, 4), 0, dp(activity, 10));
        card.addView(tvStatus);

        // Buttons Row
        LinearLayout rowBtns = new LinearLayout(activity);
        rowBtns.setOrientation(LinearLayout.HORIZONTAL);
        
        // 1. Upload Audio Button
        TextView btnUpload = makeBtn(activity, "🎵 Upload & Crop SFX HP", "#2563EB");
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the studio audio picker
                Intent intent = new Intent(activity, com.example.materialkeyboard.VoiceInputActivity.class);
                // The "dialog_type" extra tells VoiceInputActivity which screen to show; the
                // studio button uses "studio_keycaps".
                intent.putExtra("dialog_type", "studio_pick_audio");
                activity.startActivity(intent);
            }
        });
        // The row is 40 dp tall and its width is split by weights 1.35, 0.65 and 0.8, so upload
        // gets about 1.35 / 2.8, or 48%.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, dp(activity, 40), 1.35f);
        lp1.rightMargin = dp(activity, 6);
        rowBtns.addView(btnUpload, lp1);

        // 2. Preview Test Button
        TextView btnTest = makeBtn(activity, "▶ Tes", "#0F766E");
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the "all" slot with the currently saved settings.
                CustomKeycapSfxManager.preview(activity, "all");
            }
        });
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, dp(activity, 40), 0.65f);
        lp2.rightMargin = dp(activity, 6);
        rowBtns.addView(btnTest, lp2);

        // 3. Reset to Default Button
        TextView btnReset = makeBtn(activity, "↺ Default", "#7F1D1D");
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting and then unchecking the switch fires its listener if it was on, which
                // also saves the disabled flag; the status line is overwritten directly.
                CustomKeycapSfxManager.resetToDefault(activity, "all");
                sw.setChecked(false);
                tvStatus.setText("Status: Kembali ke suara bawaan default.");
                Toast.makeText(activity, "SFX Keycaps dikembalikan ke Default!", Toast.LENGTH_SHORT).show();
            }
        });
        rowBtns.addView(btnReset, new LinearLayout.LayoutParams(0, dp(activity, 40), 0.8f));

        card.addView(rowBtns);

        // Pitch Slider
        float pitch = CustomKeycapSfxManager.getPitch(activity);
        // Pitch maps to raw = round((pitch - 0.5) * 20), so the range 0..30 covers 0.5x to 2.0x in
        // steps of 0.05; for example 1.0x sits at raw 10.
        addSlider(activity, card, "Pitch SFX Keycaps", String.format(java.util.Locale.US, "%.2fx", pitch), 30, 
                Math.round((pitch - 0.5f) * 20f), new FloatCb() {
            @Override
            public void onChange(int raw, TextView tvVal) {
                float np = raw / 20f + 0.5f;
                tvVal.setText(String.format(java.util.Locale.US, "%.2fx", np));
                // saveSettings takes all six values, so the other five are reread from storage to
                // keep them unchanged.
                CustomKeycapSfxManager.saveSettings(activity, np, CustomKeycapSfxManager.getSpeed(activity), CustomKeycapSfxManager.getVolumePct(activity), 
                    CustomKeycapSfxManager.getStartMs(activity), CustomKeycapSfxManager.getEndMs(activity), CustomKeycapSfxManager.isFullCapMode(activity));
            }
        });

        // Speed Slider
        float speed = CustomKeycapSfxManager.getSpeed(activity);
        // Speed uses the same mapping but with a maximum of 40, so the range is 0.5x to 2.5x.
        addSlider(activity, card, "Kecepatan Suara (Speed)", String.format(java.util.Locale.US, "%.2fx", speed), 40, 
                Math.round((speed - 0.5f) * 20f), new FloatCb() {
            @Override
            public void onChange(int raw, TextView tvVal) {
                float ns = raw / 20f + 0.5f;
                tvVal.setText(String.format(java.util.Locale.US, "%.2fx", ns));
                CustomKeycapSfxManager.saveSettings(activity, CustomKeycapSfxManager.getPitch(activity), ns, CustomKeycapSfxManager.getVolumePct(activity), 
                    CustomKeycapSfxManager.getStartMs(activity), CustomKeycapSfxManager.getEndMs(activity), CustomKeycapSfxManager.isFullCapMode(activity));
            }
        });

        // Volume needs no conversion; the raw position is the percentage, from 0 to 100.
        addSlider(activity, card, "Volume SFX Kustom", CustomKeycapSfxManager.getVolumePct(activity) + "%", 100, 
                CustomKeycapSfxManager.getVolumePct(activity), new FloatCb() {
            @Override
            public void onChange(int raw, TextView tvVal) {
                tvVal.setText(raw + "%");
                CustomKeycapSfxManager.saveSettings(activity, CustomKeycapSfxManager.getPitch(activity), CustomKeycapSfxManager.getSpeed(activity), raw, 
                    CustomKeycapSfxManager.getStartMs(activity), CustomKeycapSfxManager.getEndMs(activity), CustomKeycapSfxManager.isFullCapMode(activity));
            }
        });

        // Button opening the keycaps customization studio
        TextView btnKeycapStudio = makeBtn(activity, "🎨 Kustomisasi Keycaps & 6.400+ Efek", "#7C3AED");
        btnKeycapStudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, com.example.materialkeyboard.VoiceInputActivity.class);
                intent.putExtra("dialog_type", "studio_keycaps");
                activity.startActivity(intent);
            }
        });
        // A width of -1 is MATCH_PARENT, so the studio button spans the full width of the card.
        LinearLayout.LayoutParams lpStudio = new LinearLayout.LayoutParams(-1, dp(activity, 42));
        lpStudio.topMargin = dp(activity, 8);
        card.addView(btnKeycapStudio, lpStudio);

        section.addView(card);
        // Nothing becomes visible until this line attaches the finished section to the caller's
        // layout.
        root.addView(section);
    }

    /**
     * Styles a TextView as a rounded, filled button; colorHex must be a format that
     * Color.parseColor accepts, or it throws IllegalArgumentException.
     */
    private static TextView makeBtn(Context c, String text, String colorHex) {
        TextView btn = new TextView(c);
        btn.setText(text);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(12);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(c, 8), dp(c, 4), dp(c, 8), dp(c, 4));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(colorHex));
        bg.setCornerRadius(dp(c, 10));
        btn.setBackground(bg);
        return btn;
    }

    /**
     * Adds a title row, with the title taking the remaining width and the value label on the
     * right, then adds the slider below it. The label first shows defVal, which is not recomputed
     * if cur has to be clamped.
     */
    private static void addSlider(Context ctx, LinearLayout parent, String title, String defVal, int max, int cur, final FloatCb cb) {
        LinearLayout rTop = new LinearLayout(ctx);
        rTop.setOrientation(LinearLayout.HORIZONTAL);
        rTop.setGravity(Gravity.CENTER_VERTICAL);
        rTop.setPadding(0, dp(ctx, 8), 0, dp(ctx, 2));
        
        TextView tvTitle = new TextView(ctx);
        tvTitle.setText(title);
        tvTitle.setTextColor(COLOR_TEXT);
        tvTitle.setTextSize(12.5f);
        rTop.addView(tvTitle, new LinearLayout.LayoutParams(0, -2, 1f));
        
        TextView tvVal = new TextView(ctx);
        tvVal.setText(defVal);
        tvVal.setTextColor(COLOR_ACCENT);
        tvVal.setTextSize(12.5f);
        tvVal.setTypeface(Typeface.DEFAULT_BOLD);
        rTop.addView(tvVal);
        parent.addView(rTop);

        MaterialYouSlider sb = new MaterialYouSlider(ctx);
        sb.setMax(max);
        // Clamps the starting position into [0, max]; a stored pitch of 3.0x gives raw 50, which
        // becomes 30.
        sb.setProgress(Math.max(0, Math.min(max, cur)));
        sb.setAccentColor(COLOR_ACCENT, COLOR_ACCENT);
        // The listener is attached after setProgress, so setting the starting position does not
        // trigger a save.
        sb.setOnChangeListener(new SeekListener(tvVal, cb));
        parent.addView(sb);
    }

    /**
     * Adapts the MaterialYouSlider callback to FloatCb by pairing each change with the value label
     * it should update.
     */
    private static class SeekListener implements MaterialYouSlider.OnChangeListener {
        private final TextView tv;
        private final FloatCb cb;
        SeekListener(TextView tv, FloatCb cb) {
            this.tv = tv;
            this.cb = cb;
        }
        @Override
        public void onProgressChanged(MaterialYouSlider slider, int p, boolean fromUser) {
            // Every change is forwarded whatever fromUser says, so any programmatic progress
            // change after this point also saves settings.
            cb.onChange(p, tv);
        }
    }
}
