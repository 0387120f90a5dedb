/*
 * Stand-in for androidx.dynamicanimation.animation.SpringForce (androidx.dynamicanimation is not
 * available in this build): a damped spring (stiffness, damping ratio, final position) and its
 * exact step response, used by SpringAnimation.
 */
package androidx.dynamicanimation.animation;

public final class SpringForce {
    private double stiffness = 1500.0;
    private double dampingRatio = 0.5;
    private double finalPosition = Double.MAX_VALUE;
    private boolean hasFinal;

    public SpringForce(float finalPosition) {
        setFinalPosition(finalPosition);
    }

    public SpringForce setStiffness(float stiffness) {
        if (stiffness <= 0) throw new IllegalArgumentException("Spring stiffness constant must be positive.");
        this.stiffness = stiffness;
        return this;
    }

    public SpringForce setDampingRatio(float dampingRatio) {
        if (dampingRatio < 0) throw new IllegalArgumentException("Damping ratio must be non-negative");
        this.dampingRatio = dampingRatio;
        return this;
    }

    public SpringForce setFinalPosition(float finalPosition) {
        this.finalPosition = finalPosition;
        hasFinal = true;
        return this;
    }

    public float getFinalPosition() {
        return (float) finalPosition;
    }

    boolean hasFinalPosition() {
        return hasFinal;
    }

    /**
     * New {value, velocity} after [deltaMs] from [value] moving at [velocity] (units per second),
     * solving x'' + 2ζω x' + ω² x = 0 for the displacement x from the final position.
     */
    float[] update(double value, double velocity, long deltaMs) {
        double t = deltaMs / 1000.0;
        double w = Math.sqrt(stiffness);
        double z = dampingRatio;
        double x0 = value - finalPosition;
        double x;
        double v;
        if (z > 1) {
            double r1 = -z * w + w * Math.sqrt(z * z - 1);
            double r2 = -z * w - w * Math.sqrt(z * z - 1);
            double c2 = (r1 * x0 - velocity) / (r1 - r2);
            double c1 = x0 - c2;
            x = c1 * Math.exp(r1 * t) + c2 * Math.exp(r2 * t);
            v = c1 * r1 * Math.exp(r1 * t) + c2 * r2 * Math.exp(r2 * t);
        } else if (z == 1) {
            double c1 = x0;
            double c2 = velocity + w * x0;
            double e = Math.exp(-w * t);
            x = (c1 + c2 * t) * e;
            v = (c2 - w * (c1 + c2 * t)) * e;
        } else {
            double a = z * w;
            double wd = w * Math.sqrt(1 - z * z);
            double b = (velocity + a * x0) / wd;
            double e = Math.exp(-a * t);
            double cos = Math.cos(wd * t);
            double sin = Math.sin(wd * t);
            x = e * (x0 * cos + b * sin);
            v = e * ((-a * x0 + wd * b) * cos + (-a * b - wd * x0) * sin);
        }
        return new float[] {(float) (x + finalPosition), (float) v};
    }

    /** At rest: close enough to the final position and slow enough to stop. */
    boolean isAtEquilibrium(float value, float velocity, float valueThreshold, float velocityThreshold) {
        return Math.abs(velocity) < velocityThreshold && Math.abs(value - finalPosition) < valueThreshold;
    }
}
