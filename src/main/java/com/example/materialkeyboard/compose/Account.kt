/*
 * Runs ThemeBoard sign-up and sign-in on Dispatchers.IO for the login dialog and turns each
 * BoardResult into null on success or a translated message; every failure reason goes through
 * themeBoardDialogFailText.
 */
package com.example.materialkeyboard.compose

import android.content.Context
import com.example.materialkeyboard.keyscafe.BoardResult
import com.example.materialkeyboard.keyscafe.ThemeBoardApi
import com.example.materialkeyboard.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Conta do ThemeBoard para o diálogo de login: null = deu certo; senão, o texto do erro. */
object Account {

    suspend fun register(ctx: Context, email: String, name: String, pass: String): String? = withContext(Dispatchers.IO) {
        // Only Ok(true) returns null; Ok(false) returns the prompt to confirm the e-mail and then
        // tap Entrar.
        when (val r = ThemeBoardApi.signUp(ctx, email, pass, name)) {
            is BoardResult.Ok -> if (r.value) null else tr("Conta criada! Confirme seu e-mail e depois toque em Entrar.")
            is BoardResult.Fail -> themeBoardDialogFailText(r.reason)
        }
    }

    suspend fun signIn(ctx: Context, email: String, pass: String): String? = withContext(Dispatchers.IO) {
        when (val r = ThemeBoardApi.signIn(ctx, email, pass)) {
            is BoardResult.Ok -> null
            is BoardResult.Fail -> themeBoardDialogFailText(r.reason)
        }
    }
}
