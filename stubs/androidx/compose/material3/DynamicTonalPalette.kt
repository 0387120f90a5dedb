/*
 * Stand-in for material3's Android-only dynamicLightColorScheme/dynamicDarkColorScheme(Context)
 * (Compose here is the desktop build, which has no wallpaper colours). It reads the system's
 * tonal palettes (android.R.color.system_accent1/2/3_* and system_neutral1/2_*, API 31+) and
 * assigns the Material 3 role tones; tones between the palette's steps are interpolated.
 */
@file:JvmName("DynamicTonalPalette_stubKt")

package androidx.compose.material3

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/** One system tonal palette: its colours by tone (100 = white … 0 = black). */
private class Tones(ctx: Context, ids: IntArray) {
    // Palette steps 0, 10, 50, 100 … 900, 1000 are tones 100, 99, 95, 90 … 10, 0.
    private val tones = floatArrayOf(100f, 99f, 95f, 90f, 80f, 70f, 60f, 50f, 40f, 30f, 20f, 10f, 0f)
    private val colors = ids.map { Color(ctx.getColor(it)) }

    operator fun get(tone: Float): Color {
        for (i in 0 until tones.size - 1) {
            val hi = tones[i]
            val lo = tones[i + 1]
            // Off-step tones blend the two neighbouring palette colours. For example, tone 98 lies
            // between 99 and 95, weight (98−95)/(99−95) = 0.75 toward tone 99. material3 instead
            // derives such tones by setting one palette colour's luminance to the tone.
            if (tone <= hi && tone >= lo) return lerp(colors[i + 1], colors[i], (tone - lo) / (hi - lo))
        }
        return if (tone > 100f) colors.first() else colors.last()
    }
}

private fun palettes(ctx: Context): Array<Tones> {
    val r = android.R.color::class.java
    fun ids(name: String) = intArrayOf(0, 10, 50, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000)
        .map { r.getField("system_${name}_$it").getInt(null) }.toIntArray()
    return arrayOf(
        Tones(ctx, ids("accent1")), Tones(ctx, ids("accent2")), Tones(ctx, ids("accent3")),
        Tones(ctx, ids("neutral1")), Tones(ctx, ids("neutral2")),
    )
}

fun dynamicLightColorScheme(context: Context): ColorScheme {
    val (a1, a2, a3, n1, n2) = palettes(context)
    return lightColorScheme(
        primary = a1[40f], onPrimary = a1[100f], primaryContainer = a1[90f], onPrimaryContainer = a1[10f],
        inversePrimary = a1[80f],
        secondary = a2[40f], onSecondary = a2[100f], secondaryContainer = a2[90f], onSecondaryContainer = a2[10f],
        tertiary = a3[40f], onTertiary = a3[100f], tertiaryContainer = a3[90f], onTertiaryContainer = a3[10f],
        background = n1[98f], onBackground = n1[10f],
        surface = n1[98f], onSurface = n1[10f], surfaceVariant = n2[90f], onSurfaceVariant = n2[30f],
        surfaceTint = a1[40f], inverseSurface = n1[20f], inverseOnSurface = n1[95f],
        outline = n2[50f], outlineVariant = n2[80f],
        surfaceBright = n1[98f], surfaceDim = n1[87f],
        surfaceContainerLowest = n1[100f], surfaceContainerLow = n1[96f], surfaceContainer = n1[94f],
        surfaceContainerHigh = n1[92f], surfaceContainerHighest = n1[90f],
    )
}

fun dynamicDarkColorScheme(context: Context): ColorScheme {
    val (a1, a2, a3, n1, n2) = palettes(context)
    return darkColorScheme(
        primary = a1[80f], onPrimary = a1[20f], primaryContainer = a1[30f], onPrimaryContainer = a1[90f],
        inversePrimary = a1[40f],
        secondary = a2[80f], onSecondary = a2[20f], secondaryContainer = a2[30f], onSecondaryContainer = a2[90f],
        tertiary = a3[80f], onTertiary = a3[20f], tertiaryContainer = a3[30f], onTertiaryContainer = a3[90f],
        background = n1[6f], onBackground = n1[90f],
        surface = n1[6f], onSurface = n1[90f], surfaceVariant = n2[30f], onSurfaceVariant = n2[80f],
        surfaceTint = a1[80f], inverseSurface = n1[90f], inverseOnSurface = n1[20f],
        outline = n2[60f], outlineVariant = n2[30f],
        surfaceBright = n1[24f], surfaceDim = n1[6f],
        surfaceContainerLowest = n1[4f], surfaceContainerLow = n1[10f], surfaceContainer = n1[12f],
        surfaceContainerHigh = n1[17f], surfaceContainerHighest = n1[22f],
    )
}
