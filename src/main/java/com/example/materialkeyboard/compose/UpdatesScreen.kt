package com.example.materialkeyboard.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.materialkeyboard.Prefs
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@Composable
fun UpdatesScreen(prefs: Prefs) {
    PageHost(prefs) {
        Text("UpdatesScreen", style = MaterialTheme.typography.titleLarge)
        Text("Placeholder UI — copy updates content from legacy updatesfragment_screen.xml here.")
    }
}

@Composable
private fun VersionChip(label: String, value: String, fg: Color, modifier: Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(fg.copy(alpha = 0.14f))
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Text(label, color = fg.copy(alpha = 0.75f), style = MaterialTheme.typography.labelSmall)
        Text(value, color = fg, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun InfoRow(label: String, value: String) {
    val cs = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label's weight takes all the leftover width, so the value keeps its natural size at
        // the row's end.
        Text(label, Modifier.weight(1f), color = cs.onSurface.copy(alpha = 0.7f))
        Text(value, color = cs.onSurface, fontWeight = FontWeight.Medium)
    }
}

// Formats an ISO-8601 timestamp as a local medium date; falls back to the raw date prefix.
internal fun dateLabel(iso: String): String =
    try {
        // Converting to the device zone keeps the same instant, so the day shown can differ from
        // the day written in the string when the zone change crosses midnight.
        OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    } catch (e: Exception) {
        // Any parse failure ends up here, and strings shorter than ten characters are returned
        // unchanged.
        iso.take(10)
    }
