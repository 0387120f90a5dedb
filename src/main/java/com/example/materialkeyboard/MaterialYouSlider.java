/*
 * Custom slider view that draws a rounded track with a pill thumb and handles dragging, in
 * single-value mode or range mode with two thumbs. Values are integers from 0 to max; in single
 * mode endVal holds the value and startVal stays 0 after setProgress, while in range mode the two
 * thumbs are kept at least minGap apart. valueToX and xToValue map between values and pixels over
 * the same bar bounds, so drawing and touch agree. A touch picks a thumb, and every move moves it
 * through applyTouchValue, which clamps, redraws and notifies the matching listener. The setters
 * do not notify listeners; only touch does.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Material-3-style Slider
 * Slider custom bergaya M3 dengan:
 * - Thumb pil (thumb color)
 * - Active track solid
 * - Inactive track outlined/soft
 * - Halo saat drag
 * Support mode single value dan range (dual-thumb).
 */
public class MaterialYouSlider extends View {

    // Range
    private int max = 100;

    // Range (dual-thumb) mode; endVal is also the single-mode value
    private boolean rangeMode = false;
    /**
     * Lower thumb value in range mode.
     */
    private int startVal = 0;
    private int endVal = 100;
    /**
     * Smallest allowed difference between the two thumbs; setMinGap keeps it at least 1.
     */
    private int minGap = 1; // minimal selisih antar thumb

    // Colors
    private int activeColor = Color.parseColor("#80E3A8");   // primary tone
    private int inactiveColor = Color.parseColor("#3B3844"); // soft outlined feel
    private int thumbColor = Color.parseColor("#D0F5DF");    // tinted light thumb
    private int haloColor = Color.parseColor("#3380E3A8");

    // State
    private boolean dragging = false;
    /**
     * Which thumb a drag moves and which one gets the halo; single mode always uses 1, the end
     * thumb.
     */
    private int activeThumb = 1; // 0=start, 1=end (untuk range mode)

    /**
     * Screen density read once in the constructor; every dp size in drawing and touch is
     * multiplied by it.
     */
    private final float density;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    // Listeners
    public interface OnChangeListener {
        void onProgressChanged(MaterialYouSlider slider, int value, boolean fromUser);
    }

    public interface OnRangeChangeListener {
        void onRangeChanged(MaterialYouSlider slider, int start, int end, boolean isStart, boolean fromUser);
    }

    private OnChangeListener changeListener = null;
    private OnRangeChangeListener rangeChangeListener = null;

    public MaterialYouSlider(Context ctx, boolean rangeMode) {
        super(ctx);
        this.rangeMode = rangeMode;
        density = ctx.getResources().getDisplayMetrics().density;
        setMinimumHeight(dp(36));
        setClickable(true);
    }

    public MaterialYouSlider(Context ctx) {
        this(ctx, false);
    }

    private int dp(int v) {
        return Math.round(v * density);
    }

    // ===== Public Setters =====

    public void setAccentColor(int active, int thumb) {
        activeColor = active;
        thumbColor = thumb;
        // The halo keeps the active color's RGB and sets alpha to 0x38. Example: active 0xFF80E3A8
        // gives 0x3880E3A8.
        haloColor = (active & 0x00FFFFFF) | 0x38000000;
        invalidate();
    }

    public void setInactiveColor(int inactive) {
        inactiveColor = inactive;
        invalidate();
    }

    /**
     * max is held at 1 or more, so the divisions in valueToX and xToValue never divide by zero.
     * The current values are then clamped to the new max.
     */
    public void setMax(int m) {
        max = Math.max(1, m);
        if (rangeMode) {
            setRangeValues(startVal, endVal); // clamp
        } else {
            setProgress(endVal);
        }
    }

    public int getMax() { return max; }

    public void setMinGap(int gap) {
        minGap = Math.max(1, gap);
        if (rangeMode) setRangeValues(startVal, endVal);
    }

    /**
     * Single-mode value clamped to 0..max; startVal is reset to 0 here, so calling this in range
     * mode collapses the start thumb.
     */
    public void setProgress(int progress) {
        int clamped = Math.max(0, Math.min(max, progress));
        startVal = 0;
        endVal = clamped;
        invalidate();
    }

