package com.example.materialkeyboard;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * WordQualityFilter
 * =================
 * Filter kualitas kata untuk dictionary learning.
 *
 * Fitur:
 * - Normalisasi kata slang umum
 * - Normalisasi kata (lowercase, trim, dll)
 * - Validasi kualitas kata
 */
public class WordQualityFilter {

    // Mapping slang ke kata normal (Bahasa Indonesia gaul)
    private static final Map<String, String> SLANG_MAP = new HashMap<>();

    static {
        // Pronoun slang
        SLANG_MAP.put("ak", "aku");
        // Keys must be lowercase with no surrounding spaces, since lookups use the trimmed,
        // lowercased word. Entries that map a word to itself still mark it as known slang.
        SLANG_MAP.put("aq", "aku");
        SLANG_MAP.put("km", "kamu");
        SLANG_MAP.put("kmu", "kamu");
        SLANG_MAP.put("sy", "saya");
        SLANG_MAP.put("sya", "saya");
        SLANG_MAP.put("dia", "dia");
        SLANG_MAP.put("dy", "dia");
        SLANG_MAP.put("kita", "kita");
        SLANG_MAP.put("kta", "kita");
        SLANG_MAP.put("kalian", "kalian");
        SLANG_MAP.put("kln", "kalian");
        SLANG_MAP.put("mrk", "mereka");
        SLANG_MAP.put("org", "orang");
        SLANG_MAP.put("yg", "yang");

        // Kata umum slang
        SLANG_MAP.put("dgn", "dengan");
        SLANG_MAP.put("dg", "dengan");
        SLANG_MAP.put("utk", "untuk");
        SLANG_MAP.put("untk", "untuk");
        SLANG_MAP.put("tpi", "tapi");
        SLANG_MAP.put("tp", "tapi");
        SLANG_MAP.put("krn", "karena");
        SLANG_MAP.put("karna", "karena");
        SLANG_MAP.put("dr", "dari");
        SLANG_MAP.put("dri", "dari");
        SLANG_MAP.put("dlm", "dalam");
        SLANG_MAP.put("pd", "pada");
        SLANG_MAP.put("pda", "pada");
        SLANG_MAP.put("kpd", "kepada");
        SLANG_MAP.put("ats", "atas");
        SLANG_MAP.put("bwh", "bawah");
        SLANG_MAP.put("spt", "seperti");
        SLANG_MAP.put("klo", "kalau");
        SLANG_MAP.put("kl", "kalau");
        SLANG_MAP.put("klu", "kalau");
        SLANG_MAP.put("sm", "sama");
        SLANG_MAP.put("sma", "sama");
        SLANG_MAP.put("jg", "juga");
        SLANG_MAP.put("jga", "juga");
        SLANG_MAP.put("pun", "pun");

        // Negasi
        SLANG_MAP.put("tdk", "tidak");
        SLANG_MAP.put("tak", "tidak");
        SLANG_MAP.put("gak", "tidak");
        SLANG_MAP.put("gk", "tidak");
        SLANG_MAP.put("ga", "tidak");
        SLANG_MAP.put("nggak", "tidak");
        SLANG_MAP.put("ngga", "tidak");
        SLANG_MAP.put("bkn", "bukan");

        // Waktu
        SLANG_MAP.put("sdh", "sudah");
        SLANG_MAP.put("udh", "sudah");
        SLANG_MAP.put("uda", "sudah");
        SLANG_MAP.put("blm", "belum");
        SLANG_MAP.put("blom", "belum");
        SLANG_MAP.put("msh", "masih");
        SLANG_MAP.put("masi", "masih");
        SLANG_MAP.put("lg", "lagi");
        SLANG_MAP.put("lgi", "lagi");
        SLANG_MAP.put("sdg", "sedang");
        SLANG_MAP.put("trs", "terus");
        SLANG_MAP.put("trus", "terus");

        // Intensifier
        SLANG_MAP.put("bgt", "banget");
        SLANG_MAP.put("bgtt", "banget");
        SLANG_MAP.put("bgtu", "begitu");
        SLANG_MAP.put("gtu", "begitu");

        // Tanya
        SLANG_MAP.put("gmn", "gimana");
        SLANG_MAP.put("knp", "kenapa");
        SLANG_MAP.put("brp", "berapa");

        // Akronim lainnya
        SLANG_MAP.put("gpp", "tidak apa-apa");
        SLANG_MAP.put("gapapa", "tidak apa-apa");
        SLANG_MAP.put("aja", "saja");
        SLANG_MAP.put("aj", "saja");
        SLANG_MAP.put("bs", "bisa");
        SLANG_MAP.put("bsa", "bisa");
        SLANG_MAP.put("hrs", "harus");
        SLANG_MAP.put("hrus", "harus");
        SLANG_MAP.put("skrg", "sekarang");
        SLANG_MAP.put("skrang", "sekarang");
        SLANG_MAP.put("bbrp", "beberapa");
        SLANG_MAP.put("tmn", "teman");
        SLANG_MAP.put("hr", "hari");
        SLANG_MAP.put("dtg", "datang");
        SLANG_MAP.put("dpt", "dapat");
        SLANG_MAP.put("plg", "pulang");
        SLANG_MAP.put("mkn", "makan");
        SLANG_MAP.put("mnm", "minum");
    }

