/*
 * Stand-in for androidx.dynamicanimation.animation.DynamicAnimation (androidx.dynamicanimation is
 * not available in this build). Only the members the project calls. A running animation steps
 * its value on the main Looper every ~16 ms (SystemClock time, so it also runs under Robolectric's
 * paused looper), writes it to the view property, clamps it to the min/max values and ends by
 * itself, calling the end listeners; cancel() ends it at once with canceled = true.
 */
package androidx.dynamicanimation.animation;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;

public abstract class DynamicAnimation<T extends DynamicAnimation<T>> {

    /** A float property of a View that an animation drives. */
    public abstract static class ViewProperty {
        final String name;
        final float minVisibleChange;

        ViewProperty(String name, float minVisibleChange) {
            this.name = name;
            this.minVisibleChange = minVisibleChange;
        }

        public abstract float getValue(View view);

        public abstract void setValue(View view, float value);
    }

    public static final ViewProperty TRANSLATION_X = new ViewProperty("translationX", 1f) {
        @Override public float getValue(View v) { return v.getTranslationX(); }
        @Override public void setValue(View v, float value) { v.setTranslationX(value); }
    };
    public static final ViewProperty TRANSLATION_Y = new ViewProperty("translationY", 1f) {
        @Override public float getValue(View v) { return v.getTranslationY(); }
        @Override public void setValue(View v, float value) { v.setTranslationY(value); }
    };
    public static final ViewProperty SCALE_X = new ViewProperty("scaleX", 1f / 500f) {
        @Override public float getValue(View v) { return v.getScaleX(); }
        @Override public void setValue(View v, float value) { v.setScaleX(value); }
    };
    public static final ViewProperty SCALE_Y = new ViewProperty("scaleY", 1f / 500f) {
        @Override public float getValue(View v) { return v.getScaleY(); }
        @Override public void setValue(View v, float value) { v.setScaleY(value); }
    };
    public static final ViewProperty ROTATION = new ViewProperty("rotation", 0.1f) {
        @Override public float getValue(View v) { return v.getRotation(); }
        @Override public void setValue(View v, float value) { v.setRotation(value); }
    };
    public static final ViewProperty ALPHA = new ViewProperty("alpha", 1f / 256f) {
        @Override public float getValue(View v) { return v.getAlpha(); }
        @Override public void setValue(View v, float value) { v.setAlpha(value); }
    };

    public interface OnAnimationEndListener {
        void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity);
    }

    private static final long FRAME_MS = 16;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    final View target;
    final ViewProperty property;
    float value;
    float velocity;
    float minValue = -Float.MAX_VALUE;
    float maxValue = Float.MAX_VALUE;
    float minVisibleChange;
    private boolean running;
    private long lastFrame;
    private final ArrayList<OnAnimationEndListener> endListeners = new ArrayList<>();

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            long now = SystemClock.uptimeMillis();
            long dt = Math.max(1, now - lastFrame);
            lastFrame = now;
            boolean done = step(dt);
            value = Math.max(minValue, Math.min(maxValue, value));
            property.setValue(target, value);
            if (done) end(false);
            else MAIN.postDelayed(this, FRAME_MS);
        }
    };

    DynamicAnimation(View view, ViewProperty property) {
        this.target = view;
        this.property = property;
        this.minVisibleChange = property.minVisibleChange;
    }

    /** Advances value and velocity by [deltaMs]; true once the animation has come to rest. */
    abstract boolean step(long deltaMs);

    /** Called once when the animation starts, after value is read from the view. */
    void onStart() {}

    @SuppressWarnings("unchecked")
    public T setMinValue(float min) {
        minValue = min;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setMaxValue(float max) {
        maxValue = max;
        return (T) this;
    }

    /**
     * This stub stores any value here, while the library throws IllegalArgumentException when the
     * minimum visible change is not positive.
     */
    @SuppressWarnings("unchecked")
    public T setMinimumVisibleChange(float minimumVisibleChange) {
        minVisibleChange = minimumVisibleChange;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T addEndListener(OnAnimationEndListener listener) {
        if (!endListeners.contains(listener)) endListeners.add(listener);
        return (T) this;
    }

    public void removeEndListener(OnAnimationEndListener listener) {
        endListeners.remove(listener);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Unlike the library, which throws AndroidRuntimeException when start is called off the main
     * thread, this stub never checks the calling thread; it also skips the library's
     * IllegalArgumentException for a starting value outside the min/max range.
     */
    public void start() {
        if (running) return;
        running = true;
        value = property.getValue(target);
        onStart();
        lastFrame = SystemClock.uptimeMillis();
        MAIN.postDelayed(frame, FRAME_MS);
    }

    /**
     * The library also throws AndroidRuntimeException when cancel is called off the main thread;
     * this stub does not check the thread.
     */
    public void cancel() {
        if (running) end(true);
    }

    private void end(boolean canceled) {
        running = false;
        MAIN.removeCallbacks(frame);
        float v = velocity;
        velocity = 0f;
        for (OnAnimationEndListener l : new ArrayList<>(endListeners)) {
            l.onAnimationEnd(this, canceled, value, v);
        }
    }
}
