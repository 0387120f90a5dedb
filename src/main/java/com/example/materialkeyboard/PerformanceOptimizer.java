/*
 * Static, lazily created performance helpers for the input method. A cached main-thread Handler
 * and one daemon background thread serve posted work, and executeBg sends Runnables to that
 * thread. isLowEndDevice classifies the device from core count and RAM and caches the answer.
 * boostWindowRefreshRate picks the fastest display mode at the current resolution, writes it into
 * the window attributes, and skips that write while the chosen mode key and window stay the same.
 */
package com.example.materialkeyboard;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * PerformanceOptimizer:
 *
 * Layer "stabil + cepat" untuk keyboard IME.
 *
 * Fokus utama:
 * - Cache handler utama
 * - Single background executor (hemat thread)
 * - Deteksi low-end device sekali, hasil di-cache
 * - High refresh boost hanya di-apply ulang jika mode/refresh berubah
 * - View micro-optimization
 */
public class PerformanceOptimizer {

    /**
     * Built lazily by getMainHandler; stays null if the main looper can't be obtained.
     */
    private static volatile Handler mainHandler = null;

    // hindari bikin thread berkali-kali (boros CPU/RAM)
    private static volatile ExecutorService bgExec = null;

    /**
     * Null means not computed yet; only calls with a non-null context fill it.
     */
    private static volatile Boolean lowEndCached = null;

    // simpan id mode high-refresh terakhir yang sudah kita apply
    private static volatile String lastBoostedKey = "";

