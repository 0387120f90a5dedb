/*
 * Builds the Material 3 theme for the keyboard's Compose UI. MkTheme picks a color scheme, puts a
 * motion scheme into LocalMkMotion, and wraps content in MaterialTheme with the fixed shapes and
 * typography defined here. paletteColorScheme maps the app Palette onto a ColorScheme, and that
 * result can be passed as MkTheme's colors argument to replace the system or dynamic scheme.
 * getMkShapes and getMkTypography expose the same private objects to code outside the theme.
 */
package com.example.materialkeyboard.compose

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.materialkeyboard.Palette

/**
 * Corner radii grow from 8 dp to 36 dp across the five size slots, and every component under
 * MkTheme uses them.
 */
private val MkShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(28.dp),
    extraLarge = RoundedCornerShape(36.dp)
)

// Типографика по умолчанию с более выразительными весами
// для заголовков и подписей.
private val baseTypography = Typography()
/**
 * Only four text styles change weight; all other sizes, families and styles stay at the defaults
 * from Typography().
 */
private val MkTypography = baseTypography.copy(
    titleMedium = baseTypography.titleMedium.copy(fontWeight = FontWeight.Bold),
    titleSmall = baseTypography.titleSmall.copy(fontWeight = FontWeight.Bold),
    labelLarge = baseTypography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
    labelMedium = baseTypography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
)

/**
 * M3 Expressive тема. На Android 12+ используем dynamic color из обоев,
 * на старых — стандартные светлая/тёмная схемы. [colors] всегда перебивает.
 *
 * M3E-моушен: [motionEnabled] прокидываем через [LocalMkMotion] как [MkMotionScheme].
 */
@Composable
fun MkTheme(
    colors: ColorScheme? = null,
    motionEnabled: Boolean = true,
    content: @Composable () -> Unit
) {
    val ctx = LocalContext.current
    val dark = isSystemInDarkTheme()
    // An explicit colors argument wins on any SDK. Otherwise Android 12 (S) and later build the
    // scheme from the wallpaper through the context, and older versions fall back to the static
    // light or dark scheme that matches the system setting.
    val scheme = colors ?: when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
        dark -> darkColorScheme()
        else -> lightColorScheme()
    }
    // Keyed on motionEnabled, so the same MkMotionScheme instance survives recompositions and is
    // rebuilt only when the flag changes.
    val motion = remember(motionEnabled) { MkMotionScheme(motionEnabled) }
    // The provider sits outside MaterialTheme, so content sees both the motion scheme and the
    // theme values.
    CompositionLocalProvider(LocalMkMotion provides motion) {
        MaterialTheme(
            colorScheme = scheme,
            shapes = MkShapes,
            typography = MkTypography,
            content = content
        )
    }
}

/**
 * Преобразует наш Palette в Material3 ColorScheme. Роли раскладываются так:
 * primary/primaryContainer → accent-клавиши, secondaryContainer → special-клавиши,
 * surfaceVariant/surfaceContainerHigh(est) → обычные клавиши, surface/background →
 * surface палитры.
 */
fun paletteColorScheme(p: Palette): ColorScheme {
    // Starting from the default light or dark scheme keeps each role not overridden below
    // consistent with the palette's darkness.
    val base = if (p.isDark) darkColorScheme() else lightColorScheme()
    val onSurface = Color(p.onSurface)
    val surface = Color(p.surface)
    val keyAccent = Color(p.keyAccent)
    val keySpecial = Color(p.keySpecial)
    val keyNormal = Color(p.keyNormal)
    // Primary and primaryContainer share the accent color, and surfaceVariant,
    // surfaceContainerHigh and surfaceContainerHighest all share keyNormal. Components using
    // either role of such a group therefore look the same. Outline is onSurface at 38% alpha.
    return base.copy(
        primary = keyAccent,
        onPrimary = Color(p.onAccent),
        primaryContainer = keyAccent,
        onPrimaryContainer = Color(p.onAccent),
        secondaryContainer = keySpecial,
        onSecondaryContainer = Color(p.onSpecial),
        background = surface,
        onBackground = onSurface,
        surface = surface,
        onSurface = onSurface,
        surfaceVariant = keyNormal,
        onSurfaceVariant = Color(p.onNormal),
        outline = onSurface.copy(alpha = 0.38f),
        surfaceContainerHigh = keyNormal,
        surfaceContainerHighest = keyNormal
    )
}

/**
 * Returns the shared instance that MkTheme also uses.
 */
fun getMkShapes(): Shapes = MkShapes

fun getMkTypography(): Typography = MkTypography
