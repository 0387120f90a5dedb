/*
 * Stand-in for Compose's Android-only Bitmap.asImageBitmap() (Compose here is the desktop build,
 * which draws with Skia): copies the android.graphics.Bitmap's pixels into a Skia bitmap and hands
 * it to Compose as an ImageBitmap. A copy, so later changes to the Bitmap are not seen.
 */
@file:JvmName("AndroidImageBitmap_stubKt")

package androidx.compose.ui.graphics

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

fun android.graphics.Bitmap.asImageBitmap(): ImageBitmap {
    val src = if (config == android.graphics.Bitmap.Config.ARGB_8888) this
    else copy(android.graphics.Bitmap.Config.ARGB_8888, false)
    val w = src.width
    val h = src.height
    val px = IntArray(w * h)
    src.getPixels(px, 0, w, 0, 0, w, h)
    // Android's ARGB ints laid out little-endian are B,G,R,A bytes, unpremultiplied.
    val bytes = ByteBuffer.allocate(px.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    bytes.asIntBuffer().put(px)
    val sk = org.jetbrains.skia.Bitmap()
    sk.allocPixels(ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL))
    sk.installPixels(bytes.array())
    sk.setImmutable()
    return sk.asComposeImageBitmap()
}
