/*
 * Stand-in for Compose's Android-only AndroidView (Compose here is the desktop build). The view
 * made by [factory] is measured with the composable's constraints, attached as a child of the
 * hosting AbstractComposeView at its place (so it gets touches and runs its own animations), and
 * its pixels are drawn into the composition from a bitmap that is redrawn whenever it invalidates.
 * [update] runs on every recomposition of this call. Outside a host the view is only drawn.
 */
@file:JvmName("AndroidView_stubKt")

package androidx.compose.ui.viewinterop

import android.graphics.Bitmap
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalComposeViewHost
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

private class Snap(var tick: Int = -1, var image: ImageBitmap? = null)

private fun spec(min: Int, max: Int): Int = when {
    min == max -> View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.EXACTLY)
    max != Constraints.Infinity -> View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST)
    else -> View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
}

@Composable
fun <T : View> AndroidView(
    factory: (android.content.Context) -> T,
    modifier: Modifier = Modifier,
    update: (T) -> Unit = {},
) {
    val ctx = LocalContext.current
    val host = LocalComposeViewHost.current
    val view = remember { factory(ctx) }
    val tick = remember { mutableIntStateOf(0) }
    val snap = remember { Snap() }
    DisposableEffect(view, host) {
        host?.addInterop(view) { tick.intValue++ }
        onDispose { host?.removeInterop(view) }
    }
    update(view)
    Layout(
        modifier = modifier
            .onGloballyPositioned { c ->
                val p = c.positionInRoot()
                host?.placeInterop(view, p.x.roundToInt(), p.y.roundToInt(), c.size.width, c.size.height)
            }
            .drawBehind {
                val t = tick.intValue
                val w = size.width.roundToInt()
                val h = size.height.roundToInt()
                if (w <= 0 || h <= 0) return@drawBehind
                if (host == null || view.width != w || view.height != h) view.layout(view.left, view.top, view.left + w, view.top + h)
                val cached = snap.image
                if (snap.tick != t || cached == null || cached.width != w || cached.height != h) {
                    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    view.draw(android.graphics.Canvas(bmp))
                    snap.image = bmp.asImageBitmap()
                    snap.tick = t
                }
                drawImage(snap.image!!)
            },
    ) { _, constraints ->
        tick.intValue
        view.measure(spec(constraints.minWidth, constraints.maxWidth), spec(constraints.minHeight, constraints.maxHeight))
        val w = view.measuredWidth.coerceIn(constraints.minWidth, constraints.maxWidth)
        val h = view.measuredHeight.coerceIn(constraints.minHeight, constraints.maxHeight)
        layout(w, h) {}
    }
}

/**
 * The same for callers written in Java style that pass plain (raw) Function1 objects: [factory]
 * must return a View, [update] gets it.
 */
@JvmName("AndroidViewRaw")
@Composable
fun AndroidView(
    factory: Function1<android.content.Context, Any?>,
    modifier: Modifier = Modifier,
    update: Function1<View, Any?>,
) = AndroidView<View>(factory = { c -> factory(c) as View }, modifier = modifier, update = { v -> update(v) })
