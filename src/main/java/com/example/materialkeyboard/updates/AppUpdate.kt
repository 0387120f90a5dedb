package com.example.materialkeyboard.updates

/** Uma versão publicada do app. */
data class AppUpdate(
    val versionCode: Long,
    val versionName: String,
    val notes: String,
    val apkUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val mandatory: Boolean,
    val publishedAt: String
)
