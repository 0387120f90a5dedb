package com.example.materialkeyboard;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Background drawable that draws an animated drawable or a Movie with a center-crop
 * transform (zoom and position adjustable), clipped to rounded corners, with an optional
 * black dim overlay.
 */
public class AnimatedBgDrawable extends Drawable implements Drawable.Callback {

    private final Drawable animDrawable; // animated drawable source, if any
    private final Movie movie;           // Movie source, used when animDrawable is null
    private ColorFilter colorFilter;
    private int masterAlpha = 255;

    private float dimFrac;
    private final float posXFrac, posYFrac;
    private final float zoomFactor;
    private final float topRadiusPx;
    private float bottomRadiusPx;

    // Cached rounded clip path, rebuilt when size or bottom radius changes
    private final Path clipPath = new Path();
    private final RectF clipRect = new RectF();
    private int clipW = -1, clipH = -1;
    private float clipBottomR = -1f;

    // Black dim paint (cached)
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Movie playback state
    private final Paint moviePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private boolean movieRunning = false;
    private long movieStartMs = 0L;

    private final int intrinsicW, intrinsicH;

    public AnimatedBgDrawable(Drawable dcDecoded, Movie movie, float dimFrac,
                              float posXFrac, float posYFrac, float zoomFactor,
                              float topRadiusPx, boolean fullBleed) {
        this.animDrawable = dcDecoded;
        this.movie = movie;
        // Dim is capped at 0.95 so the source never goes fully black. Zoom is limited to 1 through
        // 3, and position fractions to 0 through 1.
        this.dimFrac = Math.max(0f, Math.min(0.95f, dimFrac));
        this.posXFrac = Math.max(0f, Math.min(1f, posXFrac));
        this.posYFrac = Math.max(0f, Math.min(1f, posYFrac));
        this.zoomFactor = Math.max(1f, Math.min(3f, zoomFactor));
        this.topRadiusPx = Math.max(0f, topRadiusPx);
        this.bottomRadiusPx = fullBleed ? 0f : this.topRadiusPx;

        int w = 0, h = 0;
        if (dcDecoded != null) {
            // Registering as callback routes the wrapped drawable's invalidations and frame
            // scheduling through this drawable.
            dcDecoded.setCallback(this);
            w = dcDecoded.getIntrinsicWidth();
            h = dcDecoded.getIntrinsicHeight();
            if (w > 0 && h > 0) dcDecoded.setBounds(0, 0, w, h);
        } else if (movie != null) {
            w = movie.width();
            h = movie.height();
        }
        // Fall back to 720x720 when the source reports no size
        this.intrinsicW = w > 0 ? w : 720;
        this.intrinsicH = h > 0 ? h : 720;
        dimPaint.setStyle(Paint.Style.FILL);
    }

    public void setFullBleed(boolean fullBleed) {
        float newBottom = fullBleed ? 0f : topRadiusPx;
        // A half-pixel tolerance skips rebuilds caused by float noise.
        if (Math.abs(newBottom - bottomRadiusPx) > 0.5f) {
            bottomRadiusPx = newBottom;
            clipW = -1; // force clip path rebuild on next draw()
            invalidateSelf();
        }
    }

    /**
     * Starts playback of the animated drawable and/or the Movie.
     */
    public void start() {
        if (animDrawable instanceof Animatable) {
            try { ((Animatable) animDrawable).start(); } catch (Throwable ignored) {}
        }
        if (movie != null) {
            // The start time is set only once. After stop and start, frames are computed from the
            // first start instead of resuming where playback paused.
            if (movieStartMs == 0L) movieStartMs = SystemClock.uptimeMillis();
            movieRunning = true;
            invalidateSelf();
        }
    }

    /**
     * Stops playback of the animated drawable and/or the Movie.
     */
    public void stop() {
        if (animDrawable instanceof Animatable) {
            try { ((Animatable) animDrawable).stop(); } catch (Throwable ignored) {}
        }
        movieRunning = false;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        clipW = -1; // rebuild clip path on next draw()
        // A source without an intrinsic size gets the fallback size, which draw() scales to cover
        // the bounds. One with a size gets its own bounds reset in draw().
        if (animDrawable != null && (animDrawable.getIntrinsicWidth() <= 0 || animDrawable.getIntrinsicHeight() <= 0)) {
            animDrawable.setBounds(0, 0, intrinsicW, intrinsicH);
        }
    }

    /**
     * Forwards visibility to the wrapped drawable and starts or stops playback accordingly.
     */
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (animDrawable != null) {
            try { animDrawable.setVisible(visible, restart); } catch (Throwable ignored) {}
        }
        if (visible) start(); else stop();
        return changed;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        int w = b.width(), h = b.height();
        // Empty bounds or zero alpha draw nothing, which also pauses the Movie redraw loop.
        if (w <= 0 || h <= 0 || masterAlpha <= 0) return;

