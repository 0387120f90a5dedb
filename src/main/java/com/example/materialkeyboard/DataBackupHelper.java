/*
 * Gathers the keyboard's stored data (shortcuts, learned words, clipboard metadata, ten preference
 * files, and optionally clipboard items, emoji recents and the theme image) into one JSON object,
 * writes it to the public Downloads folder and the clipboard, and applies such a JSON back on
 * import. exportAllData and importAllData mirror each other key by key, with dumpPrefsToJson and
 * restoreJsonToPrefs as the paired converters for preference files. Classes reached by reflection
 * are optional: any failure there is swallowed so the rest of the backup or restore still runs.
 * createBackupCard builds the settings card whose buttons either export at once or open
 * showImportDialog, which pre-fills its editor from readBackupFromFile and passes the text to
 * importAllData. Import ends by marking the live keyboard dirty so it reloads the restored state.
 */
package com.example.materialkeyboard;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data Backup & Restore Helper for ZBoard keyboard.
 * Exports/imports shortcuts, learning dictionary, clipboard data, settings, emoji recents and the theme image.
 * Uses a JSON file in Downloads and the clipboard for sharing.
 */
public class DataBackupHelper {

    /**
     * Shared by the export writer and readBackupFromFile; changing it means files written under
     * the old name are no longer found for pre-filling.
     */
    private static final String BACKUP_FILENAME = "ZBoard_Backup.json";

