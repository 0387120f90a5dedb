/*
 * Holds a fixed, read-only list of language choices, each with a code, an Indonesian display name
 * and a short uppercase label, with an "auto" entry first. The single INSTANCE serves lookups:
 * indexOf scans the list for an exact code match, and of returns the entry at that index. A null
 * or unknown code resolves to index 0, so of always returns an entry, falling back to the auto
 * one.
 */
package com.example.materialkeyboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TLangs {
    public static final TLangs INSTANCE = new TLangs();

    /**
     * An immutable holder for one entry's three strings; getShort returns the label.
     */
    public static final class Lang {
        private final String code;
        private final String name;
        private final String shortName;

        public Lang(String code, String name, String shortName) {
            this.code = code;
            this.name = name;
            this.shortName = shortName;
        }

        public String getCode() { return code; }
        public String getName() { return name; }
        public String getShort() { return shortName; }
    }

    /**
     * Built once and wrapped unmodifiable, so callers of getAll cannot change it; the indexes
     * returned by indexOf follow this insertion order, so reordering changes the index for a code.
     */
    private static final List<Lang> all;
    static {
        List<Lang> l = new ArrayList<>();
        l.add(new Lang("auto", "Deteksi otomatis", "AUTO"));
        l.add(new Lang("id", "Indonesia", "ID"));
        l.add(new Lang("en", "Inggris", "EN"));
        l.add(new Lang("ja", "Jepang", "JA"));
        l.add(new Lang("ar", "Arab", "AR"));
        l.add(new Lang("ru", "Rusia", "RU"));
        l.add(new Lang("es", "Spanyol", "ES"));
        l.add(new Lang("fr", "Prancis", "FR"));
        l.add(new Lang("de", "Jerman", "DE"));
        l.add(new Lang("pt", "Portugis", "PT"));
        l.add(new Lang("it", "Italia", "IT"));
        l.add(new Lang("ko", "Korea", "KO"));
        l.add(new Lang("zh", "China", "ZH"));
        l.add(new Lang("th", "Thailand", "TH"));
        l.add(new Lang("vi", "Vietnam", "VI"));
        l.add(new Lang("tr", "Turki", "TR"));
        l.add(new Lang("hi", "Hindi", "HI"));
        l.add(new Lang("ur", "Urdu", "UR"));
        l.add(new Lang("fa", "Persia", "FA"));
        l.add(new Lang("nl", "Belanda", "NL"));
        l.add(new Lang("pl", "Polandia", "PL"));
        l.add(new Lang("uk", "Ukraina", "UK"));
        l.add(new Lang("el", "Yunani", "EL"));
        l.add(new Lang("he", "Ibrani", "HE"));
        l.add(new Lang("sv", "Swedia", "SV"));
        l.add(new Lang("da", "Denmark", "DA"));
        l.add(new Lang("fi", "Finlandia", "FI"));
        l.add(new Lang("no", "Norwegia", "NO"));
        l.add(new Lang("hu", "Hungaria", "HU"));
        l.add(new Lang("cs", "Ceko", "CS"));
        l.add(new Lang("ro", "Rumania", "RO"));
        l.add(new Lang("ms", "Melayu", "MS"));
        l.add(new Lang("tl", "Filipina", "TL"));
        l.add(new Lang("bn", "Bengali", "BN"));
        l.add(new Lang("ta", "Tamil", "TA"));
        l.add(new Lang("te", "Telugu", "TE"));
        l.add(new Lang("mr", "Marathi", "MR"));
        l.add(new Lang("gu", "Gujarati", "GU"));
        l.add(new Lang("kn", "Kannada", "KN"));
        l.add(new Lang("af", "Afrikaans", "AF"));
        l.add(new Lang("bg", "Bulgaria", "BG"));
        l.add(new Lang("hr", "Kroasia", "HR"));
        l.add(new Lang("sk", "Slowakia", "SK"));
        l.add(new Lang("sl", "Slovenia", "SL"));
        l.add(new Lang("ca", "Katalan", "CA"));
        l.add(new Lang("sw", "Swahili", "SW"));
        l.add(new Lang("lt", "Lituania", "LT"));
        l.add(new Lang("lv", "Latvia", "LV"));
        l.add(new Lang("et", "Estonia", "ET"));
        all = Collections.unmodifiableList(l);
    }

    /**
     * Private, so INSTANCE is the only object.
     */
    private TLangs() { }

    public List<Lang> getAll() { return all; }

    /**
     * Uses case-sensitive equals, so "EN" or "en-US" does not match "en" and yields 0.
     */
    public int indexOf(String code) {
        if (code == null) return 0;
        for (int i = 0, n = all.size(); i < n; i++) {
            if (all.get(i).getCode().equals(code)) return i;
        }
        return 0;
    }

    public Lang of(String code) {
        return all.get(indexOf(code));
    }
}
