package com.example.materialkeyboard.keyscafe

// Paleta: cores ARGB (Long sem sinal), dark = textos claros.
data class SpecPalette(
    val dark: Boolean,
    val surface: Long,
    val normal: Long,
    val special: Long,
    val accent: Long,
    val onNormal: Long,
    val onSpecial: Long,
    val onAccent: Long
)
