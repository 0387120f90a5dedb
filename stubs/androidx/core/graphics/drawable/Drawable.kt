/*
 * Stand-in for androidx.core's Drawable.toBitmap Kotlin extension (androidx.core is not available
 * in this build). Draws the drawable into a new ARGB_8888 bitmap of the asked size, putting its
 * bounds back afterwards; a BitmapDrawable already of that size hands back its own bitmap.
 */
@file:JvmName("DrawableKt")

package androidx.core.graphics.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

fun Drawable.toBitmap(width: Int = intrinsicWidth, height: Int = intrinsicHeight): Bitmap {
    if (this is BitmapDrawable && bitmap != null) {
        val b = bitmap
        return if (b.width == width && b.height == height) b else Bitmap.createScaledBitmap(b, width, height, true)
    }
    val old = copyBounds()
    val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    setBounds(0, 0, width, height)
    draw(Canvas(out))
    bounds = old
    return out
}
