package com.example.materialkeyboard.keyscafe

// Tecla-bolha flutuante. anim=false = sem animações.
data class SpecBubble(
    val shape: Int = 0, // forma
    val size: Int = 100, // % (escala geral)
    val color: Int = 0, // cor
    val hue: Int = 260, // matiz (cor custom)
    val anim: Boolean = true // animações
)
