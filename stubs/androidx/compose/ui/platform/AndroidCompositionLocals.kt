/*
 * Stand-in for Compose's Android-only LocalContext (Compose here is the desktop build, which has
 * none): the Context of the AbstractComposeView that hosts the composition, provided by that view.
 */
@file:JvmName("AndroidCompositionLocals_stubKt")

package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext: ProvidableCompositionLocal<Context> =
    staticCompositionLocalOf { error("CompositionLocal LocalContext not present") }

/** The view hosting the composition; AndroidView attaches its views to it. Null outside a host. */
internal val LocalComposeViewHost = staticCompositionLocalOf<AbstractComposeView?> { null }
