/*
 * Chooses spring animation specs by speed token, or an instant snap when motion is disabled.
 */
package com.example.materialkeyboard.compose

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring

/** M3E motion: three springs per kind; snaps when motion is disabled. */
class MkMotionScheme(val enabled: Boolean = true) {
    /**
     * Spatial springs use damping below 1, so they overshoot slightly; Fast is bouncier (0.6) and
     * stiffer.
     */
    fun <T> spatial(speed: MkSpeed = MkSpeed.Default): FiniteAnimationSpec<T> = if (!enabled) snap() else when (speed) {
        MkSpeed.Fast -> spring(0.6f, 800f)
        MkSpeed.Default -> spring(0.8f, 380f)
        MkSpeed.Slow -> spring(0.8f, 200f)
    }
    /**
     * Effects springs are critically damped (1), so they settle without overshoot.
     */
    fun <T> effects(speed: MkSpeed = MkSpeed.Default): FiniteAnimationSpec<T> = if (!enabled) snap() else when (speed) {
        MkSpeed.Fast -> spring(1f, 3800f)
        MkSpeed.Default -> spring(1f, 1600f)
        MkSpeed.Slow -> spring(1f, 800f)
    }
}
