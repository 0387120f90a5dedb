/*
 * Stand-in for com.google.android.material.slider.Slider (the Material Components library is not
 * available in this build). A horizontal slider View: a track with its active part and a round
 * thumb in the theme's colorPrimary/colorOutline (see MaterialColors), a value between valueFrom
 * and valueTo snapped to stepSize, dragged by touch. Touch listeners hear the start and end of a
 * drag; change listeners hear every value change (fromUser true while dragging).
 */
package com.google.android.material.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.color.MaterialColors;

import java.util.ArrayList;

public class Slider extends View {

    public interface OnSliderTouchListener {
        void onStartTrackingTouch(Slider slider);

        void onStopTrackingTouch(Slider slider);
    }

    public interface OnChangeListener {
        void onValueChange(Slider slider, float value, boolean fromUser);
    }

    private float valueFrom = 0f;
    private float valueTo = 1f;
    private float stepSize = 0f;
    private float value = 0f;
    private final ArrayList<OnSliderTouchListener> touchListeners = new ArrayList<>();
    private final ArrayList<OnChangeListener> changeListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public Slider(Context context) {
        this(context, null);
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        update(value, false);
    }

    public float getValueFrom() {
        return valueFrom;
    }

    public void setValueFrom(float valueFrom) {
        this.valueFrom = valueFrom;
        invalidate();
    }

    public float getValueTo() {
        return valueTo;
    }

    public void setValueTo(float valueTo) {
        this.valueTo = valueTo;
        invalidate();
    }

    public float getStepSize() {
        return stepSize;
    }

    public void setStepSize(float stepSize) {
        this.stepSize = stepSize;
        invalidate();
    }

    public void addOnSliderTouchListener(OnSliderTouchListener listener) {
        touchListeners.add(listener);
    }

    public void addOnChangeListener(OnChangeListener listener) {
        changeListeners.add(listener);
    }

    private void update(float v, boolean fromUser) {
        if (stepSize > 0f) v = valueFrom + Math.round((v - valueFrom) / stepSize) * stepSize;
        v = Math.max(Math.min(valueFrom, valueTo), Math.min(Math.max(valueFrom, valueTo), v));
        if (v == value) return;
        value = v;
        invalidate();
        for (OnChangeListener l : new ArrayList<>(changeListeners)) l.onValueChange(this, v, fromUser);
    }

    private float thumbRadius() {
        return 10f * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = (int) (48 * density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = thumbRadius();
        float left = getPaddingLeft() + r;
        float right = getWidth() - getPaddingRight() - r;
        float cy = getHeight() / 2f;
        float span = valueTo - valueFrom;
        float x = left + (span == 0f ? 0f : (value - valueFrom) / span) * (right - left);
        int primary = MaterialColors.getColor(this, com.google.android.material.R.attr.colorPrimary);
        int track = MaterialColors.getColor(this, com.google.android.material.R.attr.colorOutline);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4f * density);
        paint.setColor(track);
        canvas.drawLine(x, cy, right, cy, paint);
        paint.setColor(primary);
        canvas.drawLine(left, cy, x, cy, paint);
        canvas.drawCircle(x, cy, r, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                for (OnSliderTouchListener l : new ArrayList<>(touchListeners)) l.onStartTrackingTouch(this);
                track(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                track(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                track(event.getX());
                // fall through
            case MotionEvent.ACTION_CANCEL:
                for (OnSliderTouchListener l : new ArrayList<>(touchListeners)) l.onStopTrackingTouch(this);
                return true;
            default:
                return true;
        }
    }

    private void track(float x) {
        float r = thumbRadius();
        float left = getPaddingLeft() + r;
        float right = getWidth() - getPaddingRight() - r;
        float f = right > left ? Math.max(0f, Math.min(1f, (x - left) / (right - left))) : 0f;
        update(valueFrom + f * (valueTo - valueFrom), true);
    }
}
