/*
 * Converts plain text into decorative Unicode lookalikes and provides a panel for choosing which
 * conversion is active. One static style index decides what convertActive and
 * convertActiveWithContext do, and it is mirrored to SharedPreferences. convertText dispatches on
 * the style to one of several paths: per-character maps in convertChar, combining-mark insertion,
 * separators, a reversing flip, or frame styles that wrap another style's output.
 * getOrCreateFontView builds the picker from STYLE_NAMES and STYLE_PREVIEWS. A tap runs
 * applyFontChoice, which saves the choice, rewrites any selected text in the current input
 * connection, shows a toast and closes the dialog.
 */
package com.example.materialkeyboard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * All members are static, so activeStyle and prefLoaded are shared by every caller in the process,
 * and a choice made in the picker changes conversions for every later caller.
 */
public class UnicodeFontConverter {

    /**
     * The style is stored as an int under this file and key. Both setActiveStyleWithPref and
     * loadActiveStyleFromPref use them, so renaming either one makes a saved choice unreachable.
     */
    private static final String PREF_NAME = "zboard_font_prefs";
    private static final String KEY_ACTIVE_STYLE = "active_font_style";

    /**
     * Style ids index STYLE_NAMES and STYLE_PREVIEWS and are compared in convertText and
     * convertChar. Some names share a value and are aliases for one style: BOLD and BOLD_SERIF are
     * both 2, ITALIC and ITALIC_SANS are both 3, and MONO and MONOSPACE are both 11.
     */
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_BOLD_SANS = 1;
    public static final int STYLE_BOLD = 2;
    public static final int STYLE_BOLD_SERIF = 2;
    public static final int STYLE_ITALIC = 3;
    public static final int STYLE_ITALIC_SANS = 3;
    public static final int STYLE_ITALIC_SERIF = 4;
    public static final int STYLE_BOLD_ITALIC_SANS = 5;
    public static final int STYLE_BOLD_ITALIC_SERIF = 6;
    public static final int STYLE_SCRIPT = 7;
    public static final int STYLE_BOLD_SCRIPT = 8;
    public static final int STYLE_FRAKTUR = 9;
    public static final int STYLE_BOLD_FRAKTUR = 10;
    public static final int STYLE_MONO = 11;
    public static final int STYLE_MONOSPACE = 11;
    public static final int STYLE_DOUBLE_STRUCK = 12;
    public static final int STYLE_CIRCLED = 13;
    public static final int STYLE_DARK_CIRCLED = 14;
    public static final int STYLE_SQUARED = 15;
    public static final int STYLE_DARK_SQUARED = 16;
    public static final int STYLE_SMALL_CAPS = 17;
    public static final int STYLE_UPSIDE_DOWN = 18;
    public static final int STYLE_FULLWIDTH = 19;
    /**
     * Ids 20 through 25 are handled by one range test in convertText, so they must stay
     * consecutive, with UNDERLINE first and OVERLINE last.
     */
    public static final int STYLE_UNDERLINE = 20;
    public static final int STYLE_DOUBLE_UNDERLINE = 21;
    public static final int STYLE_STRIKETHROUGH = 22;
    public static final int STYLE_SLASH = 23;
    public static final int STYLE_TILDE = 24;
    public static final int STYLE_OVERLINE = 25;
    public static final int STYLE_SUPERSCRIPT = 26;
    public static final int STYLE_SPACED = 27;
    public static final int STYLE_DOT_SEP = 28;
    /**
     * Ids 29 through 39 are frame styles: convertText converts the text with a fixed inner style
     * and adds characters around the result.
     */
    public static final int STYLE_BRACKET_LEN = 29;
    public static final int STYLE_BRACKET_WHITE = 30;
    public static final int STYLE_BRACKET_ANGLE = 31;
    public static final int STYLE_WINGS = 32;
    public static final int STYLE_SPARKLE = 33;
    public static final int STYLE_STARS = 34;
    public static final int STYLE_HEARTS = 35;
    public static final int STYLE_CROWN = 36;
    public static final int STYLE_SQUARE_BOX = 37;
    public static final int STYLE_FIRE = 38;
    public static final int STYLE_ARROW_STYLE = 39;

    /**
     * Valid ids run from 0 to 39. setActiveStyle rejects anything at or above this value, and the
     * picker loops up to it, so it must match the length of both arrays below, which each hold 40
     * entries.
     */
    public static final int TOTAL_STYLES = 40;

    /**
     * Row labels indexed by style id. The picker shows entries 1 to 39, and the toast in
     * applyFontChoice uses the selected entry.
     */
    public static final String[] STYLE_NAMES = {
        "Normal (Standar)",
        "Bold Sans",
        "Bold Serif",
        "Italic Sans",
        "Italic Serif",
        "Bold Italic Sans",
        "Bold Italic Serif",
        "Script / Cursive",
        "Bold Script",
        "Fraktur / Gothic",
        "Bold Gothic",
        "Monospace",
        "Double-Struck",
        "Circled (Bubble)",
        "Dark Bubble",
        "Squared",
        "Dark Squared",
        "Small Caps",
        "Upside Down",
        "Fullwidth (Estetik Lebar)",
        "Garis Bawah (Underline)",
        "Garis Bawah Ganda",
        "Coret Tengah (Strike)",
        "Coret Miring (Slash)",
        "Coret Gelombang (Wavy)",
        "Garis Atas (Overline)",
        "Superscript Mini",
        "Spasi Estetik (Vapor)",
        "Pemisah Titik (•)",
        "Bingkai Tebal 【 】",
        "Bingkai Siku 『 』",
        "Bingkai Panah 《 》",
        "Sayap Indah ꧁ ꧂",
        "Kilau Bintang ✧ ✧",
        "Bingkai Bintang ★ ★",
        "Bingkai Hati ♡ ♡",
        "Mahkota Raja ♛",
        "Kotak Tegas [ ]",
        "Api Membara 🔥",
        "Panah Gaya ➤"
    };

