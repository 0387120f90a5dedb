package com.example.materialkeyboard

/**
 * Configuração global das animações, alterável em tempo de execução.
 *
 *  - altSpeed: multiplicador das rigidezes das molas nas alternativas
 *    (aplicado ao quadrado). >1 mais rápido; <1 mais lento.
 */
object AnimCfg {
    /**
     * Volatile makes values written from another thread visible to later reads.
     */
    @Volatile var speed = 1f
    @Volatile var bounce = 50
    @Volatile var altSpeed = 1f
    @Volatile var longPressMs = 500L
    @Volatile var repeatSpeed = 1f
}