    /** Start JSON Exporter backup */
    public static boolean exportAllData(Context ctx) {
        // A null context returns false without a toast, since showing a Toast needs a context.
        if (ctx == null) return false;
        try {
            JSONObject root = new JSONObject();
            root.put("version", 1);
            root.put("timestamp", System.currentTimeMillis());

            // 1. Shortcuts
            root.put("shortcuts", ShortcutStore.getAllShortcuts(ctx));

            // 2. Learning Dictionary / Kamus Belajar
            root.put("user_dict", UserDictionaryHelper.getAllWords(ctx));

            // 3. Clipboard meta map
            SharedPreferences metaPrefs = ctx.getSharedPreferences("zboard_clipboard_meta", Context.MODE_PRIVATE);
            // The "{}" default makes a device with no stored map export an empty object; a stored
            // string that is not valid JSON makes the constructor throw, which aborts the whole
            // export through the outer catch.
            String metaJsonString = metaPrefs.getString("meta_map", "{}");
            root.put("clipboard_meta", new JSONObject(metaJsonString));

            // 4. Feature Toggles, Keyboard Prefs, Layout configs
            root.put("feature_prefs", dumpPrefsToJson(ctx.getSharedPreferences("zboard_feature_prefs", Context.MODE_PRIVATE)));
            // Each preference file becomes its own sub-object, and some JSON keys differ from the
            // file names (for example zboard_liquid_glass is stored as liquid_glass_prefs), so
            // importAllData must use exactly the same name pairs.
            root.put("keyboard_prefs", dumpPrefsToJson(ctx.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)));
            root.put("expressive_prefs", dumpPrefsToJson(ctx.getSharedPreferences("zboard_expressive_prefs", Context.MODE_PRIVATE)));
            root.put("liquid_glass_prefs", dumpPrefsToJson(ctx.getSharedPreferences("zboard_liquid_glass", Context.MODE_PRIVATE)));
            root.put("zboard_prefs", dumpPrefsToJson(ctx.getSharedPreferences("zboard_prefs", Context.MODE_PRIVATE)));
            root.put("ai_prefs", dumpPrefsToJson(ctx.getSharedPreferences("zboard_ai_prefs", Context.MODE_PRIVATE)));
            root.put("translator_prefs", dumpPrefsToJson(ctx.getSharedPreferences("translator_prefs", Context.MODE_PRIVATE)));
            root.put("video_settings", dumpPrefsToJson(ctx.getSharedPreferences("zboard_video_settings", Context.MODE_PRIVATE)));
            root.put("fx_prefs", dumpPrefsToJson(ctx.getSharedPreferences("zboard_6000_fx_prefs", Context.MODE_PRIVATE)));
            root.put("clipboard_prefs", dumpPrefsToJson(ctx.getSharedPreferences("clipboard_prefs", Context.MODE_PRIVATE)));

            // 5. App clipboard history items (best-effort reflection)
            try {
                // ClipboardStore is reached through its static Companion field's get(Context),
                // then all(); a missing class or member, or an exception from those calls, is
                // caught below and the clipboard_items key is simply left out.
                Class<?> clipStoreClass = Class.forName("com.example.materialkeyboard.ClipboardStore");
                Object csInstance = clipStoreClass.getDeclaredField("Companion").get(null);
                Object csObj = csInstance.getClass().getMethod("get", Context.class).invoke(csInstance, ctx);
                Object listObj = clipStoreClass.getMethod("all").invoke(csObj);
                if (listObj instanceof List) {
                    JSONArray clipArray = new JSONArray();
                    for (Object item : (List<?>) listObj) {
                        if (item != null) {
                            // Only each item's String.valueOf form is stored, so whatever
                            // structure an item has beyond its text does not reach the JSON.
                            clipArray.put(String.valueOf(item));
                        }
                    }
                    root.put("clipboard_items", clipArray);
                }
            } catch (Throwable ignored) {}

            // 6. Emoji Recents (best-effort)
            try {
                Class<?> emojiClass = Class.forName("com.example.materialkeyboard.EmojiRecents");
                // EmojiRecents is reached through a static INSTANCE field rather than a Companion,
                // unlike ClipboardStore above.
                Object emojiInstance = emojiClass.getDeclaredField("INSTANCE").get(null);
                Object emojiList = emojiClass.getMethod("all").invoke(emojiInstance);
                if (emojiList instanceof List) {
                    JSONArray emojiArray = new JSONArray();
                    for (Object e : (List<?>) emojiList) {
                        if (e != null) {
                            emojiArray.put(String.valueOf(e));
                        }
                    }
                    root.put("emoji_recents", emojiArray);
                }
            } catch (Throwable ignored) {}

            // 7. User uploaded Theme Image (base64 coded - best-effort)
            try {
                Class<?> tiClass = Class.forName("com.example.materialkeyboard.ThemeImage");
                Object tiInstance = tiClass.getDeclaredField("INSTANCE").get(null);
                Object fileObj = tiClass.getMethod("file", Context.class).invoke(tiInstance, ctx);
                if (fileObj instanceof File) {
                    File themeFile = (File) fileObj;
                    // An absent file or one over 2,600,000 bytes is skipped silently and the key
                    // is omitted; since Base64 grows data by 4/3, the cap keeps the string under
                    // about 3,466,667 characters.
                    if (themeFile.exists() && themeFile.length() <= 2600000) {
                        FileInputStream fis = new FileInputStream(themeFile);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[16384];
                        int read;
                        while ((read = fis.read(buf)) != -1) {
                            bos.write(buf, 0, read);
                        }
                        fis.close();
                        byte[] imgBytes = bos.toByteArray();
                        // NO_WRAP keeps the encoded image on one line without newlines; the
                        // DEFAULT flag used when decoding on import still accepts this form.
                        String base64 = Base64.encodeToString(imgBytes, Base64.NO_WRAP);
                        root.put("theme_image_b64", base64);
                    }
                }
            } catch (Throwable ignored) {}

            // Indented by 2 spaces; this same text is written to the file and put on the
            // clipboard, so both copies are identical.
            String jsonText = root.toString(2);

            // Write backup file to the Downloads directory
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // If the directory cannot be created, the FileOutputStream constructor below throws
            // and the outer catch reports export failure.
            if (downloadsDir != null && !downloadsDir.exists()) {
                downloadsDir.mkdirs();
            }
            File backupFile = new File(downloadsDir, BACKUP_FILENAME);
            FileOutputStream fos = new FileOutputStream(backupFile);
            fos.write(jsonText.getBytes(StandardCharsets.UTF_8));
            fos.flush();
            fos.close();

            // Copy JSON text to the clipboard as well
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                try {
                    // A RuntimeException from setPrimaryClip (for example when the text is too big
                    // to hand to the system) still counts as success, because the file has already
                    // been written.
                    cm.setPrimaryClip(ClipData.newPlainText("ZBoard Backup", jsonText));
                } catch (RuntimeException clipErr) {
                    Toast.makeText(ctx, "Ekspor berhasil! Disimpan ke Downloads/" + BACKUP_FILENAME + " (terlalu besar untuk Clipboard).", Toast.LENGTH_LONG).show();
                    return true;
                }
            }

