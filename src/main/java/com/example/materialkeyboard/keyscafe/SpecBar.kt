package com.example.materialkeyboard.keyscafe

// Barra superior -------------------------------------------------------

data class SpecBar(
    val micShape: Int = 0,   // forma do microfone
    val toolShape: Int = 0,  // forma do botão de ferramentas
    val barStyle: Int = 0    // fundo da barra superior
)
