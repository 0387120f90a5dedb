package com.example.materialkeyboard.keyscafe

/** 보드(스토어)에 올라온 테마 한 건. */
data class BoardTheme(
    val id: String,
    val ownerId: String,
    val title: String,
    val description: String,
    val tags: List<String>,
    val previewPath: String?,    // 미리보기 이미지 경로
    val status: String,
    val authorName: String,
    val version: Int,
    val versionStatus: String,
    val packagePath: String?,
    val sha256: String?,
    val sizeBytes: Long,
    val minAppVersion: Int?,
    val downloads: Int,
    val ratingAvg: Double,
    val ratingCount: Int,
)
