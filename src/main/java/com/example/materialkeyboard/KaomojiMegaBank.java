package com.example.materialkeyboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Kaomoji (face emoji) grouped by mood for the sticker picker of ToolsMenuHelper. The first six
 * groups are the picker's original set; the rest widen the bank. Search matches a mood word
 * (title or one of its keywords) or the kaomoji text itself, ignoring case.
 */
public class KaomojiMegaBank {

    public static class Category {
        public final String title;
        public final List<String> items;
        final String[] keywords;

        Category(String title, List<String> items, String... keywords) {
            this.title = title;
            this.items = items;
            this.keywords = keywords;
        }
    }

    private static final String[][] STICKER_CATEGORIES = {{"Senang", "(\u25d5\u203f\u25d5\u273f)",
            "(\u273f\u25e0\u203f\u25e0)", "(*^\u25bd^*)", "(\u2267\u25e1\u2266)", "(\uff61\u2665\u203f\u2665\uff61)",
            "\u0669(\u25d5\u203f\u25d5\uff61)\u06f6", "( \u02d8 \u00b3\u02d8)\u2665", "(\u2605\u03c9\u2605)",
            "(\u2606\u03c9\u2606)", "\u2570(\u2594\u2200\u2594)\u256f"},
            {"Lucu", "\u0295\u2022\u1d25\u2022\u0294", "(\u1d54\u1d25\u1d54)", "(=^\uff65\u03c9\uff65^=)",
            "\u0e05^\u2022\ufecc\u2022^\u0e05", "(\u25d5\u1d25\u25d5)", "( \u2022\u0300 \u03c9 \u2022\u0301 )\u2727",
            "(o^\u25bd^o)", "( \u00b4 \u25bd ` )", "(o_ _)\uff89\u5f61\u2606"},
            {"Sedih", "(\u2565\ufe4f\u2565)", "(\u0ca5\ufe4f\u0ca5)", "(\u256f\ufe35\u2570,)", "(T_T)",
            "(\uff61\u256f\ufe35\u2570\uff61)", "(\u30ce_<\u3002) ", "( ; \u03c9 ; )",
            "(\uff61\u2022\u0301\ufe3f\u2022\u0300\uff61)", "(\u3063- \u2038 - \u03c2)"},
            {"Kaget", "(\u2299_\u2299)", "(\u00b0o\u00b0)", "(\u30fb_\u30fb;)", "\u00af\\_(\u30c4)_/\u00af",
            "(\u30fbo\u30fb)", "(\u00b0\u30ed\u00b0) !", "(\u309c\u0414\u309c;)", "(\u00b0\u3142\u00b0\u256c)",
            "\u03a3(O_O)"},
            {"Marah", "(\u0e07'\u0300-'\u0301)\u0e07", "(\u30ce\u0ca0\u76ca\u0ca0)\u30ce",
            "\u51f8(\uff400\u00b4)\u51f8", "(\u0e07 \u2022\u0300_\u2022\u0301)\u0e07", "(\u256c \u00d2\ufe4f\u00d3)",
            "( ` \u03c9 \u00b4 )", "\u30fd( `\u0434\u00b4*)\u30ce", "(\u2021\u25bc\u76ca\u25bc)"},
            {"Cinta", "(\u2661_\u2661)", "(\u2665\u03c9\u2665*)", "(\u3065\uffe3 \u00b3\uffe3)\u3065",
            "(\u273f \u2665\u203f\u2665)", "(\u3063\u00b4\u03c9`)\uff89(\u1d55\u2200\u1d55\u204e)", "(\u4eba\u00b43`)",
            "(\u2661\u00b4\u0c6a`\u2661)", "( \u02d8\u0348 \u1d55 \u02d8\u0348 )"}};

