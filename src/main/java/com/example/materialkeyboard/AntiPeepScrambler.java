/*
 * Shuffles the digit keys on password and PIN fields when a stored preference is on. onStartInput
 * builds a random one-to-one map of the ten digits, and mapChar rewrites the digits in key labels
 * through it. The map lasts until resetNormal or the next start on a field that isn't a password
 * field. The flag and map are static and shared, and the synchronized methods change and read them
 * under the class lock. createSettingView builds a settings row whose switch writes the same
 * preference.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AntiPeepScrambler {
    /**
     * Both the preference file and its key default to false when unset.
     */
    private static final String KEY_SCRAMBLE = "key_anti_peep_scramble";
    private static final String PREF_NAME = "zboard_feature_prefs";
    
    /**
     * isScrambledActive reads this flag without taking the lock.
     */
    private static boolean isScrambleActive = false;
    private static final Map<Character, Character> charMap = new HashMap<>();
    
    /**
     * Holds digits 1 to 9 and then 0, fixed at class load. A shuffled copy supplies the values, so
     * the map is always a permutation of these ten keys.
     */
    private static final List<Character> NORMAL_DIGITS = new ArrayList<>();
    static {
        for (char c = '1'; c <= '9'; c++) {
            NORMAL_DIGITS.add(c);
        }
        NORMAL_DIGITS.add('0');
    }

    public static boolean isEnabled(Context context) {
        if (context == null) return false;
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_SCRAMBLE, false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        if (context == null) return;
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_SCRAMBLE, enabled)
                .apply();
    }

    /**
     * Splits inputType into class and variation. Number fields count only with the password
     * variation; text fields count with the password, visible password or web password variation;
     * every other class returns false.
     */
    public static boolean isPasswordField(EditorInfo attr) {
        if (attr == null) return false;
        int inputType = attr.inputType;
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        int cls = inputType & InputType.TYPE_MASK_CLASS;
        
        if (cls == InputType.TYPE_CLASS_NUMBER) {
            return variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        } else if (cls == InputType.TYPE_CLASS_TEXT) {
            return variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
        }
        return false;
    }

    /**
     * Builds a fresh random order on each start of a password field, so the layout changes between
     * fields; any other field clears the map.
     */
    public static synchronized void onStartInput(Context context, EditorInfo attr) {
        if (isEnabled(context) && isPasswordField(attr)) {
            List<Character> shuffled = new ArrayList<>(NORMAL_DIGITS);
            Collections.shuffle(shuffled);
            charMap.clear();
            // Key i maps to shuffled element i; for example, if shuffled starts [7, 3, …], then
            // '1' maps to '7' and '2' maps to '3'.
            for (int i = 0; i < NORMAL_DIGITS.size(); i++) {
                charMap.put(NORMAL_DIGITS.get(i), shuffled.get(i));
            }
            isScrambleActive = true;
        } else {
            resetNormal();
        }
    }

    public static synchronized void resetNormal() {
        isScrambleActive = false;
        charMap.clear();
    }

    public static boolean isScrambledActive() {
        return isScrambleActive;
    }

    /**
     * While scrambling is active, each digit of the label is replaced by its partner in charMap;
     * other characters pass unchanged. The keyboard shows and commits the same mapped digit.
     */
    public static synchronized String mapChar(String label) {
        // When inactive or when the map is empty, the same string is returned. Otherwise, with '1'
        // mapped to '7' and '2' to '3', "12" becomes "73" and "a1" becomes "a7".
        if (!isScrambleActive || label == null || charMap.isEmpty()) return label;
        StringBuilder sb = new StringBuilder(label.length());
        for (int i = 0; i < label.length(); i++) {
            Character mapped = charMap.get(label.charAt(i));
            sb.append(mapped != null ? mapped : label.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Builds a horizontal row in which the text column takes weight 1 and fills the space before
     * the switch. Sizes in dp are scaled by density, so 16 dp at density 2.0 gives 32 px of
     * padding.
     */
    public static View createSettingView(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        linearLayout.setPadding(padding, padding, padding, padding);

        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rootParams.topMargin = (int) (10 * context.getResources().getDisplayMetrics().density);
        linearLayout.setLayoutParams(rootParams);

        android.graphics.drawable.GradientDrawable groupBg = new android.graphics.drawable.GradientDrawable();
        groupBg.setColor(android.graphics.Color.parseColor("#25201C"));
        groupBg.setCornerRadius(24 * context.getResources().getDisplayMetrics().density);
        linearLayout.setBackground(groupBg);

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f);
        textLayout.setLayoutParams(tParams);

        TextView label = new TextView(context);
        label.setText("Anti-Peep Scrambled Numpad");
        label.setTextColor(android.graphics.Color.parseColor("#E6DEB9"));
        label.setTextSize(16f);

        TextView desc = new TextView(context);
        desc.setText("Acak urutan tombol angka pada kolom password/PIN untuk mencegah orang lain mengintip PIN Anda.");
        desc.setTextColor(android.graphics.Color.parseColor("#B0A696"));
        desc.setTextSize(12f);

        textLayout.addView(label);
        textLayout.addView(desc);
        linearLayout.addView(textLayout);

        Switch toggle = new Switch(context);
        toggle.setChecked(isEnabled(context));
        // Toggling only writes the preference; the digit map is rebuilt at the next onStartInput.
        toggle.setOnCheckedChangeListener(new ScrambleSwitchListener(context));
        linearLayout.addView(toggle);

        return linearLayout;
    }

    /**
     * Holds the Context passed in and writes each checked state to the scramble preference.
     */
    public static class ScrambleSwitchListener implements CompoundButton.OnCheckedChangeListener {
        private final Context ctx;
        public ScrambleSwitchListener(Context ctx) {
            this.ctx = ctx;
        }
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setEnabled(ctx, isChecked);
        }
    }
}
