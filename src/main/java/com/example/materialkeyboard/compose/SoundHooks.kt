package com.example.materialkeyboard.compose

/** Коллекция лямбд-хуков (pickers, add/remove). */
class SoundHooks(
    val pickGeneral: () -> Unit,
    val pickKey: (Int) -> Unit,
    val add: () -> Unit,
    val removeAll: () -> Unit,
    val resetKeys: () -> Unit
)
