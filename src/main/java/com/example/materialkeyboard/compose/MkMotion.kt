/*
 * Provides the motion scheme to composables, defaulting to motion enabled.
 */
package com.example.materialkeyboard.compose

import androidx.compose.runtime.staticCompositionLocalOf

val LocalMkMotion = staticCompositionLocalOf { MkMotionScheme() }
