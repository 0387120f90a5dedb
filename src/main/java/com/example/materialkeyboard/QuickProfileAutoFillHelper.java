/*
 * Keeps a small Auto-Fill profile in one private SharedPreferences file and offers it back as
 * chips. Typed text reaches learnText through onCommitAsync, which runs on a background executor
 * and fills only an empty e-mail or phone slot. getOrderedChips uses fieldKind to decide which
 * saved value leads. showProfileSettingsDialog edits every slot at once. The row keys in FIELDS
 * are the preference keys that each path reads and writes, so the "email" and "phone" literals in
 * learnText must stay in step with them.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Auto-Fill profile: name, e-mail, phone, username and address kept in SharedPreferences and
 * offered as dynamic-bar chips in form and login fields, the chip matching the field first. An
 * e-mail address or phone number the user types fills an empty profile slot.
 */
public class QuickProfileAutoFillHelper {

    /**
     * Name of the private preference file that every read and write in this class goes through
     * prefs() to reach.
     */
    private static final String PREF_NAME = "zboard_autofill_profile";

    /**
     * One chip for the dynamic bar. value is the stored string, or "" when that slot was never
     * filled.
     */
    public static class ChipItem {
        public final String icon;
        public final String label;
        public final String value;

        public ChipItem(String icon, String label, String value) {
            this.icon = icon;
            this.label = label;
            this.value = value;
        }
    }

    /** {key, icon, label, hint} */
    private static final String[][] FIELDS = {
            {"name", "👤", "Nama", "Nama lengkap"},
            {"email", "✉️", "Email", "nama@email.com"},
            {"phone", "📞", "Telepon", "08xxxxxxxxxx"},
            {"username", "🔑", "Username", "Username"},
            {"address", "🏠", "Alamat", "Alamat lengkap"}};

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static final java.util.regex.Pattern EMAIL =
            java.util.regex.Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    /** Fills the e-mail or phone slot from typed text when that slot is still empty. */
    public static void learnText(InputMethodService ims, String text) {
        // Incognito mode stops all learning, so nothing typed there is stored.
        if (ims == null || text == null || IncognitoQuietHelper.isIncognito()) return;
        String t = text.trim();
        SharedPreferences sp = prefs(ims);
        if (EMAIL.matcher(t).matches()) {
            // An existing e-mail is never overwritten here; only the settings dialog can replace
            // it.
            if (sp.getString("email", "").isEmpty()) sp.edit().putString("email", t).apply();
            return;
        }
        // The helper only has to return non-null for the token to count as a phone number; what
        // gets stored is the raw token with spaces and hyphens removed, e.g. "0812-3456 789"
        // becomes "08123456789".
        String phone = DynamicBarHelper.detectValidIndonesianPhone(t);
        if (phone != null && sp.getString("phone", "").isEmpty()) {
            sp.edit().putString("phone", t.replaceAll("[\\s\\-]+", "")).apply();
        }
    }