    /**
     * Fixed sample strings shown under each label, indexed like STYLE_NAMES. They are not produced
     * by convertText, so changing a conversion does not change its preview.
     */
    public static final String[] STYLE_PREVIEWS = {
        "Aa Bb Cc 123",
        "\ud835\uddd4\ud835\uddee \ud835\uddd5\ud835\uddef \ud835\uddd6\ud835\uddf0 \ud835\udfed\ud835\udfee\ud835\udfef",
        "\ud835\udc00\ud835\udc1a \ud835\udc01\ud835\udc1b \ud835\udc02\ud835\udc1c \ud835\udfcf\ud835\udfd0\ud835\udfd1",
        "\ud835\ude08\ud835\ude22 \ud835\ude09\ud835\ude23 \ud835\ude0a\ud835\ude24",
        "\ud835\udc34\ud835\udc4e \ud835\udc35\ud835\udc4f \ud835\udc36\ud835\udc50",
        "\ud835\ude3c\ud835\ude56 \ud835\ude3d\ud835\ude57 \ud835\ude3e\ud835\ude58",
        "\ud835\udc68\ud835\udc82 \ud835\udc69\ud835\udc83 \ud835\udc6a\ud835\udc84",
        "\ud835\udc9c\ud835\udcb6 \u212c\ud835\udcb7 \ud835\udc9e\ud835\udcb8",
        "\ud835\udcd0\ud835\udcea \ud835\udcd1\ud835\udceb \ud835\udcd2\ud835\udcec",
        "\ud835\udd04\ud835\udd1e \ud835\udd05\ud835\udd1f \u212d\ud835\udd20",
        "\ud835\udd6c\ud835\udd86 \ud835\udd6d\ud835\udd87 \ud835\udd6e\ud835\udd88",
        "\ud835\ude70\ud835\ude8a \ud835\ude71\ud835\ude8b \ud835\ude72\ud835\ude8c \ud835\udff7\ud835\udff8\ud835\udff9",
        "\ud835\udd38\ud835\udd52 \ud835\udd39\ud835\udd53 \u2102\ud835\udd54 \ud835\udfd9\ud835\udfda\ud835\udfdb",
        "\u24b6\u24d0 \u24b7\u24d1 \u24b8\u24d2 \u2460\u2461\u2462",
        "\ud83c\udd50\u24d0 \ud83c\udd51\u24d1 \ud83c\udd52\u24d2 \u2776\u2777\u2778",
        "\ud83c\udd30\ud83c\udd30 \ud83c\udd31\ud83c\udd31 \ud83c\udd32\ud83c\udd32",
        "\ud83c\udd70\ud83c\udd70 \ud83c\udd71\ud83c\udd71 \ud83c\udd72\ud83c\udd72",
        "\u1d00\u1d00 \u0299\u0299 \u1d04\u1d04",
        "\u0250\u2200 q\u1660 \u0254\u0186",
        "\uff21\uff41 \uff22\uff42 \uff23\uff43",
        "A\u0332a\u0332 B\u0332b\u0332 C\u0332c\u0332",
        "A\u0333a\u0333 B\u0333b\u0333 C\u0333c\u0333",
        "A\u0336a\u0336 B\u0336b\u0336 C\u0336c\u0336",
        "A\u0338a\u0338 B\u0338b\u0338 C\u0338c\u0338",
        "A\u0334a\u0334 B\u0334b\u0334 C\u0334c\u0334",
        "A\u0305a\u0305 B\u0305b\u0305 C\u0305c\u0305",
        "\u1d2c\u1d43 \u1d2e\u1d47 \u1d9c\u1d9c",
        "A a  B b  C c",
        "A\u2022a\u2022B\u2022b\u2022C\u2022c",
        "\u3010\uff21\uff41 \uff22\uff42\u3011",
        "\u300e\ud835\udc9c\ud835\udcb6 \u212c\ud835\udcb7\u300f",
        "\u300a\ud835\uddd4\ud835\uddee \ud835\uddd5\ud835\uddef\u300b",
        "\ua9c1\ud835\udcd0\ud835\udcea \ud835\udcd1\ud835\udceb\ua9c2",
        "\u2727\uff65\uff9f \ud835\uddd4\ud835\uddee \uff65\uff9f\u2727",
        "\u2605 \ud835\uddd5\ud835\uddef \u2605",
        "\u2661 \ud835\udc9c\ud835\udcb6 \u2661",
        "\u265b \ud835\udd6c\ud835\udd86 \u265b",
        "[ \ud835\ude70\ud835\ude8a \ud835\ude71\ud835\ude8b ]",
        "\ud83d\udd25 \ud835\ude3c\ud835\ude56 \ud83d\udd25",
        "\u27a4 \ud835\udc00\ud835\udc1a \u27a4"
    };

