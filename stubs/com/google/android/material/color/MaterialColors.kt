/*
 * Stand-in for com.google.android.material.color.MaterialColors (the Material Components library
 * is not available in this build). getColor(View, attr) resolves the colour attribute from the
 * view's theme; when the theme does not set it (the app's themes are platform ones), it gives the
 * Material 3 role of that name from the system's dynamic palette, light or dark per the
 * configuration's night mode.
 */
package com.google.android.material.color

import android.content.res.Configuration
import android.util.TypedValue
import android.view.View
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.ui.graphics.toArgb

object MaterialColors {
    @JvmStatic
    fun getColor(view: View, colorAttributeResId: Int): Int {
        val ctx = view.context
        val tv = TypedValue()
        if (ctx.theme.resolveAttribute(colorAttributeResId, tv, true)) {
            return if (tv.resourceId != 0) ctx.getColor(tv.resourceId) else tv.data
        }
        val night = (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        val scheme = if (night) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
        return role(scheme, ctx.resources.getResourceEntryName(colorAttributeResId)).toArgb()
    }

    private fun role(s: ColorScheme, name: String) = when (name) {
        "colorPrimary" -> s.primary
        "colorOnPrimary" -> s.onPrimary
        "colorSecondaryContainer" -> s.secondaryContainer
        "colorSurfaceContainerHighest" -> s.surfaceContainerHighest
        "colorOutline" -> s.outline
        else -> throw IllegalArgumentException("?attr/$name requires a value to be set in your app theme.")
    }
}
