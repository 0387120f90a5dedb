package com.example.materialkeyboard.keyscafe

import android.content.Context

/** Compartilhamento com o ThemeBoard em forma de Result (falha = exceção com a mensagem do board). */
object KeysCafeShareService {

    fun reportTheme(ctx: Context, id: String, category: ReportCategory, reason: String): Result<String> =
        when (val r = ThemeBoardApi.fileReport(ctx, id, category, reason)) {
            is BoardResult.Ok -> Result.success(r.value)
            is BoardResult.Fail -> Result.failure(Exception(r.reason))
        }

    /** Reempacota o tema da biblioteca com a descrição do pedido e o envia com a miniatura. */
    fun publish(ctx: Context, req: PublishRequest): Result<Unit> {
        val pkg = when (val b = ThemeLibrary.export(req.id, null, req.description)) {
            is PackageBuild.Fail -> return Result.failure(Exception(b.reason))
            is PackageBuild.Ok -> b
        }
        return when (val r = ThemeBoardApi.publish(ctx, req.spec.copy(description = req.description), pkg,
                ThemeLibrary.previewFile(req.id)?.readBytes())) {
            is BoardResult.Ok -> Result.success(Unit)
            is BoardResult.Fail -> Result.failure(Exception(r.reason))
        }
    }
}
