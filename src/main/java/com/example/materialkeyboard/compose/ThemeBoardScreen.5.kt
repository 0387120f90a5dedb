package com.example.materialkeyboard.compose

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.materialkeyboard.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This part of the ThemeBoardScreen file holds the state accessors of the login dialog
// and the code that builds its confirm button and launches the sign-in coroutine.

internal fun readCreate(createState: MutableState<Boolean>): Boolean {
    return createState.value
}
internal fun writeCreate(createState: MutableState<Boolean>, value: Boolean) {
    createState.value = value
}

internal fun readEmail(emailState: MutableState<String>): String {
    return emailState.value
}
internal fun writeEmail(emailState: MutableState<String>, value: String) {
    emailState.value = value
}

internal fun readPass(passState: MutableState<String>): String {
    return passState.value
}
internal fun writePass(passState: MutableState<String>, value: String) {
    passState.value = value
}

internal fun readName(nameState: MutableState<String>): String {
    return nameState.value
}
internal fun writeName(nameState: MutableState<String>, value: String) {
    nameState.value = value
}

internal fun readMsg(msgState: MutableState<String?>): String? {
    return msgState.value
}
internal fun writeMsg(msgState: MutableState<String?>, value: String?) {
    msgState.value = value
}

internal fun readWorking(workingState: MutableState<Boolean>): Boolean {
    return workingState.value
}
internal fun writeWorking(workingState: MutableState<Boolean>, value: Boolean) {
    workingState.value = value
}

// The dialog can only be dismissed while no sign-in is running.
internal fun dismissWhenIdle(onDismiss: () -> Unit, working: MutableState<Boolean>) {
    if (!working.value) onDismiss()
}

@Composable
private fun loginDialogContent(
    scope: CoroutineScope,
    ctx: Context,
    onDone: () -> Unit,
    working: MutableState<Boolean>,
    email: MutableState<String>,
    pass: MutableState<String>,
    create: MutableState<Boolean>,
    name: MutableState<String>,
    msg: MutableState<String?>,
) {
    // A name is required only when creating. For example, "a@b" with an 8-character password
    // enables sign-in; 7 characters does not.
    val isButtonEnabled = !working.value && email.value.contains("@") && pass.value.length >= 8 && (!create.value || name.value.isNotBlank())
    // The handler keeps the state objects rather than their values, so a click sends the current
    // email, password and name without rebuilding it on every keystroke.
    val isButtonEnabledAccess = remember(scope, ctx, onDone) {
        fun() { launchLogin(scope, working, msg, onDone, ctx, create, email, pass, name) }
    }
    TextButton(
        onClick = isButtonEnabledAccess,
        enabled = isButtonEnabled,
    ) {
        // While working, the label shows the wait text.
        Text(tr(if (working.value) "Aguarde…" else if (create.value) "Criar" else "Entrar"))
    }
}

internal fun launchLogin(
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    msg: MutableState<String?>,
    onDone: () -> Unit,
    ctx: Context,
    create: MutableState<Boolean>,
    email: MutableState<String>,
    pass: MutableState<String>,
    name: MutableState<String>,
) {
    // Working is set before the coroutine starts, so the button disables and both dismiss paths
    // ignore taps at once, even before the coroutine runs. The old message is cleared so a
    // previous error isn't shown during the new attempt. This function never resets working.
    working.value = true; msg.value = null
    scope.launch { loginDialogCoroutine(onDone, ctx, create, email, pass, name, working, msg) }
}

// Dismiss button: also ignored while a sign-in is running.
internal fun dismissWhenIdle2(onDismiss: () -> Unit, working: MutableState<Boolean>) {
    if (!working.value) onDismiss()
}
