/*
 * Tracks typing speed from committed text and shows it in a small floating badge, while keeping a
 * per-day keystroke count and an all-time highest WPM in SharedPreferences. recordKeystroke drives
 * everything: it appends to a ten-second rolling window, updates the typing streak, feeds the
 * cached stats (written in batches), and posts badge runnables on a main-looper Handler. The badge
 * fades in on updates, is re-rated every 350 ms by a decay tick during short pauses, and fades out
 * after a 2.8 s pause. All state is static, so one badge and one set of counters are shared by
 * every caller; attachToHost or createBadgeView must run before the badge can appear.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.LinkedList;

/**
 * Utility to monitor keystroke typing speed, streaks, and records.
 */
public class TypingMetricsTracker {
    private static final String PREF_NAME = "zboard_feature_prefs";
    private static final String KEY_SHOW_LIVE_WPM = "pref_show_live_wpm";
    private static final String KEY_TOTAL_KEYSTROKES = "wpm_keystrokes_today";
    private static final String KEY_HIGHEST_WPM = "wpm_record_highest";
    private static final String KEY_STATS_DATE = "wpm_stats_date";

    /**
     * Strokes older than this are dropped before each WPM calculation, so the rate reflects
     * roughly the last ten seconds of typing.
     */
    private static final long ROLLING_WINDOW_MS = 10_000;
    /**
     * Gap with no strokes after which the badge fades out and the decay tick stops; a streak
     * restarts after a slightly shorter gap of 2500 ms.
     */
    private static final long PAUSE_TIMEOUT_MS  = 2_800;
    private static final long TYPING_STREAK_MIN_MS = 0;
    /**
     * Cached stats are written once this long has passed since the last flush, once 25 updates are
     * pending, or whenever the record rises.
     */
    private static final long STATS_FLUSH_INTERVAL_MS = 3000;
    private static final int STATS_FLUSH_STROKES = 25;

    /**
     * Oldest-first queue; computeRollingWpm trims from the head, which relies on strokes being
     * appended in timestamp order.
     */
    private static final LinkedList<StrokeRecord> rollingStrokes = new LinkedList<>();
    private static long streakStartTime = 0;
    /**
     * Zero until the first stroke, which makes isWithinRecentStroke false for any ordinary window
     * before anything is typed.
     */
    private static long lastStrokeTime  = 0;

    /**
     * The single badge the runnables draw into; replaced by each createBadgeView call and cleared
     * by attachToHost when the feature is off.
     */
    private static TextView activeBadgeView = null;
    private static android.os.Handler handler = null;

    /**
     * Lazily builds one Handler on the main looper and reuses it; if construction fails it returns
     * null, callers skip all badge scheduling, and creation is retried on the next call.
     */
    private static android.os.Handler getHandler() {
        if (handler == null) {
            try {
                android.os.Looper mainLooper = android.os.Looper.getMainLooper();
                if (mainLooper != null) {
                    handler = new android.os.Handler(mainLooper);
                }
            } catch (Throwable t) {
                handler = null;
            }
        }
        return handler;
    }

    private static volatile Boolean cachedPrefLiveWpm = null;
    /**
     * Set only after a successful load, so a load that throws is retried on the next
     * ensureStatsLoaded call.
     */
    private static volatile boolean statsLoaded = false;
    private static volatile String cachedStatsDate = "";
    private static volatile long cachedKeystrokesToday = 0;
    private static volatile int cachedHighestWpm = 0;

    /**
     * Counts stat updates since the last flush; flushStats zeroes it, so during recordKeystroke it
     * stays between 0 and 25.
     */
    private static int pendingStatWrites = 0;
    private static long lastStatsFlushMs = 0;
    private static long lastBadgeUpdateMs = 0;
    /**
     * -1 means nothing is shown, which forces the next update to rewrite the badge text even if
     * the WPM is unchanged.
     */
    private static int lastDisplayedWpm = -1;

    /**
     * One commit: when it happened and how many characters it carried, so a multi-character commit
     * counts every character.
     */
    private static class StrokeRecord {
        long timestamp;
        int charCount;
        StrokeRecord(long ts, int count) { timestamp = ts; charCount = count; }
    }

