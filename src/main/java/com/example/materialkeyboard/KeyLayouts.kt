package com.example.materialkeyboard

/**
 * As linhas de letras de cada layout (ids de Prefs.keyRows / clearKeyRows), a página de símbolos
 * e as alternativas próprias de cada idioma (dicas em Idioma → Dicas de digitação).
 * Uma linha é uma String; cada caractere é uma tecla. Linhas salvas: "rows_<id>" = linhas
 * separadas por vírgula.
 */
object KeyLayouts {
    val ROWS: Map<String, List<String>> = mapOf(
        "qwerty" to listOf("qwertyuiop", "asdfghjkl", "zxcvbnm"),
        "abnt" to listOf("qwertyuiop", "asdfghjklç", "zxcvbnm"),
        "es" to listOf("qwertyuiop", "asdfghjklñ", "zxcvbnm"),
        "ru" to listOf("йцукенгшщзх", "фывапролджэ", "ячсмитьбю"),
        "ar" to listOf("ضصثقفغعهخحج", "شسيبلاتنمكط", "ذءؤرىةوزظد\u064e"),
        "fr" to listOf("azertyuiop", "qsdfghjklm", "wxcvbn"),
        "tr" to listOf("qwertyuıopğü", "asdfghjklşi", "zxcvbnmöç"),
    )
    const val NUMBERS = "1234567890"
    val SYMBOLS = listOf(NUMBERS, "@#\$_&-+()/", "*\"':;!?")
    /** Segunda página de símbolos (tecla "1/2"; "2/2" volta): os símbolos com alternativas em GboardSymbolsHelper que a primeira não mostra. */
    val SYMBOLS2 = listOf(NUMBERS, "=%<>")

    /** Layout de cada idioma; vi digita em Telex sobre o QWERTY. */
    fun idFor(lang: String): String = when (lang) {
        "pt" -> "abnt"; "es" -> "es"; "ru" -> "ru"; "ar" -> "ar"; "fr" -> "fr"; "tr" -> "tr"
        else -> "qwerty"
    }

    /** As linhas salvas (trocas do modo de edição), se ainda tiverem as mesmas teclas. */
    fun rows(prefs: Prefs, id: String): List<String> {
        val def = ROWS[id] ?: ROWS.getValue("qwerty")
        val saved = prefs.keyRows(id).split(",")
        return if (saved.size == def.size && saved.joinToString("").toList().sorted() == def.joinToString("").toList().sorted())
            saved else def
    }

    /** Alternativas do idioma; as demais vêm de GboardSymbolsHelper. */
    private val EXTRA: Map<String, Map<Char, List<String>>> = mapOf(
        "es" to mapOf('.' to listOf(".", "¿", "¡")),
        "ru" to mapOf('е' to listOf("е", "ё"), 'ь' to listOf("ь", "ъ")),
        "ar" to mapOf(
            'ا' to listOf("ا", "أ", "إ", "آ", "ء"), 'ي' to listOf("ي", "ئ", "ى"),
            'و' to listOf("و", "ؤ"), 'ه' to listOf("ه", "ة"), '.' to listOf(".", "،", "؟", "؛"),
            '\u064e' to listOf("\u064e", "\u064f", "\u0650", "\u064b", "\u064c", "\u064d", "\u0651", "\u0652"),
        ),
    )

    fun alts(lang: String, c: Char): List<String> =
        EXTRA[lang]?.get(c.lowercaseChar()) ?: GboardSymbolsHelper.getAlts(c)

    /** Rótulo de uma tecla: marcas árabes (harakat) vão sobre o tatweel. */
    fun labelOf(c: Char): String = if (c.code in 0x064B..0x0652) "\u0640$c" else c.toString()
}
