package com.example.materialkeyboard.keyscafe

/** 테마에 대한 신고. */
data class BoardReport(
    val id: String,
    val themeId: String,
    val themeTitle: String,
    val themeStatus: String,
    val category: String,
    val reason: String,
)
