/*
 * Calls the callback once, when the user lifts the finger, rather than on every move.
 */
package com.example.materialkeyboard

import com.google.android.material.slider.Slider

/** Saves the slider's value when the touch ends. */
class SettingsActivitySliderRowLiveSliderListener internal constructor(
    private val onRelease: (Int) -> Unit
) : Slider.OnSliderTouchListener {
    override fun onStartTrackingTouch(slider: Slider) = Unit

    override fun onStopTrackingTouch(slider: Slider) {
        // toInt truncates, so 4.9 saves 4.
        onRelease(slider.value.toInt())
    }
}
