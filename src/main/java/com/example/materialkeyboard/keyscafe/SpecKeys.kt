package com.example.materialkeyboard.keyscafe

// Teclas ----------------------------------------------------------------
// Padrões iguais aos do Prefs.

data class SpecKeys(
    val keyStyle: Int = 0,       // estilo (Material You, iOS, One UI, Vidro, Mecânico)
    val keyShape: Int = 0,       // formato das teclas
    val accentShape: Int = 0,    // formato do Enter (0 = igual às teclas, senão forma + 1)
    val keyRadius: Int = 12,     // arredondamento das teclas
    val boardRadius: Int = 26,   // arredondamento do teclado
    val keyGap: Int = 3,         // espaço entre as teclas
    val keyAlpha: Int = 60,      // opacidade das teclas %
    val blurAmount: Int = 85,    // desfoque (estilo Vidro)
    val pressGlow: Boolean = true,  // brilho ao tocar
    val keyBorder: Int = 0,      // borda
    val keyDepth: Int = 0,       // profundidade 3D
    val expressive: Boolean = true  // visual uniforme
)
