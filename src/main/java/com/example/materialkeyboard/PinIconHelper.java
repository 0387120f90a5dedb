/*
 * Draws and caches three 96x96 white ARGB icons, a checked box, an unchecked box and a pin, and
 * holds one shared swipe-state object. Each getter returns its cached bitmap when present and not
 * recycled; otherwise it draws a new one under the class lock. A second check inside the lock
 * means callers racing for the same icon draw it only once.
 */
package com.example.materialkeyboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public final class PinIconHelper {

    /**
     * Untyped holder; stored and returned unchanged with no checks.
     */
    private static volatile Object activeSwipeState = null;

    private static volatile Bitmap cachedCheckOnBitmap = null;
    private static volatile Bitmap cachedCheckOffBitmap = null;
    private static volatile Bitmap cachedPinBitmap = null;

    private PinIconHelper() {
    }

    public static void setActiveSwipeState(Object s) {
        activeSwipeState = s;
    }

    public static Object getActiveSwipeState() {
        return activeSwipeState;
    }

    public static Bitmap getCheckboxBitmap(boolean checked) {
        // Fast path without the lock; the volatile fields make a bitmap stored by another thread
        // visible here.
        Bitmap current = checked ? cachedCheckOnBitmap : cachedCheckOffBitmap;
        if (current != null && !current.isRecycled()) {
            return current;
        }

        synchronized (PinIconHelper.class) {
            current = checked ? cachedCheckOnBitmap : cachedCheckOffBitmap;
            if (current != null && !current.isRecycled()) {
                return current;
            }

            Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A 72 px square inset 12 px from each edge; both styles use an 18 px corner radius.
            RectF frame = new RectF(12f, 12f, 84f, 84f);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);

            if (checked) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(frame, 18f, 18f, paint);

                Paint erase = new Paint(Paint.ANTI_ALIAS_FLAG);
                // CLEAR mode erases pixels, so the tick becomes a transparent cut through the
                // filled square rather than a drawn line.
                erase.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                erase.setStyle(Paint.Style.STROKE);
                erase.setStrokeWidth(10.4f);
                erase.setStrokeCap(Paint.Cap.ROUND);
                erase.setStrokeJoin(Paint.Join.ROUND);

                Path tick = new Path();
                // Tick runs from the left middle down to its low point, then up to the upper
                // right.
                tick.moveTo(27.2f, 48.8f);
                tick.lineTo(41.2f, 62.8f);
                tick.lineTo(68.8f, 34.4f);
                canvas.drawPath(tick, erase);
                cachedCheckOnBitmap = bitmap;
            } else {
                paint.setStyle(Paint.Style.STROKE);
                // Outline only; the 8.8 px stroke is centred on the frame edge.
                paint.setStrokeWidth(8.8f);
                canvas.drawRoundRect(frame, 18f, 18f, paint);
                cachedCheckOffBitmap = bitmap;
            }

            return bitmap;
        }
    }

    public static Bitmap getPinBitmap() {
        Bitmap current = cachedPinBitmap;
        if (current != null && !current.isRecycled()) {
            return current;
        }

        synchronized (PinIconHelper.class) {
            current = cachedPinBitmap;
            if (current != null && !current.isRecycled()) {
                return current;
            }

            Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);

            Path pin = new Path();
            // Outline: top cap 28 to 68 across at y 8 to 16, shaft 32 to 64 down to y 48, flare 24
            // to 72 at y 56 to 64, needle 44.8 to 51.2 down to y 88; close() joins (72, 56) back
            // to (64, 48).
            pin.moveTo(64.0f, 48.0f);
            pin.lineTo(64.0f, 16.0f);
            pin.lineTo(68.0f, 16.0f);
            pin.lineTo(68.0f, 8.0f);
            pin.lineTo(28.0f, 8.0f);
            pin.lineTo(28.0f, 16.0f);
            pin.lineTo(32.0f, 16.0f);
            pin.lineTo(32.0f, 48.0f);
            pin.lineTo(24.0f, 56.0f);
            pin.lineTo(24.0f, 64.0f);
            pin.lineTo(44.8f, 64.0f);
            pin.lineTo(44.8f, 88.0f);
            pin.lineTo(51.2f, 88.0f);
            pin.lineTo(51.2f, 64.0f);
            pin.lineTo(72.0f, 64.0f);
            pin.lineTo(72.0f, 56.0f);
            pin.close();

            canvas.drawPath(pin, paint);
            // Stored only after the path is fully drawn.
            cachedPinBitmap = bitmap;
            return bitmap;
        }
    }
}
