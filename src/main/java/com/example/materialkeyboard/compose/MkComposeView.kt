package com.example.materialkeyboard.compose

import android.content.Context
import android.view.MotionEvent
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.AbstractComposeView

/**
 * Hosts a Compose body themed by MkTheme; with passThrough set it draws but lets every touch reach
 * the views beneath.
 */
class MkComposeView(
    context: Context,
    private val colors: ColorScheme?,
    private val motionEnabled: Boolean,
    private val passThrough: Boolean,
    private val body: @Composable () -> Unit,
) : AbstractComposeView(context) {

    /**
     * Theme inputs are fixed at construction, so new colors or motion settings need a new view.
     */
    @Composable
    override fun Content() = MkTheme(colors, motionEnabled, body)

    // In pass-through mode this view takes no touches, leaving them to the views beneath.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        if (passThrough) false else super.dispatchTouchEvent(ev)

    // In pass-through mode this view never intercepts touches from its children.
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        if (passThrough) false else super.onInterceptTouchEvent(ev)
}