        ensureClipPath(w, h);

        // Use the current intrinsic size of the drawable when it reports one
        float iw = intrinsicW, ih = intrinsicH;
        if (animDrawable != null && animDrawable.getIntrinsicWidth() > 0
                && animDrawable.getIntrinsicHeight() > 0) {
            iw = animDrawable.getIntrinsicWidth();
            ih = animDrawable.getIntrinsicHeight();
            animDrawable.setBounds(0, 0, (int) iw, (int) ih);
        }

        // Center-crop scale. Bounds 1080x400 with a 720x720 source and zoom 1 give max(1.5, 0.556)
        // = 1.5, so the source is 1080x1080. With posYFrac 0.5, dy = (400 - 1080) * 0.5 = -340,
        // centering it vertically.
        float baseScale = Math.max(w / iw, h / ih) * zoomFactor;
        float scaledW = iw * baseScale;
        float scaledH = ih * baseScale;
        float dx = b.left + (w - scaledW) * posXFrac;
        float dy = b.top + (h - scaledH) * posYFrac;

        int saveCount = canvas.save();

        // 1) Clip to bounds with rounded top corners (bottom square when full-bleed)
        if (topRadiusPx > 0.5f || bottomRadiusPx > 0.5f) {
            canvas.clipPath(clipPath);
        } else {
            canvas.clipRect(b);
        }

        // 2) Draw the source with a center-crop transform
        canvas.save();
        canvas.translate(dx, dy);
        // Both axes scale by baseScale, so the aspect ratio is preserved.
        canvas.scale(scaledW / iw, scaledH / ih);
        if (animDrawable != null) {
            animDrawable.setAlpha(masterAlpha);
            if (colorFilter != null) animDrawable.setColorFilter(colorFilter);
            animDrawable.draw(canvas);
        } else if (movie != null) {
            int duration = movie.duration();
            // The Movie time wraps modulo duration. A zero or negative duration becomes 1000 ms so
            // the modulo never divides by zero.
            if (duration <= 0) duration = 1000;
            long now = SystemClock.uptimeMillis();
            if (movieStartMs == 0L) movieStartMs = now;
            int time = (int) ((now - movieStartMs) % duration);
            movie.setTime(time);
            moviePaint.setAlpha(masterAlpha);
            movie.draw(canvas, 0f, 0f, moviePaint);
            // A Movie has no frame callback, so invalidating from draw schedules the next frame
            // while running and visible.
            if (movieRunning && isVisible()) {
                // Keep redrawing to advance the Movie frames
                invalidateSelf();
            }
        }
        canvas.restore();

        // 3) Black dim overlay, skipped when nearly zero
        if (dimFrac > 0.005f) {
            // Dim alpha scales with master alpha, e.g. dim 0.5 at alpha 255 gives 128.
            int a = Math.max(0, Math.min(255, Math.round(dimFrac * masterAlpha)));
            dimPaint.setColor(Color.argb(a, 0, 0, 0));
            canvas.drawRect(b, dimPaint);
        }

        canvas.restoreToCount(saveCount);
    }

    private void ensureClipPath(int w, int h) {
        // The cache is keyed on size and bottom radius only. onBoundsChange resets clipW, so moved
        // bounds also rebuild the path.
        if (clipW == w && clipH == h && Math.abs(clipBottomR - bottomRadiusPx) < 0.5f) return;
        clipW = w; clipH = h; clipBottomR = bottomRadiusPx;
        clipPath.reset();
        Rect b = getBounds();
        clipRect.set(b.left, b.top, b.right, b.bottom);
        // Radii are x/y pairs in the order top-left, top-right, bottom-right, bottom-left.
        float[] radii = new float[]{
                topRadiusPx, topRadiusPx,
                topRadiusPx, topRadiusPx,
                bottomRadiusPx, bottomRadiusPx,
                bottomRadiusPx, bottomRadiusPx
        };
        clipPath.addRoundRect(clipRect, radii, Path.Direction.CW);
    }

    @Override public void setAlpha(int alpha) { masterAlpha = Math.max(0, Math.min(255, alpha)); invalidateSelf(); }
    @Override public int getAlpha() { return masterAlpha; }
    @Override public void setColorFilter(ColorFilter cf) { colorFilter = cf; if (animDrawable != null) animDrawable.setColorFilter(cf); invalidateSelf(); }
    /**
     * Rounded corners and the dim overlay leave transparent or partly covered pixels.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    // --- Drawable.Callback (forwards events from animDrawable) ---
    @Override public void invalidateDrawable(Drawable who) { invalidateSelf(); }
    @Override public void scheduleDrawable(Drawable who, Runnable what, long when) { scheduleSelf(what, when); }
    @Override public void unscheduleDrawable(Drawable who, Runnable what) { unscheduleSelf(what); }
}
