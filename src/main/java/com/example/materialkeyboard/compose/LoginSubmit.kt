package com.example.materialkeyboard.compose

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.materialkeyboard.keyscafe.BoardResult
import com.example.materialkeyboard.keyscafe.ThemeBoardApi
import com.example.materialkeyboard.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the sign-in or sign-up request and updates the login dialog with its result. */
class LoginSubmit(
    val onDone: () -> Unit,
    val ctx: Context,
    val isCreate: MutableState<Boolean>,
    val email: MutableState<String>,
    val password: MutableState<String>,
    val nameText: MutableState<String>,
    val busy: MutableState<Boolean>,
    val msg: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The request runs on the IO dispatcher. Execution then returns to the caller's context
        // before dialog state is touched.
        val result = withContext(Dispatchers.IO, LoginRequest(ctx, isCreate, email, password, nameText))
        // Cleared for both outcomes, before the result is shown.
        busy.value = false
        when (result) {
            is BoardResult.Fail -> {
                msg.value = tr(result.reason)
                // Matches the prefix of the text LoginRequest builds for an unconfirmed sign-up.
                // The check reads the untranslated reason, so the switch back to sign-in works in
                // any display language. Editing either text breaks the match.
                if (result.reason.startsWith("Conta criada")) {
                    isCreate.value = false
                }
            }
            is BoardResult.Ok -> onDone()
        }
    }
}

/** Network part of the login: signs up when creating an account, else signs in. */
class LoginRequest(
    val ctx: Context,
    val isCreate: MutableState<Boolean>,
    val email: MutableState<String>,
    val password: MutableState<String>,
    val nameText: MutableState<String>,
) : suspend (CoroutineScope) -> BoardResult<Unit> {

    override suspend fun invoke(scope: CoroutineScope): BoardResult<Unit> {
        return if (isCreate.value) {
            when (val result = ThemeBoardApi.signUp(ctx, email.value, password.value, nameText.value)) {
                is BoardResult.Fail -> result
                // false: the account still has to be confirmed by e-mail
                is BoardResult.Ok -> if (result.value) {
                    BoardResult.Ok(Unit)
                } else {
                    // Reported as Fail so LoginSubmit shows this text and keeps the dialog open
                    // instead of calling onDone.
                    BoardResult.Fail("Conta criada! Confirme seu e-mail e depois toque em Entrar.")
                }
            }
        } else {
            ThemeBoardApi.signIn(ctx, email.value, password.value)
        }
    }
}
