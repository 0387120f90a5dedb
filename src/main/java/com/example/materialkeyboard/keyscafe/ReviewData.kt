package com.example.materialkeyboard.keyscafe

// Dados do pacote prontos pra revisão.
class ReviewData(
    val spec: ThemeSpec,
    val previewWebp: ByteArray?,
    val image: ByteArray?,
    val warnings: List<String>,
    val shaOk: Boolean
)
