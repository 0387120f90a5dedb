package com.example.materialkeyboard.keyscafe

/** Resultado da leitura de um theme.json: o spec com os avisos, ou a razão da recusa. */
sealed class SpecParse {
    data class Ok(val spec: ThemeSpec, val warnings: List<String>) : SpecParse()
    data class Fail(val reason: String) : SpecParse()
}
