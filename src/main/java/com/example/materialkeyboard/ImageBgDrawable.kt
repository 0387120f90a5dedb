package com.example.materialkeyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.max

/**
 * Bakgrund av en bitmapp: bilden skalas så att den täcker hela ytan, centreras vågrätt
 * och placeras lodrätt enligt pos; rundade hörn klipps en gång per storlek; mörkning
 * ritas som ren färg ovanpå (ingen extra bitmapp).
 */
class ImageBgDrawable(
    private val bmp: Bitmap,
    private val dim: Float,
    private val pos: Float,
    private val topR: Float,       // toppradie i pixlar
    private val bottomR: Float = 0f
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val matrix = Matrix()
    private val path = Path()
    private var alphaV = 255

    override fun onBoundsChange(bounds: Rect) {
        val vw = bounds.width().toFloat(); val vh = bounds.height().toFloat()
        // An empty size keeps the previous path and matrix, since a zero width or height would
        // give a zero scale.
        if (vw <= 0f || vh <= 0f) return
        path.reset()
        // Övre och nedre hörn rundas var för sig
        path.addRoundRect(RectF(bounds),
            floatArrayOf(topR, topR, topR, topR, bottomR, bottomR, bottomR, bottomR),
            Path.Direction.CW)
        // Täckande skala; vågrätt centrerad, lodrätt enligt pos (0..1)
        val scale = max(vw / bmp.width, vh / bmp.height)
        // Cover scale with a worked case: a 1080x300 view and a 1000x1000 bitmap give scale
        // max(1.08, 0.3) = 1.08, an image 1080x1080, dx = 0 and dy = -780 * pos. So pos 0 shows
        // the top and pos 1 the bottom.
        val dx = (vw - bmp.width * scale) / 2f
        val dy = (vh - bmp.height * scale) * pos.coerceIn(0f, 1f)
        matrix.reset()
        matrix.postScale(scale, scale)
        matrix.postTranslate(bounds.left + dx, bounds.top + dy)
        VideoBgHelper.applyImageMatrixStatic(bmp, bounds, matrix, pos)
    }

    override fun draw(canvas: Canvas) {
        val save = canvas.save()
        canvas.clipPath(path)
        canvas.drawBitmap(bmp, matrix, paint)
        // Dimming follows the drawable's alpha, so dim 0.4 at alpha 255 draws black at 102.
        if (dim > 0f) canvas.drawColor(Color.argb((dim * alphaV).toInt().coerceIn(0, 255), 0, 0, 0))
        canvas.restoreToCount(save)
    }
    override fun setAlpha(alpha: Int) { alphaV = alpha; paint.alpha = alpha; invalidateSelf() }
    override fun getAlpha(): Int = alphaV
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
