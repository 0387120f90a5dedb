package com.example.materialkeyboard.compose

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.example.materialkeyboard.keyscafe.BoardTheme
import com.example.materialkeyboard.keyscafe.ThemeBoardApi
import kotlinx.coroutines.CoroutineScope

/** Loads and decodes the preview image of a board theme; null when unavailable. */
class BoardThumbLoader(
    val ctx: Context,
    val t: BoardTheme,
) : suspend (CoroutineScope) -> ImageBitmap? {

    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? {
        // Null bytes skip decoding, and the loader returns null.
        val bytes = ThemeBoardApi.previewBytes(ctx, t)
        var bitmap: ImageBitmap? = null
        if (bytes != null) {
            try {
                // decodeByteArray returns null for data it cannot read, and the catch absorbs
                // decoding exceptions. Either way there is no thumbnail rather than a failure.
                val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                if (decoded != null) {
                    bitmap = decoded.asImageBitmap()
                }
            } catch (e: Exception) {
                // undecodable preview: no thumbnail
            }
        }
        return bitmap
    }
}