    /** {title, keywords (comma separated), kaomoji...} */
    private static final String[][] MORE_CATEGORIES = {
            {"Kucing", "kucing,cat,meong,neko", "(=^\u30fb\u03c9\u30fb^=)", "(=\u2460\u03c9\u2460=)", "\u0e05(\u2022\u3145\u2022\u2740)\u0e05",
                    "(=\uff40\u03c9\u00b4=)", "(^\u30fb\u03c9\u30fb^ )", "\u0e05(^\u03c9^\u0e05)", "(=^-\u03c9-^=)", "(\u2261^\u2207^\u2261)"},
            {"Beruang", "beruang,bear,kuma", "\u0295\u00b7\u1d25\u00b7\u0294", "\u0295\u2022\u0300\u03c9\u2022\u0301\u0294\u2727",
                    "\u0295 \u2022\u1d25\u2022\u0294\u3063", "\u0295\u3063\u2022\u1d25\u2022\u0294\u3063", "\u0295\u0e07\u2022\u1d25\u2022\u0294\u0e07", "(\u00b4(\u0434)`)"},
            {"Malu", "malu,shy,blush,tersipu", "(\u2044 \u2044>\u2044 \u25bd \u2044<\u2044 \u2044)", "(*/\u03c9\uff3c*)", "(\u3003\u02d8\u03c9\u02d8\u3003)",
                    "(*\u00b4\u0414\uff40*)", "(\u3003\u2180_\u2180\u3003)", "(//\u03c9//)", "(\u02f5 \u0361\u00b0 \u035c\u0296 \u0361\u00b0\u02f5)"},
            {"Bingung", "bingung,confused,heran,hmm", "(\u30fb\u30fb?)", "(\u2299_\u2609)", "(\uff1f_\uff1f)", "\u250c(\u30fb\u3002\u30fb)\u2518\u266a",
                    "(\u00b4\uff65_\uff65`)", "(\u30fb_\u30fb\u30fe", "\u00af\\_(\u30c4)_/\u00af", "(\u3002\u30fb\u30fb\u3002)?"},
            {"Tidur", "tidur,ngantuk,sleep,capek", "(\uff0d_\uff0d) zzZ", "(\u1d17\u02f3\u1d17)", "(-_-) zzz", "(\u3063\u02d8\u03c9\u02d8\u03c2 )",
                    "(\u02d8\u03c9\u02d8)\u1dbb\u1dbb", "(\u00a6 3[\u2581\u2581]", "\u0669(\u0e51-\u0301\u03c9-\u0300\u0e51)\u06f6"},
            {"Salam", "salam,halo,hai,dadah,bye,hello", "(\u30fb\u03c9\u30fb)\u30ce", "\u30fd(\u2022\u203f\u2022)\u30ce", "(\u00b4\u2200\uff40)\u30ce",
                    "( \u00b4 \u2200 ` )\uff89", "(\uff3e\u25bd\uff3e)\u30ce", "\u30fe(\uff3e\u2207\uff3e)", "(*\u30fb\u03c9\u30fb)\uff89"},
            {"Makan", "makan,lapar,food,minum", "(\u3063\u02d8\u06a1\u02d8\u03c2)", "( \u02d8\u25bd\u02d8)\u3063\u2668", "(\u3063\u00b4\u03c9`)\u3063\ud83c\udf70",
                    "\u0669(\u25d5\u2018\u03c9\u2018\u25d5)\u06f6\ud83c\udf5c", "(\u02c6\u06a1\u02c6)", "( \u3063\u02d8\u03c9\u02d8 )\u3063\ud83c\udf59"},
            {"Joget", "joget,menari,dance,pesta,party", "\u250f(\uff3e0\uff3e)\u251b", "\u2517(\uff3e0\uff3e)\u2513", "\u266a\u250c|\u2235|\u2518\u266a",
                    "\u30fd(\u2312\u2207\u2312)\uff89", "\u2514(\uff3e\u25bd\uff3e)\u2510", "\u2606\u5f61(\u30ce^ ^)\u30ce", "(~\u02d8\u25be\u02d8)~"},
            {"Meja", "meja,flip,kesal,tableflip", "(\u256f\u00b0\u25a1\u00b0)\u256f\ufe35 \u253b\u2501\u253b", "\u252c\u2500\u252c\u30ce( \u00ba _ \u00ba\u30ce)",
                    "(\u30ce\u0ca0\u76ca\u0ca0)\u30ce\u5f61\u253b\u2501\u253b", "\u253b\u2501\u253b \ufe35\u30fd(`\u0414\u00b4)\uff89\ufe35 \u253b\u2501\u253b"},
    };

    /** Extra search words for the original six groups, in the same order. */
    private static final String[] SEED_KEYWORDS = {
            "senang,happy,gembira,bahagia,smile", "lucu,cute,imut,gemas,kucing,beruang", "sedih,sad,nangis,cry,galau",
            "kaget,shock,terkejut,wow", "marah,angry,kesal,emosi", "cinta,love,sayang,kangen,peluk"};

    private static List<Category> categories = null;

    public static synchronized List<Category> getCategories() {
        if (categories == null) {
            List<Category> out = new ArrayList<>();
            for (int i = 0; i < STICKER_CATEGORIES.length; i++) {
                String[] row = STICKER_CATEGORIES[i];
                List<String> items = new ArrayList<>();
                for (int j = 1; j < row.length; j++) items.add(row[j]);
                out.add(new Category(row[0], Collections.unmodifiableList(items), SEED_KEYWORDS[i].split(",")));
            }
            for (String[] row : MORE_CATEGORIES) {
                List<String> items = new ArrayList<>();
                for (int j = 2; j < row.length; j++) items.add(row[j]);
                out.add(new Category(row[0], Collections.unmodifiableList(items), row[1].split(",")));
            }
            categories = Collections.unmodifiableList(out);
        }
        return categories;
    }

    public static int getTotalCount() {
        int n = 0;
        for (Category c : getCategories()) n += c.items.size();
        return n;
    }

    /**
     * Whole groups whose title or a keyword starts with the query come first, then single kaomoji
     * that contain the query text. Each kaomoji appears once.
     */
    public static List<String> search(String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return new ArrayList<>();
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (Category c : getCategories()) {
            boolean hit = c.title.toLowerCase(Locale.ROOT).startsWith(q);
            for (String k : c.keywords) if (k.startsWith(q)) hit = true;
            if (hit) out.addAll(c.items);
        }
        for (Category c : getCategories()) {
            for (String item : c.items) {
                if (item.toLowerCase(Locale.ROOT).contains(q)) out.add(item);
            }
        }
        return new ArrayList<>(out);
    }
}
