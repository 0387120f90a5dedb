package com.example.materialkeyboard.compose

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.materialkeyboard.R
import com.example.materialkeyboard.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Full-panel preview of a clipboard image with close, delete and use actions.
// The bitmap is decoded off the main thread and the panel swallows clicks behind it.
@Composable
private fun ClipPreview(path: String, onClose: () -> Unit, onUse: () -> Unit, onDelete: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Keyed on path, so a new path cancels the running decode and starts another. bmp starts null
    // and stays null until decoding finishes.
    val bmp by produceState<ImageBitmap?>(null, path) {
        value = withContext(Dispatchers.IO) {
            // runCatching also catches errors thrown while decoding, such as running out of
            // memory. A null from decodeFile or any failure leaves bmp null instead of crashing
            // the keyboard.
            runCatching { BitmapFactory.decodeFile(path)?.asImageBitmap() }.getOrNull()
        }
    }
    // The padding comes after clickable, so the 6dp side margins also catch taps. There is no
    // ripple because the tap does nothing.
    Column(
        Modifier.fillMaxSize().background(cs.surfaceContainerHigh)
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {}
            .padding(horizontal = 6.dp)) {
        Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
            MkIconButton(onClose, icon = {
                Icon(
                    painterResource(R.drawable.ic_close_24px),
                    null,
                    Modifier.size(17.dp),
                    tint = MaterialTheme.colorScheme.onSurface
                )
            })
            Text(
                tr("Imagem"),
                Modifier.weight(1f).padding(start = 10.dp),
                style = MaterialTheme.typography.titleMedium,
                color = cs.onSurface
            )
            MkIconButton(onDelete, icon = {
                Icon(
                    painterResource(R.drawable.ic_delete_24px),
                    null,
                    Modifier.size(17.dp),
                    tint = MaterialTheme.colorScheme.onSurface
                )
            })
        }
        // weight(1f) gives the image area whatever height is left after the 44dp header and the
        // button row.
        Box(
            Modifier.weight(1f).fillMaxWidth()
                .clip(RoundedCornerShape(22.dp)).background(cs.surfaceContainer),
            contentAlignment = Alignment.Center
        ) {
            // While decoding, or after a failed decode, only the rounded background is shown and
            // there is no placeholder.
            bmp?.let {
                // ContentScale.Fit keeps the whole image visible at its own aspect ratio inside
                // the box.
                Image(
                    bitmap = it,
                    contentDescription = tr("Imagem"),
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }
        FilledTonalButton(onUse, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            Icon(painterResource(R.drawable.ic_content_copy_24px), null, Modifier.size(ButtonDefaults.IconSize))
            Spacer(Modifier.size(8.dp))
            Text(stringResource(R.string.copy), style = MaterialTheme.typography.labelLarge)
        }
    }
}