    // window tempat key terakhir di-apply
    private static volatile WeakReference<Window> lastBoostedWindow = new WeakReference<Window>(null);

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            try {
                Looper ml = Looper.getMainLooper();
                if (ml != null) mainHandler = new Handler(ml);
            } catch (Throwable ignored) {}
        }
        return mainHandler;
    }

    /**
     * Double-checked locking on the class with a volatile field gives one executor per process.
     * With a single thread, tasks run one at a time in submission order; daemon threads don't keep
     * the process's JVM alive.
     */
    public static ExecutorService getBgExecutor() {
        if (bgExec == null) {
            synchronized (PerformanceOptimizer.class) {
                if (bgExec == null) {
                    bgExec = Executors.newSingleThreadExecutor(new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "zboard-bg-worker");
                            t.setDaemon(true);
                            try { t.setPriority(Thread.NORM_PRIORITY); } catch (Throwable ignored) {}
                            return t;
                        }
                    });
                }
            }
        }
        return bgExec;
    }

    public static void executeBg(Runnable r) {
        if (r == null) return;
        try {
            // If submission throws, for example on rejection, the error is dropped and the task
            // never runs.
            getBgExecutor().execute(r);
        } catch (Throwable ignored) {}
    }

    /**
     * Deteksi device low-end secara aman.
     * CPU <= 4 core → low-end; selain itu ditentukan dari RAM.
     */
    public static boolean isLowEndDevice(Context ctx) {
        Boolean cached = lowEndCached;
        if (cached != null) return cached.booleanValue();

        // low starts true, so on 4 or fewer cores the result is true whatever the RAM.
        boolean low = true;
        boolean lowRam = false;
        try {
            if (ctx != null) {
                ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    if (am.isLowRamDevice()) {
                        lowRam = true;
                    } else {
                        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                        am.getMemoryInfo(mi);

                        // kalau total RAM < ~3 GB → anggap low
                        long threshold = 3000L * 1024L * 1024L;
                        if (mi.totalMem > 0L && mi.totalMem < threshold) lowRam = true;
                    }
                }
            }

            // Examples: 8 cores and 6 GB gives false; 8 cores and 2 GB gives true; 4 cores and 8
            // GB gives true.
            if (Runtime.getRuntime().availableProcessors() > 4) low = lowRam;

        } catch (Throwable ignored) {
            // On any failure the RAM result alone decides.
            low = lowRam;
        }

        // A result computed without a context is not cached, so a later call with a context can
        // still inspect RAM.
        if (ctx != null) lowEndCached = Boolean.valueOf(low);

        return low;
    }

    /**
     * High refresh boost (120/90/60Hz) — aman & minim panggilan ulang.
     * Aman karena di-guard reflection + fallback try/catch.
     */
    public static void boostWindowRefreshRate(Context ctx, Window window) {
        if (ctx == null || window == null) return;

        try {
            WindowManager.LayoutParams lp = window.getAttributes();
            if (lp == null) return;

            Display display = null;

            // On API 30 and up, Context.getDisplay is called by reflection; when that fails or on
            // older versions, the window manager's default display is used.
            if (Build.VERSION.SDK_INT >= 30) {
                try {
                    display = (Display) Context.class.getMethod("getDisplay").invoke(ctx);
                } catch (Throwable ignored) {
                    display = null;
                }
            }

            if (display == null) {
                WindowManager wm = window.getWindowManager();
                if (wm != null) display = wm.getDefaultDisplay();
            }

            if (display == null) return;

            float hz = display.getRefreshRate();
            // Starts from the window's current preferred mode, so when no supported mode qualifies
            // the key keeps that id and the current refresh rate.
            int bestModeId = lp.preferredDisplayModeId;

            Display.Mode cur = display.getMode();
            Display.Mode[] modes = display.getSupportedModes();

            if (modes != null && cur != null) {
                int w = cur.getPhysicalWidth();
                int h = cur.getPhysicalHeight();

                // Only modes with the current physical resolution count. Because of >=, the
                // highest rate wins and a later mode with an equal rate replaces an earlier one.
                // Example: at 1080x2400 and 60 Hz with modes of 60, 90 and 120 Hz, hz becomes 120
                // and bestModeId the 120 Hz mode's id.
                for (int i = 0; i < modes.length; i++) {
                    Display.Mode m = modes[i];
                    if (m.getPhysicalWidth() != w || m.getPhysicalHeight() != h) continue;

                    if (m.getRefreshRate() >= hz) {
                        hz = m.getRefreshRate();
                        bestModeId = m.getModeId();
                    }
                }
            }

            // Key combines id and rate, e.g. "3:120.0".
            String key = bestModeId + ":" + hz;

            // kalau nilai & window sama → tidak perlu update lagi
            if (!key.equals(lastBoostedKey) || lastBoostedWindow.get() != window) {
                lastBoostedKey = key;
                lastBoostedWindow = new WeakReference<Window>(window);

                boolean changed = false;

                if (bestModeId > 0 && lp.preferredDisplayModeId != bestModeId) {
                    lp.preferredDisplayModeId = bestModeId;
                    changed = true;
                }

                // The 0.5 Hz tolerance avoids rewriting for tiny float differences, e.g. 119.9
                // against 120.0.
                if (hz > 0f && Math.abs(lp.preferredRefreshRate - hz) > 0.5f) {
                    lp.preferredRefreshRate = hz;
                    changed = true;
                }

                // setAttributes is called only when one of the two fields changed, avoiding
                // needless window updates.
                if (changed) window.setAttributes(lp);
            }

            // reduce accidental capture overhead (kalau ada)
            if (Build.VERSION.SDK_INT >= 30) {
                // Runs on every call, outside the cache check above.
                View decor = window.getDecorView();
                if (decor != null) {
                    decor.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS);
                }
            }

        } catch (Throwable ignored) {}
    }

    /**
     * Micro view optimization (aman & cepat).
     */
    public static void optimizeKeyView(View v) {
        if (v == null) return;

        try {
            // Clears the view's transient-state flag.
            v.setHasTransientState(false);
        } catch (Throwable ignored) {}
    }

    public static boolean isAndroidMainUiAvailable() {
        try {
            return Looper.getMainLooper() != null;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
