/*
 * Checks that a new image in the media store is copied into the clip media list, and that nothing
 * more is copied once the screenshot setting is off. A fake media provider answers every query
 * with one row. The test registers the PNG bytes for that row's content URI, starts the observer
 * and fires change notifications. It settles pending work before each count of clip media.
 */
package com.example.materialkeyboard;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotObserverTest {

    /** The device's media store holding one PNG, named as the screenshot tool names it. */
    public static class Media extends ContentProvider {
        /**
         * Written by the test before the provider is set up. Its bytes are what the content
         * resolver hands out for the row's URI.
         */
        static File png;
        /**
         * Static and changed partway through the test, so later queries report a different file
         * name without rebuilding the provider.
         */
        static String name = "Screenshot_20261216.png";
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // The row's four values fill the caller's projection in order, so the observer's query
            // must ask for exactly four columns. Any other count makes addRow throw.
            MatrixCursor c = new MatrixCursor(p);
            // The values are id 7, the current name, a screenshots folder path and the current
            // time in whole seconds.
            c.addRow(new Object[]{7L, name, "Pictures/Screenshots/", System.currentTimeMillis() / 1000L});
            return c;
        }
        @Override public String getType(Uri u) { return "image/png"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void newScreenshotLandsInTheClipboard() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Media.png = new File(ctx.getCacheDir(), "shot.png");
        try (FileOutputStream o = new FileOutputStream(Media.png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // Registered under the media store's authority so the observer's queries reach this
        // provider.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        final byte[] bytes = java.nio.file.Files.readAllBytes(Media.png.toPath());
        // The stream is bound to the URI with id 7, which matches the id in the provider's row, so
        // opening that row yields the PNG.
        org.robolectric.Shadows.shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(
                android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7),
                () -> new java.io.ByteArrayInputStream(bytes));
        ScreenshotObserver.start(ctx);
        ctx.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        ToolsTestIme.settle();
        // Exactly one entry, tagged as a screenshot, after the first notification.
        assertEquals(1, ClipMediaManager.getAllMedia(ctx).size());
        assertEquals("screenshot", ClipMediaManager.getAllMedia(ctx).get(0).sourceTag);

        // With the setting off, nothing more is taken.
        ctx.getSharedPreferences("zboard_feature_prefs", 0).edit().putBoolean("screenshot_to_clip", false).commit();
        // A different name, so the second notification describes a file not yet taken. The count
        // staying at one then rests on the setting.
        Media.name = "Screenshot_2.png";
        ctx.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        ToolsTestIme.settle();
        assertEquals(1, ClipMediaManager.getAllMedia(ctx).size());
        ScreenshotObserver.stop(ctx);
    }
}