            // Reached when the copy succeeded and also when no ClipboardManager was returned.
            Toast.makeText(ctx, "Ekspor berhasil! Disimpan ke Downloads/" + BACKUP_FILENAME + " & disalin ke Clipboard.", Toast.LENGTH_LONG).show();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ctx, "Gagal mengekspor data: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /** Start JSON Importer restore */
    public static boolean importAllData(Context ctx, String jsonText) {
        // Text that is blank after trimming returns false with no toast, for example when the
        // import dialog was left empty.
        if (ctx == null || jsonText == null || jsonText.trim().isEmpty()) return false;
        try {
            // Invalid JSON throws here and lands in the outer catch, which is the only failure
            // toast import shows; steps already applied before a later exception are not rolled
            // back.
            JSONObject root = new JSONObject(jsonText);

            // 1. Shortcuts
            if (root.has("shortcuts")) {
                // optJSONObject yields null when the key holds something other than an object;
                // what happens with null is up to ShortcutStore.
                ShortcutStore.importShortcuts(ctx, root.optJSONObject("shortcuts"));
            }

            // 2. Learning Dictionary
            if (root.has("user_dict")) {
                UserDictionaryHelper.importWords(ctx, root.optJSONObject("user_dict"));
            }

            // 3. Clipboard meta map
            if (root.has("clipboard_meta")) {
                JSONObject meta = root.optJSONObject("clipboard_meta");
                SharedPreferences metaPrefs = ctx.getSharedPreferences("zboard_clipboard_meta", Context.MODE_PRIVATE);
                // The whole stored map is replaced, not merged, under the same meta_map key export
                // reads.
                metaPrefs.edit().putString("meta_map", meta.toString()).apply();
            }

            // 4. Feature Toggles, Keyboard Prefs, Layout configs
            restoreJsonToPrefs(ctx, "zboard_feature_prefs", root.optJSONObject("feature_prefs"));
            // A missing section yields null, which restoreJsonToPrefs ignores, so that file stays
            // untouched; a present section only adds or overwrites keys, and local keys absent
            // from the backup remain.
            restoreJsonToPrefs(ctx, "keyboard_prefs", root.optJSONObject("keyboard_prefs"));
            restoreJsonToPrefs(ctx, "zboard_expressive_prefs", root.optJSONObject("expressive_prefs"));
            restoreJsonToPrefs(ctx, "zboard_liquid_glass", root.optJSONObject("liquid_glass_prefs"));
            restoreJsonToPrefs(ctx, "zboard_prefs", root.optJSONObject("zboard_prefs"));
            restoreJsonToPrefs(ctx, "zboard_ai_prefs", root.optJSONObject("ai_prefs"));
            restoreJsonToPrefs(ctx, "translator_prefs", root.optJSONObject("translator_prefs"));
            restoreJsonToPrefs(ctx, "zboard_video_settings", root.optJSONObject("video_settings"));
            restoreJsonToPrefs(ctx, "zboard_6000_fx_prefs", root.optJSONObject("fx_prefs"));
            restoreJsonToPrefs(ctx, "clipboard_prefs", root.optJSONObject("clipboard_prefs"));

            // Restore emoji recents (best-effort reflection)
            if (root.has("emoji_recents")) {
                try {
                    JSONArray emArr = root.optJSONArray("emoji_recents");
                    Class<?> emCls = Class.forName("com.example.materialkeyboard.EmojiRecents");
                    Object emInst = emCls.getDeclaredField("INSTANCE").get(null);
                    if (emArr != null) {
                        // Insert from last to first so order is maintained
                        for (int i = emArr.length() - 1; i >= 0; i--) {
                            // Missing or null entries fall back to "" and are skipped. For a
                            // backup array [a, b, c] the add calls run in the order c, b, a.
                            String e = emArr.optString(i, "");
                            if (!e.isEmpty()) {
                                // Entries are added on top of the existing recents without
                                // clearing them; an exception at one element stops the loop but
                                // keeps the entries already added.
                                emCls.getMethod("add", String.class).invoke(emInst, e);
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }

            // 5. User uploaded Theme Image (Base64 decode - best-effort)
            if (root.has("theme_image_b64")) {
                try {
                    String b64 = root.optString("theme_image_b64", "");
                    // Malformed Base64 throws IllegalArgumentException, which the Throwable catch
                    // swallows so the rest of the import continues.
                    byte[] imgBytes = Base64.decode(b64, Base64.DEFAULT);
                    if (imgBytes != null && imgBytes.length > 0) {
                        Class<?> tiClass = Class.forName("com.example.materialkeyboard.ThemeImage");
                        Object tiInst = tiClass.getDeclaredField("INSTANCE").get(null);
                        Object fileObj = tiClass.getMethod("file", Context.class).invoke(tiInst, ctx);
                        if (fileObj instanceof File) {
                            // The decoded bytes overwrite the theme file in place at the path
                            // ThemeImage reports.
                            FileOutputStream outFos = new FileOutputStream((File) fileObj);
                            outFos.write(imgBytes);
                            outFos.flush();
                            outFos.close();
                        }
                    }
                } catch (Throwable ignored) {}
            }

            // Mark everything dirty so the keyboard reloads
            LiveKeyboardSync.markUiDirty(ctx);
            // These marks follow every write so the reload sees restored values;
            // SharedPreferences.apply updates the in-memory values immediately, even though the
            // disk write is asynchronous.
            LiveKeyboardSync.markKeysDirty(ctx);
            LiveKeyboardSync.markBgDirty(ctx);
            LiveKeyboardSync.markFxDirty(ctx);
            LiveKeyboardSync.markSfxDirty(ctx);

            // Shown even when a reflective section failed silently, because those failures never
            // reach this code path.
            Toast.makeText(ctx, "Data ZBoard berhasil dipulihkan 100%!", Toast.LENGTH_LONG).show();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ctx, "Format backup tidak valid: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Floats and ints both become plain JSON numbers here, so their stored type is lost;
     * restoreJsonToPrefs has to recover it.
     */
    private static JSONObject dumpPrefsToJson(SharedPreferences prefs) {
        JSONObject obj = new JSONObject();
        if (prefs == null) return obj;
        try {
            Map<String, ?> all = prefs.getAll();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                // A failing put ends the loop, and the entries collected so far are still
                // returned.
                obj.put(entry.getKey(), entry.getValue());
            }
        } catch (Throwable ignored) {}
        return obj;
    }

    /**
     * JSON parsing turns numbers into Integer, Long or Double whatever their original type, so the
     * value already stored under the key decides the type. Example: a float 1.0f is exported as 1
     * and parsed as Integer 1; because the local value is a Float, putFloat(1.0f) restores it, but
     * on a device lacking the key it is saved with putInt instead.
     */
    private static void restoreJsonToPrefs(Context ctx, String name, JSONObject json) {
        if (ctx == null || json == null) return;
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            Map<String, ?> current = prefs.getAll();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object val = json.get(key);
                Object old = current.get(key);
                // These two checks against the existing type must come before the plain Integer
                // and Long branches, or a parsed Integer would overwrite a stored float or long
                // with an int.
                if (val instanceof Number && old instanceof Float) {
                    ed.putFloat(key, ((Number) val).floatValue());
                } else if (val instanceof Number && old instanceof Long) {
                    ed.putLong(key, ((Number) val).longValue());
                } else if (val instanceof Boolean) {
                    ed.putBoolean(key, (Boolean) val);
                } else if (val instanceof Integer) {
                    ed.putInt(key, (Integer) val);
                } else if (val instanceof Long) {
                    ed.putLong(key, (Long) val);
                } else if (val instanceof Double) {
                    // A Double with no float already stored is narrowed to float, so for example
                    // 0.1 is saved with float precision.
                    ed.putFloat(key, ((Double) val).floatValue());
                } else if (val instanceof String) {
                    ed.putString(key, (String) val);
                }
            }
            // One apply covers the whole file; an exception anywhere in the loop skips it, so none
            // of that file's keys are written.
            ed.apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Read a file/URI as a string and import it.
     */
    public static boolean importFromUri(Context ctx, Uri uri) {
        if (ctx == null || uri == null) return false;
        try {
            // A URI that cannot be opened throws, and the catch below shows the read-failure
            // toast.
            InputStream is = ctx.getContentResolver().openInputStream(uri);
            if (is == null) return false;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = is.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            is.close();
            // Decoded as UTF-8, matching the encoding the export wrote.
            String text = new String(bos.toByteArray(), StandardCharsets.UTF_8);
            // importAllData shows its own success or failure toasts, so nothing more is shown
            // here.
            return importAllData(ctx, text);
        } catch (Exception e) {
            Toast.makeText(ctx, "Gagal membaca file backup: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Directly read the backup text from external Downloads directory if it exists.
     */
    public static String readBackupFromFile() {
        // Returns null when the file is absent or unreadable, or on any exception, so callers only
        // need a null check.
        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(downloadsDir, BACKUP_FILENAME);
            if (file.exists() && file.canRead()) {
                FileInputStream fis = new FileInputStream(file);
                // The buffer is sized from the file length and filled by a single read call.
                byte[] data = new byte[(int) file.length()];
                fis.read(data);
                fis.close();
                return new String(data, StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * UI Factory: Creates a card block containing Export and Import buttons
     */
    public static View createBackupCard(final Context ctx) {
        // Multiplying by density turns dp into pixels; at density 2.75, the 16 dp padding becomes
        // 44 px.
        float density = ctx.getResources().getDisplayMetrics().density;

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * density);
        card.setPadding(padding, padding, padding, padding);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#26211C"));
        bg.setCornerRadius(22 * density);
        card.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = (int) (10 * density);
        lp.setMargins(0, margin, 0, margin);
        card.setLayoutParams(lp);

        TextView title = new TextView(ctx);
        title.setText("📦 Cadangkan & Pulihkan (Backup & Restore)");
        title.setTextColor(Color.parseColor("#E6DEB9"));
        title.setTextSize(16f);
        card.addView(title);

        TextView desc = new TextView(ctx);
        desc.setText("Ekspor atau impor semua data keyboard (Shortcuts, Kamus Belajar, Pin Klipboard, dan Pengaturan).");
        desc.setTextColor(Color.parseColor("#B0A696"));
        desc.setTextSize(12f);
        desc.setPadding(0, (int)(4 * density), 0, (int)(12 * density));
        card.addView(desc);

        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(rowLp);

        Button btnExport = new Button(ctx);
        btnExport.setText("📤 Ekspor Data");
        btnExport.setTextColor(Color.WHITE);
        btnExport.setTextSize(13f);
        GradientDrawable exportBg = new GradientDrawable();
        exportBg.setColor(Color.parseColor("#384A3B"));
        exportBg.setCornerRadius(14 * density);
        btnExport.setBackground(exportBg);
        // Zero width with weight 1 on both buttons splits the row equally, and the 6 dp inner
        // margins on each give a 12 dp gap between them.
        LinearLayout.LayoutParams lpExport = new LinearLayout.LayoutParams(0, (int)(42 * density), 1f);
        lpExport.setMargins(0, 0, (int)(6 * density), 0);
        btnExport.setLayoutParams(lpExport);
        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The boolean result is ignored; the user sees the outcome only through the toasts
                // exportAllData shows.
                exportAllData(ctx);
            }
        });
        row.addView(btnExport);

        Button btnImport = new Button(ctx);
        btnImport.setText("📥 Impor Data");
        btnImport.setTextColor(Color.parseColor("#E6DEB9"));
        btnImport.setTextSize(13f);
        GradientDrawable importBg = new GradientDrawable();
        importBg.setColor(Color.parseColor("#443E36"));
        importBg.setCornerRadius(14 * density);
        btnImport.setBackground(importBg);
        LinearLayout.LayoutParams lpImport = new LinearLayout.LayoutParams(0, (int)(42 * density), 1f);
        lpImport.setMargins((int)(6 * density), 0, 0, 0);
        btnImport.setLayoutParams(lpImport);
        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showImportDialog(ctx);
            }
        });
        row.addView(btnImport);

        card.addView(row);
        return card;
    }

    /**
     * Builds a dialog with a JSON editor pre-filled from the Downloads backup; Restore imports the
     * editor text, and the neutral button hands off to an activity for file choice.
     */
    private static void showImportDialog(final Context ctx) {
        float density = ctx.getResources().getDisplayMetrics().density;
        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        b.setTitle("Impor Cadangan Data ZBoard");

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * density);
        col.setPadding(padding, padding, padding, padding);

        TextView info = new TextView(ctx);
        info.setText("Tempel teks JSON cadangan atau muat langsung dari file:");
        info.setTextSize(13f);
        info.setTextColor(Color.parseColor("#C4BBAF"));
        col.addView(info);

        final EditText etJson = new EditText(ctx);
        etJson.setHint("Tempel data JSON di sini...");
        etJson.setHintTextColor(Color.parseColor("#787169"));
        etJson.setTextColor(Color.WHITE);
        etJson.setTextSize(12f);
        etJson.setMinLines(4);
        etJson.setMaxLines(8);
        GradientDrawable etBg = new GradientDrawable();
        etBg.setColor(Color.parseColor("#26211C"));
        etBg.setCornerRadius(12 * density);
        etJson.setBackground(etBg);
        etJson.setPadding((int)(10 * density), (int)(10 * density), (int)(10 * density), (int)(10 * density));
        LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        etLp.setMargins(0, (int)(10 * density), 0, (int)(10 * density));
        etJson.setLayoutParams(etLp);
        col.addView(etJson);

        // Auto-fill with backup file if exists
        String saved = readBackupFromFile();
        if (saved != null) {
            etJson.setText(saved);
        }

        b.setView(col);
        b.setPositiveButton("Pulihkan", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                String json = etJson.getText().toString();
                importAllData(ctx, json);
            }
        });
        // The dialog_type extra value selects the backup-import flow, so it must match the value
        // the activity checks.
        b.setNeutralButton("Pilih File", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // VoiceInputActivity opens the document picker and imports the chosen file.
                ctx.startActivity(new Intent(ctx, VoiceInputActivity.class).putExtra("dialog_type", "studio_import_backup"));
            }
        });
        // A null listener makes Cancel just dismiss the dialog.
        b.setNegativeButton("Batal", null);
        b.show();
    }
}
