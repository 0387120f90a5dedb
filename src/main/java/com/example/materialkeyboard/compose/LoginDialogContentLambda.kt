package com.example.materialkeyboard.compose

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Composable content of the login dialog, holding the captured dialog state. */
class LoginDialogContentLambda(
    val scope: CoroutineScope,
    val context: Context,
    val onDone: () -> Unit,
    val isCreate: MutableState<Boolean>,
    val email: MutableState<String>,
    val password: MutableState<String>,
    val nameText: MutableState<String>,
    val msg: MutableState<String>,
    val busy: MutableState<Boolean>,
) : (Any?, Any?) -> Any? {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // The casts throw ClassCastException unless a Composer and an Int are passed. The nine
        // captured values follow loginDialogContent's parameter order.
        return loginDialogContent(
            scope, context, onDone, isCreate, email, password, nameText, msg, busy,
            composer as Composer, changed as Int
        )
    }
}
