package com.example.materialkeyboard.compose

import android.content.Context
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.materialkeyboard.Prefs
import kotlinx.coroutines.CoroutineScope

/** Composable content of the theme board, holding the captured screen state. */
class ThemeBoardContentLambda(
    val colorScheme: ColorScheme,
    val context: Context,
    val scope: CoroutineScope,
    val onClose: () -> Unit,
    val prefs: Prefs,
    val onBack: () -> Unit,
    val onRename: () -> Unit,
    val selectedPack: State<*>,
    val email: MutableState<*>,
    val password: MutableState<*>,
    val page: MutableIntState,
    val busy: MutableState<*>,
    val reload: MutableIntState,
    val notice: MutableState<*>,
    val showList: MutableState<*>,
    val nameDialog: MutableState<*>,
    val nameText: MutableState<*>,
    val items4route: SnapshotStateList<*>,
    val pendingTheme: MutableState<*>,
    val query: MutableState<*>,
    val selectedIndex: MutableIntState,
    val filter: MutableState<*>,
    val counts: MutableState<*>,
    val message: MutableState<*>,
    val tick: MutableIntState,
) : (Any?, Any?) -> Any? {

    /**
     * Implements the two-argument function type so the captured screen state can be handed over as
     * composable content. Both arguments arrive untyped.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // The casts throw ClassCastException unless a Composer and an Int of changed flags are
        // passed. Fields are forwarded in constructor order, which must match themeBoardContent's
        // parameters.
        return themeBoardContent(
            colorScheme, context, scope, onClose, prefs, onBack, onRename, selectedPack, email,
            password, page, busy, reload, notice, showList, nameDialog, nameText, items4route,
            pendingTheme, query, selectedIndex, filter, counts, message, tick,
            composer as Composer, changed as Int
        )
    }
}
