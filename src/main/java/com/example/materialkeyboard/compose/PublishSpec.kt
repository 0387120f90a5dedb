package com.example.materialkeyboard.compose

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.materialkeyboard.keyscafe.BoardResult
import com.example.materialkeyboard.keyscafe.PackageBuild
import com.example.materialkeyboard.keyscafe.ThemeBoardApi
import com.example.materialkeyboard.keyscafe.ThemeLibrary
import com.example.materialkeyboard.keyscafe.ThemeSpec

/**
 * Exporta o pacote do tema e o publica com a descrição aparada e a capa, se houver.
 */
fun publishSpec(
    id: String,
    context: Context,
    spec: ThemeSpec?,
    desc: MutableState<String>,
): BoardResult<Unit> {
    val description = desc.value.trim()
    // An export failure returns its reason at once, before spec is used.
    val asset = when (val built = ThemeLibrary.export(id, null, description)) {
        is PackageBuild.Fail -> return BoardResult.Fail(built.reason)
        is PackageBuild.Ok -> built
    }
    // spec must be non-null here or this throws. The description is trimmed as for the export, so
    // "  Nice " becomes "Nice".
    val pub = spec!!.copy(description = desc.value.trim())
    // When previewFile returns null, no cover bytes are sent.
    return ThemeBoardApi.publish(context, pub, asset, ThemeLibrary.previewFile(id)?.readBytes())
}
