/*
 * Immutable value holder for a named preset: a dark flag plus seven Long tone values.
 */
package com.example.materialkeyboard

class Preset(
    val name: String,
    val dark: Boolean,
    val surface: Long,
    val normal: Long,
    val special: Long,
    val accent: Long,
    val onNormal: Long,
    val onSpecial: Long,
    val onAccent: Long,
)
