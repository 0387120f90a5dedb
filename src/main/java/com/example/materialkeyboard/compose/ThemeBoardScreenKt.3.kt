package com.example.materialkeyboard.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.materialkeyboard.tr
import kotlinx.coroutines.launch

// Sign-in / account-creation dialog; dismissal is ignored while a request is running.
@Composable
private fun LoginDialog(onDismiss: () -> Unit, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var create by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }
    // True while a request runs; blocks a second submit and every dismissal path.
    var working by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!working) onDismiss() },
        title = { Text(tr(if (create) "Criar conta" else "Entrar")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (create)
                    // An edit that would exceed 40 characters is dropped whole, so a longer paste
                    // leaves the name unchanged rather than truncated.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { if (it.length <= 40) name = it },
                        placeholder = { Text(tr("Nome")) },
                        singleLine = true,
                    )
                // Trimming on every keystroke means spaces can't be typed at either end, so the
                // address sent never has surrounding whitespace.
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it.trim() },
                    placeholder = { Text(tr("E-mail")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = pass,
                    onValueChange = { pass = it },
                    placeholder = { Text(tr("Senha")) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
                msg?.let { Text(it, color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall) }
                // Switching modes clears the previous mode's error but keeps typed fields,
                // including a hidden name.
                TextButton(onClick = { create = !create; msg = null }) {
                    Text(tr(if (create) "Já tenho conta" else "Criar uma conta"))
                }
            }
        },
        confirmButton = {
            TextButton(enabled = !working, onClick = {
                working = true
                msg = null
                scope.launch {
                    // A null result means success; any other value is shown as the error text
                    // under the fields.
                    val err =
                        if (create) Account.register(ctx, email, name, pass)
                        else Account.signIn(ctx, email, pass)
                    // Cleared before acting on the result, so a failed request leaves the form
                    // editable and the confirm button usable again.
                    working = false
                    if (err == null) onDone() else msg = err
                }
            }) { Text(tr(if (create) "Criar" else "Entrar")) }
        },
        dismissButton = { TextButton(onClick = { if (!working) onDismiss() }) { Text(tr("Cancelar")) } },
    )
}