    /**
     * Normalize kata: lowercase, trim, mapping slang.
     *
     * @param word Kata input
     * @return Kata ternormalisasi
     */
    public static String normalizeWord(String word) {
        // Null stays null. Any other input is trimmed and lowercased with Locale.ROOT.
        if (word == null) return null;

        word = word.trim().toLowerCase(Locale.ROOT);

        // Mapping slang ke kata normal
        if (SLANG_MAP.containsKey(word)) {
            // A matched key is replaced by its full value, which may be several words.
            return SLANG_MAP.get(word);
        }

        return word;
    }

    /**
     * Validasi apakah kata layak masuk dictionary.
     * Filter kata-kata nonsense seperti URL, email, random characters.
     *
     * @param word Kata yang akan divalidasi
     * @return true jika kata layak masuk dictionary
     */
    public static boolean isValidDictionaryWord(String word) {
        if (word == null) return false;

        word = word.trim().toLowerCase(Locale.ROOT);

        // Panjang harus 2-30 karakter
        if (word.length() < 2 || word.length() > 30) {
            return false;
        }

        // Filter URL/email/domain
        if (word.startsWith("http://") ||
            word.startsWith("https://") ||
            word.contains(".com") ||
            word.contains(".id") ||
            word.contains(".net") ||
            word.contains(".org") ||
            word.contains("/")) {
            return false;
        }

        // Filter kata dengan karakter non-alpha (kecuali dash untuk hyphenated words)
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            // Character.isLetter accepts letters of any script. Digits, spaces, apostrophes and
            // dots all reject the word.
            if (!Character.isLetter(c) && c != '-') {
                return false;
            }
        }

        // Slang keys skip the vowel rule below, so consonant-only forms like "bgt" or "skrg" still
        // pass.
        if (SLANG_MAP.containsKey(word)) {
            return true; // Kata slang umum selalu valid
        }

        // Kata 3 huruf ke atas harus punya minimal 1 vokal (indikator kata nyata)
        if (word.length() >= 3) {
            boolean hasVowel = false;
            for (int i = 0; i < word.length(); i++) {
                char c = word.charAt(i);
                // Only ASCII a, e, i, o and u count. A word of three or more letters without them
                // is rejected, including one written wholly in a non-Latin script.
                if (c == 'a' || c == 'e' || c == 'i' || c == 'o' || c == 'u') {
                    hasVowel = true;
                    break;
                }
            }
            return hasVowel;
        }

        // Shorter words were already rejected, so this accepts two-letter words with or without a
        // vowel.
        return true;
    }

    /**
     * Filter dan normalize kata sekaligus.
     *
     * @param word Kata input
     * @return Kata ternormalisasi atau null jika tidak valid
     */
    public static String filterAndNormalize(String word) {
        if (word == null) return null;

        // Trim punctuation
        word = word.trim();
        // Trailing marks are stripped before leading ones, and the hyphen is not in the set, so
        // "(halo-)!" becomes "halo-". A string made only of marks ends up empty and is rejected by
        // the length rule.
        while (word.length() > 0 && ",.?!:;()[]{}*\"'~_".indexOf(word.charAt(word.length() - 1)) >= 0) {
            word = word.substring(0, word.length() - 1);
        }
        while (word.length() > 0 && ",.?!:;()[]{}*\"'~_".indexOf(word.charAt(0)) >= 0) {
            word = word.substring(1);
        }

        // Normalize
        String normalized = normalizeWord(word);

        // Validate
        if (!isValidDictionaryWord(word)) {
            return null;
        }

        return normalized;
    }
}
