/*
 * Stand-in for com.google.android.material.slider.Slider (the Material Components library is not
 * available in this build). Only what the app names: the touch listener interface and the value
 * (SettingsActivitySliderRowLiveSliderListener); nothing in the app creates a Slider.
 */
package com.google.android.material.slider;

import android.content.Context;
import android.view.View;

public class Slider extends View {

    public interface OnSliderTouchListener {
        void onStartTrackingTouch(Slider slider);

        void onStopTrackingTouch(Slider slider);
    }

    private float value;

    public Slider(Context context) {
        super(context);
    }

    public float getValue() {
        return value;
    }
}
