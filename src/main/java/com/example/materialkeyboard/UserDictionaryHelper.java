package com.example.materialkeyboard;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.InputConnection;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The user's own learned words (word → times used), kept in SharedPreferences as JSON. Words come
 * from commits, candidate taps and dictation; a word is offered once it has been used twice, so a
 * one-off slip is not suggested. Nothing is learned while the field asks for no personalised
 * learning (IncognitoQuietHelper).
 */
public class UserDictionaryHelper {

    private static final String PREF_NAME = "zboard_user_dictionary";
    private static final String KEY_WORDS = "words_json";
    /** Uses before a word is offered. */
    private static final int MIN_COUNT = 2;
    private static final int MAX_WORDS = 5000;

    private static Map<String, Integer> words = null;

    private static synchronized Map<String, Integer> load(Context ctx) {
        if (words == null) {
            words = new HashMap<>();
            if (ctx != null) {
                String json = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_WORDS, "{}");
                mergeJson(words, json);
            }
        }
        return words;
    }

    private static void mergeJson(Map<String, Integer> into, String json) {
        try {
            JSONObject o = new JSONObject(json);
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                int v = o.optInt(k, 0);
                if (v > 0) into.put(k, Math.max(v, into.containsKey(k) ? into.get(k) : 0));
            }
        } catch (Throwable ignored) {}
    }

    private static synchronized void save(Context ctx) {
        if (ctx == null || words == null) return;
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_WORDS, new JSONObject(words).toString()).apply();
    }

    public static void learnWord(Context ctx, String word) {
        if (ctx == null || word == null || IncognitoQuietHelper.isIncognito()) return;
        String w = WordQualityFilter.filterAndNormalize(word);
        if (w == null) return;
        synchronized (UserDictionaryHelper.class) {
            Map<String, Integer> m = load(ctx);
            Integer c = m.get(w);
            m.put(w, c == null ? 1 : c + 1);
            if (m.size() > MAX_WORDS) dropRarest(m);
            save(ctx);
        }
    }

    private static void dropRarest(Map<String, Integer> m) {
        String rarest = null;
        int min = Integer.MAX_VALUE;
        for (Map.Entry<String, Integer> e : m.entrySet()) {
            if (e.getValue() < min) { min = e.getValue(); rarest = e.getKey(); }
        }
        if (rarest != null) m.remove(rarest);
    }

    /** Learned words used often enough to be offered, with their counts (a copy). */
    public static Map<String, Integer> getOfferedWords(Context ctx) {
        Map<String, Integer> out = new HashMap<>();
        synchronized (UserDictionaryHelper.class) {
            for (Map.Entry<String, Integer> e : load(ctx).entrySet()) {
                if (e.getValue() >= MIN_COUNT) out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    /** Learned words starting with the prefix (not the prefix itself), most used first. */
    public static List<String> getSuggestions(Context ctx, String prefix, int limit) {
        List<String> out = new ArrayList<>();
        if (ctx == null || prefix == null) return out;
        String p = prefix.trim().toLowerCase(Locale.ROOT);
        if (p.isEmpty()) return out;
        List<Map.Entry<String, Integer>> hits = new ArrayList<>();
        synchronized (UserDictionaryHelper.class) {
            for (Map.Entry<String, Integer> e : load(ctx).entrySet()) {
                if (e.getValue() >= MIN_COUNT && e.getKey().startsWith(p) && !e.getKey().equals(p)) {
                    hits.add(new java.util.AbstractMap.SimpleEntry<>(e));
                }
            }
        }
        Collections.sort(hits, BY_COUNT);
        for (Map.Entry<String, Integer> e : hits) {
            if (out.size() >= limit) break;
            out.add(matchCase(prefix.trim(), e.getKey()));
        }
        return out;
    }

    /**
     * With no word at the cursor: words close to the last (deleted) word, or the most used words
     * when there is none.
     */
    public static List<String> getTopSuggestionsForEmpty(Context ctx, String lastWord, int limit) {
        String lw = lastWord == null ? "" : lastWord.trim();
        if (lw.length() >= 2) {
            List<String> near = getSuggestions(ctx, lw.substring(0, Math.min(2, lw.length())), limit);
            if (!near.isEmpty()) return near;
        }
        List<String> out = new ArrayList<>();
        if (ctx == null) return out;
        List<Map.Entry<String, Integer>> all = new ArrayList<>();
        synchronized (UserDictionaryHelper.class) {
            for (Map.Entry<String, Integer> e : load(ctx).entrySet()) {
                if (e.getValue() >= MIN_COUNT) all.add(new java.util.AbstractMap.SimpleEntry<>(e));
            }
        }
        Collections.sort(all, BY_COUNT);
        for (Map.Entry<String, Integer> e : all) {
            if (out.size() >= limit) break;
            out.add(e.getKey());
        }
        return out;
    }

    private static final Comparator<Map.Entry<String, Integer>> BY_COUNT = new Comparator<Map.Entry<String, Integer>>() {
        @Override public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
            int c = b.getValue().compareTo(a.getValue());
            return c != 0 ? c : a.getKey().compareTo(b.getKey());
        }
    };

    /** "Hal" + "halte" gives "Halte"; "HAL" gives "HALTE". */
    private static String matchCase(String typed, String word) {
        if (typed.length() > 1 && typed.equals(typed.toUpperCase(Locale.ROOT))
                && !typed.equals(typed.toLowerCase(Locale.ROOT))) return word.toUpperCase(Locale.ROOT);
        if (!typed.isEmpty() && Character.isUpperCase(typed.charAt(0))) {
            return Character.toUpperCase(word.charAt(0)) + word.substring(1);
        }
        return word;
    }

    /**
     * After a commit that ends a word (space, enter or punctuation), learns the word before it.
     * The editor is read at the commit, so the word learned is the one committed; the store is
     * written off the main thread.
     */
    public static void onCommitAsync(final InputMethodService ims, final InputConnection ic, final String text) {
        if (ims == null || ic == null || text == null || text.isEmpty()) return;
        char last = text.charAt(text.length() - 1);
        if (!(Character.isWhitespace(last) || ".,!?;:".indexOf(last) >= 0)) return;
        if (IncognitoQuietHelper.isIncognito() || AntiPeepScrambler.isPasswordField(ims.getCurrentInputEditorInfo())) return;
        CharSequence before = ic.getTextBeforeCursor(64, 0);
        if (before == null) return;
        final String s = before.toString();
        PerformanceOptimizer.executeBg(new Runnable() {
            @Override public void run() {
                try {
                    int end = s.length();
                    while (end > 0 && (Character.isWhitespace(s.charAt(end - 1)) || ".,!?;:".indexOf(s.charAt(end - 1)) >= 0)) end--;
                    int start = end;
                    while (start > 0 && !Character.isWhitespace(s.charAt(start - 1))) start--;
                    if (end > start) learnWord(ims, s.substring(start, end));
                } catch (Throwable ignored) {}
            }
        });
    }

    /** All learned words with their counts, for the backup file and the dictionary page. */
    public static JSONObject getAllWords(Context ctx) {
        synchronized (UserDictionaryHelper.class) {
            return new JSONObject(load(ctx));
        }
    }

    public static void importWords(Context ctx, JSONObject data) {
        if (ctx == null || data == null) return;
        synchronized (UserDictionaryHelper.class) {
            mergeJson(load(ctx), data.toString());
            save(ctx);
        }
    }

    /**
     * Merges a word map from elsewhere (null for none) and removes the given words, then saves.
     */
    public static void syncCloudMap(Context ctx, Map<String, Integer> incoming, Set<String> removed) {
        if (ctx == null) return;
        synchronized (UserDictionaryHelper.class) {
            Map<String, Integer> m = load(ctx);
            if (incoming != null) {
                for (Map.Entry<String, Integer> e : incoming.entrySet()) {
                    if (e.getKey() == null || e.getValue() == null) continue;
                    Integer c = m.get(e.getKey());
                    m.put(e.getKey(), Math.max(e.getValue(), c == null ? 0 : c));
                }
            }
            if (removed != null) {
                for (String w : removed) {
                    if (w != null) m.remove(w.trim().toLowerCase(Locale.ROOT));
                }
            }
            save(ctx);
        }
    }
}
