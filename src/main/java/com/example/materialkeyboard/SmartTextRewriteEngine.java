/*
 * Rewrites short Indonesian chat text in one of four styles through a fixed pipeline. The steps
 * are: whitespace collapse, abbreviation expansion, removal of laughter and fillers for every mode
 * but spelling, formal word swaps for the formal and polite modes, and punctuation and
 * sentence-case cleanup. The polite mode then adds a greeting and thanks, and the shorten mode
 * trims a closing formula. The two dictionaries and two patterns are built once at class load and
 * only read afterwards. cleanDictation strips fillers and laughter itself, then reuses the same
 * pipeline.
 */
package com.example.materialkeyboard;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartTextRewriteEngine {
    /**
     * Compared with equals in rewrite; a null mode acts as spelling, and any unknown string still
     * gets filler and laughter removal but none of the formal or polite steps.
     */
    public static final String MODE_SPELLING = "spelling";
    public static final String MODE_FORMAL = "formal";
    public static final String MODE_SHORTEN = "shorten";
    public static final String MODE_POLITE = "polite";

    /**
     * Looked up with get on the lowercased token, so insertion order does not affect results, and
     * a replacement is not looked up again in the same pass, e.g. "kyk" becomes "seperti" in one
     * step.
     */
    private static final Map<String, String> ABBREV_MAP = new LinkedHashMap<>();
    /**
     * Applied after ABBREV_MAP, so an expanded word can be swapped again: "tp" → "tapi" → "namun",
     * and "bgt" → "sekali" → "sangat".
     */
    private static final Map<String, String> FORMAL_MAP = new LinkedHashMap<>();
    /**
     * Case-insensitive whole-word match; removal leaves doubled spaces that the caller collapses
     * afterwards.
     */
    private static final Pattern FILLER_PATTERN = Pattern.compile("(?i)\\b(sebenarnya|sebenernya|kayaknya|kyknya|jujur\\s+aja|btw|sih|deh|dong|nih|tuh|yah|ya\\s+kan|pokoknya|gitu\\s+lho|gitu|agak|lumayan)\\b");
    /**
     * Needs at least two repeats, so "wkwk" or "haha" go while a lone "ha" stays.
     */
    private static final Pattern LAUGH_PATTERN = Pattern.compile("(?i)\\b((?:wk){2,}k*|(?:he){2,}e*|(?:ha){2,}a*|awokwowk+|(?:hi){2,}i*)\\b");

    static {
        ABBREV_MAP.put("sy", "saya");
        ABBREV_MAP.put("sya", "saya");
        ABBREV_MAP.put("yg", "yang");
        ABBREV_MAP.put("tdk", "tidak");
        ABBREV_MAP.put("gk", "tidak");
        ABBREV_MAP.put("gak", "tidak");
        ABBREV_MAP.put("ga", "tidak");
        ABBREV_MAP.put("ngga", "tidak");
        ABBREV_MAP.put("nggak", "tidak");
        ABBREV_MAP.put("dtg", "datang");
        ABBREV_MAP.put("krn", "karena");
        ABBREV_MAP.put("karna", "karena");
        ABBREV_MAP.put("dgn", "dengan");
        ABBREV_MAP.put("dg", "dengan");
        ABBREV_MAP.put("utk", "untuk");
        ABBREV_MAP.put("tuk", "untuk");
        ABBREV_MAP.put("sdh", "sudah");
        ABBREV_MAP.put("udh", "sudah");
        ABBREV_MAP.put("udah", "sudah");
        ABBREV_MAP.put("blm", "belum");
        ABBREV_MAP.put("belom", "belum");
        ABBREV_MAP.put("jg", "juga");
        ABBREV_MAP.put("tp", "tapi");
        ABBREV_MAP.put("tpi", "tapi");
        ABBREV_MAP.put("bkn", "bukan");
        ABBREV_MAP.put("sm", "sama");
        ABBREV_MAP.put("sma", "sama");
        ABBREV_MAP.put("dr", "dari");
        ABBREV_MAP.put("dri", "dari");
        ABBREV_MAP.put("dlm", "dalam");
        ABBREV_MAP.put("tsb", "tersebut");
        ABBREV_MAP.put("skrg", "sekarang");
        ABBREV_MAP.put("skg", "sekarang");
        ABBREV_MAP.put("bgt", "sekali");
        ABBREV_MAP.put("bgtu", "begitu");
        ABBREV_MAP.put("tlg", "tolong");
        ABBREV_MAP.put("mksh", "terima kasih");
        ABBREV_MAP.put("makasih", "terima kasih");
        ABBREV_MAP.put("thx", "terima kasih");
        ABBREV_MAP.put("tq", "terima kasih");
        ABBREV_MAP.put("bs", "bisa");
        ABBREV_MAP.put("bsa", "bisa");
        ABBREV_MAP.put("lg", "lagi");
        ABBREV_MAP.put("lgi", "lagi");
        ABBREV_MAP.put("org", "orang");
        ABBREV_MAP.put("byk", "banyak");
        ABBREV_MAP.put("bnyak", "banyak");
        ABBREV_MAP.put("spt", "seperti");
        ABBREV_MAP.put("kyk", "seperti");
        ABBREV_MAP.put("kl", "kalau");
        ABBREV_MAP.put("klo", "kalau");
        ABBREV_MAP.put("klu", "kalau");
        ABBREV_MAP.put("aj", "saja");
        ABBREV_MAP.put("aja", "saja");
        ABBREV_MAP.put("trs", "terus");
        ABBREV_MAP.put("jd", "jadi");
        ABBREV_MAP.put("jdi", "jadi");
        ABBREV_MAP.put("hrs", "harus");
        ABBREV_MAP.put("msh", "masih");
        ABBREV_MAP.put("dpt", "dapat");
        ABBREV_MAP.put("sdg", "sedang");
        ABBREV_MAP.put("pd", "pada");
        ABBREV_MAP.put("kpd", "kepada");
        ABBREV_MAP.put("dmn", "di mana");
        ABBREV_MAP.put("knp", "kenapa");
        ABBREV_MAP.put("gmn", "bagaimana");
        ABBREV_MAP.put("bbrp", "beberapa");
        ABBREV_MAP.put("smua", "semua");
        ABBREV_MAP.put("mgkn", "mungkin");
        ABBREV_MAP.put("krm", "kirim");
        ABBREV_MAP.put("hr", "hari");
        ABBREV_MAP.put("bsk", "besok");
        ABBREV_MAP.put("kmrn", "kemarin");
        ABBREV_MAP.put("bbrpa", "beberapa");
        ABBREV_MAP.put("slm", "salam");
        ABBREV_MAP.put("infoin", "informasikan");
        ABBREV_MAP.put("kabarin", "kabari");

        FORMAL_MAP.put("aku", "saya");
        FORMAL_MAP.put("aq", "saya");
        FORMAL_MAP.put("gw", "saya");
        FORMAL_MAP.put("gue", "saya");
        FORMAL_MAP.put("kamu", "Anda");
        FORMAL_MAP.put("km", "Anda");
        FORMAL_MAP.put("lu", "Anda");
        FORMAL_MAP.put("loe", "Anda");
        FORMAL_MAP.put("gimana", "bagaimana");
        FORMAL_MAP.put("kenapa", "mengapa");
        FORMAL_MAP.put("tapi", "namun");
        FORMAL_MAP.put("kalau", "apabila");
        FORMAL_MAP.put("bilang", "menyampaikan");
        FORMAL_MAP.put("ngasih", "memberikan");
        FORMAL_MAP.put("kasih", "berikan");
        FORMAL_MAP.put("cek", "periksa");
        FORMAL_MAP.put("banget", "sangat");
        FORMAL_MAP.put("sekali", "sangat");
        FORMAL_MAP.put("oke", "baik");
        FORMAL_MAP.put("ok", "baik");
        FORMAL_MAP.put("kabari", "informasikan");
        FORMAL_MAP.put("maaf", "mohon maaf");
    }

    /**
     * Returns "" for null or blank input, otherwise a sentence-cased string normally ending in
     * punctuation.
     */
    public static String rewrite(String input, String mode) {
        if (input == null) return "";
        // Later regexes can then assume single spaces only.
        String text = input.replace('\n', ' ').replace('\r', ' ').trim().replaceAll("\\s+", " ");
        if (text.isEmpty()) return "";
        if (mode == null) mode = MODE_SPELLING;

        String result = replaceWholeWords(text, ABBREV_MAP);
        // Collapsing after removal closes the gaps, e.g. "saya sih datang" → "saya datang".
        boolean casual = !MODE_SPELLING.equals(mode);
        if (casual) {
            result = LAUGH_PATTERN.matcher(result).replaceAll("");
            result = FILLER_PATTERN.matcher(result).replaceAll("");
            result = result.replaceAll("\\s+", " ").trim();
        }

        boolean formal = MODE_FORMAL.equals(mode) || MODE_POLITE.equals(mode);
        if (formal) {
            result = replaceWholeWords(result, FORMAL_MAP);
            // "kasih" becomes "berikan", but the phrase "terima kasih" keeps its own wording.
            result = result.replaceAll("(?i)\\b(terima\\s+)berikan\\b", "$1kasih");
            // Input that already said "mohon maaf" became "mohon mohon maaf" because "maaf" maps
            // to "mohon maaf"; this collapses the doubled word.
            result = result.replaceAll("(?i)\\bmohon\\s+mohon\\s+maaf\\b", "mohon maaf");
        }

        // After this the text is empty or ends in ".", "!", "?" or ":", which the polite and
        // shorten steps rely on.
        result = normalizePunctuationAndCase(result);

        if (MODE_POLITE.equals(mode)) {
            // Taken before any greeting is added, so the thanks check below sees only the user's
            // own text.
            String lower = result.toLowerCase(Locale.US);
            boolean hasPolite = lower.startsWith("halo") || lower.startsWith("selamat") ||
                    lower.startsWith("permisi") || lower.startsWith("mohon") ||
                    lower.startsWith("assalam") || lower.startsWith("yth");
            if (!hasPolite) {
                // A one-character result gets no greeting. The first letter is lowercased because
                // it now follows a comma, e.g. "Saya datang." → "Permisi, saya datang." The formal
                // pronoun "Anda" stays capitalized.
                if (result.length() > 1) {
                    String tail = result.matches("(?s)Anda\\b.*") ? result
                            : Character.toLowerCase(result.charAt(0)) + result.substring(1);
                    result = "Permisi, " + tail;
                }
            }
            // All-filler input such as "sih deh" arrives here empty, skips the greeting, and
            // becomes just "Terima kasih.".
            if (!lower.contains("terima kasih") && !lower.contains("makasih")) {
                if (result.endsWith(".")) {
                    // The final period is removed and then added back with the thanks, so it is
                    // not doubled.
                    result = result.substring(0, result.length() - 1) + ". Terima kasih.";
                } else if (result.endsWith("!") || result.endsWith("?")) {
                    result = result + " Terima kasih.";
                } else if (result.isEmpty()) {
                    result = "Terima kasih.";
                } else {
                    result = result + ". Terima kasih.";
                }
            }
        } else if (MODE_SHORTEN.equals(mode)) {
            // "Saya datang. Sekian dan terima kasih." becomes "Saya datang..", and the second
            // normalize pass collapses the dots into "Saya datang.".
            result = result.replaceAll("(?i),?\\s*(sekian dan terima kasih|atas perhatiannya saya ucapkan terima kasih)\\.?$", ".");
            result = normalizePunctuationAndCase(result);
        }
        return result.trim();
    }

    /**
     * Spelling mode alone keeps fillers, so they are removed here first; the rest gets
     * abbreviation expansion and casing but no formal swaps.
     */
    public static String cleanDictation(String input) {
        if (input == null || input.trim().isEmpty()) return "";
        String text = FILLER_PATTERN.matcher(input).replaceAll("");
        text = LAUGH_PATTERN.matcher(text).replaceAll("");
        return rewrite(text, MODE_SPELLING);
    }

    /**
     * Tokens are runs of ASCII letters, digits and apostrophes, and the text between them is
     * copied unchanged. The token's case pattern is kept: "YG" → "YANG", "Yg" → "Yang", "yg" →
     * "yang".
     */
    private static String replaceWholeWords(String input, Map<String, String> dict) {
        StringBuilder out = new StringBuilder();
        Matcher m = Pattern.compile("[A-Za-z0-9']+").matcher(input);
        int last = 0;
        while (m.find()) {
            out.append(input, last, m.start());
            String word = m.group();
            String key = word.toLowerCase(Locale.US);
            String replacement = dict.get(key);
            if (replacement != null) {
                // The length check keeps a single capital letter on the title-case branch; a
                // multi-word replacement is uppercased whole, so "THX" gives "TERIMA KASIH".
                if (isAllUpper(word) && word.length() > 1) {
                    out.append(replacement.toUpperCase(Locale.US));
                } else if (Character.isUpperCase(word.charAt(0)) && replacement.length() > 0) {
                    out.append(Character.toUpperCase(replacement.charAt(0)))
                            .append(replacement.substring(1));
                } else {
                    out.append(replacement);
                }
            } else {
                out.append(word);
            }
            last = m.end();
        }
        // Copies the text after the last token, or the whole input when nothing matched.
        out.append(input.substring(last));
        return out.toString();
    }

    /**
     * Non-letters are skipped, so a token with no letters counts as uppercase.
     */
    private static boolean isAllUpper(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetter(c) && !Character.isUpperCase(c)) return false;
        }
        return true;
    }

    /**
     * Returns "" when only whitespace remains.
     */
    private static String normalizePunctuationAndCase(String input) {
        String s = input.replaceAll("\\s+", " ").trim();
        if (s.isEmpty()) return "";
        // "datang ,besok" → "datang, besok"; a space is inserted only before a letter, so "3.5"
        // stays intact.
        s = s.replaceAll("\\s+([,.!?;:])", "$1");
        s = s.replaceAll("([,.!?;:])([A-Za-z])", "$1 $2");
        s = s.replaceAll("\\.{2,}", ".");
        StringBuilder out = new StringBuilder(s.length() + 2);
        // Spaces keep capNext set, but any other non-letter clears it, so "3 apel" keeps lowercase
        // "apel" while "ok. baik" becomes "Ok. Baik.".
        boolean capNext = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (capNext && Character.isLetter(c)) {
                out.append(Character.toUpperCase(c));
                capNext = false;
            } else {
                out.append(c);
                if (c == '.' || c == '!' || c == '?') {
                    capNext = true;
                } else if (!Character.isWhitespace(c)) {
                    capNext = false;
                }
            }
        }
        s = out.toString().trim();
        if (!s.isEmpty()) {
            char last = s.charAt(s.length() - 1);
            // A trailing colon counts as an ending and gets no period.
            if (last != '.' && last != '!' && last != '?' && last != ':') {
                s = s + ".";
            }
        }
        return s;
    }
}
