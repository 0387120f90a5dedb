/*
 * Static, case-sensitive lookup from a key character to its long-press alternates, filled once by
 * the static initializer through putAlts. getAlts returns the stored list, or a one-element list
 * holding the key itself when none is registered, so callers never get null or an empty list.
 * hasAlts reports only whether the key was registered. putAlts is private and is called only from
 * the static block, so the map does not change after class initialization.
 */
package com.example.materialkeyboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GboardSymbolsHelper:
 * Holds a Gboard-like long-press alternates map for letters/numbers/punctuation.
 */
public class GboardSymbolsHelper {

    // Map: character key -> list of long-press alternates
    private static final Map<Character, List<String>> ALTS_MAP = new HashMap<>();

    /**
     * Copies the arguments into a new list, wrapped read-only so callers of getAlts cannot change
     * the table; registering the same key again replaces its earlier list.
     */
    private static void putAlts(char key, String... alts) {
        List<String> list = new ArrayList<>(alts.length);
        for (String a : alts) list.add(a);
        ALTS_MAP.put(key, Collections.unmodifiableList(list));
    }

    /**
     * Returns list of alternates for a key.
     * If not found, returns just the key itself as String.
     */
    public static List<String> getAlts(char key) {
        // Example: getAlts('e') returns 10 entries beginning "3", "e"; getAlts('#') has no entry
        // and returns ["#"].
        List<String> alts = ALTS_MAP.get(key);
        if (alts != null) return alts;
        return Collections.singletonList(String.valueOf(key));
    }

    /**
     * Optional helper: returns true if this key has explicit alternates defined.
     */
    public static boolean hasAlts(char key) {
        // Differs from checking getAlts: 'f' is registered with only "f", so hasAlts('f') is true
        // although getAlts('f') equals the default.
        return ALTS_MAP.containsKey(key);
    }

    static {
        // Row 0: Numbers (digit + superscript)
        putAlts('1', "¹", "½", "⅓", "¼", "⅛", "1");
        // Digit keys list their variants first and the digit itself last.
        putAlts('2', "²", "⅔", "2");
        putAlts('3', "³", "¾", "⅜", "3");
        putAlts('4', "⁴", "4");
        putAlts('5', "⁵", "⅝", "5");
        putAlts('6', "⁶", "6");
        putAlts('7', "⁷", "⅞", "7");
        putAlts('8', "⁸", "8");
        putAlts('9', "⁹", "9");
        putAlts('0', "⁰", "∅", "ⁿ", "0");

        // Row 1 (QWERTY)
        putAlts('q', "1", "q", "!", "~");
        // Top-row letters list the matching digit first, then the letter; uppercase keys have
        // their own entries with uppercase variants.
        putAlts('Q', "1", "Q", "!", "~");
        putAlts('w', "2", "w", "@");
        putAlts('W', "2", "W", "@");
        putAlts('e', "3", "e", "é", "è", "ê", "ë", "ē", "ė", "ę", "€");
        putAlts('E', "3", "E", "É", "È", "Ê", "Ë", "Ē", "Ė", "Ę", "€");
        putAlts('r', "4", "r", "®", "₹", "₽");
        putAlts('R', "4", "R", "®", "₹", "₽");
        putAlts('t', "5", "t", "þ", "™");
        putAlts('T', "5", "T", "Þ", "™");
        putAlts('y', "6", "y", "ÿ", "¥");
        putAlts('Y', "6", "Y", "Ÿ", "¥");
        putAlts('u', "7", "u", "û", "ü", "ù", "ú", "ū");
        putAlts('U', "7", "U", "Û", "Ü", "Ù", "Ú", "Ū");
        putAlts('i', "8", "i", "î", "ï", "í", "ī", "į", "ì");
        putAlts('I', "8", "I", "Î", "Ï", "Í", "Ī", "Į", "Ì");
        putAlts('o', "9", "o", "ô", "ö", "ò", "ó", "œ", "ø", "ō", "õ");
        putAlts('O', "9", "O", "Ô", "Ö", "Ò", "Ó", "Œ", "Ø", "Ō", "Õ");
        putAlts('p', "0", "p", "π", "¶");
        putAlts('P', "0", "P", "Π", "¶");

        // Row 2 (ASDF)
        putAlts('a', "a", "à", "á", "â", "ä", "æ", "ã", "å", "ā", "@");
        // Home-row and bottom-row letters start with the letter itself, with no digit.
        putAlts('A', "A", "À", "Á", "Â", "Ä", "Æ", "Ã", "Å", "Ā", "@");
        putAlts('s', "s", "ß", "ś", "š", "$", "§");
        // Uppercase S has no counterpart to the "ß" in the lowercase list.
        putAlts('S', "S", "Ś", "Š", "$", "§");
        putAlts('d', "d", "ð", "ď");
        putAlts('D', "D", "Ð", "Ď");
        putAlts('f', "f");
        putAlts('F', "F");
        putAlts('g', "g", "ğ");
        putAlts('G', "G", "Ğ");
        putAlts('h', "h");
        putAlts('H', "H");
        putAlts('j', "j");
        putAlts('J', "J");
        putAlts('k', "k");
        putAlts('K', "K");
        putAlts('l', "l", "£", "ł");
        putAlts('L', "L", "£", "Ł");

        // Row 3 (ZXCV)
        putAlts('z', "z", "ž", "ź", "ż");
        putAlts('Z', "Z", "Ž", "Ź", "Ż");
        putAlts('x', "x");
        putAlts('X', "X");
        putAlts('c', "c", "ç", "ć", "č", "¢", "©");
        putAlts('C', "C", "Ç", "Ć", "Č", "¢", "©");
        putAlts('v', "v");
        putAlts('V', "V");
        putAlts('b', "b");
        putAlts('B', "B");
        putAlts('n', "n", "ñ", "ń");
        putAlts('N', "N", "Ñ", "Ń");
        putAlts('m', "m");
        putAlts('M', "M");

        // Punctuation / symbols (long-press alternates)
        putAlts('.', ".", ",", "?", "!", "-", "'", "\"", "@", ":", "/", ";");
        // Punctuation keys list the key itself first.
        putAlts(',', ",", "?", "!", "'", "\"", ";", ":");
        putAlts('?', "?", "¿", "‽");
        putAlts('!', "!", "¡");
        putAlts('-', "-", "–", "—", "_");
        putAlts('$', "$", "€", "£", "¥", "₩", "₹", "₽", "¢");
        putAlts('/', "/", "\\");
        putAlts('(', "(", "[", "{", "<");
        putAlts(')', ")", "]", "}", ">");
        putAlts('=', "=", "≠", "≈", "≡", "≤", "≥", "±");
        putAlts('*', "*", "†", "‡", "★");
        putAlts('%', "%", "‰");
        putAlts('"', "\"", "“", "”", "«", "»");
        // The backslash escapes the quote, so this key is a single apostrophe.
        putAlts('\'', "'", "‘", "’", "‚", "‛");
        putAlts('&', "&", "§");
        putAlts('+', "+", "±");
        putAlts('<', "<", "≤", "«");
        putAlts('>', ">", "≥", "»");
    }
}
