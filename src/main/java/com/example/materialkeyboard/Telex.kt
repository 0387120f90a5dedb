package com.example.materialkeyboard

import java.text.Normalizer

/**
 * Telex engine for the typing toggle. The composing token is re-encoded from the user's raw
 * letters on every keystroke: dd→đ, doubled a/e/o → circumflex, w → breve/horn, tone keys
 * s/f/r/x/j (z clears), and repeating a key undoes it.
 */
object Telex {
    private const val BREVE = '(' // ă
    private const val HORN = '+'  // ơ ư
    private const val CIRC = '^'  // â ê ô
    private const val STROKE = '-' // đ
    private const val NONE = ' '
    private const val VOW = "aeiouy"

    /**
     * fromW marks a ư made from a w typed with no vowel before it, so that a second w can turn it
     * back into a literal w.
     */
    private class LetterCell(var letter: Char, var up: Boolean, var mark: Char = NONE, var fromW: Boolean = false)

    private fun toneOf(k: Char) = when (k) { 's' -> 1; 'f' -> 2; 'r' -> 3; 'x' -> 4; 'j' -> 5; else -> 0 }
    private fun toneMark(t: Int) = when (t) { 1 -> 0x301; 2 -> 0x300; 3 -> 0x309; 4 -> 0x303; else -> 0x323 }.toChar()
    private fun markChar(m: Char) = when (m) { BREVE -> "\u0306"; HORN -> "\u031B"; CIRC -> "\u0302"; else -> "" }
    private fun isVowel(c: LetterCell) = VOW.indexOf(c.letter) >= 0

    fun compose(raw: CharSequence): String {
        val cs = ArrayList<LetterCell>()
        // There is one tone per token. It is kept apart from the letters and is placed on a vowel
        // only when rendering.
        var tone = 0
        for (ch in raw) {
            val k = ch.lowercaseChar()
            val up = ch.isUpperCase()
            val last = cs.lastOrNull()

            // dd → đ / dd → d (undo via stroke flag)
            if (k == 'd' && last?.letter == 'd') {
                // A d only ever carries NONE or STROKE, so dd gives đ and ddd gives plain dd.
                when (last.mark) {
                    NONE -> { last.mark = STROKE; continue }
                    STROKE -> { last.mark = NONE; cs.add(LetterCell('d', up)); continue }
                }
            }
            // vowel double → circumflex ; again → back to vowel
            if (k == 'a' || k == 'e' || k == 'o') {
                if (last?.letter == k) {
                    // Any other mark, such as the breve from aw, falls through, and the key is
                    // added as a new letter.
                    when (last.mark) {
                        NONE -> { last.mark = CIRC; continue }
                        CIRC -> { last.mark = NONE; cs.add(LetterCell(k, up)); continue }
                    }
                }
            }
            if (k == 'w') {
                // Telex w: breve a→ă | horn u/o→ư/ơ | pair uo→ươ | no vowel → ư | w right after
                // that ư → literal w. Checks look at the last vowel cell even when a final
                // consonant follows (e.g. "huon"+w → hươn). Toggling undoes (→ literal w).
                val vi = (cs.size - 1 downTo 0).firstOrNull { isVowel(cs[it]) } ?: -1
                // A w typed before any vowel stands for ư, so "w" gives ư.
                if (vi < 0) { cs.add(LetterCell('u', up, HORN, fromW = true)); continue }
                val v = cs[vi]
                // This only applies while the w-made ư is the last cell. Once a letter follows it,
                // the horn toggle below clears the horn instead.
                if (v.fromW && vi == cs.size - 1) { cs[vi] = LetterCell('w', v.up); continue } // w,w → w
                // The q check keeps qu+o to a horn on the o alone: quo+w gives quơ, while duoc+w
                // gives dươc.
                if (vi > 0 && isVowel(cs[vi - 1]) && cs[vi - 1].letter == 'u' && v.letter == 'o' &&
                    !(vi - 1 > 0 && cs[vi - 2].letter == 'q')) { // uo (not qu+o) → ươ pair
                    val u = cs[vi - 1]
                    // If both already carry a horn, the pair was set before, so this w undoes it
                    // and stays as a letter.
                    if (u.mark == HORN && v.mark == HORN) { u.mark = NONE; v.mark = NONE; cs.add(LetterCell('w', up)) }
                    else { u.mark = HORN; v.mark = HORN }
                    continue
                }
                when (v.letter) {
                    'a' -> if (v.mark == BREVE) { v.mark = NONE; cs.add(LetterCell('w', up)) } else v.mark = BREVE
                    'o', 'u' -> if (v.mark == HORN) { v.mark = NONE; cs.add(LetterCell('w', up)) } else v.mark = HORN
                    else -> cs.add(LetterCell('w', up)) // w not on vowel → literal w
                }
                continue
            }
            // tone key; pressing the same tone again undoes (works with a final consonant after)
            val t = if (k == 'z') 0 else toneOf(k)
            // With no vowel in the token, a tone key is an ordinary letter, so a leading s stays
            // s.
            if ((t > 0 || k == 'z') && cs.any { isVowel(it) }) {
                // The same key twice clears the tone and keeps the key as a letter (as+s gives
                // as). A different key replaces the tone. A z with no tone set is kept as a
                // literal z.
                if (tone == t) { tone = 0; cs.add(LetterCell(k, up)) } else tone = t
                continue
            }
            // Letters are stored lowercase, with their case held in up. Other characters pass
            // through unchanged.
            cs.add(LetterCell(if (ch.isLetter()) k else ch, up))
        }
        return render(cs, tone)
    }

