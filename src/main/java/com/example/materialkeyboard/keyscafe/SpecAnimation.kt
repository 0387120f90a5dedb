package com.example.materialkeyboard.keyscafe

// Fundo animado.
data class SpecAnimation(
    val speed: Int = 100,   // velocidade
    val bounce: Int = 50,   // rebote
    val scene: Int = 0      // índice da cena
)
