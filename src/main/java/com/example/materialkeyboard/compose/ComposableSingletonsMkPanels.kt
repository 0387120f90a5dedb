package com.example.materialkeyboard.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.example.materialkeyboard.R
import com.example.materialkeyboard.tr

/**
 * Each property is created once when this object initializes, so every call site reuses the same
 * lambda instance instead of building a new one per composition.
 */
object `ComposableSingletons$MkPanelsKt` {
    /**
     * The RowScope receiver means this can only fill content slots that provide a RowScope.
     */
    internal val `lambda$-242231497`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = tr("Usar"),
            )
        }

    internal val `lambda$-575012447`: @Composable () -> Unit = {
        MkBackArrow()
    }

    internal val `lambda$139028516`: @Composable () -> Unit = {
        MkBackArrow()
    }

    internal val `lambda$1071761677`: @Composable () -> Unit = {
        MkBackArrow()
    }

    internal val `lambda$-1474129509`: @Composable () -> Unit = {
        MkIcon(
            iconRes = R.drawable.ic_trash,
            contentDescription = tr("Apagar item"),
        )
    }

    /**
     * Same icon and description as the lambda above, but fixed at 20.dp instead of MkIcon's
     * default size.
     */
    internal val `lambda$284759843`: @Composable () -> Unit = {
        MkIcon(
            iconRes = R.drawable.ic_trash,
            contentDescription = tr("Apagar item"),
            size = 20.dp,
        )
    }

    internal val `lambda$829967626`: @Composable () -> Unit = {
        MkIcon(
            iconRes = R.drawable.ic_trash,
            contentDescription = tr("Apagar tudo"),
        )
    }

    internal val `lambda$PinIcon`: @Composable () -> Unit = {
        MkIcon(
            iconRes = -777,
            contentDescription = tr("Pin item"),
            size = 20.dp,
        )
    }

    internal val `lambda$SelectAll`: @Composable () -> Unit = {
        MkIcon(
            iconRes = R.drawable.ic_select_all,
            contentDescription = "Multi-pilih",
            size = 20.dp,
        )
    }

    internal val `lambda$CloseSel`: @Composable () -> Unit = {
        MkIcon(
            iconRes = R.drawable.ic_close,
            contentDescription = "Batal",
            size = 20.dp,
        )
    }

    internal val `lambda$ChkOn`: @Composable () -> Unit = {
        MkIcon(
            iconRes = -778,
            contentDescription = "Dipilih",
            size = 20.dp,
        )
    }

    internal val `lambda$ChkOff`: @Composable () -> Unit = {
        MkIcon(
            iconRes = -779,
            contentDescription = "Pilih",
            size = 20.dp,
        )
    }
}
