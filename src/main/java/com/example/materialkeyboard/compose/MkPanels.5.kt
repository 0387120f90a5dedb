package com.example.materialkeyboard.compose

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.example.materialkeyboard.ClipboardUpgradeHelper
import com.example.materialkeyboard.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Thumbnail clicável; decode em Dispatchers.IO, refeito quando o caminho muda. */
@Composable
private fun ClipThumb(path: String, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val density = LocalDensity.current
    val sizePx = with(density) { 52.dp.roundToPx() }
    // The decode runs on IO and restarts only when path changes, because sizePx is not a key.
    val bitmap by produceState<ImageBitmap?>(null, path) {
        value = withContext(Dispatchers.IO) { decodeThumb(path, sizePx) }
    }
    Box(
        modifier = Modifier
            .size(52.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.secondaryContainer)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // While the decode is pending or has failed, only the background shows.
        bitmap?.let {
            Image(
                bitmap = it,
                contentDescription = tr("Imagem"),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** Decodifica a miniatura (imagem com downsampling; vídeo via ClipboardUpgradeHelper) ou null. */
private fun decodeThumb(path: String, req: Int): ImageBitmap? {
    return try {
        if (ClipboardUpgradeHelper.isVideoPath(path)) {
            ClipboardUpgradeHelper.decodeVideoThumbBitmap(path, req)?.asImageBitmap()
        } else {
            // This pass reads only the dimensions, without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            var size = 1
            // Doubles inSampleSize while both sides stay at least req, so neither side drops below
            // the 52dp box. Example: 4000x3000 with req 156 gives size 16, decoding about 250x187.
            // If the bounds pass fails, outWidth is -1, so size stays 1.
            while (bounds.outWidth / (size * 2) >= req && bounds.outHeight / (size * 2) >= req) {
                size *= 2
            }
            val opts = BitmapFactory.Options().apply { inSampleSize = size }
            BitmapFactory.decodeFile(path, opts)?.asImageBitmap()
        }
    } catch (_: Exception) {
        null
    }
}
