package com.example.materialkeyboard.keyscafe

// Imagem de fundo ------------------------------------------------------

data class SpecImage(
    val asset: String,
    val dim: Int = 25,   // apagamento %
    val pos: Int = 50    // posição vertical
)