    // The first contiguous vowel run, treated as the tone-bearing nucleus (the u of qu and the i
    // of gi before a vowel count as consonants).
    private fun nucleus(cs: List<LetterCell>): List<Int> {
        val n = cs.size
        fun isNuc(j: Int): Boolean {
            val c = cs[j]
            if (!isVowel(c)) return false
            if (c.letter == 'u' && j > 0 && cs[j - 1].letter == 'q') return false // qu
            // In gia, for example, the nucleus is a, not ia.
            if (c.letter == 'i' && j > 0 && cs[j - 1].letter == 'g' && j + 1 < n && VOW.indexOf(cs[j + 1].letter) >= 0) {
                return false // gi + vowel → that i is the consonant
            }
            return true
        }
        // With no nucleus, no tone is drawn even if one is set, so qus renders as qu.
        val first = (0 until n).firstOrNull { isNuc(it) } ?: return emptyList()
        var last = first
        while (last + 1 < n && isNuc(last + 1)) last++
        return (first..last).toList()
    }

    // Tone placement: single vowel → that vowel; explicit mark wins (last marked one);
    // 3 vowels → middle; 2 vowels → 2nd in a closed syllable, 1st in an open one.
    private fun toneIndex(cs: List<LetterCell>): Int {
        val nuc = nucleus(cs)
        if (nuc.isEmpty()) return -1
        if (nuc.size == 1) return nuc[0]
        val marked = nuc.filter { cs[it].mark == CIRC || cs[it].mark == BREVE || cs[it].mark == HORN }
        // A horned ươ pair gives its o, which is the last marked cell.
        if (marked.isNotEmpty()) return marked.last()
        if (nuc.size >= 3) return nuc[1]
        // hoa becomes hòa because the syllable is open, and hoan becomes hoàn because it is
        // closed.
        return if (nuc.last() < cs.size - 1) nuc[1] else nuc[0] // closed → 2nd; open → 1st
    }

    private fun render(cs: List<LetterCell>, tone: Int): String {
        val ti = if (tone > 0) toneIndex(cs) else -1
        val sb = StringBuilder()
        cs.forEachIndexed { i, c ->
            var s = if (c.letter == 'd' && c.mark == STROKE) "đ"
                else StringBuilder().append(c.letter).append(markChar(c.mark)).apply {
                    // The tone goes after the vowel mark so that NFC can fold both into one
                    // character, as ê plus acute gives ế.
                    if (i == ti) append(toneMark(tone))
                }.toString()
            // Uppercasing the decomposed text changes only the base letter.
            if (c.up) s = s.uppercase()
            sb.append(s)
        }
        return Normalizer.normalize(sb.toString(), Normalizer.Form.NFC)
    }

    /** Convert already-composed display text back to Telex letters; a trailing tone key
     *  ('s','r','f','j','x') is appended when the text carries a tone. */
    fun toRaw(display: String): String {
        val decomposed = Normalizer.normalize(Normalizer.normalize(display, Normalizer.Form.NFC), Normalizer.Form.NFD)
        val raw = StringBuilder()
        var tone = ' '
        for (ch in decomposed) {
            when (ch) {
                'đ' -> raw.append("dd")
                'Đ' -> raw.append("Dd")
                '\u0302' -> if (raw.isNotEmpty()) raw.append(raw.last().lowercaseChar()) // aa→â, ee→ê, oo→ô
                '\u0306', '\u031B' -> raw.append('w')                                   // breve (ă) / horn (ơ, ư)
                '\u0301' -> tone = 's'
                '\u0300' -> tone = 'f'
                '\u0309' -> tone = 'r'
                '\u0303' -> tone = 'x'
                '\u0323' -> tone = 'j'
                else -> raw.append(ch)
            }
        }
        // The tone is appended once at the end, and if there are several only the last is kept.
        // Việt gives Vieetj, which compose turns back into Việt.
        if (tone != ' ') raw.append(tone)
        return raw.toString()
    }
}
