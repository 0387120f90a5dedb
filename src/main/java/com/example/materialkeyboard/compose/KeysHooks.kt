package com.example.materialkeyboard.compose

/** Ganchos da aba Teclas, chamados depois que a escolha foi gravada nas prefs. */
class KeysHooks(
    val style: (Int) -> Unit,
    val shape: (Int) -> Unit,
    val font: (Int) -> Unit,
    val glow: (Boolean) -> Unit
)
