/*
 * Keeps an animated GIF or WebP keyboard background as a raw copy in the app's files directory,
 * next to a meta file that holds a signature of the static theme image made from its first frame.
 * saveAnimatedBackground copies the source and decodes a downscaled first frame from the copy. It
 * saves that frame as the theme image through ThemeImage by reflection, then records the
 * signature. isAnimatedBgActive treats the animation as valid only while that signature still
 * matches, and deletes both files when it doesn't. resolveAndWrapBackground then builds an
 * AnimatedBgDrawable from the copy and ties its start and stop to a view's attach state.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AnimatedBgHelper {

    /**
     * The .dat file holds the copied source bytes unchanged, and the .meta file holds the
     * signature text written by writeTextFile.
     */
    public static final String ANIM_FILE_NAME = "theme_bg_anim.dat";
    public static final String ANIM_META_NAME = "theme_bg_anim.meta";

    public static File getAnimFile(Context context) {
        return new File(context.getFilesDir(), ANIM_FILE_NAME);
    }

    public static File getAnimMetaFile(Context context) {
        return new File(context.getFilesDir(), ANIM_META_NAME);
    }

    /**
     * Only the first len bytes count, and at least 6 are needed. Any GIF87a or GIF89a signature
     * returns true without looking at the frame count.
     */
    public static boolean isAnimatedGifOrWebpBytes(byte[] header, int len) {
        if (header == null || len < 6) return false;

        if (header[0] == 'G' && header[1] == 'I' && header[2] == 'F' && header[3] == '8' &&
                (header[4] == '7' || header[4] == '9') && header[5] == 'a') {
            return true;
        }

        // At least 21 bytes are required so that header[20] can be read in the VP8X branch.
        if (len >= 21 &&
                header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F' &&
                header[8] == 'W' && header[9] == 'E' && header[10] == 'B' && header[11] == 'P') {

            // Extended WebP header: the animation flag lives in the first flags byte
            if (header[12] == 'V' && header[13] == 'P' && header[14] == '8' && header[15] == 'X') {
                // Bit 0x02 of the flags byte at offset 20 marks animation; for example, flags 0x12
                // gives 0x12 & 0x02 = 0x02, so the result is true.
                return (header[20] & 0x02) != 0;
            }

            // Without a VP8X chunk, bytes 12 to 63 are scanned for an ANIM chunk tag; with end 64,
            // the last start checked is i = 60.
            int end = Math.min(len, 64);
            for (int i = 12; i + 4 <= end; i++) {
                if (header[i] == 'A' && header[i + 1] == 'N' && header[i + 2] == 'I' && header[i + 3] == 'M') {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAnimatedFile(File file) {
        // At least 12 bytes must exist; a single read fills up to 64 bytes, and a short read under
        // 6 bytes yields false.
        if (file == null || !file.exists() || file.length() < 12) return false;
        byte[] header = new byte[64];
        try (FileInputStream fis = new FileInputStream(file)) {
            int read = fis.read(header);
            return isAnimatedGifOrWebpBytes(header, read);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns false, leaving the files in place, while the video background pref is on. A missing
     * theme image or a changed signature deletes the animation files as a side effect.
     */
    public static boolean isAnimatedBgActive(Context context) {
        if (context == null) return false;
        try {
            File animFile = getAnimFile(context);
            if (!animFile.exists() || animFile.length() < 12) return false;
            if (isVideoBgPrefEnabled(context)) return false;

            File bgFile = resolveThemeBgFile(context);
            if (bgFile == null || !bgFile.exists()) {
                clearAnimatedBackground(context);
                return false;
            }

            // The animation is stale once the static theme image no longer matches the saved signature
            String currentSig = buildMetaSig(bgFile);
            // A missing meta file reads as "", which never equals a length:time signature, so the
            // animation is cleared.
            String prevSig = readTextFile(getAnimMetaFile(context));
            if (!currentSig.equals(prevSig)) {
                clearAnimatedBackground(context);
                return false;
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Each delete has its own try, so a failure on the animation file still lets the meta file be
     * removed.
     */
    public static void clearAnimatedBackground(Context context) {
        if (context == null) return;
        try {
            File f = getAnimFile(context);
            if (f.exists()) f.delete();
        } catch (Throwable ignored) {}
        try {
            File m = getAnimMetaFile(context);
            if (m.exists()) m.delete();
        } catch (Throwable ignored) {}
    }

    /**
     * Any failure after the copy starts deletes both animation files and returns false; an
     * existing animation file is overwritten by the copy.
     */
    public static boolean saveAnimatedBackground(Context context, File sourceFile) {
        if (context == null || sourceFile == null || !sourceFile.exists() || sourceFile.length() < 12) return false;
        try {
            File animDst = getAnimFile(context);
            try (InputStream in = new BufferedInputStream(new FileInputStream(sourceFile));
                 FileOutputStream out = new FileOutputStream(animDst)) {
                // The loop ends when read returns 0 or -1 at end of stream.
                byte[] buf = new byte[16 * 1024];
                int r;
                while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
            }

            // The first frame is decoded from the copy, not from the source, so the stored file is
            // the one checked.
            Bitmap first = decodeFirstFrameBitmap(context, animDst);
            if (first == null) {
                clearAnimatedBackground(context);
                return false;
            }

            VideoBgHelper.resetVideoBackground(context);
            // ThemeImage is reached through its static INSTANCE field; a missing class or method
            // throws here, and the outer catch clears the files.
            Class<?> themeCls = Class.forName("com.example.materialkeyboard.ThemeImage");
            Object co = themeCls.getField("INSTANCE").get(null);
            boolean ok = (Boolean) themeCls
                    .getMethod("saveBitmap", Context.class, Bitmap.class)
                    .invoke(co, context, first);
            // The frame is recycled whether or not saveBitmap succeeded.
            if (!first.isRecycled()) first.recycle();

            if (!ok) {
                clearAnimatedBackground(context);
                return false;
            }

            // The signature is taken after the save so that it describes the theme file just
            // written; if that file can't be found, no meta is written.
            File bgFile = resolveThemeBgFile(context);
            if (bgFile != null && bgFile.exists()) {
                writeTextFile(getAnimMetaFile(context), buildMetaSig(bgFile));
            }

            // A failure in the Prefs call is ignored and doesn't undo the save.
            try {
                Class<?> prefsCls = Class.forName("com.example.materialkeyboard.Prefs");
                Object p = Prefs.Companion.get(context);
                prefsCls.getMethod("putImage").invoke(p);
            } catch (Throwable ignored) {}

            LiveKeyboardSync.markUiDirty(context);
            return true;
        } catch (Throwable ignored) {
            clearAnimatedBackground(context);
            return false;
        }
    }

    /**
     * Returns fallback unless the animation is active. On API 28 and up, an ImageDecoder drawable
     * is tried first; otherwise Movie is used, and both settings and opacity are applied to the
     * wrapper. Playback starts and the lifecycle is attached only when outerTarget is non-null.
     */
    public static Drawable resolveAndWrapBackground(
            Context context, View outerTarget, Drawable fallback, float radius) {

        if (context == null || !isAnimatedBgActive(context)) return fallback;
        try {
            File animFile = getAnimFile(context);
            Drawable anim = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    ImageDecoder.Source src = ImageDecoder.createSource(animFile);
                    anim = ImageDecoder.decodeDrawable(src);
                    // Other drawable types are dropped so that the Movie path gets a try.
                    if (!(anim instanceof Animatable) && !(anim instanceof BitmapDrawable)) anim = null;
                } catch (Throwable ignored) { anim = null; }
            }

            Movie movie = null;
            if (anim == null) {
                try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(animFile))) {
                    movie = Movie.decodeStream(bis);
                } catch (Throwable ignored) {}
                // A Movie that fails to decode or has a non-positive size falls back.
                if (movie == null || movie.width() <= 0 || movie.height() <= 0) return fallback;
            }

            float themeDim  = readImageDimFrac(context);
            float offsetX   = VideoBgHelper.getPosX(context) / 100f;
            float offsetY   = VideoBgHelper.getPosY(context) / 100f;
            // Zoom is floored at 100 percent: 80 becomes a scale of 1.0, and 150 becomes 1.5.
            // Position percentages become fractions, so 50 gives 0.5.
            int zoomPct     = Math.max(100, VideoBgHelper.getZoomPct(context));
            float bgScale   = zoomPct / 100f;
            // The scrim is used only when the full keyboard background is on and floating mode is
            // off.
            boolean scrim   = EdgeToEdgeImeHelper.isFullKeyboardBgEnabled(context)
                    && !ToolsMenuHelper.isFloatingMode(context);

            AnimatedBgDrawable ad = new AnimatedBgDrawable(
                    anim, movie, themeDim, offsetX, offsetY, bgScale, radius, scrim);
            ad.setAlpha(readBgOpacityAlpha(context));

            if (outerTarget != null) {
                attachLifecycle(outerTarget, ad);
                ad.start();
            }
            return ad;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Removes the listener stored earlier under the tag, so repeated calls on one view leave a
     * single listener driving the newest drawable.
     */
    private static void attachLifecycle(View target, AnimatedBgDrawable ad) {
        Object prev = target.getTag(ANIM_ATTACH_TAG);
        if (prev instanceof View.OnAttachStateChangeListener) {
            target.removeOnAttachStateChangeListener((View.OnAttachStateChangeListener) prev);
        }
        AnimAttachListener listener = new AnimAttachListener(ad);
        target.setTag(ANIM_ATTACH_TAG, listener);
        target.addOnAttachStateChangeListener(listener);
    }

    /**
     * Tries ImageDecoder with downscaling first, then BitmapFactory with a power-of-two sample.
     * For a 5000x3000 image, sample goes 1 to 2 to 4, since 5000/4 = 1250 is at most 2048.
     */
    private static Bitmap decodeFirstFrameBitmap(Context context, File file) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    ImageDecoder.Source src = ImageDecoder.createSource(file);
                    return ImageDecoder.decodeBitmap(src, new DownscaleDecoderListener());
                } catch (Throwable ignored) {}
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
            int maxSide = Math.max(opts.outWidth, opts.outHeight);
            int sample = 1;
            while (maxSide / sample > 2048) sample *= 2;
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sample;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Shrinks the longest side to 2048 and keeps the aspect ratio; for example, 4096x1024 uses a
     * scale of 0.5 and gives 2048x512. It always requests a software bitmap.
     */
    private static class DownscaleDecoderListener implements ImageDecoder.OnHeaderDecodedListener {
        @Override
        public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
            int w = info.getSize().getWidth();
            int h = info.getSize().getHeight();
            int maxSide = Math.max(w, h);
            if (maxSide > 2048 && w > 0 && h > 0) {
                float scale = 2048f / maxSide;
                decoder.setTargetSize(
                        Math.max(1, Math.round(w * scale)),
                        Math.max(1, Math.round(h * scale))
                );
            }
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        }
    }

    /**
     * Reads getVideoBg from the Prefs instance; any reflection failure counts as off.
     */
    private static boolean isVideoBgPrefEnabled(Context context) {
        try {
            Class<?> prefsCls = Class.forName("com.example.materialkeyboard.Prefs");
            Object p = Prefs.Companion.get(context);
            return (Boolean) prefsCls.getMethod("getVideoBg").invoke(p);
        } catch (Throwable ignored) { return false; }
    }

    /**
     * The dim percentage is clamped to 0 to 1, so 50 gives 0.5 and 150 gives 1.0; a failure gives
     * 0.35.
     */
    private static float readImageDimFrac(Context context) {
        try {
            Class<?> prefsCls = Class.forName("com.example.materialkeyboard.Prefs");
            Object p = Prefs.Companion.get(context);
            int dimPct = (Integer) prefsCls.getMethod("getImageDim").invoke(p);
            return Math.max(0f, Math.min(1f, dimPct / 100f));
        } catch (Throwable ignored) { return 0.35f; }
    }

    /**
     * Opacity is clamped to 0 to 100 and scaled with integer division, so 50 gives 12750 / 100 =
     * 127; a failure gives 255.
     */
    private static int readBgOpacityAlpha(Context context) {
        try {
            Class<?> prefsCls = Class.forName("com.example.materialkeyboard.Prefs");
            Object p = Prefs.Companion.get(context);
            int op = (Integer) prefsCls.getMethod("getBgOpacity").invoke(p);
            op = Math.max(0, Math.min(100, op));
            return (op * 255) / 100;
        } catch (Throwable ignored) { return 255; }
    }

    /**
     * Uses ThemeImage.file when it returns a File, and otherwise theme_bg.jpg in the files
     * directory.
     */
    private static File resolveThemeBgFile(Context context) {
        try {
            Class<?> themeCls = Class.forName("com.example.materialkeyboard.ThemeImage");
            Object co = themeCls.getField("INSTANCE").get(null);
            Object r = themeCls.getMethod("file", Context.class).invoke(co, context);
            if (r instanceof File) return (File) r;
        } catch (Throwable ignored) {}
        return new File(context.getFilesDir(), "theme_bg.jpg");
    }

    /**
     * The signature changes when the theme file's size or modification time changes; for example,
     * "20480:" followed by the timestamp.
     */
    private static String buildMetaSig(File f) {
        return f.length() + ":" + f.lastModified();
    }

    private static void writeTextFile(File out, String text) {
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(text.getBytes("UTF-8"));
        } catch (Throwable ignored) {}
    }

    /**
     * The text is trimmed, and a missing or unreadable file yields "".
     */
    private static String readTextFile(File in) {
        if (in == null || !in.exists()) return "";
        try (FileInputStream fis = new FileInputStream(in)) {
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int r;
            while ((r = fis.read(buf)) > 0) baos.write(buf, 0, r);
            return baos.toString("UTF-8").trim();
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * Key used with View.setTag and View.getTag to find the listener attached earlier.
     */
    private static final int ANIM_ATTACH_TAG = 1514291534;

    /**
     * Starts the drawable when the view attaches to a window and stops it when the view detaches.
     */
    private static class AnimAttachListener implements View.OnAttachStateChangeListener {
        private final AnimatedBgDrawable ad;
        AnimAttachListener(AnimatedBgDrawable ad) { this.ad = ad; }
        @Override public void onViewAttachedToWindow(View v) { ad.start(); }
        @Override public void onViewDetachedFromWindow(View v) { ad.stop(); }
    }
}