    /**
     * Without a context, or if the remote flag check throws, the feature counts as enabled. The
     * user's switch (setLiveWpmEnabled) must be on as well.
     */
    public static boolean isLiveWpmEnabled(Context ctx) {
        if (ctx == null) return true;
        try {
            return com.example.materialkeyboard.RemoteControlManager.isFeatureEnabled(ctx, "live_wpm")
                    && ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_SHOW_LIVE_WPM, true);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Only ever hides the badge; turning the feature back on leaves showing it to the next
     * keystroke update, and resetting lastDisplayedWpm makes that update rewrite the text.
     */
    public static void syncVisibilityWithConfig(Context ctx) {
        if (ctx == null || activeBadgeView == null) return;
        try {
            boolean enabled = isLiveWpmEnabled(ctx);
            if (!enabled) {
                activeBadgeView.setVisibility(View.GONE);
                lastDisplayedWpm = -1;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stores the user's switch that isLiveWpmEnabled combines with the remote flag; apply() queues
     * the write without waiting for disk.
     */
    public static void setLiveWpmEnabled(Context ctx, boolean enabled) {
        if (ctx == null) return;
        cachedPrefLiveWpm = enabled;
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_SHOW_LIVE_WPM, enabled)
                .apply();
    }

    /**
     * Builds the local date as zero-padded year-month-day; Calendar months start at 0, hence the
     * +1, and month 3 becomes "03", so the string compares exactly with the stored date.
     */
    private static String todayIsoString() {
        Calendar noww = Calendar.getInstance();
        int y = noww.get(Calendar.YEAR);
        int m = noww.get(Calendar.MONTH) + 1;
        int d = noww.get(Calendar.DAY_OF_MONTH);
        StringBuilder out = new StringBuilder(10);
        out.append(y).append('-');
        if (m < 10) out.append('0');
        out.append(m).append('-');
        if (d < 10) out.append('0');
        out.append(d);
        return out.toString();
    }

    /**
     * If the stored date is not today, the daily count is reset to 0 and the new date saved,
     * otherwise the stored count is restored; the highest WPM is loaded either way because it is
     * not tied to a day.
     */
    private static synchronized void ensureStatsLoaded(Context ctx) {
        if (statsLoaded || ctx == null) return;
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String today = todayIsoString();
            String saved = prefs.getString(KEY_STATS_DATE, "");
            if (!today.equals(saved)) {
                cachedStatsDate = today;
                cachedKeystrokesToday = 0;
                prefs.edit().putString(KEY_STATS_DATE, today).putLong(KEY_TOTAL_KEYSTROKES, 0).apply();
            } else {
                cachedStatsDate = today;
                cachedKeystrokesToday = prefs.getLong(KEY_TOTAL_KEYSTROKES, 0);
            }
            cachedHighestWpm = prefs.getInt(KEY_HIGHEST_WPM, 0);
            statsLoaded = true;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Without a context it returns the in-memory value, which stays 0 if stats were never loaded.
     */
    public static int getHighestWpm(Context ctx) {
        if (ctx == null) return cachedHighestWpm;
        ensureStatsLoaded(ctx);
        return cachedHighestWpm;
    }

    /**
     * Also catches a day change after loading: if the date has moved on, the count is zeroed
     * before it is returned.
     */
    public static long getKeystrokesToday(Context ctx) {
        if (ctx == null) return cachedKeystrokesToday;
        ensureStatsLoaded(ctx);
        String today = todayIsoString();
        if (!today.equals(cachedStatsDate)) {
            cachedStatsDate = today;
            cachedKeystrokesToday = 0;
            flushStats(ctx);
        }
        return cachedKeystrokesToday;
    }

    /**
     * Copies the three cached values and zeroes the pending count under the class lock, then hands
     * PerformanceOptimizer.executeBg a Runnable that writes the copies, so later updates cannot
     * change what this flush writes. Does nothing when no updates are pending.
     */
    public static synchronized void flushStats(Context ctx) {
        if (ctx == null || pendingStatWrites <= 0) return;
        final String dateSnap = cachedStatsDate;
        final long keystrokesSnap = cachedKeystrokesToday;
        final int wpmSnap = cachedHighestWpm;
        pendingStatWrites = 0;
        lastStatsFlushMs = System.currentTimeMillis();
        // Holds the application context where one exists, so the queued write does not keep the
        // caller's context alive.
        final Context appCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        PerformanceOptimizer.executeBg(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences.Editor ed = appCtx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
                    ed.putString(KEY_STATS_DATE, dateSnap);
                    ed.putLong(KEY_TOTAL_KEYSTROKES, keystrokesSnap);
                    ed.putInt(KEY_HIGHEST_WPM, wpmSnap);
                    ed.apply();
                } catch (Throwable ignored) {}
            }
        });
    }

    public static boolean isWithinRecentStroke(long withinMs) {
        long now = System.currentTimeMillis();
        return (now - lastStrokeTime) <= withinMs;
    }

    /**
     * Adds the characters to today's count and raises the record if currWpm beats it, then flushes
     * when the record changed, 25 updates are pending, or 3000 ms have passed since the last
     * flush.
     */
    private static void incrementKeystrokesAndHighest(Context ctx, int printableCount, int currWpm, long nowMs) {
        if (ctx == null || printableCount <= 0) return;
        ensureStatsLoaded(ctx);
        
        // The date is checked only when none is cached or the pending count is a multiple of 32;
        // since flushStats resets the count after at most 25 updates, in practice this is the
        // first update after each flush.
        if (cachedStatsDate.isEmpty() || (pendingStatWrites & 0x1F) == 0) {
             String today = todayIsoString();
             if (!today.equals(cachedStatsDate)) {
                 cachedStatsDate = today;
                 cachedKeystrokesToday = 0;
             }
        }

        cachedKeystrokesToday += printableCount;
        boolean highestChanged = false;
        if (currWpm > cachedHighestWpm) {
            cachedHighestWpm = currWpm;
            highestChanged = true;
        }

        pendingStatWrites += 1;
        // Example: with the last flush at 10 000 ms and no new record, a stroke at 12 000 ms with
        // 5 updates pending does not flush, while one at 13 100 ms does.
        if (highestChanged || pendingStatWrites >= STATS_FLUSH_STROKES || (nowMs - lastStatsFlushMs) >= STATS_FLUSH_INTERVAL_MS) {
            flushStats(ctx);
        }
    }

    /**
     * Drops strokes older than ten seconds, then rates the remaining characters over the span from
     * the oldest one to now; returns 0 when none are left.
     */
    public static int computeRollingWpm(long now) {
        while (!rollingStrokes.isEmpty() && (now - rollingStrokes.peek().timestamp) > ROLLING_WINDOW_MS) {
            rollingStrokes.poll();
        }
        if (rollingStrokes.isEmpty()) return 0;
        int sumChars = 0;
        long minTs = now;
        for (StrokeRecord r : rollingStrokes) {
            sumChars += r.charCount;
            if (r.timestamp < minTs) minTs = r.timestamp;
        }
        // Five characters count as one word; the window is at least one second long.
        double wordsPerMin = sumChars / 5.0;
        // Example: 10 characters from strokes 2 s apart give 2 words over 2 s, 2 × 30 = 60 WPM; a
        // lone 1-character stroke uses the 1-second floor, giving 12 WPM instead of dividing by
        // zero.
        double elapsedSec = Math.max(1.0, (now - minTs) / 1000.0);
        double ratio = 60.0 / elapsedSec;
        return (int) Math.round(wordsPerMin * ratio);
    }

    /**
     * Entry point for each commit; empty text or a null context is ignored.
     */
    public static void recordKeystroke(Context ctx, String text) {
        if (ctx == null || text == null || text.length() == 0) return;
        int len = text.length();
        long ts = System.currentTimeMillis();
        rollingStrokes.add(new StrokeRecord(ts, len));

        // A new streak begins on the first stroke, after HideBadgeRunnable has reset it, or after
        // a gap longer than 2500 ms.
        if (streakStartTime == 0 || (ts - lastStrokeTime) > (PAUSE_TIMEOUT_MS - 300)) streakStartTime = ts;
        lastStrokeTime  = ts;

        long typingDuration = ts - streakStartTime;
        int currWpm = computeRollingWpm(ts);
        incrementKeystrokesAndHighest(ctx, len, currWpm, ts);

        android.os.Handler h = getHandler();
        if (h != null) {
            // Cancels the pending fade-out; it is posted again at the end, so the badge hides 2.8
            // s after the latest stroke.
            h.removeCallbacks(HIDE_BADGE_RUNNABLE);
        }
        
        if (ctx != null) {
            Context appCtx = ctx.getApplicationContext();
            // Stored for DecayTickRunnable, which has no context of its own.
            badgeCtx = (appCtx != null) ? appCtx : ctx;
        }

        boolean enabled = (h != null && isLiveWpmEnabled(ctx));
        if (enabled && typingDuration >= TYPING_STREAK_MIN_MS && currWpm > 0) {
            pendingBadgeWpm = currWpm;
            boolean needSchedule = (activeBadgeView != null && activeBadgeView.getVisibility() != View.VISIBLE);
            // Badge updates are throttled to one per 160 ms, but a hidden badge is shown at once;
            // removing before posting keeps at most one update queued.
            if (needSchedule || (ts - lastBadgeUpdateMs) >= 160) {
                lastBadgeUpdateMs = ts;
                h.removeCallbacks(UPDATE_BADGE_RUNNABLE);
                h.post(UPDATE_BADGE_RUNNABLE);
            }
            // Each stroke pushes the decay tick back to 350 ms later, so ticks run only once the
            // user pauses that long.
            h.removeCallbacks(DECAY_TICK_RUNNABLE);
            h.postDelayed(DECAY_TICK_RUNNABLE, 350);
        }
        if (h != null) {
            // Posted even when the feature is off, so a visible badge still fades after the pause.
            h.postDelayed(HIDE_BADGE_RUNNABLE, PAUSE_TIMEOUT_MS);
        }
    }

    /**
     * Runs on the handler: shows pendingBadgeWpm, skipping setText when it is unchanged, and fades
     * a hidden badge in over 200 ms from full transparency.
     */
    private static class UpdateBadgeRunnable implements Runnable {
        @Override public void run() {
            int wpm = pendingBadgeWpm;
            if (activeBadgeView == null) return;
            if (lastDisplayedWpm != wpm) {
                lastDisplayedWpm = wpm;
                activeBadgeView.setText("⚡ " + wpm + " WPM");
            }
            if (activeBadgeView.getVisibility() != View.VISIBLE) {
                activeBadgeView.setVisibility(View.VISIBLE);
                activeBadgeView.setAlpha(0f);
                activeBadgeView.animate().alpha(1f).setDuration(200).withLayer().start();
            }
        }
    }

    /**
     * Last step of a fade-out; refreshBadgeState also posts it alone to hide without animating.
     */
    private static class HideEndAction implements Runnable {
        @Override public void run() {
            if (activeBadgeView != null) activeBadgeView.setVisibility(View.GONE);
            lastDisplayedWpm = -1;
        }
    }

    /**
     * Fades the badge out over 250 ms and ends the streak, so the next stroke starts a new one.
     */
    private static class HideBadgeRunnable implements Runnable {
        @Override public void run() {
            if (activeBadgeView != null) {
                activeBadgeView.animate().alpha(0f).setDuration(250).withLayer()
                        .withEndAction(HIDE_END_ACTION).start();
            }
            streakStartTime = 0;
        }
    }

    /**
     * Single shared instances, so removeCallbacks can cancel exactly the copies posted earlier.
     */
    private static final Runnable HIDE_END_ACTION = new HideEndAction();
    private static final Runnable HIDE_BADGE_RUNNABLE = new HideBadgeRunnable();
    private static final UpdateBadgeRunnable UPDATE_BADGE_RUNNABLE = new UpdateBadgeRunnable();

    /**
     * Latest WPM handed from recordKeystroke to UpdateBadgeRunnable.
     */
    private static volatile int pendingBadgeWpm = 0;
    private static final Runnable DECAY_TICK_RUNNABLE = new DecayTickRunnable();
    private static volatile Context badgeCtx = null;

    /**
     * During a pause under 2.8 s, re-rates the window every 350 ms so the badge drifts down as
     * time passes: 10 characters typed over the 2 s before now read 60 WPM, but 2 s later they
     * read 30 WPM. Stops re-posting once the pause exceeds the timeout, the rate reaches 0, the
     * feature is off, or no badge or context is set.
     */
    private static class DecayTickRunnable implements Runnable {
        @Override public void run() {
            Context ctx = badgeCtx;
            if (activeBadgeView == null || ctx == null) return;
            if (!isLiveWpmEnabled(ctx)) return;
            long now = System.currentTimeMillis();
            if ((now - lastStrokeTime) > PAUSE_TIMEOUT_MS) return;
            int decayed = computeRollingWpm(now);
            if (decayed <= 0) return;
            if (lastDisplayedWpm != decayed) {
                lastDisplayedWpm = decayed;
                activeBadgeView.setText("⚡ " + decayed + " WPM");
            }
            android.os.Handler h = getHandler();
            if (h != null) {
                h.postDelayed(this, 350);
            }
        }
    }

    /**
     * Replaces any badge tagged in the host with a fresh one anchored bottom-left, 84 dp wide with
     * 8 dp margins; when the feature is off it only removes the old badge and clears
     * activeBadgeView.
     */
    public static void attachToHost(Context ctx, ViewGroup host) {
        if (ctx == null || host == null) return;
        Context appCtx = ctx.getApplicationContext();
        badgeCtx = (appCtx != null) ? appCtx : ctx;

        try {
            View existing = host.findViewWithTag("ZBOARD_LIVE_WPM_BADGE");
            if (existing != null) host.removeView(existing);
            if (!isLiveWpmEnabled(ctx)) {
                activeBadgeView = null;
                return;
            }
            TextView badge = createBadgeView(ctx);
            badge.setTag("ZBOARD_LIVE_WPM_BADGE");
            badge.setClickable(false);
            badge.setFocusable(false);
            badge.setElevation(12);
            badge.setSingleLine(true);
            badge.setMaxLines(1);

            float density = ctx.getResources().getDisplayMetrics().density;
            // Adding 0.5 before truncating rounds to the nearest pixel: at density 2.75, 8 dp is
            // 22 px and 84 dp is 231 px.
            int margin = (int)(8 * density + 0.5f);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    (int)(84 * density + 0.5f),
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.LEFT | Gravity.BOTTOM);
            lp.setMargins(margin, 0, 0, margin);
            host.addView(badge, lp);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only hides; posting HIDE_END_ACTION makes the badge disappear at once, without the fade.
     */
    public static void refreshBadgeState(Context ctx) {
        if (ctx == null) return;
        android.os.Handler h = getHandler();
        if (h == null) return;
        if (!isLiveWpmEnabled(ctx) && activeBadgeView != null) {
            h.post(HIDE_END_ACTION);
        }
    }

    /**
     * Builds a hidden badge and, as a side effect, makes it the badge every runnable draws into.
     */
    public static TextView createBadgeView(Context ctx) {
        TextView badge = new TextView(ctx);
        badge.setText("⚡ 0 WPM");
        badge.setTextSize(11);
        badge.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        badge.setTextColor(android.graphics.Color.parseColor("#7DDC97"));
        
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(android.graphics.Color.parseColor("#382E43"));
        bg.setCornerRadius((int)(12 * ctx.getResources().getDisplayMetrics().density + 0.5f));
        bg.setStroke((int)(1 * ctx.getResources().getDisplayMetrics().density + 0.5f),
                     android.graphics.Color.parseColor("#4F4458"));
        badge.setBackground(bg);
        
        int pH = (int)(8 * ctx.getResources().getDisplayMetrics().density + 0.5f);
        int pV = (int)(3 * ctx.getResources().getDisplayMetrics().density + 0.5f);
        badge.setPadding(pH, pV, pH, pV);
        badge.setGravity(android.view.Gravity.CENTER);
        badge.setVisibility(View.GONE);
        activeBadgeView = badge;
        return badge;
    }

    /**
     * Shows today's keystroke count and the record WPM as read when the card is built, so the card
     * does not change while the user keeps typing; reading them triggers ensureStatsLoaded.
     */
    public static android.widget.LinearLayout buildStatsCard(Context ctx) {
        android.widget.LinearLayout container = new android.widget.LinearLayout(ctx);
        container.setOrientation(android.widget.LinearLayout.VERTICAL);
        int padding = (int)(16 * ctx.getResources().getDisplayMetrics().density + 0.5f);
        container.setPadding(padding, padding, padding, padding);
        
        android.graphics.drawable.GradientDrawable cardBg = new android.graphics.drawable.GradientDrawable();
        cardBg.setColor(android.graphics.Color.parseColor("#2B2930"));
        cardBg.setCornerRadius(padding);
        container.setBackground(cardBg);
        
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = padding;
        container.setLayoutParams(lp);
        
        TextView header = new TextView(ctx);
        header.setText("⚡ Statistik Kecepatan & Ketukan");
        header.setTextSize(16);
        header.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        header.setTextColor(android.graphics.Color.parseColor("#D0BCFF"));
        header.setPadding(0, 0, 0, (int)(8 * ctx.getResources().getDisplayMetrics().density + 0.5f));
        container.addView(header);
        
        TextView tvKeystrokes = new TextView(ctx);
        // May zero the count first if the day has changed since loading.
        long keystrokes = getKeystrokesToday(ctx);
        tvKeystrokes.setText("Total Ketukan Hari Ini: " + keystrokes + " ketukan");
        tvKeystrokes.setTextColor(android.graphics.Color.WHITE);
        tvKeystrokes.setTextSize(13);
        tvKeystrokes.setPadding(0, 0, 0, (int)(4 * ctx.getResources().getDisplayMetrics().density + 0.5f));
        container.addView(tvKeystrokes);
        
        TextView tvRecord = new TextView(ctx);
        int record = getHighestWpm(ctx);
        tvRecord.setText("Rekor Kecepatan Tertinggi: " + record + " WPM");
        tvRecord.setTextColor(android.graphics.Color.parseColor("#7DDC97"));
        tvRecord.setTextSize(13);
        container.addView(tvRecord);
        
        return container;
    }
}
