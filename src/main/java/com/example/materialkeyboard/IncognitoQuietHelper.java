/*
 * Holds two keyboard behaviours. One is a quiet-hours switch stored in shared preferences that
 * makes getEffectiveVolume return zero from 22:00 to 06:00 on the device clock. The other is an
 * incognito flag that onStartInput reads from each field's IME options and keeps in one static
 * field, so isIncognito reports the field most recently started. createSettingView builds a
 * settings row whose switch reads and writes the same preference that isInQuietHours checks.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;

public class IncognitoQuietHelper {

    private static final String PREF_NAME = "zboard_feature_prefs";
    private static final String KEY_QUIET_HOURS = "key_quiet_hours_enabled";
    /**
     * Set only by onStartInput and overwritten on each call, so it follows the field being edited
     * rather than staying on once seen.
     */
    private static boolean incognitoActive = false;

    public static boolean isQuietHoursEnabled(Context ctx) {
        // Without a context the feature counts as on, matching the default of true used when the
        // key was never written.
        if (ctx == null) return true;
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_QUIET_HOURS, true);
    }

    public static void setQuietHoursEnabled(Context ctx, boolean enabled) {
        if (ctx == null) return;
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following isQuietHoursEnabled already sees the new value.
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_QUIET_HOURS, enabled).apply();
    }

    public static boolean isIncognito() {
        return incognitoActive;
    }

    public static void onStartInput(InputMethodService service, EditorInfo info) {
        // Returning early here leaves the previous incognito flag in place.
        if (service == null || info == null) return;
        
        // Detect the incognito flag set by the input field
        incognitoActive = (info.imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0;
        
        if (incognitoActive) {
            // Show tiny quick pill indicating incognito
            DynamicBarHelper.addQuickActionPill(new DynamicBarHelper.CopiedPill("incognito", "🕶️ Mode Privat", "priv") {
                // The pill's action is empty, so tapping it does nothing; it only marks the mode.
                @Override
                public void execute(InputMethodService s, InputConnection c) {}
            });
            // Redraws the bar so the new pill appears right away.
            DynamicBarHelper.refreshPillsUI(service);
        }
    }

    /**
     * Check if right now is within Quiet Hours (22:00 to 06:00)
     */
    public static boolean isInQuietHours(Context ctx) {
        if (!isQuietHoursEnabled(ctx)) return false;
        
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        
        // The window wraps past midnight, so it is the OR of two ranges: hours 23 and 5 return
        // true, while hours 6 and 21 return false.
        return (hour >= 22 || hour < 6);
    }

    public static int getEffectiveVolume(Context ctx, int defaultVolume) {
        // For example, a default of 80 becomes 0 at 23:00 and stays 80 at 14:00.
        if (isInQuietHours(ctx)) {
            return 0; // Silent tap
        }
        return defaultVolume;
    }

    public static View createSettingView(Context ctx) {
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        
        // 16 dp converted to pixels, which is 32 px on every side at density 2.0. The context must
        // not be null here because its resources are read directly.
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#25201C"));
        bg.setCornerRadius(24 * ctx.getResources().getDisplayMetrics().density);
        layout.setBackground(bg);

        LinearLayout textCol = new LinearLayout(ctx);
        textCol.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 lets the text column take whatever width the switch leaves.
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textCol.setLayoutParams(textLp);

        TextView title = new TextView(ctx);
        title.setText("Mode Hening Malam (Quiet Hours)");
        title.setTextColor(Color.parseColor("#E6DEB9"));
        title.setTextSize(16f);
        
        TextView desc = new TextView(ctx);
        desc.setText("Otomatis heningkan suara ketukan keyboard mekanikal pada malam hari (22:00 - 06:00).");
        desc.setTextColor(Color.parseColor("#B0A696"));
        desc.setTextSize(12f);
        
        textCol.addView(title);
        textCol.addView(desc);
        layout.addView(textCol);

        Switch sw = new Switch(ctx);
        // The switch starts from the stored value, and its listener writes the new value back on
        // every toggle.
        sw.setChecked(isQuietHoursEnabled(ctx));
        sw.setOnCheckedChangeListener(new QuietSwitchListener(ctx));
        layout.addView(sw);

        return layout;
    }

    public static class QuietSwitchListener implements CompoundButton.OnCheckedChangeListener {
        private final Context ctx;
        public QuietSwitchListener(Context c) { ctx = c; }
        @Override
        public void onCheckedChanged(CompoundButton b, boolean c) {
            setQuietHoursEnabled(ctx, c);
        }
    }
}
