package com.example.materialkeyboard

import android.content.Context
import java.io.File

/**
 * The keyboard's background video: one clip in the app files dir, beside ThemeImage's picture.
 */
object VideoBg {
    fun file(ctx: Context) = File(ctx.applicationContext.filesDir, "theme_bg.mp4")

    fun delete(ctx: Context) {
        file(ctx).delete()
    }
}
