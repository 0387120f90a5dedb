package com.example.materialkeyboard.keyscafe

import com.example.materialkeyboard.R

/**
 * key is the machine value; label is the Portuguese text for display; labelRes the same text as a resource.
 */
enum class ReportCategory(val key: String, val label: String, val labelRes: Int) { INAPPROPRIATE("inappropriate", "Ofensivo ou +18", R.string.report_category_inappropriate), COPYRIGHT("copyright", "Direitos autorais", R.string.report_category_copyright), PERSONAL_DATA("personal_data", "Dados pessoais", R.string.report_category_personal_data), SPAM("spam", "Spam", R.string.report_category_spam), OTHER("other", "Outro", R.string.report_category_other) }
