/*
 * Stand-in for androidx.dynamicanimation.animation.SpringAnimation (androidx.dynamicanimation is
 * not available in this build): drives a view property along a SpringForce from its current
 * value until it rests at the final position. animateToFinalPosition retargets a running spring.
 */
package androidx.dynamicanimation.animation;

import android.view.View;

public final class SpringAnimation extends DynamicAnimation<SpringAnimation> {
    // The stop thresholds scale with the property's smallest visible change.
    private static final float THRESHOLD_MULTIPLIER = 0.75f;
    private static final float VELOCITY_THRESHOLD_MULTIPLIER = 62.5f;

    private SpringForce spring;
    private float pendingPosition = Float.NaN;

    public SpringAnimation(View view, ViewProperty property) {
        super(view, property);
    }

    public SpringAnimation(View view, ViewProperty property, float finalPosition) {
        super(view, property);
        spring = new SpringForce(finalPosition);
    }

    public SpringForce getSpring() {
        return spring;
    }

    public SpringAnimation setSpring(SpringForce force) {
        spring = force;
        return this;
    }

    public void animateToFinalPosition(float finalPosition) {
        if (isRunning()) {
            pendingPosition = finalPosition;
            return;
        }
        if (spring == null) spring = new SpringForce(finalPosition);
        spring.setFinalPosition(finalPosition);
        start();
    }

    /**
     * The library's check here also throws when the final position lies outside the min/max
     * values; this stub only checks that a final position is set.
     */
    @Override
    void onStart() {
        if (spring == null || !spring.hasFinalPosition()) {
            throw new UnsupportedOperationException(
                    "Incomplete SpringAnimation: Either final position or a spring force needs to be set.");
        }
    }

    @Override
    boolean step(long deltaMs) {
        if (!Float.isNaN(pendingPosition)) {
            spring.setFinalPosition(pendingPosition);
            pendingPosition = Float.NaN;
        }
        float[] next = spring.update(value, velocity, deltaMs);
        value = next[0];
        velocity = next[1];
        float valueThreshold = minVisibleChange * THRESHOLD_MULTIPLIER;
        if (spring.isAtEquilibrium(value, velocity, valueThreshold, valueThreshold * VELOCITY_THRESHOLD_MULTIPLIER)) {
            value = spring.getFinalPosition();
            velocity = 0f;
            return true;
        }
        return false;
    }
}
