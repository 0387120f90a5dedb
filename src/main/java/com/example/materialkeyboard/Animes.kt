package com.example.materialkeyboard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import java.io.File

/**
 * Bundled "anime" videos for the theme background picker, shipped in
 * assets/animes as animeN.mp4 with an animeN.jpg thumbnail each.
 */
object Animes {
    const val COUNT = 5

    /** "Anime N". */
    fun title(i: Int): String = "Anime ${i + 1}"

    /** Thumbnail (bundled jpg), null if it is missing or unreadable. */
    fun thumb(ctx: Context, i: Int): Bitmap? = runCatching {
        ctx.assets.open("animes/anime${i + 1}.jpg").use { BitmapFactory.decodeStream(it) }
    }.getOrNull()

    /**
     * Copies the bundled video to the video background file and saves a frame
     * from it as the theme image. Returns an error message, or null on
     * success. Does file I/O: call off the main thread.
     */
    fun apply(ctx: Context, i: Int): String? {
        // Indexes are 0-based, but the asset names are 1-based.
        if (i !in 0 until COUNT) return "Vídeo não encontrado"
        val app = ctx.applicationContext
        // Copying to a temp file first means the current background is replaced only after a frame
        // has been saved.
        val tmp = File(app.filesDir, "theme_bg_tmp.mp4")
        val ok = runCatching {
            app.assets.open("animes/anime${i + 1}.mp4").use { src ->
                tmp.outputStream().use { src.copyTo(it) }
            }
        }.isSuccess
        if (!ok) { tmp.delete(); return "Não foi possível aplicar o vídeo" }
        var err: String? = null
        runCatching {
            val r = MediaMetadataRetriever()
            val frame = try {
                r.setDataSource(tmp.absolutePath)
                // Time is in microseconds, so this is 1.5 s. Clips too short to have that frame
                // fall back to the first frame.
                r.getFrameAtTime(1_500_000, MediaMetadataRetriever.OPTION_CLOSEST)
                    ?: r.getFrameAtTime(0)
            } finally {
                r.release()
            }
            when {
                frame == null || !ThemeImage.saveBitmap(app, frame) ->
                    err = "Não foi possível ler esse vídeo"
                else -> {
                    val out = VideoBg.file(app)
                    // File.renameTo over an existing target is platform-dependent, so the target
                    // is removed first.
                    out.delete()
                    if (!tmp.renameTo(out)) err = "Não foi possível salvar o vídeo"
                }
            }
        }.onFailure { err = "Não foi possível aplicar o vídeo" }
        // Runs on every path. After a successful rename the temp file is already gone.
        tmp.delete()
        return err
    }
}