    /** After a word ends, the token before the cursor is checked by learnText off the main thread. */
    public static void onCommitAsync(final InputMethodService ims, final InputConnection ic, String text) {
        if (ims == null || ic == null || text == null || text.isEmpty()) return;
        // Acts only once a word has been ended by whitespace, so half-typed tokens are not
        // learned.
        if (!Character.isWhitespace(text.charAt(text.length() - 1))) return;
        // Password fields are checked here, before the background work is queued, so their text is
        // never read at all.
        if (AntiPeepScrambler.isPasswordField(ims.getCurrentInputEditorInfo())) return;
        PerformanceOptimizer.executeBg(new Runnable() {
            @Override public void run() {
                try {
                    // Only the last 80 characters are read, so a token longer than that is seen
                    // truncated from the left.
                    CharSequence before = ic.getTextBeforeCursor(80, 0);
                    if (before == null) return;
                    String s = before.toString().replaceAll("\\s+$", "");
                    int start = s.length();
                    while (start > 0 && !Character.isWhitespace(s.charAt(start - 1))) start--;
                    if (start < s.length()) learnText(ims, s.substring(start));
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Joins hint, label and field name with spaces and lowercases them with Locale.ROOT, so the
     * substring tests in fieldKind do not depend on the device locale.
     */
    private static String hintOf(EditorInfo info) {
        StringBuilder sb = new StringBuilder();
        if (info.hintText != null) sb.append(info.hintText).append(' ');
        if (info.label != null) sb.append(info.label).append(' ');
        if (info.fieldName != null) sb.append(info.fieldName);
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    /** The profile key that fits the field best, or null. */
    private static String fieldKind(EditorInfo info) {
        if (info == null) return null;
        // The declared input type is checked first and wins over any hint text. Classes other than
        // phone, and text variations not listed here, fall through to the hint checks.
        int cls = info.inputType & InputType.TYPE_MASK_CLASS;
        int var = info.inputType & InputType.TYPE_MASK_VARIATION;
        if (cls == InputType.TYPE_CLASS_PHONE) return "phone";
        if (cls == InputType.TYPE_CLASS_TEXT) {
            if (var == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    || var == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) return "email";
            if (var == InputType.TYPE_TEXT_VARIATION_PERSON_NAME) return "name";
            if (var == InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS) return "address";
        }
        String h = hintOf(info);
        // Test order settles overlaps. "user email" yields email. A field named "username" also
        // contains "name" but yields username, because the user check comes first.
        if (h.contains("mail")) return "email";
        if (h.contains("user") || h.contains("login")) return "username";
        if (h.contains("phone") || h.contains("telepon") || h.contains("ponsel") || h.contains("hp")) return "phone";
        if (h.contains("nama") || h.contains("name")) return "name";
        if (h.contains("alamat") || h.contains("address")) return "address";
        return null;
    }

    /** Form fields (name, e-mail, phone, address) and login fields (user name, password). */
    public static boolean isFormLoginOrCredentialField(EditorInfo info) {
        if (info == null) return false;
        // Password fields count even though fieldKind has no key for them, so a login form's
        // password box also qualifies.
        return fieldKind(info) != null || AntiPeepScrambler.isPasswordField(info);
    }

    /** Saved values, the one fitting the field first. Password fields get none. */
    public static List<ChipItem> getOrderedChips(InputMethodService ims, EditorInfo info) {
        List<ChipItem> out = new ArrayList<>();
        if (ims == null || AntiPeepScrambler.isPasswordField(info)) return out;
        SharedPreferences sp = prefs(ims);
        String kind = fieldKind(info);
        for (String[] f : FIELDS) {
            // Every FIELDS row becomes a chip, including empty ones. The FIELDS keys are distinct,
            // so at most one chip matches kind and is moved to index 0; with no match the order
            // stays as declared.
            ChipItem chip = new ChipItem(f[1], f[2], sp.getString(f[0], ""));
            if (f[0].equals(kind)) out.add(0, chip);
            else out.add(chip);
        }
        return out;
    }

    /** Card with one box per profile value, saved on "Simpan". */
    public static void showProfileSettingsDialog(final InputMethodService ims) {
        if (ims == null) return;
        float density = ims.getResources().getDisplayMetrics().density;
        LinearLayout card = new LinearLayout(ims);
        card.setOrientation(LinearLayout.VERTICAL);
        // Sizes are given in dp and multiplied by density, e.g. 12 × 2.0 = 24 px of padding.
        int pad = (int) (12 * density);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#1E2129"));
        bg.setCornerRadius(18 * density);
        bg.setStroke((int) (1 * density), Color.parseColor("#373E4D"));
        card.setBackground(bg);

        TextView title = new TextView(ims);
        title.setText("👤 Auto-Fill Profil");
        title.setTextColor(Color.parseColor("#E0E3EB"));
        title.setTextSize(14);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(title);

        TextView note = new TextView(ims);
        note.setText("Muncul sebagai pil di kolom formulir & login.");
        note.setTextColor(Color.parseColor("#9096A6"));
        note.setTextSize(11);
        card.addView(note);

        final SharedPreferences sp = prefs(ims);
        // boxes[i] is kept parallel to FIELDS[i] so the save handler can write each box back under
        // its key.
        final EditText[] boxes = new EditText[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            EditText et = new EditText(ims);
            et.setHint(FIELDS[i][1] + " " + FIELDS[i][3]);
            et.setText(sp.getString(FIELDS[i][0], ""));
            et.setSingleLine(true);
            et.setTextSize(13);
            et.setTextColor(Color.WHITE);
            et.setHintTextColor(Color.parseColor("#7A8090"));
            GradientDrawable ebg = new GradientDrawable();
            ebg.setColor(Color.parseColor("#14161C"));
            ebg.setCornerRadius(10 * density);
            et.setBackground(ebg);
            et.setPadding(pad, (int) (8 * density), pad, (int) (8 * density));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = (int) (6 * density);
            card.addView(et, lp);
            boxes[i] = et;
        }

        TextView save = new TextView(ims);
        save.setText("✓ Simpan");
        save.setTextColor(Color.parseColor("#C3F7D5"));
        save.setTypeface(Typeface.DEFAULT_BOLD);
        save.setGravity(Gravity.CENTER);
        save.setPadding(pad, (int) (8 * density), pad, (int) (8 * density));
        GradientDrawable sbg = new GradientDrawable();
        sbg.setColor(Color.parseColor("#2E5339"));
        sbg.setCornerRadius(10 * density);
        save.setBackground(sbg);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        slp.topMargin = (int) (10 * density);
        card.addView(save, slp);
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                SharedPreferences.Editor ed = sp.edit();
                for (int i = 0; i < FIELDS.length; i++) {
                    // Writes all slots in one editor, trimmed. A box left blank stores "", which
                    // clears that slot and lets learnText fill it again.
                    ed.putString(FIELDS[i][0], boxes[i].getText().toString().trim());
                }
                ed.apply();
                Toast.makeText(ims, "Profil Auto-Fill disimpan", Toast.LENGTH_SHORT).show();
                FloatingDialogHelper.dismissDialog(ims);
            }
        });

        // The card is shown through the floating dialog helper under the "autofill" tag; the save
        // handler closes it with dismissDialog.
        FloatingDialogHelper.showDialog(ims, "autofill", card, null);
    }
}
