package com.example.materialkeyboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ClipboardUpgradeHelper {

    /**
     * Application context kept by init. getMetaMap, saveMetaMap, the toasts and the thumbnail
     * cache all fall back to it when given null, so before the first init they read an empty map,
     * write nothing and skip disk caching.
     */
    private static Context appContext = null;
    // Cache durasi video supaya MediaMetadataRetriever tidak dipanggil berkali-kali
    private static final java.util.concurrent.ConcurrentHashMap<String, String> DURATION_CACHE = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * The last URI this class placed on the system clipboard and when, read by isInternalClipUri
     * to treat that URI as internal for 10 seconds. Both are volatile because the paste path
     * writes them and the capture path may read them on another thread.
     */
    private static volatile String lastInternalClipUri = "";
    private static volatile long lastInternalClipAt = 0L;

    /**
     * Keeps the application context, never the passed one, so a service or activity context is not
     * held. Every call with a non-null context also calls ScreenshotObserver.start again, and many
     * methods here call init on each use.
     */
    public static void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
            ScreenshotObserver.start(appContext);
        }
    }

    /**
     * Returns null until init has received a non-null context.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Calls a public no-argument getText by reflection. Any failure, including a missing method or
     * a non-String result, returns null, so an entry counts as text only when its class has such a
     * getter returning a String.
     */
    public static String getEntryText(Object item) {
        if (item == null) return null;
        try {
            java.lang.reflect.Method m = item.getClass().getMethod("getText");
            return (String) m.invoke(item);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same reflective pattern as getEntryText, using getPath; image and video entries are those
     * whose getPath returns a non-null String.
     */
    public static String getEntryPath(Object item) {
        if (item == null) return null;
        try {
            java.lang.reflect.Method m = item.getClass().getMethod("getPath");
            return (String) m.invoke(item);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the metadata and selection key for an entry. Examples: "hello" gives "txt:hello",
     * "/data/a.png" gives "img:/data/a.png", and an object whose getText returns "1234" gives
     * "txt:1234". A null item gives the literal "null", and an object with neither getter falls
     * back to "obj:" plus its toString.
     */
    public static String getEntryKey(Object item) {
        if (item == null) return "null";
        if (item instanceof String) {
            String str = (String) item;
            // Strings that already carry a prefix come back unchanged, so a key can be passed back
            // in place of an entry; deleteSelectedBatch depends on this when it hands keys to
            // removePinAndMeta.
            if (str.startsWith("img:") || str.startsWith("txt:") || str.startsWith("obj:")) return str;
            // Hanya string yang mengandung slash/backslash diperlakukan sebagai path (prefix img:)
            boolean looksLikePath = str.indexOf('/') >= 0 || str.indexOf('\\') >= 0;
            return looksLikePath ? "img:" + str : "txt:" + str;
        }
        // Text is tested before path, so an object that has both getters is keyed as text.
        String text = getEntryText(item);
        if (text != null) return "txt:" + text;
        String path = getEntryPath(item);
        if (path != null) return "img:" + path;
        return "obj:" + item.toString();
    }

    /**
     * The whole map lives as one JSON string under KEY_META, for example
     * {"txt:1234":{"pinned":false,"ts":1700000000000,"otp":true}}, where ts is in epoch
     * milliseconds.
     */
    private static final String PREF_NAME = "zboard_clipboard_meta";
    private static final String KEY_META = "meta_map";

    /**
     * Deletes the entry's record and writes the map back only when a record existed. Every error,
     * including a missing context, is swallowed.
     */
    public static synchronized void removePinAndMeta(Context context, Object item) {
        if (item == null) return;
        try {
            org.json.JSONObject meta = getMetaMap(context);
            String key = getEntryKey(item);
            if (meta.has(key)) {
                meta.remove(key);
                saveMetaMap(context, meta);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Parses the stored string again on each call and returns a new object, so a caller must pass
     * it to saveMetaMap for a change to last. A missing value parses as "{}", and unparseable JSON
     * also yields an empty map, which makes every entry read as unpinned and not OTP.
     */
    private static synchronized org.json.JSONObject getMetaMap(Context context) {
        if (context == null) context = appContext;
        // Neither a passed context nor appContext: an empty map is returned and nothing is read.
        if (context == null) return new org.json.JSONObject();
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String jsonStr = prefs.getString(KEY_META, "{}");
        try {
            return new org.json.JSONObject(jsonStr);
        } catch (Exception e) {
            return new org.json.JSONObject();
        }
    }

    /**
     * Replaces the whole stored map. The read-modify-write methods here (removePinAndMeta,
     * togglePin, registerEntry) are static synchronized and share the class lock with this method
     * and getMetaMap, so two writers cannot overwrite each other's change in between.
     */
    private static synchronized void saveMetaMap(Context context, org.json.JSONObject meta) {
        if (context == null) context = appContext;
        if (context == null) return;
        if (meta == null) return;
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // apply() menulis ke disk secara asinkron
        prefs.edit().putString(KEY_META, meta.toString()).apply();
    }

    /**
     * Kotlin-callable click handler for a row's pin button; the item is captured when the listener
     * is created.
     */
    public static kotlin.jvm.functions.Function0<kotlin.Unit> createPinClickListener(final Object item) {
        return new PinClickListener(item);
    }

    /**
     * A Kotlin Function0 so Kotlin UI code can take it as a plain lambda. invoke flips the pin,
     * calls notifyStore so the store's change callback runs, and shows a short toast naming the
     * new state when appContext is set.
     */
    public static class PinClickListener implements kotlin.jvm.functions.Function0<kotlin.Unit> {
        private final Object entry;

        public PinClickListener(Object entry) {
            this.entry = entry;
        }

        @Override
        public kotlin.Unit invoke() {
            // A null context makes togglePin read and write through appContext.
            boolean isPinned = togglePin(null, entry);
            notifyStore();
            Context ctx = appContext;
            if (ctx != null) {
                try {
                    android.widget.Toast.makeText(ctx, isPinned ? "📌 Item disematkan (Pinned)!" : "Item dilepas (Unpinned)", android.widget.Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {}
            }
            return kotlin.Unit.INSTANCE;
        }
    }

    /**
     * Trims surrounding whitespace, then requires the whole string to be 4 to 8 digits. Examples:
     * " 123456 " is an OTP, "123" and "12 34" are not, and "123456789" fails for having nine
     * digits.
     */
    public static boolean isOtpText(String text) {
        if (text == null) return false;
        String clean = text.trim();
        // Kode OTP: 4 sampai 8 digit
        return clean.matches("^\\d{4,8}$");
    }

    /**
     * The text pattern is checked first. For entries with no getText, or whose text fails the
     * pattern, the result falls back to the otp flag stored in the entry's record, which defaults
     * to false.
     */
    public static boolean isOtp(Context context, Object item) {
        if (item == null) return false;
        String text = getEntryText(item);
        if (text != null && isOtpText(text)) return true;
        try {
            org.json.JSONObject meta = getMetaMap(context);
            String key = getEntryKey(item);
            org.json.JSONObject itemMeta = meta.optJSONObject(key);
            if (itemMeta != null) {
                return itemMeta.optBoolean("otp", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * An entry with no record, or a map that could not be read, counts as not pinned.
     */
    public static boolean isPinned(Context context, Object item) {
        if (item == null) return false;
        try {
            org.json.JSONObject meta = getMetaMap(context);
            org.json.JSONObject itemMeta = meta.optJSONObject(getEntryKey(item));
            if (itemMeta != null) {
                return itemMeta.optBoolean("pinned", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Looks up the key "txt:" plus the raw text, the same key getEntryKey gives an object whose
     * getText returns that text. It always reads through appContext.
     */
    public static boolean isPinnedText(String text) {
        if (text == null) return false;
        try {
            org.json.JSONObject itemMeta = getMetaMap(null).optJSONObject("txt:" + text);
            if (itemMeta != null) {
                return itemMeta.optBoolean("pinned", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same as isPinned, reading the map through appContext.
     */
    public static boolean isPinnedDirect(Object item) {
        return isPinned(null, item);
    }

    /**
     * Reads the store's declared items field by reflection and removes every unpinned entry. The
     * store itself is passed as the instance, so its own deleteFileIfImage also runs for each
     * removed entry.
     */
    public static void onClearStore(Object store) {
        if (store == null) return;
        try {
            java.lang.reflect.Field itemsField = store.getClass().getDeclaredField("items");
            itemsField.setAccessible(true);
            List items = (List) itemsField.get(store);
            if (items != null) {
                clearUnpinned(null, items, store);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing record or a failed read returns the current time. An entry with no record
     * therefore always looks zero seconds old and can never count as an expired OTP.
     */
    public static long getTimestamp(Context context, Object item) {
        if (item == null) return System.currentTimeMillis();
        try {
            org.json.JSONObject meta = getMetaMap(context);
            org.json.JSONObject itemMeta = meta.optJSONObject(getEntryKey(item));
            if (itemMeta != null) {
                return itemMeta.optLong("ts", System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return System.currentTimeMillis();
    }

    /**
     * Flips the pinned flag and returns the new value, or false on any error. When no record
     * exists, one is created with ts set to now and the OTP flag, so a first toggle gives pinned
     * true. The record is saved under the entry's key even when the entry was never registered.
     */
    public static synchronized boolean togglePin(Context context, Object item) {
        if (item == null) return false;
        try {
            org.json.JSONObject meta = getMetaMap(context);
            String key = getEntryKey(item);
            org.json.JSONObject itemMeta = meta.optJSONObject(key);
            if (itemMeta == null) {
                itemMeta = new org.json.JSONObject();
                itemMeta.put("ts", System.currentTimeMillis());
                itemMeta.put("otp", isOtp(context, item));
            }
            // A record without a pinned field reads as false, so the toggle sets it to true.
            boolean newPinned = !itemMeta.optBoolean("pinned", false);
            itemMeta.put("pinned", newPinned);
            meta.put(key, itemMeta);
            saveMetaMap(context, meta);
            return newPinned;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds a record only the first time a key is seen: unpinned, ts set to now, and otp from the
     * text pattern. An existing record is left untouched, so ts stays the first-seen time and an
     * earlier pin survives when the same text is copied again.
     */
    public static synchronized void registerEntry(Context context, Object item) {
        if (item == null) return;
        // Inisialisasi appContext dari context jika tersedia
        if (context != null) init(context);
        try {
            org.json.JSONObject meta = getMetaMap(context);
            String key = getEntryKey(item);
            // The save is skipped when the key already has a record, so registering the same entry
            // again writes nothing.
            if (meta.optJSONObject(key) == null) {
                org.json.JSONObject itemMeta = new org.json.JSONObject();
                itemMeta.put("pinned", false);
                itemMeta.put("ts", System.currentTimeMillis());
                String txt = getEntryText(item);
                itemMeta.put("otp", (txt != null && isOtpText(txt)));
                meta.put(key, itemMeta);
                saveMetaMap(context, meta);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A pinned entry never expires. Otherwise an OTP entry expires once it is older than 15 * 60 *
     * 1000 = 900,000 ms. Example: ts 16 minutes ago gives an age of 960,000 ms, which is over the
     * limit, so the entry is expired.
     */
    public static boolean isExpiredOtp(Context context, Object item) {
        if (item == null) return false;
        if (isPinned(context, item)) return false;
        if (!isOtp(context, item)) return false;
        long ts = getTimestamp(context, item);
        return (System.currentTimeMillis() - ts) > (15 * 60 * 1000L);
    }

    /**
     * Removes every unpinned entry from the list in place and cleans up its cached media. The
     * metadata records of removed entries are left in the map.
     */
    public static void clearUnpinned(Context context, List items, Object instance) {
        if (items == null) return;
        if (context != null) init(context);
        // Walking from the end means remove(i) only shifts entries that have already been visited,
        // so none is skipped.
        for (int i = items.size() - 1; i >= 0; i--) {
            Object item = items.get(i);
            if (!isPinned(context, item)) {
                items.remove(i);
                deleteFileIfImage(instance, item);
            }
        }
    }

    /**
     * Default cap used by trimItems when no positive limit is given.
     */
    public static final int MAX_ITEMS = 2500;

    /**
     * Shrinks the list to at most max entries by removing, one at a time, the unpinned entry with
     * the highest index. Example with max 3 and [A, B(pinned), C, D(pinned)]: C is removed and the
     * loop stops at size 3. Pinned entries are never removed, so the list can stay above max.
     */
    public static void trimItems(Context context, List items, Object instance, int max) {
        if (items == null) return;
        if (context != null) init(context);
        // A max of 0 or less means no limit was given and becomes MAX_ITEMS (2500).
        if (max <= 0) max = MAX_ITEMS;

        while (items.size() > max) {
            int removeIdx = -1;
            for (int i = items.size() - 1; i >= 0; i--) {
                if (!isPinned(context, items.get(i))) {
                    removeIdx = i;
                    break;
                }
            }
            // No unpinned entry is left, so nothing more can be removed; breaking here stops the
            // while loop from spinning forever.
            if (removeIdx == -1) {
                break;
            } else {
                Object removed = items.remove(removeIdx);
                deleteFileIfImage(instance, removed);
            }
        }
    }

    /**
     * Removes expired OTP entries in place, using the same backward walk as clearUnpinned so
     * removals don't shift unvisited indices.
     */
    public static void purgeExpiredOtp(Context context, List items, Object instance) {
        if (items == null) return;
        if (context != null) init(context);
        for (int i = items.size() - 1; i >= 0; i--) {
            Object item = items.get(i);
            if (isExpiredOtp(context, item)) {
                items.remove(i);
                deleteFileIfImage(instance, item);
            }
        }
    }

    /**
     * Cleans up after a removed entry in two steps. The cached duration and thumbnail for its path
     * are dropped even when no store instance is given. Then the store's own deleteFileIfImage is
     * called by reflection when an instance is present.
     */
    private static void deleteFileIfImage(Object instance, Object item) {
        if (item != null) {
            String path = getEntryPath(item);
            deleteMediaAndCacheFiles(path);
        }
        if (instance == null || item == null) return;
        try {
            // Only a method declared directly on the instance's class is found; its parameter is the
            // store's Entry type. If there is no match the call is silently skipped.
            java.lang.reflect.Method m = instance.getClass().getDeclaredMethod("deleteFileIfImage", Class.forName("com.example.materialkeyboard.ClipboardStore$Entry"));
            m.setAccessible(true);
            m.invoke(instance, item);
        } catch (Exception ignored) {}
    }

    /**
     * Drops only the in-memory duration and the cached thumbnail JPEG for a path; the media file
     * itself is not touched here. Without appContext only the duration cache is cleared. For a
     * non-video path no thumbnail file exists, so nothing is deleted on disk.
     */
    public static void deleteMediaAndCacheFiles(String path) {
        if (path == null || path.isEmpty()) return;
        DURATION_CACHE.remove(path);
        Context ctx = appContext;
        if (ctx == null) return;
        try {
            File thumb = getVideoThumbCacheFile(ctx, path);
            if (thumb != null && thumb.exists()) {
                //noinspection ResultOfMethodCallIgnored
                thumb.delete();
            }
        } catch (Throwable ignored) {}
    }

    // ──────────────── HELPER MEDIA DURASI & CACHE THUMBNAIL VIDEO ────────────────

    public static boolean isVideoPath(String path) {
        // Strips anything from the first '?' and lowercases with the root locale before matching
        // the extension. Example: "clip.MP4?x=1" becomes "clip.mp4", which is a video.
        if (path == null || path.isEmpty()) return false;
        String cleanPath = path;
        int queryIndex = cleanPath.indexOf('?');
        if (queryIndex >= 0) cleanPath = cleanPath.substring(0, queryIndex);
        cleanPath = cleanPath.toLowerCase(Locale.ROOT);
        return cleanPath.endsWith(".mp4")
                || cleanPath.endsWith(".webm")
                || cleanPath.endsWith(".3gp")
                || cleanPath.endsWith(".3gpp")
                || cleanPath.endsWith(".mkv")
                || cleanPath.endsWith(".mov")
                || cleanPath.endsWith(".m4v")
                || cleanPath.endsWith(".avi");
    }

    /**
     * Uses the same query stripping and lowercasing as isVideoPath. Null and any extension not
     * listed give image/png. Examples: "a.JPEG" gives image/jpeg and "b.m4v" gives video/mp4.
     */
    public static String mimeOf(String path) {
        if (path == null) return "image/png";
        String cleanPath = path;
        int queryIndex = cleanPath.indexOf('?');
        if (queryIndex >= 0) cleanPath = cleanPath.substring(0, queryIndex);
        cleanPath = cleanPath.toLowerCase(Locale.ROOT);
        if (cleanPath.endsWith(".mp4") || cleanPath.endsWith(".m4v")) return "video/mp4";
        if (cleanPath.endsWith(".webm")) return "video/webm";
        if (cleanPath.endsWith(".3gp") || cleanPath.endsWith(".3gpp")) return "video/3gpp";
        if (cleanPath.endsWith(".mkv")) return "video/x-matroska";
        if (cleanPath.endsWith(".mov")) return "video/quicktime";
        if (cleanPath.endsWith(".avi")) return "video/x-msvideo";
        if (cleanPath.endsWith(".webp")) return "image/webp";
        if (cleanPath.endsWith(".jpg") || cleanPath.endsWith(".jpeg")) return "image/jpeg";
        if (cleanPath.endsWith(".gif")) return "image/gif";
        return "image/png";
    }

    /**
     * Formats whole seconds as minutes:seconds, zero-padding the seconds and never capping the
     * minutes. Examples: 61,500 ms gives 62 s, shown as "1:02"; 3,725,000 ms gives "62:05"; zero
     * or a negative duration gives an empty string.
     */
    public static String formatDurationMs(long durationMs) {
        if (durationMs <= 0) return "";
        // Adding 500 before dividing rounds to the nearest second; 1,499 ms gives 1 and 1,500 ms
        // gives 2.
        long totalSeconds = (durationMs + 500) / 1000;
        // A positive duration under 500 ms rounds to zero, and is raised to one second so it shows
        // "0:01" rather than "0:00".
        if (totalSeconds <= 0) totalSeconds = 1;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }

    // Cache durasi ke DURATION_CACHE agar MediaMetadataRetriever tidak
    // dipanggil ulang setiap kali list di-render
    public static String getVideoDurationLabel(String path) {
        // Reads the duration from the file's metadata with MediaMetadataRetriever and caches the
        // formatted label, keyed by the exact path string.
        if (path == null || !isVideoPath(path)) return "";
        // Cek cache dulu
        String cached = DURATION_CACHE.get(path);
        if (cached != null) return cached;

        android.media.MediaMetadataRetriever retriever = null;
        String result = "";
        try {
            File target = new File(path);
            // Only existing local files are read; a path that is not a file on disk, such as a
            // content URI string, ends with an empty label.
            if (target.exists()) {
                retriever = new android.media.MediaMetadataRetriever();
                retriever.setDataSource(path);
                String durStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (durStr != null && !durStr.isEmpty()) {
                    long durMs = Long.parseLong(durStr);
                    result = formatDurationMs(durMs);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (retriever != null) {
                try { retriever.release(); } catch (Throwable ignored) {}
            }
        }
        // Empty results are cached as well, so a file whose duration could not be read is not
        // retried until deleteMediaAndCacheFiles removes its cache entry.
        DURATION_CACHE.put(path, result);
        return result;
    }

    /**
     * Videos get "Video" with the duration in parentheses when known, for example "Video (1:02)".
     * A path ending in .gif gets "GIF", and anything else gets the image label.
     */
    public static String getMediaDisplayLabel(String path) {
        if (isVideoPath(path)) {
            String dur = getVideoDurationLabel(path);
            return dur.isEmpty() ? "Video" : ("Video (" + dur + ")");
        }
        if (path != null && path.toLowerCase(Locale.ROOT).endsWith(".gif")) {
            return "GIF";
        }
        return "Gambar";
    }

    /**
     * The cache file name is "vt_" plus 16 hex characters taken from the SHA-256 of the path's
     * bytes, so the same path always maps to the same file regardless of its content. The
     * directory is created as a side effect, even when the caller only wants to delete the file.
     */
    private static File getVideoThumbCacheFile(Context context, String videoPath) {
        if (context == null || videoPath == null) return null;
        File dir = new File(context.getCacheDir(), "clip_vthumbs");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        String hash = sha256HexShort(videoPath.getBytes());
        return new File(dir, "vt_" + hash + ".jpg");
    }

    /**
     * Returns a thumbnail with a play badge, or null for a non-video path or a missing source
     * file. A cached JPEG over 128 bytes that decodes is returned first; otherwise a frame is
     * extracted, scaled, badged and written back to the cache. The duration cache is filled along
     * the way. A missing frame or any failure after the source check gives a plain fallback square
     * instead of null.
     */
    public static Bitmap decodeVideoThumbBitmap(String videoPath, int targetPx) {
        if (videoPath == null || !isVideoPath(videoPath)) return null;
        Context ctx = appContext;
        File cacheFile = getVideoThumbCacheFile(ctx, videoPath);
        Bitmap result = null;
        try {
            // Periksa apakah thumbnail sudah ada di cache disk
            if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 128) {
                Bitmap cached = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                if (cached != null) return cached;
            }
        } catch (Throwable ignored) {}

        android.media.MediaMetadataRetriever retriever = null;
        try {
            File srcFile = new File(videoPath);
            if (!srcFile.exists()) return null;

            retriever = new android.media.MediaMetadataRetriever();
            retriever.setDataSource(videoPath);

            // Suntikkan durasi ke cache
            long durationMs = 0;
            String durStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durStr != null && !durStr.isEmpty()) {
                durationMs = Long.parseLong(durStr);
                DURATION_CACHE.put(videoPath, formatDurationMs(durationMs));
            }

            // Ambil frame di 40% durasi, paling lambat detik pertama
            long targetTime = Math.min(1000000, Math.max(0, durationMs * 400));
            // OPTION_CLOSEST_SYNC takes the sync frame nearest to the time, so the frame can sit
            // slightly before or after it.
            Bitmap raw = retriever.getFrameAtTime(targetTime, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (raw == null) {
                // A negative time lets the retriever choose any frame it considers representative.
                raw = retriever.getFrameAtTime(-1);
            }

            // The requested size is clamped to 144..360 px. Examples: 200 stays 200, 1000 becomes
            // 360 and 50 becomes 144.
            int safeThumb = Math.max(144, Math.min(360, targetPx));
            if (raw != null) {
                // Scale down agar space memori hemat
                int w = raw.getWidth(), h = raw.getHeight();
                // The scale fits both sides inside a safeThumb square and keeps the aspect ratio;
                // small frames are scaled up as well. Example: 800x400 with 200 gives scale 0.25
                // and 200x100. A 4000x100 frame gives 200x5, and the height is then raised to the
                // 48 px floor.
                float scale = Math.min(safeThumb / (float) Math.max(1, w),
                        safeThumb / (float) Math.max(1, h));
                int outW = Math.max(48, Math.round(w * scale));
                int outH = Math.max(48, Math.round(h * scale));

                Bitmap scaled = Bitmap.createScaledBitmap(raw, outW, outH, true);
                // createScaledBitmap can return the same object when the size is unchanged, so the
                // source is recycled only when a new bitmap was made.
                if (scaled != raw) raw.recycle();

                // Gambar lingkaran tombol Play semi-transparan
                result = overlayPlayBadge(scaled);
                // overlayPlayBadge returns a copy, or its input when copying fails, so the scaled
                // bitmap is recycled only when a separate result exists.
                if (scaled != result) scaled.recycle();
            } else {
                result = createFallbackVideoThumb(safeThumb);
            }

            // Simpan ke disk; kegagalan menulis cache diabaikan
            if (result != null && cacheFile != null) {
                // Saved as JPEG at quality 86. A failed write leaves no usable cache file, so the
                // next call builds the thumbnail again.
                try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                    result.compress(Bitmap.CompressFormat.JPEG, 86, fos);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {
            if (result == null) {
                // A result already built before the failure is kept; otherwise the fallback square
                // is clamped to 144..320 px.
                int fallbackPx = Math.max(144, Math.min(320, targetPx));
                result = createFallbackVideoThumb(fallbackPx);
            }
        } finally {
            if (retriever != null) {
                try { retriever.release(); } catch (Throwable ignored) {}
            }
        }
        return result;
    }

    /**
     * Draws on a mutable ARGB_8888 copy and leaves src unchanged; when the copy fails, src is
     * returned without a badge. Callers compare the result with their input to decide what to
     * recycle.
     */
    private static Bitmap overlayPlayBadge(Bitmap src) {
        if (src == null) return null;
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        if (out == null) return src;
        Canvas canvas = new Canvas(out);
        int w = out.getWidth(), h = out.getHeight();

        float cx = w * 0.5f, cy = h * 0.5f;
        // The radius is 24% of the shorter side with a 14 px floor. Example: a 200x100 bitmap
        // gives 24 px, and a 40x40 bitmap gives 14 px.
        float radius = Math.max(14f, Math.min(w, h) * 0.24f);

        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(Color.argb(175, 16, 20, 28));
        canvas.drawCircle(cx, cy, radius, bg);

        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(Math.max(1.5f, radius * 0.12f));
        stroke.setColor(Color.argb(215, 255, 255, 255));
        canvas.drawCircle(cx, cy, radius, stroke);

        Paint tri = new Paint(Paint.ANTI_ALIAS_FLAG);
        tri.setColor(Color.WHITE);
        Path p = new Path();
        // The triangle is sized from 0.45 of the radius and its tip lies further right of centre
        // than its back edge lies left. Example with radius 24: size 10.8 gives points at
        // (cx-5.94, cy-9.18), (cx+10.26, cy) and (cx-5.94, cy+9.18).
        float size = radius * 0.45f;
        float x1 = cx - size * 0.55f, y1 = cy - size * 0.85f;
        float x2 = cx + size * 0.95f, y2 = cy;
        float x3 = cx - size * 0.55f, y3 = cy + size * 0.85f;
        p.moveTo(x1, y1); p.lineTo(x2, y2); p.lineTo(x3, y3); p.close();
        canvas.drawPath(p, tri);
        return out;
    }

    /**
     * Builds a solid dark square of px by px with the play badge; used when no frame could be
     * extracted.
     */
    private static Bitmap createFallbackVideoThumb(int px) {
        Bitmap b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(30, 36, 52));
        return overlayPlayBadge(b);
    }

    /**
     * Keeps the first 8 of the 32 digest bytes as 16 lowercase hex characters. If hashing fails,
     * the current nanoTime in hex is returned instead, so the name is not stable across calls.
     */
    private static String sha256HexShort(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(bytes);
            StringBuilder sb = new StringBuilder();
            int take = Math.min(8, d.length);
            for (int i = 0; i < take; i++) {
                // Masking with 0xFF keeps a negative byte from sign-extending, and a single digit
                // gets a leading zero; 0x0A becomes "0a" and -1 becomes "ff".
                String h = Integer.toHexString(d[i] & 0xFF);
                if (h.length() == 1) sb.append('0');
                sb.append(h);
            }
            return sb.toString();
        } catch (Throwable ignored) {
            return Long.toHexString(System.nanoTime());
        }
    }

    /**
     * Streams the file in 16 KiB chunks and returns the same 16-hex-character digest prefix as
     * sha256HexShort. Equal content therefore gives equal names, and addMediaFileToStore uses this
     * to reuse one stored copy.
     */
    private static String sha256FileShort(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = fis.read(buf)) != -1) md.update(buf, 0, n);
            byte[] d = md.digest();
            StringBuilder sb = new StringBuilder();
            int take = Math.min(8, d.length);
            for (int i = 0; i < take; i++) {
                String h = Integer.toHexString(d[i] & 0xFF);
                if (h.length() == 1) sb.append('0');
                sb.append(h);
            }
            return sb.toString();
        } catch (Throwable ignored) {
            // On any read or hashing failure the current time in hex is returned, so that file
            // gets a time-based name and is not matched against earlier copies.
            return Long.toHexString(System.currentTimeMillis());
        }
    }

    // ──────────────── VIDEO INTERNAL CLIPBOARD OPERATIONS ────────────────

    private static final long MAX_VIDEO_CAPTURE_BYTES = 48L * 1024 * 1024;

    /**
     * Called just before this class puts a URI on the system clipboard, so the capture path can
     * recognise the clip when it comes back.
     */
    public static void markInternalClipUri(Uri uri) {
        if (uri == null) return;
        lastInternalClipUri = uri.toString();
        lastInternalClipAt = System.currentTimeMillis();
    }

    /**
     * True when the URI uses this app's ".clipfiles" authority, the same authority
     * handleMediaPaste uses for FileProvider, or when it equals the last marked URI and was marked
     * under 10,000 ms ago. A null context skips the authority test.
     */
    public static boolean isInternalClipUri(Context context, Uri uri) {
        if (uri == null) return false;
        String auth = uri.getAuthority();
        if (context != null && auth != null && auth.equals(context.getPackageName() + ".clipfiles")) {
            return true;
        }
        String uriStr = uri.toString();
        return uriStr.equals(lastInternalClipUri) && (System.currentTimeMillis() - lastInternalClipAt) < 10_000L;
    }

    /**
     * Copies a media file into files/clip_images under a name built from its content hash and adds
     * that path to the store. Sources that are missing or under 64 bytes are rejected. Returns the
     * result of insertImagePathIntoStore, or false on any failure.
     */
    public static boolean addMediaFileToStore(Context ctx, File src, String ext, boolean moveFile) {
        if (ctx == null || src == null || !src.exists() || src.length() < 64) return false;
        init(ctx);
        try {
            // Extension normalisation: " .MP4 " becomes "mp4", and null or blank becomes "bin".
            // The stored name then becomes "clip_" plus 16 hex characters and this extension.
            String safeExt = (ext == null || ext.trim().isEmpty()) ? "bin" : ext.trim().toLowerCase(Locale.ROOT);
            if (safeExt.startsWith(".")) safeExt = safeExt.substring(1);
            String hash = sha256FileShort(src);
            File outDir = new File(ctx.getFilesDir(), "clip_images");
            if (!outDir.exists()) outDir.mkdirs();
            File dst = new File(outDir, "clip_" + hash + "." + safeExt);
            // The copy is skipped when a file with that name and the same length already exists,
            // so re-capturing identical content reuses the stored file.
            if (!dst.exists() || dst.length() != src.length()) {
                try (FileInputStream fis = new FileInputStream(src);
                     FileOutputStream fos = new FileOutputStream(dst)) {
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    while ((n = fis.read(buf)) != -1) fos.write(buf, 0, n);
                }
            }
            // With moveFile, the source is deleted once the copy succeeded or was skipped. A
            // failed copy jumps to the catch block first, so the source is kept in that case.
            if (moveFile) try { //noinspection ResultOfMethodCallIgnored
                src.delete(); } catch (Throwable ignored) {}

            // For video, a 200 px thumbnail is built now, which also fills the duration cache
            // before the list shows the new entry.
            if (isVideoPath(dst.getAbsolutePath())) {
                // Siapkan thumbnail video di cache
                decodeVideoThumbBitmap(dst.getAbsolutePath(), 200);
            }

            return insertImagePathIntoStore(ctx, dst.getAbsolutePath());
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Gets the store through its Kotlin Companion.get(Context) and builds an Entry.Image for the
     * path, all by reflection. Under the store's monitor it drops entries with the same path, puts
     * the new one at index 0, registers metadata and calls trimAndPersist. Returns true only when
     * every step ran, then asks the store to notify on the main thread.
     */
    public static boolean insertImagePathIntoStore(Context ctx, String absolutePath) {
        if (ctx == null || absolutePath == null || absolutePath.isEmpty()) return false;
        init(ctx);
        try {
            Class<?> storeClass = Class.forName("com.example.materialkeyboard.ClipboardStore");
            java.lang.reflect.Field companionField = storeClass.getField("Companion");
            Object companion = companionField.get(null);
            java.lang.reflect.Method getMethod = companion.getClass().getMethod("get", Context.class);
            Object store = getMethod.invoke(companion, ctx.getApplicationContext());
            if (store == null) return false;

            Class<?> imageClass = Class.forName("com.example.materialkeyboard.ClipboardStore$Entry$Image");
            java.lang.reflect.Constructor<?> cons = imageClass.getConstructor(String.class);
            Object imageItem = cons.newInstance(absolutePath);

            // Locking on the store object is shared with deleteSelectedBatch, which takes the same
            // monitor while it edits items.
            synchronized (store) {
                java.lang.reflect.Field itemsField = storeClass.getDeclaredField("items");
                itemsField.setAccessible(true);
                List items = (List) itemsField.get(store);
                if (items != null) {
                    // Removing entries with the same path first means copying the same media again
                    // moves it to the top instead of listing it twice.
                    for (int i = items.size() - 1; i >= 0; i--) {
                        Object existing = items.get(i);
                        String p = getEntryPath(existing);
                        if (absolutePath.equals(p)) items.remove(i);
                    }
                    items.add(0, imageItem);
                }
                registerEntry(ctx, imageItem);
                // trimAndPersist runs even when the items field was null, and after registerEntry
                // has already written metadata for the new entry.
                java.lang.reflect.Method trimPersist = storeClass.getDeclaredMethod("trimAndPersist");
                trimPersist.setAccessible(true);
                trimPersist.invoke(store);
            }
            notifyStoreOnMainThread();
            return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Copies a video from a content URI into cache/clip_tmp and then moves it into the store. The
     * extension comes from the resolver's MIME type, defaulting to mp4. Returns false for an
     * unreadable stream, a file over the size cap, or a file under 256 bytes.
     */
    public static boolean addVideoUriToClipboard(Context context, Uri uri) {
        if (context == null || uri == null) return false;
        init(context);
        File tmp = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            String mime = resolver.getType(uri);
            String ext = "mp4";
            // Matching is by substring: "video/x-matroska" gives mkv, "video/3gpp" gives 3gp,
            // "video/quicktime" gives mov, and an unknown type keeps mp4.
            if (mime != null) {
                mime = mime.toLowerCase(Locale.ROOT);
                if (mime.contains("webm")) ext = "webm";
                else if (mime.contains("3gpp")) ext = "3gp";
                else if (mime.contains("matroska")) ext = "mkv";
                else if (mime.contains("quicktime")) ext = "mov";
            }

            File tmpDir = new File(context.getCacheDir(), "clip_tmp");
            if (!tmpDir.exists()) tmpDir.mkdirs();
            // The temp name uses the current time in milliseconds plus the chosen extension.
            tmp = new File(tmpDir, "vid_" + System.currentTimeMillis() + "." + ext);

            try (InputStream fis = resolver.openInputStream(uri);
                 FileOutputStream fos = new FileOutputStream(tmp)) {
                if (fis == null) return false;
                byte[] buf = new byte[16 * 1024];
                long copied = 0L;
                int n;
                while ((n = fis.read(buf)) != -1) {
                    copied += n;
                    // A video past MAX_VIDEO_CAPTURE_BYTES (48 MiB = 50,331,648 bytes) is not
                    // kept cut short: the copy fails and the partial file is deleted below.
                    if (copied > MAX_VIDEO_CAPTURE_BYTES) {
                        throw new java.io.IOException("Video exceeds capture size limit");
                    }
                    fos.write(buf, 0, n);
                }
            }

            // Copies under 256 bytes are taken as no usable video and discarded.
            if (tmp.length() < 256) {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
                return false;
            }

            // moveFile is true, so addMediaFileToStore deletes the temp file once its copy exists
            // in the store directory.
            return addMediaFileToStore(context, tmp, ext, true);
        } catch (Throwable ignored) {
            if (tmp != null && tmp.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
        }
        return false;
    }

    private static final long MAX_IMAGE_CAPTURE_BYTES = 16L * 1024 * 1024;

    /**
     * Looks only at the first clip item and only at its URI. Returns true when the URI is one this
     * class put there itself, or when a background capture was queued; a true result does not mean
     * the capture succeeded. Text clips and URIs that are neither video nor image return false.
     */
    public static boolean tryCaptureClipMediaAsync(Context context, ClipData clip) {
        if (context == null || clip == null || clip.getItemCount() == 0) return false;
        try {
            ClipData.Item clipItem = clip.getItemAt(0);
            Uri clipUri = (clipItem != null) ? clipItem.getUri() : null;
            if (clipUri == null) return false;

            // Clips this class created while pasting are reported as handled without being copied
            // again.
            if (isInternalClipUri(context, clipUri)) return true;

            ClipDescription description = clip.getDescription();
            boolean isVideo = false;
            boolean isImage = false;

            ContentResolver resolver = context.getContentResolver();
            String resolverType = null;
            try {
                resolverType = resolver.getType(clipUri);
            } catch (Throwable ignored) {
            }

            // Video is detected first, from the clip description, then the resolver's type, then
            // the URI's extension. Image is checked only when no video was found, and only from
            // the two MIME sources, never from the extension.
            if (description != null && description.hasMimeType("video/*")) isVideo = true;
            else if (resolverType != null && resolverType.toLowerCase(Locale.ROOT).startsWith("video/")) isVideo = true;
            else if (isVideoPath(clipUri.toString())) isVideo = true;

            if (!isVideo) {
                if (description != null && description.hasMimeType("image/*")) isImage = true;
                else if (resolverType != null && resolverType.toLowerCase(Locale.ROOT).startsWith("image/")) isImage = true;
            }

            if (!isVideo && !isImage) return false;

            // The background task holds only the application context and copies of the flags, not
            // the caller's context.
            final Context app = context.getApplicationContext();
            final boolean isVid = isVideo;
            final Uri uri = clipUri;
            PerformanceOptimizer.executeBg(new Runnable() {
                @Override
                public void run() {
                    File tmpFile = null;
                    try {
                        if (isVid) {
                            addVideoUriToClipboard(app, uri);
                        } else {
                            ContentResolver contentResolver = app.getContentResolver();
                            File tmpDir = new File(app.getCacheDir(), "clip_tmp");
                            if (!tmpDir.exists()) tmpDir.mkdirs();
                            // The temp file ends in .bin because the real image type is only known
                            // after the header is sniffed below.
                            tmpFile = new File(tmpDir, "img_" + System.currentTimeMillis() + ".bin");

                            try (InputStream in = contentResolver.openInputStream(uri);
                                 FileOutputStream out = new FileOutputStream(tmpFile)) {
                                if (in == null) return;
                                byte[] buf = new byte[16 * 1024];
                                long copied = 0L;
                                int read;
                                while ((read = in.read(buf)) != -1) {
                                    copied += read;
                                    // Images past MAX_IMAGE_CAPTURE_BYTES (16 MiB) fail the
                                    // copy in the same way as video.
                                    if (copied > MAX_IMAGE_CAPTURE_BYTES) throw new java.io.IOException("Image exceeds capture size limit");
                                    out.write(buf, 0, read);
                                }
                            }

                            // Copies under 16 bytes are dropped before sniffing.
                            if (tmpFile.length() < 16) {
                                //noinspection ResultOfMethodCallIgnored
                                tmpFile.delete();
                                return;
                            }
                            // The extension defaults to png when the header could not be read or
                            // the sniff result has no '|' after its first character.
                            String ext = "png";
                            try (FileInputStream fis = new FileInputStream(tmpFile)) {
                                byte[] magic = new byte[16];
                                int mn = fis.read(magic);
                                // One read can return fewer than 16 bytes. Sniffing runs when at
                                // least 6 arrived, and the text before the first '|' of the result
                                // becomes the extension.
                                if (mn >= 6) {
                                    String mt = ClipMediaManager.sniffImageExtensionAndMime(magic, contentResolver.getType(uri));
                                    int sep = mt.indexOf('|');
                                    if (sep > 0) ext = mt.substring(0, sep);
                                }
                            }
                            // moveFile is true, so the temp file is deleted once it has been
                            // copied into the store directory.
                            addMediaFileToStore(app, tmpFile, ext, true);
                        }
                    } catch (Throwable ignored) {
                        if (tmpFile != null && tmpFile.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            tmpFile.delete();
                        }
                    }
                }
            });
            // Returned once the task is queued, before any copying has happened.
            return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    // ──────────────── MEDIA PASTE INTO INPUT CONNECTION ────────────────

    public static boolean isMimeAcceptedByEditor(String[] accepted, String mime) {
        // Returns false for a null or empty accepted list and for an empty MIME type, so an editor
        // that declares nothing never receives content directly.
        if (accepted == null || accepted.length == 0) return false;
        if (mime == null || mime.isEmpty()) return false;
        String targetMime = mime.trim().toLowerCase(Locale.ROOT);
        int semiIdx = targetMime.indexOf(';');
        // Parameters after ';' are dropped on both sides, so "image/png; q=1" is compared as
        // "image/png".
        if (semiIdx > 0) targetMime = targetMime.substring(0, semiIdx).trim();
        int slash = targetMime.indexOf('/');
        // A type with no slash, or with nothing before it, such as "png" or "/png", is rejected.
        if (slash <= 0) return false;
        String baseTarget = targetMime.substring(0, slash);

        for (String pattern : accepted) {
            if (pattern == null) continue;
            String p = pattern.trim().toLowerCase(Locale.ROOT);
            int ps = p.indexOf(';');
            if (ps > 0) p = p.substring(0, ps).trim();
            if (p.isEmpty()) continue;
            if ("*/*".equals(p)) return true;
            if (targetMime.equals(p)) return true;
            String wildcard = baseTarget + "/*";
            if (wildcard.equals(p)) return true;
        }
        return false;
    }

    /**
     * Asks androidx EditorInfoCompat.getContentMimeTypes through reflection when that class is
     * present, then falls back to the platform field. An empty array results when neither yields a
     * value, which makes isMimeAcceptedByEditor return false.
     */
    private static String[] getEditorAcceptedMimes(EditorInfo info) {
        if (info == null) return new String[0];
        try {
            Class<?> editorCompatClass = Class.forName("androidx.core.view.inputmethod.EditorInfoCompat");
            java.lang.reflect.Method m = editorCompatClass.getMethod("getContentMimeTypes", EditorInfo.class);
            Object res = m.invoke(null, info);
            if (res instanceof String[]) return (String[]) res;
        } catch (Throwable ignored) {
        }

        try {
            // Catching Throwable also covers a linkage error raised by the field access itself.
            if (info.contentMimeTypes != null) return info.contentMimeTypes;
        } catch (Throwable ignored) {
        }
        return new String[0];
    }

    /**
     * Pastes a stored media file into the current editor. It builds a FileProvider URI, grants the
     * target package read access, and puts the URI on the system clipboard. When the editor
     * accepts the MIME type it tries commitContent, first through androidx and then through the
     * platform. A successful commit ends silently; otherwise a toast asks the user to paste from
     * the clipboard in the target app.
     */
    public static void handleMediaPaste(InputMethodService service, String path) {
        if (service == null || path == null || path.isEmpty()) return;
        File f = new File(path);
        InputConnection ic = service.getCurrentInputConnection();
        EditorInfo info = service.getCurrentInputEditorInfo();

        if (!f.exists() || ic == null || info == null) {
            android.widget.Toast.makeText(service, "Media tidak ditemukan atau tidak bisa ditempel", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        // The MIME type comes from the file extension alone; the file's bytes are never inspected.
        String mimeType = mimeOf(path);
        boolean isVideo = mimeType.startsWith("video/");
        String targetTitle = isVideo ? "Video" : "Gambar";
        String targetPackage = (info.packageName != null) ? info.packageName : "";
        String targetAppName = ClipMediaManager.friendlyAppName(service, targetPackage);

        Uri uri = null;
        try {
            Class<?> fpClass = Class.forName("androidx.core.content.FileProvider");
            java.lang.reflect.Method getUriMethod = fpClass.getMethod("getUriForFile", Context.class, String.class, File.class);
            // This authority is the one isInternalClipUri recognises, which keeps pasted clips
            // from being captured back into the history.
            String authority = service.getPackageName() + ".clipfiles";
            uri = (Uri) getUriMethod.invoke(null, service, authority, f);

            if (uri == null) {
                android.widget.Toast.makeText(service, "Gagal mengakses file media", android.widget.Toast.LENGTH_SHORT).show();
                return;
            }

            if (!targetPackage.isEmpty()) {
                try {
                    // Read access is granted only when the editor reports a package name; failures
                    // are ignored.
                    service.grantUriPermission(targetPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Throwable ignored) {}
            }

            try {
                // Marking before setPrimaryClip means that when this clip reaches
                // tryCaptureClipMediaAsync within 10 seconds, it is recognised as internal.
                markInternalClipUri(uri);
                ClipboardManager cm = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    String label = isVideo ? "Video" : "Gambar";
                    ClipDescription desc = new ClipDescription(label, new String[]{mimeType});
                    ClipData.Item item = new ClipData.Item(uri);
                    ClipData clip = new ClipData(desc, item);
                    cm.setPrimaryClip(clip);
                }
            } catch (Throwable ignored) {}

            // The clipboard copy above stays in place whether or not the direct commit below
            // succeeds.
            boolean acceptedForEditor = isMimeAcceptedByEditor(getEditorAcceptedMimes(info), mimeType);

            if (acceptedForEditor) {
                try {
                    // getDeclaredMethod finds resetWord only when it is declared on the service's
                    // concrete class; otherwise the step is skipped.
                    java.lang.reflect.Method resetWordMethod = service.getClass().getDeclaredMethod("resetWord");
                    resetWordMethod.setAccessible(true);
                    resetWordMethod.invoke(service);
                } catch (Throwable ignored) {}

                boolean commitOk = false;

                try {
                    Class<?> icClass = Class.forName("androidx.core.view.inputmethod.InputConnectionCompat");
                    Class<?> contentClass = Class.forName("androidx.core.view.inputmethod.InputContentInfoCompat");
                    java.lang.reflect.Constructor<?> cons = contentClass.getConstructor(Uri.class, ClipDescription.class, Uri.class);
                    Object desc = cons.newInstance(uri, new ClipDescription(isVideo ? "Video" : "Gambar", new String[]{mimeType}), null);
                    java.lang.reflect.Method m = icClass.getMethod("commitContent", InputConnection.class, EditorInfo.class, contentClass, int.class, Bundle.class);
                    // The flag gives the receiving editor temporary read permission on the URI.
                    // Only a Boolean TRUE counts as success.
                    commitOk = Boolean.TRUE.equals(m.invoke(null, ic, info, desc, android.view.inputmethod.InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null));
                } catch (Throwable ignored) {}

                // When the androidx classes are missing or return false, the platform
                // InputConnection.commitContent is tried with the same URI and description.
                if (!commitOk) {
                    try {
                        ClipDescription desc = new ClipDescription(isVideo ? "Video" : "Gambar", new String[]{mimeType});
                        commitOk = ic.commitContent(new InputContentInfo(uri, desc, null), InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null);
                    } catch (Throwable ignored) {}
                }

                if (commitOk) return;
            }

            // Reached when the editor does not accept the type or both commits failed; the media
            // is still on the system clipboard.
            android.widget.Toast.makeText(service, targetTitle + " disalin ke clipboard! Ketuk Tempel di " + targetAppName + ".", android.widget.Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {
            android.widget.Toast.makeText(service, "Gagal memproses media clipboard", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    // ──────────────── CLIPBOARD TAB & FILTER OPERATIONS ────────────────

    public static List<String> makeClipTabs(String allLabel, String txtLabel, String imgLabel, String pinnedLabel) {
        // The list order matches filterList's tabIndex: 0 all, 1 text, 2 images, 3 videos, 4
        // pinned. The video label is a fixed literal, and Arrays.asList returns a fixed-size list.
        return Arrays.asList(allLabel, txtLabel, imgLabel, "Video", pinnedLabel);
    }

    // Tab: 1 = teks, 2 = gambar, 3 = video, 4 = disematkan, lainnya = semua; OTP kedaluwarsa dilewati
    public static List filterList(Context context, int tabIndex, List baseList) {
        // Builds a new list and leaves baseList unchanged. Null entries are dropped, and unpinned
        // OTPs older than 900,000 ms are hidden on every tab. Images are path entries that are not
        // video, so "/x/a.mov" appears only on tab 3 and "/x/a.gif" only on tab 2. Any index other
        // than 1 to 4 shows everything.
        if (baseList == null) return new ArrayList();
        if (context != null) init(context);
        List res = new ArrayList();
        long now = System.currentTimeMillis();
        for (Object item : baseList) {
            if (item == null) continue;
            boolean isOtpExpired = false;
            // One "now" is taken for the whole pass, so every entry is judged against the same
            // moment.
            if (isOtp(context, item) && !isPinned(context, item)) {
                long ts = getTimestamp(context, item);
                if (now - ts > (15 * 60 * 1000L)) isOtpExpired = true;
            }
            if (isOtpExpired) continue;

            if (tabIndex == 1) {
                if (getEntryText(item) != null) res.add(item);
            } else if (tabIndex == 2) {
                String p = getEntryPath(item);
                if (p != null && !isVideoPath(p)) res.add(item);
            } else if (tabIndex == 3) {
                String vp = getEntryPath(item);
                if (vp != null && isVideoPath(vp)) res.add(item);
            } else if (tabIndex == 4) {
                if (isPinned(context, item)) res.add(item);
            } else {
                res.add(item);
            }
        }
        return res;
    }

    // State revisi seleksi: MutableIntState Compose di-resolve sekali via refleksi,
    // dengan fallback berupa counter biasa jika Compose tidak tersedia.
    private static volatile Object    sComposeRevState   = null;
    /**
     * Set before the reflective lookup, so the lookup runs once; after a failure the plain counter
     * is used for good.
     */
    private static volatile boolean   sComposeRevChecked = false;
    /**
     * Both methods come from the Compose IntState and MutableIntState interfaces. Callers check
     * them and the state for null, because a failure partway through leaves some of them unset.
     */
    private static java.lang.reflect.Method sGetIntValue;
    private static java.lang.reflect.Method sSetIntValue;
    /**
     * Counts every bump. It is also the value returned without Compose and the starting value of
     * the Compose state.
     */
    private static volatile int sSelectRevFallback = 0;

    /**
     * Creates a Compose MutableIntState through SnapshotIntStateKt.mutableIntStateOf, starting at
     * the current counter. Compose code that reads it through readSelectRev is recomposed when
     * bumpSelectRev writes a new value.
     */
    private static Object ensureComposeRevState() {
        if (!sComposeRevChecked) {
            sComposeRevChecked = true;
            try {
                Class<?> snapshotKt = Class.forName("androidx.compose.runtime.SnapshotIntStateKt");
                // Starting from sSelectRevFallback means the Compose value continues from bumps
                // made before the first lookup.
                sComposeRevState = snapshotKt.getMethod("mutableIntStateOf", int.class).invoke(null, sSelectRevFallback);
                sGetIntValue = Class.forName("androidx.compose.runtime.IntState").getMethod("getIntValue");
                sSetIntValue = Class.forName("androidx.compose.runtime.MutableIntState").getMethod("setIntValue", int.class);
            } catch (Throwable ignored) {
                sComposeRevState = null;
            }
        }
        return sComposeRevState;
    }

    /**
     * Advances the revision after any selection change. The counter is always incremented; the
     * Compose state is written only when it resolved.
     */
    private static void bumpSelectRev() {
        sSelectRevFallback++;
        // The value is captured so the retry posted to the main thread writes this bump's number,
        // not a later one.
        final int nextVal = sSelectRevFallback;
        final Object state = ensureComposeRevState();
        if (state != null && sSetIntValue != null) {
            // Jika set langsung gagal, ulangi di main thread
            try {
                sSetIntValue.invoke(state, nextVal);
            } catch (Throwable error) {
                try {
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try { sSetIntValue.invoke(state, nextVal); } catch (Throwable ignored) {}
                        }
                    });
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Prefers the Compose state so reading inside composition subscribes to changes, and falls
     * back to the counter when Compose is unavailable or the read fails.
     */
    public static int readSelectRev() {
        Object state = ensureComposeRevState();
        if (state != null && sGetIntValue != null) {
            try { return (Integer) sGetIntValue.invoke(state); } catch (Throwable ignored) {}
        }
        return sSelectRevFallback;
    }

    // ──────────────── SELECTION MODE M3 BATCH DELETE OPERATIONS ────────────────
    private static volatile boolean selectMode = false;
    /**
     * Holds entry keys from getEntryKey in insertion order. The set is synchronized for single
     * calls, and compound check-then-change steps lock it explicitly.
     */
    private static final java.util.Set<String> selectedKeys = java.util.Collections.synchronizedSet(new java.util.LinkedHashSet<>());

    /**
     * Plain read of the volatile flag.
     */
    public static boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Skips the bump when nothing would change: already on and asked to turn on, or already off
     * with an empty set. Turning off with stale keys left still clears them and bumps.
     */
    public static void setSelectMode(boolean enabled) {
        // Skip bump jika state tidak berubah
        if (selectMode == enabled && (enabled || selectedKeys.isEmpty())) return;
        selectMode = enabled;
        if (!enabled) selectedKeys.clear();
        bumpSelectRev();
    }

    /**
     * Flips the mode and always bumps; leaving the mode drops every selected key.
     */
    public static boolean toggleSelectMode() {
        selectMode = !selectMode;
        if (!selectMode) selectedKeys.clear();
        bumpSelectRev();
        return selectMode;
    }

    /**
     * Leaves selection mode and drops every key, always bumping even when nothing was selected.
     */
    public static void clearSelection() {
        selectedKeys.clear();
        selectMode = false;
        bumpSelectRev();
    }

    /**
     * Outside selection mode this is false even when keys are still stored.
     */
    public static boolean isSelected(Object item) {
        if (!selectMode || item == null) return false;
        return selectedKeys.contains(getEntryKey(item));
    }

    public static int getSelectedCount() {
        return selectedKeys.size();
    }

    /**
     * Flips one entry's key and returns whether it is now selected, entering selection mode on the
     * way. Deselecting the last entry leaves the mode on with a count of 0;
     * handleHeaderDeleteClick closes it in that state.
     */
    public static boolean toggleItemSelection(Object item) {
        if (item == null) return false;
        // Activate selection mode if not active
        if (!selectMode) selectMode = true;

        String key = getEntryKey(item);
        boolean nowSelected = false;
        // The contains check and the add or remove run under the set's lock so a concurrent toggle
        // cannot slip in between.
        synchronized (selectedKeys) {
            if (selectedKeys.contains(key)) {
                selectedKeys.remove(key);
                nowSelected = false;
            } else {
                selectedKeys.add(key);
                nowSelected = true;
            }
        }
        bumpSelectRev(); // Notify Compose of changes
        return nowSelected;
    }

    /**
     * Empty or null lists give false. Null entries are skipped, so a list holding only nulls gives
     * true.
     */
    public static boolean areAllVisibleSelected(List visibleItems) {
        if (visibleItems == null || visibleItems.isEmpty()) return false;
        for (Object item : visibleItems) {
            if (item == null) continue;
            if (!selectedKeys.contains(getEntryKey(item))) return false;
        }
        return true;
    }

    /**
     * When every visible entry is already selected, only their keys are removed and keys outside
     * the visible list stay. Otherwise every visible key is added. Selection mode is turned on in
     * both cases.
     */
    public static void toggleSelectAllVisible(List visibleItems) {
        if (visibleItems == null || visibleItems.isEmpty()) return;
        if (!selectMode) selectMode = true;

        // This check is made once, before any key changes, so one call either adds or removes but
        // never both.
        boolean alreadyAllSelected = areAllVisibleSelected(visibleItems);
        if (alreadyAllSelected) {
            for (Object item : visibleItems) {
                if (item == null) continue;
                selectedKeys.remove(getEntryKey(item));
            }
        } else {
            for (Object item : visibleItems) {
                if (item == null) continue;
                selectedKeys.add(getEntryKey(item));
            }
        }
        bumpSelectRev();
    }

    /**
     * Deletes every entry whose key is selected and returns how many were removed. With a store,
     * entries leave its items under its lock, each loses its metadata and cached media, and
     * persist runs. Without a store but with a list, only the list and the metadata change.
     * Selection is then cleared, the mode ends, and the UI is notified in either case.
     */
    public static int deleteSelectedBatch(Context context, Object store, List baseList) {
        Context ctx = (context != null) ? context : appContext;
        if (ctx != null) init(ctx);

        // Snapshot key terpilih sebelum menghapus apa pun
        final java.util.Set<String> keysToDelete;
        synchronized (selectedKeys) {
            // Nothing selected returns 0 before any state changes, leaving selection mode as it
            // was.
            if (selectedKeys.isEmpty()) return 0;
            keysToDelete = new java.util.LinkedHashSet<>(selectedKeys);
        }

        int deletedCount = 0;

        if (store != null) {
            // Hapus langsung dari items di store, lalu persist()
            try {
                // Same store monitor as insertImagePathIntoStore, so an insert and a batch delete
                // do not edit items at the same time.
                synchronized (store) {
                    java.lang.reflect.Field itemsField = store.getClass().getDeclaredField("items");
                    itemsField.setAccessible(true);
                    List items = (List) itemsField.get(store);
                    if (items != null) {
                        for (int i = items.size() - 1; i >= 0; i--) {
                            Object item = items.get(i);
                            if (item == null) continue;
                            String key = getEntryKey(item);
                            if (keysToDelete.contains(key)) {
                                items.remove(i);
                                // The key is a prefixed String, and getEntryKey returns such a
                                // string unchanged, so the matching metadata record is removed.
                                removePinAndMeta(ctx, key);
                                deleteFileIfImage(store, item);
                                deletedCount++;
                            }
                        }
                    }
                    // persist runs even when no entry matched. If any reflective step throws, the
                    // count reflects only what was removed before the failure.
                    java.lang.reflect.Method persistMethod = store.getClass().getDeclaredMethod("persist");
                    persistMethod.setAccessible(true);
                    persistMethod.invoke(store);
                }
            } catch (Throwable error) {
                 error.printStackTrace();
            }
        } else if (baseList != null) {
            // The list-only path removes metadata but does not delete cached thumbnails or
            // durations.
            for (int i = baseList.size() - 1; i >= 0; i--) {
                Object item = baseList.get(i);
                if (item == null) continue;
                String key = getEntryKey(item);
                if (keysToDelete.contains(key)) {
                    baseList.remove(i);
                    removePinAndMeta(ctx, key);
                    deletedCount++;
                }
            }
        }
        // Selection is cleared even when the store path failed partway.
        selectedKeys.clear();
        selectMode = false;
        bumpSelectRev();
        notifyStoreOnMainThread(); // Final UI update

        // The toast appears only when at least one entry was deleted and a context exists.
        if (ctx != null && deletedCount > 0) {
            try { android.widget.Toast.makeText(ctx, deletedCount + " item dipilih dihapus!", android.widget.Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
        }
        return deletedCount;
    }

    /**
     * Runs notifyStore directly on the main thread, otherwise posts it there. If creating the
     * handler or posting fails, it runs at once on the calling thread.
     */
    public static void notifyStoreOnMainThread() {
        try {
            if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
                notifyStore();
            } else {
                android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyStore();
                    }
                });
            }
        } catch (Throwable synchronousError) {
            notifyStore();
        }
    }

    // ──────────────── STORE LOOKUP & COMPOSE CALLBACKS ────────────────

    public static Object extractStoreFromState(Object composeEnvOrStore) {
        // A null argument resolves the singleton through the Kotlin synthetic static accessor for
        // instance.
        if (composeEnvOrStore == null) {
            try {
                Class<?> storeClass = Class.forName("com.example.materialkeyboard.ClipboardStore");
                java.lang.reflect.Method getInstMethod = storeClass.getDeclaredMethod("access$getInstance$cp");
                getInstMethod.setAccessible(true);
                return getInstMethod.invoke(null);
            } catch (Throwable ignored) {}
            return null;
        }
        try {
            // Only an object whose class name is exactly the store's counts as the store itself.
            // Any other object must have a declared field named store, and every failure falls
            // back to the singleton, so a non-null argument without that field still yields the
            // global store.
            if ("com.example.materialkeyboard.ClipboardStore".equals(composeEnvOrStore.getClass().getName())) {
                return composeEnvOrStore;
            }
            java.lang.reflect.Field storeField = composeEnvOrStore.getClass().getDeclaredField("store");
            storeField.setAccessible(true);
            return storeField.get(composeEnvOrStore);
        } catch (Throwable ignored) {}
        return extractStoreFromState(null);
    }

    /**
     * In selection mode the header delete action deletes the selected entries, or just closes the
     * mode when nothing is selected. Outside the mode it runs the given default callback, doing
     * nothing when that is null. Deletion uses appContext and the store resolved from the
     * argument.
     */
    public static void handleHeaderDeleteClick(Object storeOrState, List visibleItems, kotlin.jvm.functions.Function0<kotlin.Unit> defaultCallback) {
        if (selectMode) {
            int count = getSelectedCount();
            if (count == 0) {
                // Tidak ada yang dipilih: tutup select mode
                setSelectMode(false);
            } else {
                Object targetStore = extractStoreFromState(storeOrState);
                deleteSelectedBatch(appContext, targetStore, visibleItems);
            }
        } else if (defaultCallback != null) {
            defaultCallback.invoke();
        }
    }

    /**
     * Kotlin-callable wrapper that flips selection mode on each invoke.
     */
    public static kotlin.jvm.functions.Function0<kotlin.Unit> createToggleSelectModeListener() {
        return new kotlin.jvm.functions.Function0<kotlin.Unit>() {
            @Override
            public kotlin.Unit invoke() {
                toggleSelectMode();
                return kotlin.Unit.INSTANCE;
            }
        };
    }

    /**
     * Captures the item and toggles its selection on each invoke, entering selection mode if
     * needed.
     */
    public static kotlin.jvm.functions.Function0<kotlin.Unit> createToggleItemSelectionListener(final Object item) {
        return new kotlin.jvm.functions.Function0<kotlin.Unit>() {
            @Override
            public kotlin.Unit invoke() {
                toggleItemSelection(item);
                return kotlin.Unit.INSTANCE;
            }
        };
    }

    /**
     * Captures the visible list, so the set it selects is the list as it was when the listener was
     * created.
     */
    public static kotlin.jvm.functions.Function0<kotlin.Unit> createSelectAllListener(final List visibleItems) {
        return new kotlin.jvm.functions.Function0<kotlin.Unit>() {
            @Override
            public kotlin.Unit invoke() {
                toggleSelectAllVisible(visibleItems);
                return kotlin.Unit.INSTANCE;
            }
        };
    }

    /**
     * Wraps the header trash button so the selection-aware handling in handleHeaderDeleteClick
     * runs instead of the original callback while selection mode is on.
     */
    public static kotlin.jvm.functions.Function0<kotlin.Unit> createSmartHeaderTrashListener(final Object storeOrState, final List visibleItems, final kotlin.jvm.functions.Function0<kotlin.Unit> originalHeaderTrashCallback) {
        return new kotlin.jvm.functions.Function0<kotlin.Unit>() {
            @Override
            public kotlin.Unit invoke() {
                handleHeaderDeleteClick(storeOrState, visibleItems, originalHeaderTrashCallback);
                return kotlin.Unit.INSTANCE;
            }
        };
    }

    /**
     * The mode is checked at click time: in selection mode a tap toggles the row's selection,
     * otherwise it runs the paste callback.
     */
    public static kotlin.jvm.functions.Function0<kotlin.Unit> createRowClickOrToggleListener(final Object item, final kotlin.jvm.functions.Function0<kotlin.Unit> onPasteClick) {
        return new kotlin.jvm.functions.Function0<kotlin.Unit>() {
            @Override
            public kotlin.Unit invoke() {
                if (selectMode) {
                    toggleItemSelection(item);
                } else if (onPasteClick != null) {
                    onPasteClick.invoke();
                }
                return kotlin.Unit.INSTANCE;
            }
        };
    }

    /**
     * The mode is checked when the listener is built, so a listener created before the mode
     * changes keeps its old behaviour until it is created again.
     */
    public static kotlin.jvm.functions.Function0<kotlin.Unit> createRowPinOrToggleListener(final Object item) {
        if (selectMode) {
            return new kotlin.jvm.functions.Function0<kotlin.Unit>() {
                @Override
                public kotlin.Unit invoke() {
                    toggleItemSelection(item);
                    return kotlin.Unit.INSTANCE;
                }
            };
        } else {
            return createPinClickListener(item);
        }
    }

    /**
     * In selection mode this returns the checked or unchecked checkbox drawable for the row;
     * outside it, -777 is returned instead of a drawable id.
     */
    public static int resolveRowPinIconRes(Object item) {
        if (selectMode) {
            return isSelected(item) ? com.example.materialkeyboard.R.drawable.mtrl_ic_checkbox_checked : com.example.materialkeyboard.R.drawable.mtrl_ic_checkbox_unchecked;
        }
        return -777;
    }

    /**
     * Close icon while selecting, select-all icon otherwise.
     */
    public static int resolveHeaderActionIconRes() {
        return selectMode ? com.example.materialkeyboard.R.drawable.ic_close : com.example.materialkeyboard.R.drawable.ic_select_all;
    }

    /**
     * While selecting, the title is the selected count followed by a fixed suffix; otherwise the
     * given title is returned unchanged.
     */
    public static String resolveHeaderTitle(String defaultTitle) {
        return selectMode ? (getSelectedCount() + " dipilih") : defaultTitle;
    }

    // ──────────────── DISPLAY TEXT HELPERS ────────────────

    public static String formatDisplayText(String text) {
        // Adds a pin marker when the text's "txt:" record is pinned and "[OTP] " when it matches
        // the OTP pattern. For text longer than 25 characters, a non-empty entity chip row from
        // EntityExtractor is added on a new line.
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        if (isPinnedText(text)) sb.append("📍 ");
        if (isOtpText(text)) sb.append("[OTP] ");
        sb.append(text);

        // Baris chip entitas hanya untuk teks lebih dari 25 karakter
        if (text.length() > 25) {
            // Chips are built on every call; nothing here caches them.
            String chipsPreview = com.example.materialkeyboard.EntityExtractor.formatChipsRow(text);
            if (!chipsPreview.isEmpty()) {
                sb.append("\n").append(chipsPreview);
            }
        }
        return sb.toString();
    }

    /**
     * Same layout as the String overload, but the pin and OTP markers come from the item's own key
     * and record, through appContext. A null item returns the text with no markers and no chip
     * row.
     */
    public static String formatDisplayText(Object item, String text) {
        if (text == null) return "";
        if (item == null) return text;

        StringBuilder sb = new StringBuilder();
        if (isPinned(null, item)) sb.append("📍 ");
        if (isOtp(null, item)) sb.append("[OTP] ");
        sb.append(text);

        // Baris chip entitas hanya untuk teks lebih dari 25 karakter
        if (text.length() > 25) {
            String chipsPreview = com.example.materialkeyboard.EntityExtractor.formatChipsRow(text);
            if (!chipsPreview.isEmpty()) {
                sb.append("\n").append(chipsPreview);
            }
        }
        return sb.toString();
    }

    /**
     * Gets the store singleton through the same synthetic accessor as extractStoreFromState and
     * runs its onChange callback on the calling thread. A missing store, a null callback or any
     * reflection failure makes the call a no-op.
     */
    public static void notifyStore() {
        try {
            Class<?> storeClass = Class.forName("com.example.materialkeyboard.ClipboardStore");
            java.lang.reflect.Method getInstMethod = storeClass.getDeclaredMethod("access$getInstance$cp");
            getInstMethod.setAccessible(true);
            Object inst = getInstMethod.invoke(null);
            if (inst != null) {
                java.lang.reflect.Method getOnChangeMethod = storeClass.getMethod("getOnChange");
                Object onChangeObj = getOnChangeMethod.invoke(inst);
                // The callback runs only when it is a Kotlin Function0; any other value is
                // ignored.
                if (onChangeObj instanceof kotlin.jvm.functions.Function0) {
                    ((kotlin.jvm.functions.Function0) onChangeObj).invoke();
                }
            }
        } catch (Exception ignored) {}
    }
}
