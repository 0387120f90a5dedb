/*
 * Watches the external image and video collections with two ContentObservers. While the feature
 * preference is on, a change queues a background task through PerformanceOptimizer. That task
 * reads the newest row and imports it into ClipMediaManager when it was added within the last
 * twenty seconds and its relative path or display name looks like a screenshot or screen
 * recording. start and stop are synchronized on the class and share the two observer fields, and
 * lastImportedId, guarded by the same lock, stops the same row being imported on consecutive
 * changes.
 */
package com.example.materialkeyboard;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * Watches MediaStore for new screenshots and screen recordings and adds each one to the clipboard
 * (ClipMediaManager) while zboard_feature_prefs/screenshot_to_clip is on. Needs the media read
 * permission, asked for by CustomMediaPickerActivity (request 7407).
 */
public class ScreenshotObserver {

    /**
     * This file and key are read by enabled; when the key is missing the feature counts as on.
     */
    private static final String PREF_NAME = "zboard_feature_prefs";
    private static final String KEY_ENABLED = "screenshot_to_clip";
    /** Only items added this recently count as new, so a rescan of old media is ignored. */
    private static final long NEW_WINDOW_SEC = 20L;

    /**
     * A non-null imageObserver is what start checks to decide the observers are already
     * registered; both fields are always set and cleared together.
     */
    private static ContentObserver imageObserver = null;
    private static ContentObserver videoObserver = null;
    /**
     * Id of the last row handed to ClipMediaManager, -1 before any import; one value is shared by
     * the image and video collections.
     */
    private static long lastImportedId = -1L;

    public static synchronized void start(Context ctx) {
        // A second start while registered returns here, so observers are not registered twice.
        if (ctx == null || imageObserver != null) return;
        // The observers live until stop, so they keep the application context rather than whatever
        // context was passed in.
        final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // onChange is delivered on the main thread; MediaObserver moves the query off it.
        Handler h = new Handler(Looper.getMainLooper());
        imageObserver = new MediaObserver(h, app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
        videoObserver = new MediaObserver(h, app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
        try {
            // notifyForDescendants is true, so changes to single item URIs under the collection
            // also reach the observer.
            app.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, imageObserver);
            app.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, videoObserver);
        } catch (Throwable t) {
            // Both fields are reset after a failure, so a later start tries again instead of
            // returning early.
            imageObserver = null;
            videoObserver = null;
        }
    }

    public static synchronized void stop(Context ctx) {
        // A null context returns before unregistering, leaving the fields as they were.
        if (ctx == null) return;
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        try {
            if (imageObserver != null) app.getContentResolver().unregisterContentObserver(imageObserver);
            if (videoObserver != null) app.getContentResolver().unregisterContentObserver(videoObserver);
        } catch (Throwable ignored) {}
        // Cleared even when unregistering threw, so the next start registers fresh observers.
        imageObserver = null;
        videoObserver = null;
    }

    /** Adds a shared or picked image (or GIF) to the clipboard. */
    public static void importImageUri(Activity host, Uri uri) {
        if (host == null || uri == null) return;
        // "share" is the source tag, next to "screenshot" and "screen_record" used by checkNewest.
        ClipMediaManager.importImageOrGifFromUri(host, uri, "share");
    }

    private static boolean enabled(Context ctx) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true);
    }

    private static final class MediaObserver extends ContentObserver {
        private final Context app;
        private final Uri collection;
        /**
         * Chooses which name patterns and which ClipMediaManager import checkNewest uses.
         */
        private final boolean video;

        MediaObserver(Handler h, Context app, Uri collection, boolean video) {
            super(h);
            this.app = app;
            this.collection = collection;
            this.video = video;
        }

        @Override
        public void onChange(boolean selfChange) {
            // The preference is read on every change, so switching it off takes effect without
            // calling stop.
            if (!enabled(app)) return;
            PerformanceOptimizer.executeBg(new Runnable() {
                @Override public void run() { checkNewest(app, collection, video); }
            });
        }
    }

    /** Imports the newest item of the collection when it is a fresh screenshot or screen recording. */
    private static void checkNewest(Context app, Uri collection, boolean video) {
        String[] proj = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DATE_ADDED};
        Cursor c = null;
        try {
            // Sorted by DATE_ADDED descending, so the first row is the most recently added item.
            c = app.getContentResolver().query(collection, proj, null, null,
                    MediaStore.MediaColumns.DATE_ADDED + " DESC");
            if (c == null || !c.moveToFirst()) return;
            // Column indexes follow proj: 0 id, 1 display name, 2 relative path, 3 date added.
            long id = c.getLong(0);
            String name = c.getString(1) == null ? "" : c.getString(1);
            String path = c.getString(2) == null ? "" : c.getString(2);
            long added = c.getLong(3);
            // DATE_ADDED is in seconds, hence the division; an item added at 1000 s, checked at
            // 1025 s, is 25 s old, which is more than 20, so it is skipped.
            if (System.currentTimeMillis() / 1000L - added > NEW_WINDOW_SEC) return;
            // Lowercased with the root locale for case-insensitive matching; path
            // "DCIM/Screenshots" and name "A.png" give "dcim/screenshots/a.png", which contains
            // "screenshot".
            String where = (path + "/" + name).toLowerCase(Locale.ROOT);
            // The video flag picks the pattern set, so a video whose name only matches the
            // screenshot patterns is not imported.
            boolean match = video
                    ? where.contains("screenrecord") || where.contains("screen_record") || where.contains("screen record")
                    || where.contains("rekam layar")
                    : where.contains("screenshot") || where.contains("tangkapan layar");
            if (!match) return;
            // Check and set happen under the class lock, so of two tasks racing on the same newest
            // row only one imports it.
            synchronized (ScreenshotObserver.class) {
                if (id == lastImportedId) return;
                lastImportedId = id;
            }
            Uri item = ContentUris.withAppendedId(collection, id);
            if (video) ClipMediaManager.importVideoFromUri(app, item, "screen_record");
            else ClipMediaManager.importImageOrGifFromUri(app, item, "screenshot");
        } catch (Throwable ignored) {
        } finally {
            // Runs on every path, including the early returns and any swallowed exception.
            if (c != null) c.close();
        }
    }
}
