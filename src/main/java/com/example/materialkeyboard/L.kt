package com.example.materialkeyboard

// This file shows part of the L object. This part looks up translations for a
// key in the current language, falls back to pattern-based and prefix-based matches,
// and formats translated text with arguments.
object L {

    /** Each interface language's name in that language, by code. */
    val NATIVE: Map<String, String> = mapOf(
        "pt" to "Português", "en" to "English", "es" to "Español", "ar" to "العربية",
        "ru" to "Русский", "fr" to "Français", "tr" to "Türkçe", "vi" to "Tiếng Việt",
    )

    // Each row maps a Portuguese key to its English and Russian text.
    private val TABLE: HashMap<String, Array<String>> = HashMap<String, Array<String>>().apply {
        fun addTableRow(pt: String, en: String, ru: String) {
            this[pt] = arrayOf(en, ru)
        }
    }

    @Volatile
    var code: String = "en"

    fun t(pt: String): String {
        if (code == "pt") return pt
        if (code == "es") LExtra.ES[pt]?.let { return it }
        if (code == "ar") LExtra.AR[pt]?.let { return it }

        // Unmatched es and ar keys use the English column.
        val a = TABLE[pt] ?: return tFallback(pt)
        return when (code) {
            "en" -> a[0]
            "es" -> a[0]
            "fr" -> a[0]
            "tr" -> a[0]
            "ru" -> a[1]
            "vi" -> a[0]
            "ar" -> a[0]
            else -> pt
        }
    }

    private fun tFallback(pt: String): String {
        // Keys ending " (NNN)." share one "(%s)." row: "Erro (404)." formats "Erro (%s)." with
        // "404".
        val m = Regex("^(.*) \\((\\d{3})\\)\\.$").find(pt)
        if (m != null) {
            val key = m.groupValues[1] + " (%s)."
            if (key in TABLE) return String.format(t(key), m.groupValues[2])
        }
        val pre = "Pacote inválido: "
        if (pt.startsWith(pre) && pre in TABLE) {
            // Prefix and remainder are translated separately; the remainder may use its own
            // fallback.
            return t(pre) + t(pt.removePrefix(pre))
        }
        return pt
    }

    /**
     * If the translation's placeholders don't fit the arguments, the Portuguese key is formatted
     * instead.
     */
    fun f(pt: String, vararg a: Any?): String =
        try { String.format(t(pt), *a) } catch (e: Exception) { String.format(pt, *a) }

}

/** Function form of [String.tr], as the pages call it. */
fun tr(s: String): String = s.tr()
