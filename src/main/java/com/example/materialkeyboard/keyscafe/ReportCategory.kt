package com.example.materialkeyboard.keyscafe

/**
 * key is the machine value; label is the Portuguese text for display.
 */
enum class ReportCategory(val key: String, val label: String) { INAPPROPRIATE("inappropriate", "Ofensivo ou +18"), COPYRIGHT("copyright", "Direitos autorais"), SPAM("spam", "Spam"), OTHER("other", "Outro") }
