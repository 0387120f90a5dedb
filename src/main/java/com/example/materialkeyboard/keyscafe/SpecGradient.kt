package com.example.materialkeyboard.keyscafe

// Gradientes por alvo: {target: surface|key|accent, colors, angle}.
data class SpecGradient(val target: String, val angle: Int, val colors: List<Long>) {
    companion object {
        /**
         * target is a plain String here; this set lists the accepted names.
         */
        val TARGETS = setOf("surface", "key", "accent")
    }
}
