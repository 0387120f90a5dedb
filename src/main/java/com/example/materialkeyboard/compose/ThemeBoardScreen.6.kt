package com.example.materialkeyboard.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.materialkeyboard.L
import com.example.materialkeyboard.keyscafe.BoardTheme
import com.example.materialkeyboard.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Draws one theme card with its thumbnail, title, rating, author line, description and the
// action buttons that depend on the tab, install state and busy state.
@Composable
internal fun BoardRow(
    t: BoardTheme,
    mineTab: Boolean,
    installed: Boolean,
    busy: Boolean,
    onGet: () -> Unit,
    onApply: () -> Unit,
    onReport: () -> Unit,
) {
    val ctx = LocalContext.current
    val cs = MaterialTheme.colorScheme
    // Keyed on t.id, so a recycled row reloads when it shows another theme. The value starts null
    // and the load runs on the IO dispatcher, off the main thread.
    val thumb by produceState<ImageBitmap?>(null, t.id) {
        value = withContext(Dispatchers.IO) { core.compose.loadThumbnail(ctx, t) }
    }
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(cs.surfaceVariant.copy(alpha = 0.5f))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(72.dp).clip(RoundedCornerShape(12.dp))
                .background(cs.primary.copy(alpha = 0.15f)),
        ) {
            // While the thumbnail is null, only the tinted rounded box is drawn, so the row keeps
            // its size.
            thumb?.let {
                Image(
                    it,
                    null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(t.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The rating is appended only when ratingCount > 0, so an unrated theme shows no star
            // at all.
            val rating =
                if (t.ratingCount > 0) L.f(" · ★ %.1f", t.ratingAvg) else ""
            // A blank author name becomes a dash, so the line never starts with an empty name.
            Text(
                L.f(
                    "por %s · %d downloads",
                    t.authorName.ifBlank { "—" },
                    t.downloads,
                ) + rating,
                style = MaterialTheme.typography.bodySmall,
                color = cs.onSurface.copy(alpha = 0.65f),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (t.description.isNotBlank()) {
                Text(
                    t.description, style = MaterialTheme.typography.bodySmall,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
            if (mineTab) {
                Text(
                    tr(
                        when {
                            // Version 0 is checked before status, so an incomplete upload reads as
                            // incomplete whatever its status says.
                            t.version == 0 -> "Incompleto (publique de novo)"
                            t.status == "approved" -> "Aprovado"
                            t.status == "rejected" -> "Recusado"
                            // Both hidden and removed are shown to the owner as one removed state.
                            t.status == "hidden" || t.status == "removed" -> "Removido"
                            else -> "Aguardando revisão"
                        },
                    ),
                    style = MaterialTheme.typography.labelMedium, color = cs.primary,
                )
            }
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Installed wins over download. Download is offered only when both the theme and its
            // version are approved; otherwise no main button appears.
            when {
                installed -> Button(onClick = onApply, enabled = !busy) { Text(tr("Aplicar")) }
                t.status == "approved" && t.versionStatus == "approved" ->
                    Button(onClick = onGet, enabled = !busy) {
                        // Busy disables the button and swaps its label, so one download can't be
                        // started twice.
                        Text(if (busy) tr("Baixando…") else tr("Baixar"))
                    }
            }
            // Reporting is not offered on the owner's own tab.
            if (!mineTab) TextButton(onClick = onReport) { Text("⚑", color = cs.error) }
        }
    }
}
