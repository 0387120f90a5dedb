package com.example.materialkeyboard.keyscafe

// Texto das teclas. fontColor null = cor da paleta.
data class SpecText(
    val fontStyle: Int = 0,        // fonte
    val textScale: Int = 108,      // tamanho %
    val fontColor: Long? = null    // cor da letra
)
