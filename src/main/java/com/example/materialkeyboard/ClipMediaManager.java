/*
 * Copies image, GIF and video content into app-private storage and keeps a capped, persisted list
 * of those files, then delivers a chosen file to the focused app. Imports read from a content Uri,
 * pick a format, write the file and a JPEG thumbnail, and pass the record to prependItem, which
 * stores a JSON array in SharedPreferences and trims the list to 40 entries. getAllMedia drops
 * entries whose file has gone, and every delete path removes the file, the thumbnail and the pin
 * data. The store methods are static synchronized, so nested calls such as prependItem into
 * getAllMedia into saveAllMedia take the same class lock again. Sending tries commitContent with a
 * FileProvider Uri, then falls back to the clipboard and, for videos, a share intent.
 */
package com.example.materialkeyboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClipMediaManager {

    private static final String PREF_NAME   = "zboard_clip_media_store";
    private static final String KEY_ITEMS   = "media_items_json";
    /**
     * Upper bound on stored entries; prependItem evicts from the tail until the list is back at
     * this size.
     */
    private static final int     MAX_MEDIA_ITEMS   = 40;
    /**
     * Cap of 24 MiB for image and GIF imports. These imports are buffered fully in memory, so a
     * larger stream makes readCappedBytes return null and the import fails.
     */
    private static final int     MAX_IMAGE_GIF_BYTES = 24 * 1024 * 1024;
    /**
     * Cap of 80 MiB for video imports. Videos are streamed to disk, and the partial file is
     * deleted once the running total passes this cap.
     */
    private static final int     MAX_VIDEO_BYTES     = 80 * 1024 * 1024;

    /**
     * One stored media record. path is an absolute file path, and thumbPath is either an absolute
     * path or "" when no thumbnail could be made.
     */
    public static class MediaItem {
        public final String id;
        public final String path;
        public final String thumbPath;
        public final String mimeType;
        public final String kind;      // "image" | "gif" | "video"
        public final String sourceTag; // defaults to "upload"
        public final long   durationMs;
        public final long   createdAt;
        /**
         * Null thumbPath becomes "" and null sourceTag becomes "upload", so later isEmpty checks
         * and JSON writes never see null for these two fields.
         */
        public MediaItem(String id, String path, String thumbPath, String mimeType,
                         String kind, String sourceTag, long durationMs, long createdAt) {
            this.id        = id;
            this.path      = path;
            this.thumbPath = thumbPath == null ? "" : thumbPath;
            this.mimeType  = mimeType;
            this.kind      = kind;
            this.sourceTag = sourceTag == null ? "upload" : sourceTag;
            this.durationMs = durationMs;
            this.createdAt = createdAt;
        }
    }

    // ──────────────────────────  Storage Helper  ──────────────────────────

    public static File getMediaDir(Context ctx) {
        // The directory lives under the app's private files dir and is recreated on every call, so
        // callers can write into it without checking. The .nomedia marker keeps media scanners
        // from indexing the files, and a failure to create it is ignored.
        File base = new File(ctx.getFilesDir(), "clip_images");
        File mediaDir = new File(base, "media");
        if (!mediaDir.exists()) mediaDir.mkdirs();
        File noMedia = new File(mediaDir, ".nomedia");
        if (!noMedia.exists()) {
            try { noMedia.createNewFile(); } catch (Throwable ignored) {}
        }
        return mediaDir;
    }

    /**
     * Returns an empty list on null context or any parse error. Entries with an empty or missing
     * file are skipped, and the pruned list is written back. Missing fields get defaults, so an
     * entry without an id gets a fresh random UUID on each load until the list is saved.
     */
    public static synchronized List<MediaItem> getAllMedia(Context ctx) {
        List<MediaItem> out = new ArrayList<>();
        if (ctx == null) return out;
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            JSONArray arr = new JSONArray(p.getString(KEY_ITEMS, "[]"));
            boolean changed = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String path = o.optString("path", "");
                if (path.isEmpty() || !new File(path).exists()) {
                    changed = true; continue;
                }
                out.add(new MediaItem(
                    o.optString("id", UUID.randomUUID().toString()),
                    path,
                    o.optString("thumbPath", ""),
                    o.optString("mimeType", "image/jpeg"),
                    o.optString("kind", "image"),
                    o.optString("sourceTag", "upload"),
                    o.optLong("durationMs", 0L),
                    o.optLong("createdAt", System.currentTimeMillis())
                ));
            }
            // Writes back only when something was pruned, so an ordinary read does not rewrite the
            // preferences.
            if (changed) saveAllMedia(ctx, out);
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Serialises the whole list back to one JSON string. apply() commits asynchronously, and
     * errors are swallowed, so a failed save leaves the previous array in place.
     */
    private static synchronized void saveAllMedia(Context ctx, List<MediaItem> items) {
        if (ctx == null) return;
        try {
            JSONArray arr = new JSONArray();
            for (MediaItem it : items) {
                JSONObject o = new JSONObject();
                o.put("id", it.id);
                o.put("path", it.path);
                o.put("thumbPath", it.thumbPath);
                o.put("mimeType", it.mimeType);
                o.put("kind", it.kind);
                o.put("sourceTag", it.sourceTag);
                o.put("durationMs", it.durationMs);
                o.put("createdAt", it.createdAt);
                arr.put(o);
            }
            ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
               .edit().putString(KEY_ITEMS, arr.toString()).apply();
        } catch (Throwable ignored) {}
    }

    // ──────────────────────────  Image / GIF  ──────────────────────────

    public static String sniffImageExtensionAndMime(byte[] bytes, String headerCT) {
        // Magic-byte checks need at least 6 bytes, and WebP needs 12 because its tag sits at
        // offsets 8 to 11. The result is packed as "ext|mime" and split by the caller.
        if (bytes != null && bytes.length >= 6) {
            if (bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == '8') {
                return "gif|image/gif";
            }
            if ((bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
                return "png|image/png";
            }
            if (bytes.length >= 12 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F'
                    && bytes[8] == 'W' && bytes[9] == 'E' && bytes[10] == 'B' && bytes[11] == 'P') {
                return "webp|image/webp";
            }
            if ((bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) {
                return "jpg|image/jpeg";
            }
        }
        // When the bytes match no known signature, the header content type is used by substring.
        // For example, "image/PNG" lowercases to contain "png" and returns png|image/png.
        if (headerCT != null) {
            String lc = headerCT.toLowerCase(Locale.US);
            if (lc.contains("gif"))  return "gif|image/gif";
            if (lc.contains("png"))  return "png|image/png";
            if (lc.contains("webp")) return "webp|image/webp";
        }
        // Anything unrecognised is treated as JPEG.
        return "jpg|image/jpeg";
    }

    /**
     * Returns null on null input, an unopenable stream, more than 24 MiB, fewer than 16 bytes, or
     * any write failure. A thumbnail failure still stores the item, with an empty thumbPath.
     */
    public static MediaItem importImageOrGifFromUri(Context ctx, Uri uri, String sourceTag) {
        if (ctx == null || uri == null) return null;
        try {
            ContentResolver cr = ctx.getContentResolver();
            String headerMime = cr.getType(uri);
            InputStream in = cr.openInputStream(uri);
            if (in == null) return null;
            byte[] data = readCappedBytes(in, MAX_IMAGE_GIF_BYTES);
            in.close();
            if (data == null || data.length < 16) return null;

            String fmt = sniffImageExtensionAndMime(data, headerMime);
            String[] parts = fmt.split("\\|");
            String ext = parts[0], mime = parts[1];
            // Only GIF is kept apart as its own kind; PNG, WebP and JPEG are all stored as
            // "image".
            String kind = "gif".equals(ext) ? "gif" : "image";

            // The file name joins the current time with the absolute hash of the source Uri. The
            // same name is used as the item id and as the thumbnail prefix.
            String name = "m_" + System.currentTimeMillis() + "_" + Math.abs(uri.toString().hashCode());
            File out = new File(getMediaDir(ctx), name + "." + ext);
            FileOutputStream fos = new FileOutputStream(out);
            fos.write(data);
            fos.close();

            String thumbPath = "";
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // The first decode reads only the dimensions, so the sample size can be chosen
                // before any pixels are allocated.
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                int maxEdge = 320, sample = 1;
                if (opt.outWidth > maxEdge || opt.outHeight > maxEdge) {
                    // sample doubles until the longest edge divided by it is at most 360. For
                    // example, a 1200-pixel edge gives 1200, then 600, then 300, so sample is 4.
                    // Images with both edges at 320 or less decode at full size.
                    int half = Math.max(opt.outWidth, opt.outHeight);
                    while (half / sample > 360) sample *= 2;
                    opt.inSampleSize = sample;
                }
                opt.inJustDecodeBounds = false;
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                if (bmp != null) {
                    File thumb = new File(getMediaDir(ctx), name + "_thumb.jpg");
                    FileOutputStream tos = new FileOutputStream(thumb);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 82, tos);
                    tos.close();
                    bmp.recycle();
                    thumbPath = thumb.getAbsolutePath();
                }
            } catch (Throwable ignored) {}

            MediaItem item = new MediaItem(
                name, out.getAbsolutePath(), thumbPath, mime, kind, sourceTag, 0L,
                System.currentTimeMillis()
            );
            // The item is recorded before the file is handed to
            // ClipboardUpgradeHelper.addMediaFileToStore with its extension.
            prependItem(ctx, item);
            ClipboardUpgradeHelper.addMediaFileToStore(ctx, out, ext, false);
            return item;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    // ──────────────────────────  Video  ──────────────────────────

    public static MediaItem importVideoFromUri(Context ctx, Uri uri, String sourceTag) {
        if (ctx == null || uri == null) return null;
        try {
            ContentResolver cr = ctx.getContentResolver();
            String headerMime = cr.getType(uri);
            // The header type is used only if it starts with "video/". Otherwise the mime defaults
            // to video/mp4, and the extension is derived from the mime: webm, 3gp, else mp4.
            String mime = (headerMime != null && headerMime.toLowerCase(Locale.US).startsWith("video/"))
                    ? headerMime : "video/mp4";
            String ext;
            if (mime.contains("webm")) ext = "webm";
            else if (mime.contains("3gpp")) ext = "3gp";
            else ext = "mp4";

            String name = "v_" + System.currentTimeMillis() + "_" + Math.abs(uri.toString().hashCode());
            File out = new File(getMediaDir(ctx), name + "." + ext);

            try (InputStream in = cr.openInputStream(uri)) {
            if (in == null) return null;
            try (FileOutputStream fos = new FileOutputStream(out)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            long total = 0;
            // Copies in chunks instead of buffering the whole file. Once the running total passes
            // MAX_VIDEO_BYTES, the partial file is deleted, so an oversize video is rejected
            // rather than truncated.
            while ((n = in.read(buf)) != -1) {
                total += n;
                if (total > MAX_VIDEO_BYTES) { out.delete(); return null; }
                fos.write(buf, 0, n);
            }
            }
            }
            // Copies under 256 bytes are deleted and rejected, which also covers an empty stream.
            if (out.length() < 256) {
                out.delete();
                return null;
            }

            String thumbPath = "";
            long durationMs = 0L;
            MediaMetadataRetriever mmr = null;
            try {
                mmr = new MediaMetadataRetriever();
                mmr.setDataSource(out.getAbsolutePath());
                String durStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (durStr != null) durationMs = Long.parseLong(durStr);
                // The thumbnail frame is taken at half the duration, converted from ms to µs, and
                // capped at one second. For example, 1200 ms gives 600,000 µs and 5000 ms is
                // capped at 1,000,000 µs. An unknown duration gives frame time 0.
                long targetUs = Math.min(1_000_000L, Math.max(0L, durationMs * 500L));
                Bitmap frame = mmr.getFrameAtTime(targetUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame != null) {
                    Bitmap scaled = scaleBitmapMax(frame, 360);
                    // scaleBitmapMax returns the same instance when no scaling is needed, so the
                    // source is recycled only when a new bitmap was made.
                    if (scaled != frame) frame.recycle();
                    File thumb = new File(getMediaDir(ctx), name + "_thumb.jpg");
                    FileOutputStream tos = new FileOutputStream(thumb);
                    scaled.compress(Bitmap.CompressFormat.JPEG, 82, tos);
                    tos.close();
                    scaled.recycle();
                    thumbPath = thumb.getAbsolutePath();
                }
            } catch (Throwable ignored) {
            } finally {
                // The retriever is released in finally, so native resources are freed even when
                // metadata or frame extraction throws.
                if (mmr != null) {
                    try { mmr.release(); } catch (Throwable ignored) {}
                }
            }

            MediaItem item = new MediaItem(
                name, out.getAbsolutePath(), thumbPath, mime, "video", sourceTag, durationMs,
                System.currentTimeMillis()
            );
            prependItem(ctx, item);
            ClipboardUpgradeHelper.addMediaFileToStore(ctx, out, ext, false);
            return item;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Scales so that the larger edge equals max and keeps the aspect ratio, with each edge at
     * least 1. For example, 1920x1080 with max 360 gives ratio 0.1875 and a 360x203 result.
     */
    private static Bitmap scaleBitmapMax(Bitmap src, int max) {
        int w = src.getWidth(), h = src.getHeight();
        if (w <= max && h <= max) return src;
        float ratio = Math.min((float) max / w, (float) max / h);
        return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(w * ratio)),
                Math.max(1, Math.round(h * ratio)), true);
    }

    /**
     * The newest item goes to index 0. While the list is over 40, it walks from the oldest end and
     * removes the first entry that ClipboardUpgradeHelper does not report as pinned. If every
     * entry is pinned, the oldest is removed anyway, so the cap always holds.
     */
    private static synchronized void prependItem(Context ctx, MediaItem item) {
        List<MediaItem> items = getAllMedia(ctx);
        items.add(0, item);
        while (items.size() > MAX_MEDIA_ITEMS) {
            MediaItem removed = null;
            for (int i = items.size() - 1; i >= 0; i--) {
                if (!ClipboardUpgradeHelper.isPinned(ctx, items.get(i).path)) {
                    removed = items.remove(i);
                    break;
                }
            }
            if (removed == null) removed = items.remove(items.size() - 1);
            // Evicted entries lose their file and thumbnail on disk as well as their list slot.
            deleteFilesFor(removed);
        }
        saveAllMedia(ctx, items);
    }

    /**
     * Removes every entry with this exact path, duplicates included, by walking backwards so
     * indices stay valid. Pin and metadata cleanup and the save run only if at least one entry
     * matched.
     */
    public static synchronized void deleteMediaByPath(Context ctx, String path) {
        if (ctx == null || path == null) return;
        List<MediaItem> items = getAllMedia(ctx);
        boolean changed = false;
        for (int i = items.size() - 1; i >= 0; i--) {
            if (path.equals(items.get(i).path)) {
                MediaItem it = items.remove(i);
                deleteFilesFor(it);
                changed = true;
            }
        }
        if (changed) {
            ClipboardUpgradeHelper.removePinAndMeta(ctx, path);
            saveAllMedia(ctx, items);
        }
    }

    /**
     * Like deleteMediaByPath, but for a set of paths: pin data is cleared per removed entry, and
     * nothing is saved when no entry matched.
     */
    public static synchronized void deleteMediaByPaths(Context ctx, java.util.Set<String> paths) {
        if (ctx == null || paths == null || paths.isEmpty()) return;
        List<MediaItem> items = getAllMedia(ctx);
        boolean changed = false;
        for (int i = items.size() - 1; i >= 0; i--) {
            if (paths.contains(items.get(i).path)) {
                MediaItem it = items.remove(i);
                deleteFilesFor(it);
                ClipboardUpgradeHelper.removePinAndMeta(ctx, it.path);
                changed = true;
            }
        }
        if (changed) saveAllMedia(ctx, items);
    }

    /**
     * Keeps only entries that ClipboardUpgradeHelper reports as pinned and deletes the rest from
     * disk. The kept list is saved even when nothing was removed.
     */
    public static synchronized void clearUnpinnedMedia(Context ctx) {
        if (ctx == null) return;
        List<MediaItem> items = getAllMedia(ctx);
        List<MediaItem> kept = new ArrayList<>();
        for (MediaItem it : items) {
            if (ClipboardUpgradeHelper.isPinned(ctx, it.path)) {
                kept.add(it);
            } else {
                deleteFilesFor(it);
                ClipboardUpgradeHelper.removePinAndMeta(ctx, it.path);
            }
        }
        saveAllMedia(ctx, kept);
    }

    private static void deleteFilesFor(MediaItem it) {
        if (it == null) return;
        // Each delete is guarded on its own, so a failure on the main file still lets the
        // thumbnail deletion run.
        try { if (!it.path.isEmpty()) new File(it.path).delete(); } catch (Throwable ignored) {}
        try { if (!it.thumbPath.isEmpty()) new File(it.thumbPath).delete(); } catch (Throwable ignored) {}
    }

    // ──────────────────────────  Clipboard / Listener  ──────────────────────────

    public static void capturePrimaryClipIfMedia(final Context ctx, ClipData clip) {
        if (ctx == null || clip == null) return;
        if (clip.getItemCount() == 0) return;
        try {
            ClipDescription desc = clip.getDescription();
            ClipData.Item item = clip.getItemAt(0);
            Uri uri = item != null ? item.getUri() : null;
            if (uri == null) return;
            // Uris whose authority contains this package name are skipped. sendMediaToActiveApp
            // places its own FileProvider Uri on the clipboard, and without this check that clip
            // would be imported again.
            if (uri.getAuthority() != null && uri.getAuthority().contains(ctx.getPackageName())) return;
            boolean isVideo = desc != null && desc.hasMimeType("video/*");
            boolean isGif   = desc != null && desc.hasMimeType("image/gif");
            if (!isVideo && !isGif) return;
            final Uri fUri = uri;
            final boolean fVideo = isVideo;
            // The import does stream and file I/O, so it runs on a new background thread and this
            // method returns at once. Results are recorded with sourceTag "clipboard".
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (fVideo) importVideoFromUri(ctx, fUri, "clipboard");
                    else        importImageOrGifFromUri(ctx, fUri, "clipboard");
                }
            }).start();
        } catch (Throwable ignored) {}
    }

    // ──────────────────────────  FileProvider / IME share  ──────────────────────────

    public static android.net.Uri getFileProviderUri(Context ctx, java.io.File file) {
        try {
            Class<?> cls = Class.forName("androidx.core.content.FileProvider");
            java.lang.reflect.Method m = cls.getMethod("getUriForFile",
                    Context.class, String.class, java.io.File.class);
            return (android.net.Uri) m.invoke(null, ctx, ctx.getPackageName() + ".clipfiles", file);
        } catch (Throwable e) {
            return android.net.Uri.fromFile(file);
        }
    }

    public static boolean isMimeSupportedByEditor(android.view.inputmethod.EditorInfo editor, String mime) {
        if (editor == null || mime == null) return false;
        String[] supported = null;
        try { supported = editor.contentMimeTypes; } catch (Throwable ignored) {}
        if (supported == null || supported.length == 0) return false;
        for (String s : supported) {
            if (s == null) continue;
            if (ClipDescription.compareMimeTypes(mime, s)) return true;
        }
        return false;
    }

    /**
     * Inject a media file into the currently active app.
     * 1) commitContent, when the editor accepts the MIME type.
     * 2) Clipboard URI as fallback (user pastes it).
     * 3) For videos, additionally opens a share to the focused app's package.
     */
    public static void sendMediaToActiveApp(android.inputmethodservice.InputMethodService ims,
                                            String path, String mime) {
        // A missing file shows a short toast and stops. An empty mime is inferred from the path
        // extension (mp4, gif, png), and anything else is sent as image/jpeg.
        if (ims == null || path == null) return;
        java.io.File file = new java.io.File(path);
        if (!file.exists()) {
            android.widget.Toast.makeText(ims, "File media sudah terhapus", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        if (mime == null || mime.isEmpty()) {
            String lc = path.toLowerCase(java.util.Locale.US);
            if (lc.endsWith(".mp4"))  mime = "video/mp4";
            else if (lc.endsWith(".gif")) mime = "image/gif";
            else if (lc.endsWith(".png")) mime = "image/png";
            else mime = "image/jpeg";
        }
        android.net.Uri uri = getFileProviderUri(ims, file);
        android.view.inputmethod.EditorInfo ei = ims.getCurrentInputEditorInfo();
        android.view.inputmethod.InputConnection ic = ims.getCurrentInputConnection();
        // The package name is empty when no editor info is known, which skips the permission grant
        // and the direct video share below.
        String targetPkg = (ei != null && ei.packageName != null) ? ei.packageName : "";

        // Step 1 — Grant URI permission to whatever app is focused
        try {
            if (!targetPkg.isEmpty()) {
                ims.grantUriPermission(targetPkg, uri,
                        android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (Throwable ignored) {}

        // Step 2 — Try commitContent if the editor accepts this MIME type
        boolean committed = false;
        // commitContent is attempted only when the editor declares a matching MIME type and a
        // connection exists. On success it toasts and returns, skipping the clipboard fallback.
        if (isMimeSupportedByEditor(ei, mime) && ic != null) {
            try {
                android.content.ClipDescription desc = new android.content.ClipDescription(
                        "ZBoard Media", new String[]{ mime });

                android.view.inputmethod.InputContentInfo info =
                        new android.view.inputmethod.InputContentInfo(uri, desc, null);
                int flags = android.view.inputmethod.InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION;
                committed = ic.commitContent(info, flags, null);
            } catch (Throwable ignored) {}
        }
        if (committed) {
            android.widget.Toast.makeText(ims,
                    "Dikirim langsung ke " + friendlyAppName(ims, targetPkg) + "!",
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        // Step 3 — Fallback: put URI to clipboard so user can paste it
        try {
            android.content.ClipboardManager cm = (android.content.ClipboardManager)
                    ims.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                // newUri resolves the Uri's type through the content resolver, so the clip carries
                // the file's MIME type for pasting.
                android.content.ClipData clip = android.content.ClipData.newUri(
                        ims.getContentResolver(), "ZBoard Media", uri);
                cm.setPrimaryClip(clip);
            }
        } catch (Throwable ignored) {}

        String appLabel = friendlyAppName(ims, targetPkg);
        // Videos with a known target package also open a share intent. Everything else only gets a
        // toast pointing to the clipboard copy.
        if (mime.startsWith("video/") && !targetPkg.isEmpty()) {
            // Step 4 — share directly to the focused package, or via chooser
            android.widget.Toast.makeText(ims, appLabel
                    + " belum mendukung video langsung dari keyboard. Disalin ke clipboard & membuka menu Bagikan...",
                    android.widget.Toast.LENGTH_SHORT).show();
            shareMediaToApp(ims, path, mime, targetPkg);
        } else {
            android.widget.Toast.makeText(ims,
                    "Media disalin ke clipboard! Tempel di " + appLabel + " atau ketuk tombol Bagikan.",
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the file with ACTION_SEND. FLAG_ACTIVITY_NEW_TASK is required because the context may
     * be a service rather than an activity. Any failure shows a toast instead of throwing.
     */
    public static void shareMediaToApp(Context ctx, String path, String mime, String targetPackage) {
        if (ctx == null || path == null) return;
        try {
            java.io.File f = new java.io.File(path);
            if (!f.exists()) return;
            android.net.Uri u = getFileProviderUri(ctx, f);
            android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_SEND);
            i.setType(mime == null ? "*/*" : mime);
            i.putExtra(android.content.Intent.EXTRA_STREAM, u);
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                    | android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // A copy of the intent is pinned to the target package to check whether that app has a
            // matching activity. Packages whose name contains "materialkeyboard" are skipped, and
            // only then is the real intent sent there directly.
            if (targetPackage != null && !targetPackage.isEmpty()
                    && !targetPackage.contains("materialkeyboard")) {
                android.content.Intent probe = new android.content.Intent(i);
                probe.setPackage(targetPackage);
                android.content.pm.PackageManager pm = ctx.getPackageManager();
                if (pm != null
                        && !pm.queryIntentActivities(probe, 0).isEmpty()) {
                    i.setPackage(targetPackage);
                    ctx.startActivity(i);
                    return;
                }
            }
            // When there is no usable target, a system chooser opens; it needs its own NEW_TASK
            // flag for the same reason as the inner intent.
            android.content.Intent c = android.content.Intent.createChooser(i, "Kirim Media via ZBoard");
            c.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(c);
        } catch (Throwable t) {
            android.widget.Toast.makeText(ctx, "Gagal membuka menu Bagikan", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    public static String friendlyAppName(Context ctx, String pkg) {
        // An empty or null package gives a generic word. A few fixed package substrings map to
        // hard-coded display names, then the PackageManager label is tried, and the raw package
        // name is the last fallback.
        if (pkg == null || pkg.isEmpty()) return "aplikasi";
        if (pkg.contains("whatsapp"))   return "WhatsApp";
        if (pkg.contains("telegram"))   return "Telegram";
        if (pkg.contains("instagram"))  return "Instagram";
        if (pkg.contains("discord"))    return "Discord";
        if (pkg.contains("tiktok"))     return "TikTok";
        try {
            android.content.pm.PackageManager pm = ctx.getPackageManager();
            android.content.pm.ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            CharSequence label = pm.getApplicationLabel(ai);
            if (label != null) return label.toString();
        } catch (Throwable ignored) {}
        return pkg;
    }

    // ──────────────────────────  IO helpers  ──────────────────────────

    private static byte[] readCappedBytes(InputStream in, int cap) throws Exception {
        // Reads in 16 KiB chunks and returns null as soon as the running total exceeds cap; a
        // stream of exactly cap bytes is accepted. The caller still closes the stream.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        int total = 0;
        while ((n = in.read(buf)) != -1) {
            total += n;
            if (total > cap) return null;
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
