package com.example.materialkeyboard;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.InputConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Auto-Text shortcuts: a trigger such as "!rek" and the text it expands to, kept in order in
 * SharedPreferences. Typing the trigger and then Space or Enter replaces it with the text; the
 * text then goes through CommitDispatcher, so {date}, {time}, {clip} and {cursor} are filled in.
 */
public class ShortcutStore {

    private static final String PREF_NAME = "zboard_shortcuts";
    private static final String KEY_ITEMS = "items_json";

    public static class Item {
        public final String shortcut;
        public final String expanded;

        public Item(String shortcut, String expanded) {
            this.shortcut = shortcut;
            this.expanded = expanded;
        }
    }

    public static synchronized List<Item> getAll(Context ctx) {
        List<Item> out = new ArrayList<>();
        if (ctx == null) return out;
        try {
            JSONArray arr = new JSONArray(ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_ITEMS, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                out.add(new Item(o.getString("shortcut"), o.getString("expanded")));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private static void saveAll(Context ctx, List<Item> items) {
        JSONArray arr = new JSONArray();
        try {
            for (Item it : items) {
                arr.put(new JSONObject().put("shortcut", it.shortcut).put("expanded", it.expanded));
            }
        } catch (Throwable ignored) {}
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_ITEMS, arr.toString()).apply();
    }

    private static int indexOf(List<Item> items, String shortcut) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).shortcut.equals(shortcut)) return i;
        }
        return -1;
    }

    /** Adding an existing trigger replaces its text. */
    public static synchronized void add(Context ctx, String shortcut, String expanded) {
        if (ctx == null || shortcut == null || expanded == null) return;
        List<Item> items = getAll(ctx);
        int i = indexOf(items, shortcut);
        if (i >= 0) items.set(i, new Item(shortcut, expanded));
        else items.add(new Item(shortcut, expanded));
        saveAll(ctx, items);
    }

    /** Finds the entry by its old trigger; the trigger itself may change. */
    public static synchronized void update(Context ctx, String oldShortcut, String shortcut, String expanded) {
        if (ctx == null || shortcut == null || expanded == null) return;
        List<Item> items = getAll(ctx);
        int i = indexOf(items, oldShortcut);
        if (i < 0) {
            add(ctx, shortcut, expanded);
            return;
        }
        items.set(i, new Item(shortcut, expanded));
        int dup = indexOf(items, shortcut);
        if (dup >= 0 && dup != i) items.remove(dup);
        saveAll(ctx, items);
    }

    public static synchronized void delete(Context ctx, String shortcut) {
        if (ctx == null || shortcut == null) return;
        List<Item> items = getAll(ctx);
        int i = indexOf(items, shortcut);
        if (i < 0) return;
        items.remove(i);
        saveAll(ctx, items);
    }

    /** {"trigger": "text", ...} for the backup file. */
    public static JSONObject getAllShortcuts(Context ctx) {
        JSONObject o = new JSONObject();
        try {
            for (Item it : getAll(ctx)) o.put(it.shortcut, it.expanded);
        } catch (Throwable ignored) {}
        return o;
    }

    public static synchronized void importShortcuts(Context ctx, JSONObject data) {
        if (ctx == null || data == null) return;
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            String v = data.optString(k, null);
            if (v != null) add(ctx, k, v);
        }
    }

    /**
     * Called by CommitDispatcher with each committed text. When it is a single Space or Enter and
     * the word before the cursor is a trigger, the trigger is deleted and its text committed
     * followed by the separator (none when the text places the cursor). Returns true when it
     * expanded.
     */
    public static boolean tryExpand(InputMethodService ims, InputConnection ic, String text) {
        if (ims == null || ic == null || !(" ".equals(text) || "\n".equals(text))) return false;
        CharSequence before = ic.getTextBeforeCursor(64, 0);
        if (before == null || before.length() == 0) return false;
        String s = before.toString();
        int start = s.length();
        while (start > 0 && !Character.isWhitespace(s.charAt(start - 1))) start--;
        String word = s.substring(start);
        if (word.isEmpty()) return false;
        for (Item it : getAll(ims)) {
            if (it.shortcut.equals(word)) {
                ic.deleteSurroundingText(word.length(), 0);
                CommitDispatcher.dispatchCommit(ims, it.expanded + (it.expanded.contains("{cursor}") ? "" : text));
                return true;
            }
        }
        return false;
    }
}
