/*
 * Immutable theme description in which only id, name and palette are required. Other sections take
 * defaults, and image is null when absent. The preview renderer reads palette, gradients, keys and
 * text from it.
 */
package com.example.materialkeyboard.keyscafe

data class ThemeSpec(
    val specVersion: Int = 1,
    val minAppVersion: Int = 0,
    val id: String,
    val name: String,
    val author: String = "",
    val description: String = "",
    val inspiredBy: String = "",
    val tags: List<String> = emptyList(),
    val palette: SpecPalette,
    val gradients: List<SpecGradient> = emptyList(),
    val keys: SpecKeys = SpecKeys(),
    val text: SpecText = SpecText(),
    val bubble: SpecBubble = SpecBubble(),
    val animation: SpecAnimation = SpecAnimation(),
    val bar: SpecBar = SpecBar(),
    val image: SpecImage? = null,
)