    public int getProgress() { return endVal; }

    /**
     * Start is clamped first, to 0..max-minGap, and end is pushed to at least start+minGap.
     * Example: max 100, minGap 5, s 98, e 50 gives start 95 and end 100.
     */
    public void setRangeValues(int s, int e) {
        int cs = Math.max(0, Math.min(max - minGap, s));
        int ce = Math.max(cs + minGap, Math.min(max, e));
        startVal = cs;
        endVal = ce;
        invalidate();
    }

    public int getStartValue() { return startVal; }
    public int getEndValue() { return endVal; }

    public void setOnChangeListener(OnChangeListener l) { changeListener = l; }
    public void setOnRangeChangeListener(OnRangeChangeListener l) { rangeChangeListener = l; }

    // ===== Measurement & Drawing =====

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // Defaults to 200dp by 40dp unless the parent's measure spec fixes or limits the size.
        int w = resolveSize(dp(200), wSpec);
        // Taller (M3)
        int h = resolveSize(dp(40), hSpec);
        setMeasuredDimension(w, h);
    }

    private float barLeft() { return getPaddingLeft() + dp(12); }
    /**
     * The bar is inset 12dp on each side, and its right edge is kept at least 20dp past the left
     * so a very narrow view still maps values.
     */
    private float barRight() { return Math.max(barLeft() + dp(20), getWidth() - getPaddingRight() - dp(12)); }

    /**
     * Linear mapping. Example: bar 36 to 336 px, max 100, value 25 gives 36 + 0.25 * 300 = 111.
     */
    private float valueToX(int v) {
        float l = barLeft();
        float r = barRight();
        float t = (v / (float) Math.max(1, max));
        return l + t * (r - l);
    }

    /**
     * Inverse of valueToX: x is clamped to the bar and rounded, so x 111 on the same bar gives 25
     * and any x left of the bar gives 0.
     */
    private int xToValue(float x) {
        float l = barLeft();
        float r = barRight();
        float t = (x - l) / Math.max(1f, (r - l));
        t = t < 0f ? 0f : (t > 1f ? 1f : t);
        return Math.round(t * max);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        float l = barLeft();
        float r = barRight();
        float cy = getHeight() * 0.5f;

        float trackH = 10f * density;
        float trackRadius = trackH * 0.5f;
        float gap = 5f * density;
        float thumbW = 4.2f * density;       // pil thumb
        float thumbH = 26f * density;

        // In single mode the active span starts at the bar's left edge; in range mode it starts at
        // the start thumb.
        float activeEndX = valueToX(endVal);
        float startX = rangeMode ? valueToX(startVal) : l;

        // ---- Inactive segments (outer) ----
        p.setColor(inactiveColor);
        p.setStyle(Paint.Style.FILL);
        if (rangeMode) {
            // left
            float leftEnd = startX - gap;
            // A gap of 5dp separates each inactive piece from its thumb, and a piece is drawn only
            // when it is longer than the track radius, so near the ends it disappears instead of
            // drawing a sliver.
            if (leftEnd > l + trackRadius) {
                rect.set(l, cy - trackRadius, leftEnd, cy + trackRadius);
                c.drawRoundRect(rect, trackRadius, trackRadius, p);
            }
            // right
            float rightSt = activeEndX + gap;
            if (rightSt < r - trackRadius) {
                rect.set(rightSt, cy - trackRadius, r, cy + trackRadius);
                c.drawRoundRect(rect, trackRadius, trackRadius, p);
            }
        } else {
            // right inactive only
            float rightSt = activeEndX + gap;
            if (rightSt < r - trackRadius * 0.5f) {
                rect.set(rightSt, cy - trackRadius, r, cy + trackRadius);
                c.drawRoundRect(rect, trackRadius, trackRadius, p);
            }
        }

        // ---- Active segment ----
        p.setColor(activeColor);
        // Active span runs from startX+gap to endX-gap. When the thumbs are closer than twice the
        // gap, both edges become endX-gap, and the width check below skips drawing it.
        float actLeft = rangeMode ? Math.min(activeEndX - gap, startX + gap) : l;
        float actRight = rangeMode ? Math.max(actLeft, activeEndX - gap) : Math.max(l, activeEndX - gap);
        if (actRight > actLeft + 1f) {
            rect.set(actLeft, cy - trackRadius, actRight, cy + trackRadius);
            c.drawRoundRect(rect, trackRadius, trackRadius, p);
        }

        // ---- Stop indicator (dot di ujung kanan) ----
        if (activeEndX + gap < r - dp(6)) {
            p.setColor(activeColor);
            c.drawCircle(r - dp(4), cy, 2.2f * density, p);
        }

        // ---- Thumbs ----
        if (rangeMode) {
            // start thumb
            drawThumb(c, startX, cy, thumbW, thumbH, dragging && activeThumb == 0);
            // end thumb
            drawThumb(c, activeEndX, cy, thumbW, thumbH, dragging && activeThumb == 1);
        } else {
            drawThumb(c, activeEndX, cy, thumbW, thumbH, dragging);
        }
    }

    /**
     * The halo is drawn first so the pill covers its center; a corner radius of half the width
     * gives fully round ends.
     */
    private void drawThumb(Canvas c, float cx, float cy, float tW, float tH, boolean isDrag) {
        // halo saat drag
        if (isDrag) {
            p.setColor(haloColor);
            c.drawCircle(cx, cy, 18f * density, p);
        }

        // pil thumb
        p.setColor(thumbColor);
        rect.set(cx - tW * 0.5f, cy - tH * 0.5f, cx + tW * 0.5f, cy + tH * 0.5f);
        c.drawRoundRect(rect, tW * 0.5f, tW * 0.5f, p);
    }

    // ===== Touch =====

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled()) return false;

        int action = e.getActionMasked();
        float x = e.getX();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Stops a scrolling parent from taking over the gesture while dragging; released
                // again on up or cancel.
                ViewParent p = getParent();
                if (p != null) p.requestDisallowInterceptTouchEvent(true);
                dragging = true;
                if (rangeMode) {
                    // pick nearest thumb
                    float sx = valueToX(startVal);
                    float ex = valueToX(endVal);
                    // The nearest thumb wins, and ties go to the start thumb; a tap jumps that
                    // thumb straight to the touched value.
                    activeThumb = (Math.abs(x - sx) <= Math.abs(x - ex)) ? 0 : 1;
                } else {
                    activeThumb = 1;
                }
                applyTouchValue(xToValue(x), true);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragging) {
                    applyTouchValue(xToValue(x), true);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Redrawing after dragging is cleared removes the halo.
                dragging = false;
                ViewParent p = getParent();
                if (p != null) p.requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
            }
        }
        return super.onTouchEvent(e);
    }

    /**
     * Touch always passes fromUser true, so listeners fire on every down and move even when the
     * value has not changed.
     */
    private void applyTouchValue(int v, boolean fromUser) {
        if (!rangeMode) {
            int clamped = Math.max(0, Math.min(max, v));
            if (clamped != endVal || fromUser) {
                endVal = clamped;
                invalidate();
                if (changeListener != null) changeListener.onProgressChanged(this, endVal, fromUser);
            }
            return;
        }

        boolean isStart = (activeThumb == 0);
        if (isStart) {
            // The start thumb stays within 0..endVal-minGap.
            int maxStart = Math.max(0, endVal - minGap);
            int clamped = Math.max(0, Math.min(maxStart, v));
            if (clamped != startVal || fromUser) {
                startVal = clamped;
                invalidate();
                if (rangeChangeListener != null) rangeChangeListener.onRangeChanged(this, startVal, endVal, true, fromUser);
            }
        } else {
            // The end thumb stays at least startVal+minGap, capped at max. Example: start 20,
            // minGap 5, drag to 10 gives end 25.
            int minEnd = Math.min(max, startVal + minGap);
            int clamped = Math.max(minEnd, Math.min(max, v));
            if (clamped != endVal || fromUser) {
                endVal = clamped;
                invalidate();
                if (rangeChangeListener != null) rangeChangeListener.onRangeChanged(this, startVal, endVal, false, fromUser);
            }
        }
    }
}
