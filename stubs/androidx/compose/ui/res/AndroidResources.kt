/*
 * Stand-ins for Compose's Android-only painterResource(Int) and stringResource(Int) (Compose here
 * is the desktop build, whose resource functions take paths): they read the app's Android
 * resources through LocalContext. A drawable is drawn once into a bitmap at its intrinsic size
 * (24dp when it has none) and painted as a BitmapPainter.
 */
@file:JvmName("AndroidResources_stubKt")

package androidx.compose.ui.res

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext

@Composable
fun painterResource(id: Int): Painter {
    val ctx = LocalContext.current
    return remember(ctx, id) {
        val d = ctx.getDrawable(id) ?: throw IllegalArgumentException("No drawable for resource $id")
        val fallback = (24 * ctx.resources.displayMetrics.density).toInt()
        val w = if (d.intrinsicWidth > 0) d.intrinsicWidth else fallback
        val h = if (d.intrinsicHeight > 0) d.intrinsicHeight else fallback
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, w, h)
        d.draw(Canvas(bmp))
        BitmapPainter(bmp.asImageBitmap())
    }
}

@Composable
fun stringResource(id: Int): String = LocalContext.current.resources.getString(id)