    /**
     * Starts as NORMAL and changes only through the setters, a preference load, or a picker
     * choice.
     */
    private static int activeStyle = STYLE_NORMAL;
    /**
     * Becomes true once preferences are read or a choice is applied, which stops
     * convertActiveWithContext from reading them again.
     */
    private static boolean prefLoaded = false;

    /**
     * Converts dp to whole pixels, rounding to the nearest pixel. For example, 38 dp at density
     * 2.75 gives 104.5 + 0.5 = 105.0, which becomes 105.
     */
    private static int dp(Context ctx, int dp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static int getActiveStyle() {
        return activeStyle;
    }

    /**
     * Out-of-range input resets the style to NORMAL instead of keeping the old one; for example,
     * 45 or -1 both become 0.
     */
    public static void setActiveStyle(int style) {
        if (style >= 0 && style < TOTAL_STYLES) {
            activeStyle = style;
        } else {
            activeStyle = STYLE_NORMAL;
        }
    }

    /**
     * The clamped value is what gets saved, so passing -1 stores 0. With a null context only the
     * in-memory style changes. apply() queues the write without waiting for it.
     */
    public static void setActiveStyleWithPref(Context ctx, int style) {
        setActiveStyle(style);
        if (ctx != null) {
            SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            prefs.edit().putInt(KEY_ACTIVE_STYLE, activeStyle).apply();
        }
    }

    /**
     * The stored int is used as is, without the range check in setActiveStyle. A null context
     * leaves both fields unchanged, so a later call can still load.
     */
    public static void loadActiveStyleFromPref(Context ctx) {
        if (ctx != null) {
            SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            activeStyle = prefs.getInt(KEY_ACTIVE_STYLE, STYLE_NORMAL);
            prefLoaded = true;
        }
    }

    /**
     * Only the first call with a non-null context reads the saved style; after that it uses memory
     * only. Null text and NORMAL both return the input unchanged.
     */
    public static String convertActiveWithContext(Context ctx, String text) {
        if (!prefLoaded && ctx != null) {
            loadActiveStyleFromPref(ctx);
        }
        if (activeStyle == STYLE_NORMAL || text == null) return text;
        return convertText(text, activeStyle);
    }

    /**
     * Uses the in-memory style only, so before any load or setter call it stays NORMAL and returns
     * text as given.
     */
    public static String convertActive(String text) {
        if (activeStyle == STYLE_NORMAL || text == null) return text;
        return convertText(text, activeStyle);
    }

    /**
     * Styles with their own code are checked first. Any style not matched here, including unknown
     * ids, falls to the per-character loop, where convertChar returns unmapped characters
     * unchanged.
     */
    public static String convertText(String text, int style) {
        if (text == null || style == STYLE_NORMAL) return text;
        // Handled separately because it reverses the whole string instead of mapping characters in
        // place.
        if (style == STYLE_UPSIDE_DOWN) return convertUpsideDown(text);
        // Puts a space between every character, not after the last one. For example, "abc"
        // becomes "a b c", and an empty string stays empty.
        if (style == STYLE_SPACED) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                // Skipping the separator when the previous char and this one form a surrogate pair
                // keeps the two halves of an emoji together.
                if (i > 0 && !Character.isSurrogatePair(text.charAt(i - 1), text.charAt(i))) sb.append(' ');
                sb.append(text.charAt(i));
            }
            return sb.toString();
        }
        // Works like STYLE_SPACED but joins with a bullet. For example, "ab" becomes "a•b" and "a
        // b" becomes "a• •b".
        if (style == STYLE_DOT_SEP) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                if (i > 0 && !Character.isSurrogatePair(text.charAt(i - 1), text.charAt(i))) sb.append('•');
                sb.append(text.charAt(i));
            }
            return sb.toString();
        }
        // Each frame recurses once with a fixed inner style. For example, STARS with "Hi" gives "★
        // ", then the BOLD_SANS forms of H and i, then " ★". ARROW adds only a leading marker. Its
        // inner BOLD_SERIF is id 2, the same path as STYLE_BOLD.
        if (style == STYLE_BRACKET_LEN) return "【" + convertText(text, STYLE_FULLWIDTH) + "】";
        if (style == STYLE_BRACKET_WHITE) return "『" + convertText(text, STYLE_SCRIPT) + "』";
        if (style == STYLE_BRACKET_ANGLE) return "《" + convertText(text, STYLE_BOLD_SANS) + "》";
        if (style == STYLE_WINGS) return "꧁" + convertText(text, STYLE_BOLD_SCRIPT) + "꧂";
        if (style == STYLE_SPARKLE) return "✧･ﾟ " + convertText(text, STYLE_BOLD_SANS) + " ･ﾟ✧";
        if (style == STYLE_STARS) return "★ " + convertText(text, STYLE_BOLD_SANS) + " ★";
        if (style == STYLE_HEARTS) return "♡ " + convertText(text, STYLE_SCRIPT) + " ♡";
        if (style == STYLE_CROWN) return "♛ " + convertText(text, STYLE_BOLD_FRAKTUR) + " ♛";
        if (style == STYLE_SQUARE_BOX) return "[ " + convertText(text, STYLE_MONOSPACE) + " ]";
        if (style == STYLE_FIRE) return "🔥 " + convertText(text, STYLE_BOLD_ITALIC_SANS) + " 🔥";
        if (style == STYLE_ARROW_STYLE) return "➤ " + convertText(text, STYLE_BOLD_SERIF);
        
        // Puts the combining mark after each non-whitespace character so it attaches to the character
        // before it. Spaces stay bare, which keeps the line broken at word gaps.
        if (style >= STYLE_UNDERLINE && style <= STYLE_OVERLINE) {
            // The initial value covers STYLE_UNDERLINE itself, and the chain picks the other five.
            // Every value is below 0x10000, so the later cast to char keeps it whole.
            int combiningChar = 0x0332; // Underline
            if (style == STYLE_DOUBLE_UNDERLINE) combiningChar = 0x0333;
            else if (style == STYLE_STRIKETHROUGH) combiningChar = 0x0336;
            else if (style == STYLE_SLASH) combiningChar = 0x0338;
            else if (style == STYLE_TILDE) combiningChar = 0x0334;
            else if (style == STYLE_OVERLINE) combiningChar = 0x0305;
            
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                sb.append(text.charAt(i));
                // No mark goes after a high surrogate that starts a pair, so the mark lands after
                // the low half instead of splitting the pair. For example, underlining "a b" gives
                // a, U+0332, space, b, U+0332.
                if (!Character.isWhitespace(text.charAt(i))
                        && !(i + 1 < text.length() && Character.isSurrogatePair(text.charAt(i), text.charAt(i + 1)))) {
                    sb.append((char) combiningChar);
                }
            }
            return sb.toString();
        }

        // Printable ASCII 0x21 to 0x7E is shifted by 0xFF01 - 0x21 = 0xFEE0, so 'A' (0x41) becomes
        // 0xFF21. A plain space becomes U+3000, and everything else is kept.
        if (style == STYLE_FULLWIDTH) {
            StringBuilder fw = new StringBuilder();
            for (int j = 0; j < text.length(); j++) {
                int code = text.charAt(j);
                if (code >= 0x21 && code <= 0x7E) {
                    fw.append((char) (code - 0x21 + 0xFF01));
                } else if (code == ' ') {
                    fw.append('\u3000');
                } else {
                    fw.append((char) code);
                }
            }
            return fw.toString();
        } else if (style == STYLE_SUPERSCRIPT) {
            // Maps by position: a char found at index n of normal is replaced by the char at index
            // n of superscript. Chars not in normal get index -1 and are copied unchanged, and the
            // length check guards against a shorter target string.
            String normal = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            String superscript = "\u1d43\u1d47\u1d9c\u1d48\u1d49\u1da0\u1d4d\u02b0\u2071\u02b2\u1d4f\u02e1\u1d50\u207f\u1d52\u1d56q\u02b3\u02e2\u1d57\u1d58\u1d5b\u02b7\u02e3\u02b8\u1dbb\u1d2c\u1d2e\u1d9c\u1d30\u1d31\u1da0\u1d33\u1d34\u1d35\u1d36\u1d37\u1d38\u1d39\u1d3a\u1d3c\u1d3eQ\u1d3f\u02e2\u1d40\u1d41\u2c7d\u1d42\u02e3\u02b8\u1dbb\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079";
            StringBuilder ss = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                int idx = normal.indexOf(c);
                if (idx >= 0 && idx < superscript.length()) {
                    ss.append(superscript.charAt(idx));
                } else {
                    ss.append(c);
                }
            }
            return ss.toString();
        }
        // Each UTF-16 unit goes through convertChar on its own. Surrogate halves match no branch
        // there, so characters already outside the BMP pass through intact.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            sb.append(convertChar(text.charAt(i), style));
        }
        return sb.toString();
    }

    /**
     * Returns a String because many results lie outside the BMP and need two chars. Letters and
     * digits are offsets from a base code point; for example, BOLD_SANS 'C' gives 0x1D5D4 + 2 =
     * 0x1D5D6, which Character.toChars turns into a surrogate pair. Unmatched chars and unknown
     * styles return the char itself.
     */
    public static String convertChar(char ch, int style) {
        if (style == STYLE_NORMAL) return String.valueOf(ch);

        if (style == STYLE_BOLD_SANS) {
            if (ch >= 'A' && ch <= 'Z') return new String(Character.toChars(0x1D5D4 + (ch - 'A')));
            if (ch >= 'a' && ch <= 'z') return new String(Character.toChars(0x1D5EE + (ch - 'a')));
            if (ch >= '0' && ch <= '9') return new String(Character.toChars(0x1D7EC + (ch - '0')));
            return String.valueOf(ch);
        }

        if (style == STYLE_BOLD) {
            if (ch >= 'A' && ch <= 'Z') return new String(Character.toChars(0x1D400 + (ch - 'A')));
            if (ch >= 'a' && ch <= 'z') return new String(Character.toChars(0x1D41A + (ch - 'a')));
            if (ch >= '0' && ch <= '9') return new String(Character.toChars(0x1D7CE + (ch - '0')));
            return String.valueOf(ch);
        }

        // This style, like the other italic and bold-italic ones, has no digit case, so digits are
        // returned unchanged.
        if (style == STYLE_ITALIC_SANS) {
            if (ch >= 'A' && ch <= 'Z') return new String(Character.toChars(0x1D608 + (ch - 'A')));
            if (ch >= 'a' && ch <= 'z') return new String(Character.toChars(0x1D622 + (ch - 'a')));
            return String.valueOf(ch);
        }

        if (style == STYLE_ITALIC_SERIF) {
            if (ch >= 'A' && ch <= 'Z') return new String(Character.toChars(0x1D434 + (ch - 'A')));
            // 'h' is checked before the range so it returns this single BMP char instead of the
            // computed offset.
            if (ch == 'h') return "\u210E";
            if (ch >= 'a' && ch <= 'z') return new String(Character.toChars(0x1D44E + (ch - 'a')));
            return String.valueOf(ch);
        }

        if (style == STYLE_BOLD_ITALIC_SANS) {
            if (ch >= 'A' && ch <= 'Z') return new String(Character.toChars(0x1D63C + (ch - 'A')));
            if (ch >= 'a' && ch <= 'z') return new String(Character.toChars(0x1D656 + (ch - 'a')));
            return String.valueOf(ch);
        }

        if (style == STYLE_BOLD_ITALIC_SERIF) {
            if (ch >= 'A' && ch <= 'Z') return new String(Character.toChars(0x1D468 + (ch - 'A')));
            if (ch >= 'a' && ch <= 'z') return new String(Character.toChars(0x1D482 + (ch - 'a')));
            return String.valueOf(ch);
        }

        if (style == STYLE_SCRIPT) {
            // These letters return fixed BMP chars before the range arithmetic runs, so the order
            // of checks matters. Every other letter uses the offset from its base.
            if (ch == 'B') return "\u212C";
            if (ch == 'E') return "\u2130";
            if (ch == 'F') return "\u2131";
            if (ch == 'H') return "\u210B";
            if (ch == 'I') return "\u2110";
            if (ch == 'L') return "\u2112";
            if (ch == 'M') return "\u2133";
            if (ch == 'R') return "\u211B";
            if (ch == 'e') return "\u212F";
            if (ch == 'g') return "\u210A";
            if (ch == 'o') return "\u2134";
            if (ch >= 'A' && ch <= 'Z') return new String(Character.toChars(0x1D49C + (ch - 'A')));
            if (ch >= 'a' && ch <= 'z') return new String(Character.toChars(0x1D4B6 + (ch - 'a')));
            return String.valueOf(ch);
        }

        if (style == STYLE_BOLD_SCRIPT) {
            if (ch >= 'A' && ch <= 'Z') return new String(Character.toChars(0x1D4D0 + (ch - 'A')));
            if (ch >= 'a' && ch <= 'z') return new String(Character.toChars(0x1D4EA + (ch - 'a')));
            return String.valueOf(ch);
        }

        if (style == STYLE_FRAKTUR) {
            // As with SCRIPT, the listed capitals are handled before the offset ranges.
            if (ch == 'C') return "\u212D";
            if (ch == 'H') return "\u210C";
            if (ch == 'I') return "\u2111";
            if (ch == 'R') return "\u211C";
            if (ch == 'Z') return "\u2128";
            if (ch >= 'A' && ch <= 'Z') return new String(Character.toChars(0x1D504 + (ch - 'A')));
            if (ch >= 'a' && ch <= 'z') return new String(Character.toChars(0x1D51E + (ch - 'a')));
            return String.valueOf(ch);
        }

        if (style == STYLE_BOLD_FRAKTUR) {
            if (ch >= 'A' && ch <= 'Z') return new String(Character.toChars(0x1D56C + (ch - 'A')));
            if (ch >= 'a' && ch <= 'z') return new String(Character.toChars(0x1D586 + (ch - 'a')));
            return String.valueOf(ch);
        }

        if (style == STYLE_MONOSPACE) {
            if (ch >= 'A' && ch <= 'Z') return new String(Character.toChars(0x1D670 + (ch - 'A')));
            if (ch >= 'a' && ch <= 'z') return new String(Character.toChars(0x1D68A + (ch - 'a')));
            if (ch >= '0' && ch <= '9') return new String(Character.toChars(0x1D7F6 + (ch - '0')));
            return String.valueOf(ch);
        }

        if (style == STYLE_DOUBLE_STRUCK) {
            // The listed capitals return fixed BMP chars; other letters and digits use offsets, so
            // '2' becomes 0x1D7D8 + 2 = 0x1D7DA.
            if (ch == 'C') return "\u2102";
            if (ch == 'H') return "\u210D";
            if (ch == 'N') return "\u2115";
            if (ch == 'P') return "\u2119";
            if (ch == 'Q') return "\u211A";
            if (ch == 'R') return "\u211D";
            if (ch == 'Z') return "\u2124";
            if (ch >= 'A' && ch <= 'Z') return new String(Character.toChars(0x1D538 + (ch - 'A')));
            if (ch >= 'a' && ch <= 'z') return new String(Character.toChars(0x1D552 + (ch - 'a')));
            if (ch >= '0' && ch <= '9') return new String(Character.toChars(0x1D7D8 + (ch - '0')));
            return String.valueOf(ch);
        }

        if (style == STYLE_CIRCLED) {
            // '0' has its own case because the 1 to 9 run starts with '1' at offset 0: '5' gives
            // 0x2460 + 4 = 0x2464.
            if (ch >= 'A' && ch <= 'Z') return new String(Character.toChars(0x24B6 + (ch - 'A')));
            if (ch >= 'a' && ch <= 'z') return new String(Character.toChars(0x24D0 + (ch - 'a')));
            if (ch == '0') return "\u24EA";
            if (ch >= '1' && ch <= '9') return new String(Character.toChars(0x2460 + (ch - '1')));
            return String.valueOf(ch);
        }

        // Capitals use the 0x1F150 base, while lowercase letters use the same base as
        // STYLE_CIRCLED lowercase. Digits 1 to 9 start at 0x2776, so '3' gives 0x2778.
        if (style == STYLE_DARK_CIRCLED) {
            if (ch >= 'A' && ch <= 'Z') return new String(Character.toChars(0x1F150 + (ch - 'A')));
            if (ch >= 'a' && ch <= 'z') return new String(Character.toChars(0x24D0 + (ch - 'a')));
            if (ch == '0') return "\u24FF";
            if (ch >= '1' && ch <= '9') return new String(Character.toChars(0x2776 + (ch - '1')));
            return String.valueOf(ch);
        }

        // Both cases subtract from their own first letter onto the same base, so 'a' and 'A' give
        // the same output. This is also true of DARK_SQUARED below.
        if (style == STYLE_SQUARED) {
            if (ch >= 'A' && ch <= 'Z') return new String(Character.toChars(0x1F130 + (ch - 'A')));
            if (ch >= 'a' && ch <= 'z') return new String(Character.toChars(0x1F130 + (ch - 'a')));
            return String.valueOf(ch);
        }

        if (style == STYLE_DARK_SQUARED) {
            if (ch >= 'A' && ch <= 'Z') return new String(Character.toChars(0x1F170 + (ch - 'A')));
            if (ch >= 'a' && ch <= 'z') return new String(Character.toChars(0x1F170 + (ch - 'a')));
            return String.valueOf(ch);
        }

        // The char is lowercased first so both cases map alike, but the default branch returns the
        // original ch, not the lowercased one. 'x' returns a plain x.
        if (style == STYLE_SMALL_CAPS) {
            char lower = Character.toLowerCase(ch);
            switch (lower) {
                case 'a': return "\u1D00";
                case 'b': return "\u0299";
                case 'c': return "\u1D04";
                case 'd': return "\u1D05";
                case 'e': return "\u1D07";
                case 'f': return "\uA730";
                case 'g': return "\u0262";
                case 'h': return "\u029C";
                case 'i': return "\u026A";
                case 'j': return "\u1D0A";
                case 'k': return "\u1D0B";
                case 'l': return "\u029F";
                case 'm': return "\u1D0D";
                case 'n': return "\u0274";
                case 'o': return "\u1D0F";
                case 'p': return "\u1D18";
                case 'q': return "\u01EB";
                case 'r': return "\u0280";
                case 's': return "\uA731";
                case 't': return "\u1D1B";
                case 'u': return "\u1D1C";
                case 'v': return "\u1D20";
                case 'w': return "\u1D21";
                case 'x': return "x";
                case 'y': return "\u028F";
                case 'z': return "\u1D22";
                default: return String.valueOf(ch);
            }
        }
        // Reached for ids whose conversion is done entirely in convertText, or for unknown ids,
        // and leaves the char as it is.
        return String.valueOf(ch);
    }

    /**
     * Walks from the end and flips each BMP char, so "ab" becomes 'q' followed by U+0250. A
     * surrogate pair is copied as high then low, in original order and not flipped, so emoji stay
     * valid after the reversal. Null gives an empty string.
     */
    private static String convertUpsideDown(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = text.length() - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (i > 0 && Character.isSurrogatePair(text.charAt(i - 1), c)) {
                sb.append(text.charAt(--i)).append(c);
            } else {
                sb.append(flipChar(c));
            }
        }
        return sb.toString();
    }

    /**
     * Returns one char per input. Letters that look the same upside down map to themselves, only .
     * ? ! among punctuation are mapped, and any other char is returned unchanged.
     */
    private static char flipChar(char ch) {
        switch (ch) {
            case 'a': return '\u0250';
            case 'b': return 'q';
            case 'c': return '\u0254';
            case 'd': return 'p';
            case 'e': return '\u01DD';
            case 'f': return '\u025F';
            case 'g': return '\u0183';
            case 'h': return '\u0265';
            case 'i': return '\u0131';
            case 'j': return '\u027E';
            case 'k': return '\u029E';
            case 'l': return 'l';
            case 'm': return '\u026F';
            case 'n': return 'u';
            case 'o': return 'o';
            case 'p': return 'd';
            case 'q': return 'b';
            case 'r': return '\u0279';
            case 's': return 's';
            case 't': return '\u0287';
            case 'u': return 'n';
            case 'v': return '\u028C';
            case 'w': return '\u028D';
            case 'x': return 'x';
            case 'y': return '\u028E';
            case 'z': return 'z';
            
            case 'A': return '\u2200';
            case 'B': return '\u15FA';
            case 'C': return '\u0186';
            case 'D': return '\u15E1';
            case 'E': return '\u018E';
            case 'F': return '\u2132';
            case 'G': return '\u2141';
            case 'H': return 'H';
            case 'I': return 'I';
            case 'J': return '\u017F';
            case 'K': return '\u22CA';
            case 'L': return '\u02E5';
            case 'M': return 'W';
            case 'N': return 'N';
            case 'O': return 'O';
            case 'P': return '\u0500';
            case 'Q': return '\u038C';
            case 'R': return '\u1D1A';
            case 'S': return 'S';
            case 'T': return '\u22A5';
            case 'U': return '\u2229';
            case 'V': return '\u039B';
            case 'W': return 'M';
            case 'X': return 'X';
            case 'Y': return '\u2144';
            case 'Z': return 'Z';
            
            case '.': return '\u02D9';
            case '?': return '\u00BF';
            case '!': return '\u00A1';
            default: return ch;
        }
    }

    /**
     * Prefers the given service. Otherwise it loads the KeyboardService class by name and calls
     * its static no-argument getInstance through reflection. Any exception, such as a missing
     * class or method, or a failed cast, returns null.
     */
    private static InputMethodService resolveService(InputMethodService svc) {
        if (svc != null) return svc;
        try {
            return (InputMethodService) Class.forName("com.example.materialkeyboard.KeyboardService")
                    .getMethod("getInstance").invoke(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Delegates entirely to showFontDialog.
     */
    public static void showFontBar(InputMethodService svc) {
        showFontDialog(svc);
    }

    /**
     * Returns silently when no service can be found. It passes no close callback, so closing
     * relies on closeFontDialog alone.
     */
    public static void showFontDialog(InputMethodService svc) {
        InputMethodService service = resolveService(svc);
        if (service == null) return;
        
        // The view is handed to FloatingDialogHelper.showDialog under the key "font".
        View view = getOrCreateFontView(service, null);
        FloatingDialogHelper.showDialog(service, "font", view, null);
    }

    /**
     * Builds a fresh view tree on every call. It reloads the stored style first so the highlighted
     * row matches the saved choice. onCloseCallback, which may be null, runs after the close
     * button or after any choice.
     */
    public static View getOrCreateFontView(Context ctx, Runnable onCloseCallback) {
        loadActiveStyleFromPref(ctx);
        
        // The raw density scales the float corner radii and strokes, while dp() is used for
        // whole-pixel sizes and padding.
        float density = ctx.getResources().getDisplayMetrics().density;
        
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#1E2129"));
        bg.setCornerRadius(18f * density);
        bg.setStroke((int) (1f * density), Color.parseColor("#373E4D"));
        root.setBackground(bg);
        root.setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10));

        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // -1 is MATCH_PARENT; the header has a fixed 38 dp height.
        header.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(ctx, 38)));

        TextView tvTitle = new TextView(ctx);
        tvTitle.setText("🔤 Gaya Font (40 Pilihan)");
        tvTitle.setTextColor(Color.parseColor("#E0E3EB"));
        tvTitle.setTextSize(14f);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        // Width 0 with weight 1 lets the title take all leftover width, which pushes the close
        // button to the right edge.
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        tvTitle.setLayoutParams(titleLp);
        header.addView(tvTitle);

        TextView tvClose = new TextView(ctx);
        tvClose.setText("✕");
        tvClose.setTextColor(Color.parseColor("#A8B0C0"));
        tvClose.setTextSize(16f);
        tvClose.setGravity(Gravity.CENTER);
        int closeSize = dp(ctx, 32);
        tvClose.setLayoutParams(new LinearLayout.LayoutParams(closeSize, closeSize));
        GradientDrawable closeBg = new GradientDrawable();
        closeBg.setShape(GradientDrawable.OVAL);
        closeBg.setColor(Color.parseColor("#2C323E"));
        tvClose.setBackground(closeBg);
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the callback runs, so the callback sees it already
                // dismissed.
                closeFontDialog(ctx);
                if (onCloseCallback != null) onCloseCallback.run();
            }
        });
        header.addView(tvClose);

        root.addView(header);

        // NORMAL gets its own button above the list, because the list loop starts at id 1.
        TextView tvNormal = new TextView(ctx);
        tvNormal.setText("↺ Gunakan Teks Normal (Standar)");
        tvNormal.setTextSize(12f);
        tvNormal.setTextColor(activeStyle == STYLE_NORMAL ? Color.parseColor("#80B3FF") : Color.parseColor("#E0E3EB"));
        tvNormal.setTypeface(Typeface.DEFAULT_BOLD);
        tvNormal.setGravity(Gravity.CENTER);
        tvNormal.setPadding(dp(ctx, 10), dp(ctx, 8), dp(ctx, 10), dp(ctx, 8));
        
        GradientDrawable normalBg = new GradientDrawable();
        normalBg.setColor(Color.parseColor(activeStyle == STYLE_NORMAL ? "#2B394A" : "#272C37"));
        normalBg.setCornerRadius(10f * density);
        if (activeStyle == STYLE_NORMAL) {
            normalBg.setStroke(dp(ctx, 1), Color.parseColor("#4D7BB0"));
        }
        tvNormal.setBackground(normalBg);
        
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams normalLp = new LinearLayout.LayoutParams(-1, -2);
        normalLp.setMargins(0, dp(ctx, 4), 0, dp(ctx, 6));
        tvNormal.setLayoutParams(normalLp);
        tvNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFontChoice(ctx, STYLE_NORMAL);
                if (onCloseCallback != null) onCloseCallback.run();
            }
        });
        root.addView(tvNormal);

        ScrollView scroll = new ScrollView(ctx);
        // Caps the list height at the smaller of 360 dp and 55% of the screen. At density 3 on a
        // 1920 px screen, that is 1080 against 1056, so the result is 1056.
        int maxHeight = (int) Math.min(dp(ctx, 360), ctx.getResources().getDisplayMetrics().heightPixels * 0.55f);
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(-1, maxHeight);
        scroll.setLayoutParams(scrollLp);

        LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);

        // Runs from 1 to 39, giving 39 rows.
        for (int i = 1; i < TOTAL_STYLES; i++) {
            // Final copies are needed because the click listener captures them.
            final int styleIdx = i;
            // Computed once at build time, and rows do not restyle after a tap; the view is
            // rebuilt the next time it opens.
            final boolean active = (activeStyle == styleIdx);

            LinearLayout item = new LinearLayout(ctx);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8));
            LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(-1, -2);
            itemLp.setMargins(0, dp(ctx, 3), 0, dp(ctx, 3));
            item.setLayoutParams(itemLp);

            GradientDrawable rowBg = new GradientDrawable();
            rowBg.setCornerRadius(10f * density);
            rowBg.setColor(Color.parseColor(active ? "#2A3C52" : "#232733"));
            if (active) {
                rowBg.setStroke(dp(ctx, 1), Color.parseColor("#5A95E0"));
            }
            item.setBackground(rowBg);

            TextView tvName = new TextView(ctx);
            String styleName = STYLE_NAMES[styleIdx];
            tvName.setText(styleName + (active ? " (Aktif ✓)" : ""));
            tvName.setTextSize(11f);
            tvName.setTextColor(Color.parseColor(active ? "#A8D0FF" : "#9096A6"));
            item.addView(tvName);

            TextView tvPreview = new TextView(ctx);
            String preview = STYLE_PREVIEWS[styleIdx];
            tvPreview.setText(preview);
            tvPreview.setTextSize(15f);
            tvPreview.setTypeface(Typeface.DEFAULT_BOLD);
            tvPreview.setTextColor(active ? Color.WHITE : Color.parseColor("#E0E3EB"));
            item.addView(tvPreview);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyFontChoice(ctx, styleIdx);
                    if (onCloseCallback != null) onCloseCallback.run();
                }
            });
            list.addView(item);
        }

        scroll.addView(list);
        root.addView(scroll);

        return root;
    }

    /**
     * Uses ctx directly when it is the service, otherwise the reflective lookup, so dismissDialog
     * may receive null. When the view is hosted in an Activity, that Activity is finished too.
     */
    public static void closeFontDialog(Context ctx) {
        InputMethodService service = (ctx instanceof InputMethodService) ? (InputMethodService) ctx : resolveService(null);
        FloatingDialogHelper.dismissDialog(service);
        if (ctx instanceof Activity) {
            ((Activity) ctx).finish();
        }
    }

    /**
     * Order: save the choice, rewrite the selection, toast, then close. Closing last ensures the
     * toast is created while ctx is still usable.
     */
    private static void applyFontChoice(Context ctx, int styleIdx) {
        setActiveStyleWithPref(ctx, styleIdx);
        // Marks preferences as loaded so convertActiveWithContext does not read them again after
        // an explicit choice.
        prefLoaded = true;
        
        InputMethodService service = (ctx instanceof InputMethodService) ? (InputMethodService) ctx : resolveService(null);
        if (service != null) {
            try {
                InputConnection ic = service.getCurrentInputConnection();
                if (ic != null) {
                    // With flags 0 the selection comes back as plain text. When it is non-empty,
                    // commitText replaces it with the converted text and puts the cursor after it.
                    // Choosing NORMAL commits the same text back, because convertText returns it
                    // unchanged.
                    CharSequence selected = ic.getSelectedText(0);
                    if (selected != null && selected.length() > 0) {
                        String transformed = convertText(selected.toString(), styleIdx);
                        ic.commitText(transformed, 1);
                    }
                }
            } catch (Throwable ignored) {}
        }
        
        // NORMAL gets a fixed message; other styles show their label from STYLE_NAMES.
        if (styleIdx == STYLE_NORMAL) {
            Toast.makeText(ctx, "Font Normal (Standar) Aktif", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ctx, "Gaya Font Aktif: " + STYLE_NAMES[styleIdx] + "\nKetik di keyboard untuk menggunakan!", Toast.LENGTH_SHORT).show();
        }
        
        closeFontDialog(ctx);
    }
}
