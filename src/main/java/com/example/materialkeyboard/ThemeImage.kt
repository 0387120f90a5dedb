/*
 * Keeps one background image as a JPEG in the app files dir and loads it through a cache keyed by
 * a revision number. get decodes the file only when the passed rev differs from the cached one,
 * and each successful decode recomputes the average color and luminance that luminance() and
 * averageColor() return. import and saveBitmap overwrite the file, and delete removes it along
 * with VideoBg's file and drops the cache so the next get reads from disk again.
 */
package com.example.materialkeyboard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.core.graphics.ColorUtils
import java.io.File
import java.io.FileOutputStream

/**
 * Persists a single user background image (downscaled JPEG in the app files dir) and exposes its
 * average color and luminance.
 */
object ThemeImage {
    /**
     * Decoded bitmap and the rev it was loaded for; -1 means nothing is loaded.
     */
    private var cache: Bitmap? = null
    private var cacheRev = -1
    /**
     * These keep the last analyzed values until another successful decode replaces them.
     */
    private var lum = 0.5f
    private var avg = 0xFF303030.toInt() // fallback = dark grey

    fun file(ctx: Context) = File(ctx.applicationContext.filesDir, "theme_bg.jpg")

    @Synchronized
    fun get(ctx: Context, rev: Int): Bitmap? {
        // The same rev serves memory without touching disk; a new rev forces a fresh read.
        if (cache != null && cacheRev == rev) return cache
        val f = file(ctx)
        // A missing or undecodable file gives null, which the check above never serves from cache.
        cache = if (f.exists()) runCatching { BitmapFactory.decodeFile(f.absolutePath) }.getOrNull() else null
        cacheRev = rev
        cache?.let { analyze(it) }
        return cache
    }

    fun luminance(): Float = lum
    fun averageColor(): Int = avg

    private fun analyze(b: Bitmap) {
        // Averages the 576 pixels of a filtered 24×24 downscale.
        val s = Bitmap.createScaledBitmap(b, 24, 24, true)
        var r = 0L; var g = 0L; var bl = 0L
        for (y in 0 until 24) for (x in 0 until 24) {
            val p = s.getPixel(x, y); r += Color.red(p); g += Color.green(p); bl += Color.blue(p)
        }
        val n = 24 * 24
        avg = Color.rgb((r / n).toInt(), (g / n).toInt(), (bl / n).toInt())
        lum = ColorUtils.calculateLuminance(avg).toFloat()
        // createScaledBitmap can return the source itself, which must stay usable.
        if (s !== b) s.recycle()
    }

    /** Decode the picked image, downscale (long edge ≤ 4096), save JPEG. */
    fun import(ctx: Context, uri: Uri): Boolean = runCatching {
        val cr = ctx.contentResolver
        // The first pass reads only the dimensions.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        var sample = 1
        val longPx = maxOf(opts.outWidth, opts.outHeight)
        // A 5000 px long edge gives sample 2 (5000/4 = 1250 < 1280), decoding about 2500 px.
        while (longPx / (sample * 2) >= 1280) sample *= 2 // keep long edge >= ~1280 after sampling
        val o2 = BitmapFactory.Options().apply { inSampleSize = sample }
        val raw = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o2) } ?: return false
        val maxEdge = 4096f
        val scale = maxEdge / maxOf(raw.width, raw.height)
        // For example, 8000×6000 gives scale 0.512 and becomes 4096×3072.
        val out = if (scale < 1f)
            Bitmap.createScaledBitmap(raw, (raw.width * scale).toInt(), (raw.height * scale).toInt(), true)
        else raw
        FileOutputStream(file(ctx)).use { out.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        true
    }.getOrElse { false }

    /** Save an already-prepared bitmap as the background JPEG. */
    fun saveBitmap(ctx: Context, raw: Bitmap): Boolean = runCatching {
        val maxEdge = 4096f
        val scale = maxEdge / maxOf(raw.width, raw.height)
        val out = if (scale < 1f)
            Bitmap.createScaledBitmap(raw, (raw.width * scale).toInt(), (raw.height * scale).toInt(), true)
        else raw
        FileOutputStream(file(ctx)).use { out.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        true
    }.getOrElse { false }

    fun delete(ctx: Context) {
        file(ctx).delete()
        VideoBg.file(ctx).delete()
        synchronized(this) { cache = null; cacheRev = -1 }
    }
}
