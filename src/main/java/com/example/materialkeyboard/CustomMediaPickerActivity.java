/*
 * Builds a set of media-import and keyboard-customisation screens entirely in code, and can run
 * them either in this activity or in any other Activity passed to runStudioInHost. A mode string
 * picks one path: a system picker or camera intent whose result returns through
 * handleHostActivityResult, a media permission request, a URL import form, or the tabbed effects
 * and keycap studio. Picked video, image and audio URIs open crop screens whose sliders write into
 * small shared arrays (start/end, framing, pitch/speed); preview runnables read those arrays, and
 * the save listeners finally pass them to the helper classes. Slow work such as clip import, URL
 * download and carousel slide download runs on plain threads and posts its outcome back with
 * runOnUiThread. Most end states finish the host.
 */
package com.example.materialkeyboard;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Every screen builder and callback here is static and takes the host Activity explicitly, so
 * another activity can reuse them. An activity that does so has to forward its onActivityResult to
 * handleHostActivityResult, or picker results never reach the crop and import steps.
 */
public class CustomMediaPickerActivity extends Activity {

    /**
     * Read once in onCreate. A missing extra keeps the studio default, and any value not matched
     * in runStudioInHost, including pick_audio and keycap_studio spelled differently, falls
     * through to the studio UI.
     */
    public static final String EXTRA_MODE = "studio_mode"; // "pick_video", "pick_image", "pick_url", "pick_clip_image", "pick_clip_video"
    public static final String MODE_PICK_VIDEO = "pick_video";
    public static final String MODE_PICK_IMAGE = "pick_image";
    public static final String MODE_PICK_URL = "pick_url";
    public static final String MODE_PICK_AUDIO = "pick_audio";
    public static final String MODE_KEYCAP_STUDIO = "keycap_studio";

    public static final String MODE_PICK_CLIP_IMAGE = "pick_clip_image";
    public static final String MODE_PICK_CLIP_VIDEO = "pick_clip_video";
    public static final String MODE_RECORD_CLIP_VIDEO = "record_clip_video";
    public static final String MODE_REQ_CLIP_PERM = "req_clip_perm";

    /**
     * Request codes tell handleHostActivityResult which launcher answered; 7401–7406 are claimed
     * there and 7407 only in onRequestPermissionsResult. A host that reuses this routine must not
     * use these numbers for its own requests, because the handler returns true for them and
     * consumes the result.
     */
    public static final int REQ_VIDEO = 7401;
    public static final int REQ_AUDIO = 7402;
    public static final int REQ_IMAGE = 7403;
    public static final int REQ_CLIP_IMAGE = 7404;
    public static final int REQ_CLIP_VIDEO = 7405;
    public static final int REQ_RECORD_VIDEO = 7406;
    public static final int REQ_MEDIA_PERM = 7407;

    /**
     * Default when the launching intent carries no mode extra.
     */
    private String mode = MODE_KEYCAP_STUDIO;

    /**
     * Converts dp to pixels, rounding to the nearest whole pixel by adding 0.5 before truncating;
     * for example 12 dp at density 2.75 gives 33.0 + 0.5 = 33.5, truncated to 33 px.
     */
    private static int dp(Activity a, int v) {
        return (int) (v * a.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Adapter subclass recolours both the closed spinner view and each dropdown row, because the
     * stock dropdown layout draws dark text that would vanish on the dark background; the
     * instanceof checks let a non-TextView row pass through untouched.
     */
    private static Spinner makeDarkSpinner(Activity a, String[] options) {
        Spinner spinner = new Spinner(a);
        spinner.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_spinner_dropdown_item, options) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setTextColor(Color.WHITE);
                    textView.setTextSize(13f);
                }
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(Color.WHITE);
                    view.setBackgroundColor(Color.parseColor("#1E2433"));
                }
                return view;
            }
        });
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#1E2433"));
        background.setCornerRadius(dp(a, 12));
        background.setStroke(dp(a, 1), Color.parseColor("#334155"));
        spinner.setBackground(background);
        spinner.setPadding(dp(a, 10), dp(a, 8), dp(a, 10), dp(a, 8));
        return spinner;
    }

    /**
     * Maps the spinner's position into a parallel key array, so the label and key arrays passed
     * together must stay index-aligned. A null spinner, an empty key array or a position outside
     * the array, such as -1 when nothing is selected, returns the fallback; position 3 with
     * QUALITY_KEYS yields "fhd".
     */
    private static String selectedKey(Spinner spinner, String[] keys, String fallback) {
        if (spinner == null || keys == null || keys.length == 0) return fallback;
        int index = spinner.getSelectedItemPosition();
        return (index >= 0 && index < keys.length) ? keys[index] : fallback;
    }

    /**
     * Display labels for the quality spinner; entry i corresponds to QUALITY_KEYS[i], and both
     * arrays hold seven entries.
     */
    private static final String[] QUALITY_LABELS = new String[]{
            "✨ Otomatis · Resolusi Asli Tertinggi (Video/Foto/GIF)",
            "📶 Hemat Kuota · Ringan (540p / Kompres)",
            "📺 HD · 720p",
            "💎 FHD · 1080p (Full HD)",
            "🔥 2K · 1440p (QHD)",
            "🚀 4K · 2160p (Ultra HD)",
            "👑 8K · 4320p (Maksimal Asli)"
    };

    /**
     * Keys sent to the download routine as the quality tier; their order has to match
     * QUALITY_LABELS.
     */
    private static final String[] QUALITY_KEYS = new String[]{
            "auto", "saver", "hd", "fhd", "qhd", "4k", "8k"
    };

    /**
     * Display labels for the media-type spinner; each lines up with the same index in
     * MEDIA_TYPE_KEYS, four entries each.
     */
    private static final String[] MEDIA_TYPE_LABELS = new String[]{
            "🎯 Otomatis (Video / Foto / Carousel / GIF)",
            "🎬 Video MP4 (Tanpa Watermark)",
            "🖼️ Foto / Album Carousel TikTok",
            "✨ GIF / WebP Animasi Bergerak"
    };

    private static final String[] MEDIA_TYPE_KEYS = new String[]{
            "auto", "video", "image", "gif"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guards against a null intent; a null extra leaves mode at its default instead of
        // overwriting it.
        String incoming = getIntent() != null ? getIntent().getStringExtra(EXTRA_MODE) : null;
        if (incoming != null) mode = incoming;
        // Passes this activity as the host so the standalone path and the reuse path share one
        // routine.
        runStudioInHost(this, mode);
    }

    /**
     * Dispatches on the mode string; a null host is ignored. Picker and capture branches only
     * start an intent, so the follow-up screen appears later when the result comes back through
     * handleHostActivityResult, while the URL and studio branches replace the host's content view
     * immediately.
     */
    public static void runStudioInHost(Activity host, String modeStr) {
        if (host == null) return;
        // Runs for every mode before dispatch, so each branch and the later crop screens run after
        // this call.
        VideoBgHelper.initCtx(host);

        if (MODE_PICK_VIDEO.equals(modeStr)) {
            launchSystemPickerOnHost(host, "video/*", REQ_VIDEO);
        } else if (MODE_PICK_IMAGE.equals(modeStr)) {
            launchSystemPickerOnHost(host, "image/*", REQ_IMAGE);
        } else if (MODE_PICK_CLIP_IMAGE.equals(modeStr)) {
            launchSystemPickerOnHost(host, "image/*", REQ_CLIP_IMAGE);
        } else if (MODE_PICK_CLIP_VIDEO.equals(modeStr)) {
            launchSystemPickerOnHost(host, "video/*", REQ_CLIP_VIDEO);
        } else if (MODE_RECORD_CLIP_VIDEO.equals(modeStr)) {
            launchVideoCaptureOnHost(host, REQ_RECORD_VIDEO);
        } else if (MODE_REQ_CLIP_PERM.equals(modeStr)) {
            requestClipMediaPermissions(host);
        } else if (MODE_PICK_URL.equals(modeStr)) {
            showUrlImportUiOnHost(host);
        } else if (MODE_PICK_AUDIO.equals(modeStr)) {
            launchSystemPickerOnHost(host, "audio/*", REQ_AUDIO);
        } else {
            showStudioUi(host);
        }
    }

    /**
     * Launches the camera's video capture. The duration extra is in seconds, so recordings are
     * asked to stop at 60 s. Any failure to start, such as no camera app, shows a toast and
     * finishes the host, since there is nothing else on screen.
     */
    private static void launchVideoCaptureOnHost(Activity host, int reqCode) {
        try {
            Intent capture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
            host.startActivityForResult(capture, reqCode);
        } catch (Throwable e) {
            Toast.makeText(host, "Kamera perekam video tidak tersedia", Toast.LENGTH_SHORT).show();
            host.finish();
        }
    }

    /**
     * Uses the granular image and video read permissions from API 33 and the older storage
     * permission below it; both requests share REQ_MEDIA_PERM, which onRequestPermissionsResult
     * uses to close the activity. Any throw finishes the host.
     */
    private static void requestClipMediaPermissions(Activity host) {
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                host.requestPermissions(new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO
                }, REQ_MEDIA_PERM);
            } else {
                host.requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, REQ_MEDIA_PERM);
            }
        } catch (Throwable e) {
            host.finish();
        }
    }

    /**
     * Tries ACTION_OPEN_DOCUMENT first. If starting it throws, it retries with ACTION_GET_CONTENT,
     * and if that also fails it toasts and finishes. Both attempts use the same request code, so
     * result handling does not depend on which picker answered.
     */
    private static void launchSystemPickerOnHost(Activity host, String mimeType, int reqCode) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeType);
            host.startActivityForResult(intent, reqCode);
        } catch (Throwable e) {
            // Fallback picker carries only the MIME type, without the openable category used
            // above.
            try {
                Intent fallback = new Intent(Intent.ACTION_GET_CONTENT);
                fallback.setType(mimeType);
                host.startActivityForResult(fallback, reqCode);
            } catch (Throwable ex) {
                Toast.makeText(host, "Gagal membuka pemilih file HP", Toast.LENGTH_SHORT).show();
                host.finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Return value is ignored here because this activity starts no other requests of its own.
        handleHostActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Closes once the permission dialog returns, whatever the grant results are; grantResults
        // is not inspected.
        if (requestCode == REQ_MEDIA_PERM) finish();
    }

    /**
     * Returns true when the request code belongs to this class so a reusing host can skip its own
     * handling, and false otherwise. Clip codes start a background import; picker codes open a
     * crop screen that replaces the host's content. A cancelled result, missing data or a null URI
     * finishes the host.
     */
    public static boolean handleHostActivityResult(Activity host, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CLIP_IMAGE || requestCode == REQ_CLIP_VIDEO || requestCode == REQ_RECORD_VIDEO) {
            // Both the result code and a non-null data URI are required; a picker that returns OK
            // without a URI is treated like a cancel.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri selectedUri = data.getData();
                Toast.makeText(host, "Menyimpan media ke Papan Klip ZBoard...", Toast.LENGTH_SHORT).show();
                // The import runs on its own thread. ClipImportWorker then posts ClipImportDoneUi
                // to the UI thread, which shows the outcome and finishes the host, so the host
                // stays open until that runnable runs.
                new Thread(new ClipImportWorker(host, selectedUri, requestCode)).start();
            } else {
                host.finish();
            }
            return true;
        }

        // Picker results for background video, background image and keycap sound; each opens its
        // own crop screen on the host.
        if (requestCode == REQ_VIDEO || requestCode == REQ_IMAGE || requestCode == REQ_AUDIO) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri selectedUri = data.getData();
                if (requestCode == REQ_VIDEO) showVideoCropUiOnHost(host, selectedUri);
                else if (requestCode == REQ_IMAGE) showImageCropUiOnHost(host, selectedUri);
                else showAudioCropUiOnHost(host, selectedUri);
            } else {
                host.finish();
            }
            return true;
        }
        return false;
    }

    /**
     * UI-thread end of a clip import. It picks video or photo wording on success, or a generic
     * failure message, and finishes the host in every case.
     */
    private static final class ClipImportDoneUi implements Runnable {
        private final Activity host;
        private final boolean isVid;
        private final boolean ok;

        ClipImportDoneUi(Activity host, boolean isVid, boolean ok) {
            this.host = host;
            this.isVid = isVid;
            this.ok = ok;
        }

        @Override public void run() {
            Toast.makeText(host, ok ? (isVid ? "Video ditambahkan ke Papan Klip!" : "Foto/GIF ditambahkan ke Papan Klip!") : "Gagal mengimpor media.", Toast.LENGTH_SHORT).show();
            host.finish();
        }
    }

    /**
     * Background part of the clip import; it holds the host, the picked URI and the request code
     * so run can choose the import call.
     */
    private static final class ClipImportWorker implements Runnable {
        private final Activity host;
        private final Uri clipUri;
        private final int req;

        ClipImportWorker(Activity host, Uri clipUri, int req) {
            this.host = host;
            this.clipUri = clipUri;
            this.req = req;
        }

        @Override public void run() {
            // Both picked and recorded videos count as video. Recorded clips are tagged "record",
            // picked videos and images "upload", and a null item from either import counts as
            // failure.
            boolean isVid = (req == REQ_CLIP_VIDEO || req == REQ_RECORD_VIDEO);
            ClipMediaManager.MediaItem res = isVid
                    ? ClipMediaManager.importVideoFromUri(host, clipUri, req == REQ_RECORD_VIDEO ? "record" : "upload")
                    : ClipMediaManager.importImageOrGifFromUri(host, clipUri, "upload");
            host.runOnUiThread(new ClipImportDoneUi(host, isVid, res != null));
        }
    }

    /**
     * Reads the video's duration and builds the trim and framing screen. The initial range is 0 to
     * min(duration, 15,000 ms); for example a 42,000 ms video gives a slider max of 42,000 with
     * the range 0–15,000. Framing starts from the saved values.
     */
    private static void showVideoCropUiOnHost(Activity a, Uri uri) {
        // Fallback of 10 s when the retriever cannot open the URI or has no duration; a parse
        // failure is swallowed by the outer catch and leaves this value.
        long totalMs = 10000;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(a, uri);
                String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Durations are floored at 1000 ms, so a reported 300 ms clip is treated as 1000
                // ms long.
                if (d != null) totalMs = Math.max(1000, Long.parseLong(d));
            } finally {
                mmr.release();
            }
        } catch (Throwable ignored) {}

        // One-element arrays let the slider callbacks write values that VideoThumbUpdater and
        // SaveVideoClick read later without any other shared field.
        long[] start = new long[]{0};
        long[] end = new long[]{Math.min(totalMs, 15000)};
        // Framing layout shared by both crop screens: [0] vertical position percent, [1]
        // horizontal position percent, [2] zoom in percent where 100 means 1.0x.
        // applyPreviewMatrix and the save listeners rely on this order.
        int[] framing = new int[]{VideoBgHelper.getPosY(a), VideoBgHelper.getPosX(a), VideoBgHelper.getZoomPct(a)};
        int accent = Color.parseColor("#80E3A8");

        ScrollView sv = new ScrollView(a);
        sv.setBackgroundColor(Color.parseColor("#111318"));
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(a, 18), dp(a, 20), dp(a, 18), dp(a, 28));
        sv.addView(root);

        root.addView(makeHeading(a, "🎬 Potong & Atur Video Anime/Latar"));
        
        FrameLayout previewFrame = new FrameLayout(a);
        previewFrame.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(a, 175)));
        GradientDrawable pfBg = new GradientDrawable();
        pfBg.setColor(Color.parseColor("#1E222D"));
        pfBg.setCornerRadius(dp(a, 16));
        previewFrame.setBackground(pfBg);
        // Clipping to the rounded background outline keeps a zoomed preview inside the frame's
        // corners.
        previewFrame.setClipToOutline(true);
        root.addView(previewFrame);
        
        ImageView previewImg = new ImageView(a);
        previewImg.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // MATRIX scale type hands full control of scaling and offset to applyPreviewMatrix; any
        // other scale type would ignore the image matrix.
        previewImg.setScaleType(ImageView.ScaleType.MATRIX);
        previewFrame.addView(previewImg);
        
        TextView rangeInfo = makeSub(a, String.format(Locale.US, "Rentang Crop: 0.0 dtk - %.1f dtk (Total %.1f dtk)", end[0] / 1000f, totalMs / 1000f));
        root.addView(rangeInfo);

        // Range slider in milliseconds over the whole duration; the 400 passed to setMinGap
        // matches the 400 ms floor that VideoDualRangeCb applies to the end.
        MaterialYouSlider seek = new MaterialYouSlider(a, true);
        seek.setMax((int) totalMs);
        seek.setMinGap(400);
        seek.setRangeValues(0, (int) end[0]);
        seek.setAccentColor(accent, accent);
        root.addView(seek);

        TextView yPosTv = makeSub(a, "Posisi Vertikal Video (Atas ↔ Bawah): " + framing[0] + "%");
        root.addView(yPosTv);
        MaterialYouSlider ySeek = new MaterialYouSlider(a);
        ySeek.setMax(100);
        ySeek.setProgress(framing[0]);
        ySeek.setAccentColor(accent, accent);
        root.addView(ySeek);

        TextView xPosTv = makeSub(a, "Posisi Horizontal Video (Kiri ↔ Kanan): " + framing[1] + "%");
        root.addView(xPosTv);
        MaterialYouSlider xSeek = new MaterialYouSlider(a);
        xSeek.setMax(100);
        xSeek.setProgress(framing[1]);
        xSeek.setAccentColor(accent, accent);
        root.addView(xSeek);

        TextView zoomTv = makeSub(a, String.format(Locale.US, "Zoom / Crop Fokus Video: %.2fx", framing[2] / 100f));
        root.addView(zoomTv);
        MaterialYouSlider zoomSeek = new MaterialYouSlider(a);
        zoomSeek.setMax(150);
        // The zoom slider stores zoom minus 100, so progress 0–150 covers 1.00x–2.50x, the same
        // span applyPreviewMatrix clamps to; a saved zoom below 100 starts the thumb at 0.
        zoomSeek.setProgress(Math.max(0, framing[2] - 100));
        zoomSeek.setAccentColor(accent, accent);
        root.addView(zoomSeek);

        // One updater instance serves every slider; it keeps the last extracted frame so framing
        // changes only redo the matrix.
        VideoThumbUpdater updaterRun = new VideoThumbUpdater(a, uri, previewImg, rangeInfo, start, end, totalMs, framing);
        // Posting delays the first preview until after layout, when the ImageView has a size;
        // before that applyPreviewMatrix returns without doing anything.
        previewImg.post(updaterRun);

        // Each callback writes its shared array slot and then reruns the same updater. The
        // position callbacks use a min of 0 because their 0–100 progress is already the stored
        // percent.
        seek.setOnRangeChangeListener(new VideoDualRangeCb(start, end, totalMs, updaterRun));
        ySeek.setOnChangeListener(new FrameParamCb(framing, 0, 0, yPosTv, "Posisi Vertikal Video (Atas ↔ Bawah): ", "%", updaterRun));
        xSeek.setOnChangeListener(new FrameParamCb(framing, 1, 0, xPosTv, "Posisi Horizontal Video (Kiri ↔ Kanan): ", "%", updaterRun));
        zoomSeek.setOnChangeListener(new ZoomFrameCb(framing, zoomTv, updaterRun));

        Switch mixAudio = new Switch(a);
        mixAudio.setText("🔊 Pakai Suara Video (Matikan = Mute)");
        mixAudio.setTextColor(Color.WHITE);
        // The switch shows the inverse of the saved mute state; its checked value is passed to the
        // import as the keep-audio flag when saving.
        mixAudio.setChecked(!VideoBgHelper.isMuted(a));
        mixAudio.setPadding(0, dp(a, 10), 0, dp(a, 6));
        root.addView(mixAudio);

        // audParams[0] is volume percent and audParams[1] a speed step where speed = 0.5 + step /
        // 10; a saved 1.0x gives round(0.5 × 10) = 5. Unlike framing, volume and speed are
        // persisted on every slider change rather than on save.
        int[] audParams = new int[]{VideoBgHelper.getVolume(a), Math.round((VideoBgHelper.getSpeed(a) - 0.5f) * 10f)};
        TextView volTv = makeSub(a, "Volume Audio Video: " + audParams[0] + "%");
        root.addView(volTv);
        MaterialYouSlider volSeek = new MaterialYouSlider(a);
        volSeek.setMax(100);
        volSeek.setProgress(audParams[0]);
        volSeek.setAccentColor(accent, accent);
        volSeek.setOnChangeListener(new VideoVolCb(a, audParams, volTv));
        root.addView(volSeek);

        TextView spdTv = makeSub(a, String.format(Locale.US, "Kecepatan Video: %.1fx", 0.5f + audParams[1] / 10f));
        root.addView(spdTv);
        MaterialYouSlider spdSeek = new MaterialYouSlider(a);
        spdSeek.setMax(20);
        // Clamped into the 0–20 slider range, which covers 0.5x to 2.5x.
        spdSeek.setProgress(Math.max(0, Math.min(20, audParams[1])));
        spdSeek.setAccentColor(accent, accent);
        spdSeek.setOnChangeListener(new VideoSpeedCb(a, audParams, spdTv));
        root.addView(spdSeek);

        LinearLayout btnRow = new LinearLayout(a);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setPadding(0, dp(a, 14), 0, 0);

        TextView save = makeActionBtn(a, "✅ Simpan Video Latar", "#2563EB");
        // SaveVideoClick reads the range and framing arrays at click time, so it stores whatever
        // the sliders last wrote.
        save.setOnClickListener(new SaveVideoClick(a, uri, start, end, mixAudio, framing));
        
        LinearLayout.LayoutParams lpSave = new LinearLayout.LayoutParams(0, dp(a, 46), 1.4f);
        lpSave.rightMargin = dp(a, 8);
        btnRow.addView(save, lpSave);

        TextView cancel = makeActionBtn(a, "Batal", "#374151");
        cancel.setOnClickListener(new CloseClick(a));
        btnRow.addView(cancel, new LinearLayout.LayoutParams(0, dp(a, 46), 0.7f));
        
        root.addView(btnRow);
        // Replaces the host's current content view; when the host is another activity, its
        // previous layout is gone from then on.
        a.setContentView(sv);
    }

    /**
     * Builds the image framing screen around one decoded bitmap. A failed decode shows a toast and
     * finishes the host before any UI is built.
     */
    private static void showImageCropUiOnHost(Activity a, Uri uri) {
        // 3840 is passed as the sampling size argument to the helper's decoder.
        Bitmap src = VideoBgHelper.decodeSampledBitmap(a, uri, 3840);
        if (src == null) {
            Toast.makeText(a, "Gagal membaca gambar yang dipilih.", Toast.LENGTH_SHORT).show();
            a.finish();
            return;
        }

        int accent = Color.parseColor("#80E3A8");

        ScrollView sv = new ScrollView(a);
        sv.setBackgroundColor(Color.parseColor("#111318"));
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(a, 18), dp(a, 20), dp(a, 18), dp(a, 28));
        sv.addView(root);

        root.addView(makeHeading(a, "🖼️ Crop & Atur Posisi Gambar Latar"));
        root.addView(makeSub(a, "Geser slider di bawah untuk mengatur bagian mana yang ditampilkan di keyboard."));

        FrameLayout previewFrame = new FrameLayout(a);
        previewFrame.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(a, 185)));
        GradientDrawable pfBg = new GradientDrawable();
        pfBg.setColor(Color.parseColor("#1E222D"));
        pfBg.setCornerRadius(dp(a, 16));
        previewFrame.setBackground(pfBg);
        previewFrame.setClipToOutline(true);
        root.addView(previewFrame);

        ImageView previewImg = new ImageView(a);
        previewImg.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        previewImg.setScaleType(ImageView.ScaleType.MATRIX);
        // The same bitmap instance is previewed and later handed to SaveImageClick, so the stored
        // framing is applied to the very pixels shown.
        previewImg.setImageBitmap(src);
        previewFrame.addView(previewImg);

        // Framing uses the same index layout as the video screen, seeded from the values saved by
        // either screen.
        int[] framing = new int[]{VideoBgHelper.getPosY(a), VideoBgHelper.getPosX(a), VideoBgHelper.getZoomPct(a)};
        ImageMatrixUpdater imgUpdater = new ImageMatrixUpdater(previewImg, src, framing);
        // Deferred until layout so the first matrix is computed with real view dimensions.
        previewImg.post(imgUpdater);

        TextView vLbl = makeSub(a, "Posisi Vertikal (Atas ↔ Bawah): " + framing[0] + "%");
        root.addView(vLbl);
        MaterialYouSlider vSeek = new MaterialYouSlider(a);
        vSeek.setMax(100);
        vSeek.setProgress(framing[0]);
        vSeek.setAccentColor(accent, accent);
        vSeek.setOnChangeListener(new FrameParamCb(framing, 0, 0, vLbl, "Posisi Vertikal (Atas ↔ Bawah): ", "%", imgUpdater));
        root.addView(vSeek);

        TextView hLbl = makeSub(a, "Posisi Horizontal (Kiri ↔ Kanan): " + framing[1] + "%");
        root.addView(hLbl);
        MaterialYouSlider hSeek = new MaterialYouSlider(a);
        hSeek.setMax(100);
        hSeek.setProgress(framing[1]);
        hSeek.setAccentColor(accent, accent);
        hSeek.setOnChangeListener(new FrameParamCb(framing, 1, 0, hLbl, "Posisi Horizontal (Kiri ↔ Kanan): ", "%", imgUpdater));
        root.addView(hSeek);

        TextView zLbl = makeSub(a, String.format(Locale.US, "Zoom Crop Gambar: %.2fx", framing[2] / 100f));
        root.addView(zLbl);
        MaterialYouSlider zSeek = new MaterialYouSlider(a);
        zSeek.setMax(150);
        zSeek.setProgress(Math.max(0, framing[2] - 100));
        zSeek.setAccentColor(accent, accent);
        zSeek.setOnChangeListener(new ZoomFrameCb(framing, zLbl, imgUpdater));
        root.addView(zSeek);

        LinearLayout btnRow = new LinearLayout(a);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setPadding(0, dp(a, 16), 0, 0);

        TextView save = makeActionBtn(a, "✅ Pasang Gambar & Posisi", "#0F766E");
        save.setOnClickListener(new SaveImageClick(a, src, framing));

        LinearLayout.LayoutParams lpSave = new LinearLayout.LayoutParams(0, dp(a, 46), 1.4f);
        lpSave.rightMargin = dp(a, 8);
        btnRow.addView(save, lpSave);

        TextView cancel = makeActionBtn(a, "Batal", "#374151");
        cancel.setOnClickListener(new CloseClick(a));
        btnRow.addView(cancel, new LinearLayout.LayoutParams(0, dp(a, 46), 0.7f));

        root.addView(btnRow);
        a.setContentView(sv);
    }

    /**
     * Computes a cover fit: the larger of the two axis ratios makes the bitmap fill the view, then
     * zoom enlarges it. For a 1000×400 view and a 2000×2000 bitmap at zoom 1, scale is max(0.5,
     * 0.2) = 0.5, drawn size 1000×1000; with vertical 50%, ty = (400 − 1000) × 0.5 = −300,
     * centring it, and tx is 0 because the width already fits.
     */
    private static void applyPreviewMatrix(ImageView preview, Bitmap src, int[] framing) {
        // Returns while the view has no size yet, which happens before the first layout; the
        // posted runnable or a later slider change calls it again.
        if (preview == null || src == null || preview.getWidth() <= 0 || preview.getHeight() <= 0) return;
        
        float vw = preview.getWidth();
        float vh = preview.getHeight();
        int dw = src.getWidth();
        int dh = src.getHeight();
        if (dw <= 0 || dh <= 0) return;

        // Clamps zoom to 1.0–2.5 and both positions to 0–1 so saved values outside the slider
        // ranges cannot leave gaps at the view edges.
        float zoom = Math.max(1.0f, Math.min(2.5f, framing[2] / 100f));
        float fy = Math.max(0f, Math.min(1f, framing[0] / 100f));
        float fx = Math.max(0f, Math.min(1f, framing[1] / 100f));

        // Because scale is at least the cover ratio, the drawn bitmap is never smaller than the
        // view on either axis.
        float scale = Math.max(vw / (float) dw, vh / (float) dh) * zoom;
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        // The leftover space vw − dw·scale is zero or negative, so fraction 0 aligns the left edge
        // and fraction 1 the right edge, with everything in between linear.
        float tx = (vw - (float) dw * scale) * fx;
        float ty = (vh - (float) dh * scale) * fy;
        m.postTranslate(tx, ty);
        preview.setImageMatrix(m);
    }

    /**
     * Builds the URL import form: a link field, quality and media-type spinners, an auto-apply
     * switch, a hidden carousel box and a status line. Both the paste and download buttons end in
     * UrlDownloadWorker.
     */
    private static void showUrlImportUiOnHost(Activity host) {
        ScrollView sv = new ScrollView(host);
        sv.setBackgroundColor(Color.parseColor("#111318"));
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(host, 18), dp(host, 22), dp(host, 18), dp(host, 28));
        sv.addView(root);

        root.addView(makeHeading(host, "🔗 Impor Offline TikTok / URL (HD · 4K · 8K)"));
        root.addView(makeSub(host, "Video MP4 tanpa watermark, Foto/Carousel, & GIF animasi TikTok otomatis diunduh SEKALI & disimpan 100% OFFLINE di perangkat sesuai resolusi pilihan Anda."));

        EditText urlEt = new EditText(host);
        urlEt.setHint("https://vt.tiktok.com/... atau link video/foto/GIF...");
        urlEt.setHintTextColor(Color.parseColor("#94A3B8"));
        urlEt.setTextColor(Color.WHITE);
        urlEt.setTextSize(13f);
        urlEt.setPadding(dp(host, 12), dp(host, 10), dp(host, 12), dp(host, 10));
        GradientDrawable etBg = new GradientDrawable();
        etBg.setColor(Color.parseColor("#1E2433"));
        etBg.setCornerRadius(dp(host, 12));
        etBg.setStroke(dp(host, 1), Color.parseColor("#334155"));
        urlEt.setBackground(etBg);
        
        // Pre-fills the field from the first clipboard item only when its trimmed text starts with
        // "http" (ignoring case) and contains the host name or one of the listed file extensions.
        // Any failure, such as clipboard access being refused, leaves the field empty.
        try {
            ClipboardManager cm = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null && cm.hasPrimaryClip()) {
                ClipData cd = cm.getPrimaryClip();
                if (cd != null && cd.getItemCount() > 0) {
                    CharSequence pasted = cd.getItemAt(0).coerceToText(host);
                    String pt = pasted != null ? pasted.toString().trim() : "";
                    String ptLower = pt.toLowerCase(Locale.US);
                    if (ptLower.startsWith("http") && (ptLower.contains("tiktok.com") || ptLower.contains(".mp4") || ptLower.contains(".gif") || ptLower.contains(".jpg") || ptLower.contains(".png") || ptLower.contains(".webp"))) {
                        urlEt.setText(pt);
                    }
                }
            }
        } catch (Throwable ignored) {}
        root.addView(urlEt);

        // ─── KUALITAS STANDAR TIKTOK (SPINNER) ───────────────────────────────
        TextView qualityLabel = makeSub(host, "🎞️ Pilih Resolusi / Kualitas Target (Standar TikTok):");
        qualityLabel.setTextColor(Color.parseColor("#A7F3D0"));
        qualityLabel.setPadding(0, dp(host, 10), 0, dp(host, 4));
        root.addView(qualityLabel);
        // Labels come from QUALITY_LABELS; selectedKey later maps the chosen position back through
        // QUALITY_KEYS.
        Spinner qualitySpinner = makeDarkSpinner(host, QUALITY_LABELS);
        root.addView(qualitySpinner);

        // ─── TIPE MEDIA (SPINNER) ────────────────────────────────────────────
        TextView typeLabel = makeSub(host, "📦 Tipe Media (Video / Foto Carousel / GIF Animasi):");
        typeLabel.setTextColor(Color.parseColor("#93C5FD"));
        typeLabel.setPadding(0, dp(host, 8), 0, dp(host, 4));
        root.addView(typeLabel);
        Spinner typeSpinner = makeDarkSpinner(host, MEDIA_TYPE_LABELS);
        root.addView(typeSpinner);

        // ─── OTOMATIS (1-TAP) ────────────────────────────────────────────────
        Switch autoSwitch = new Switch(host);
        autoSwitch.setText("⚡ Auto Unduh & Pasang Offline Langsung (1-Tap)");
        autoSwitch.setTextColor(Color.WHITE);
        autoSwitch.setChecked(true);
        autoSwitch.setPadding(0, dp(host, 10), 0, dp(host, 4));
        root.addView(autoSwitch);

        // Tampungan tombol slide Carousel (muncul otomatis jika URL TikTok Carousel terdeteksi)
        LinearLayout carouselBox = new LinearLayout(host);
        carouselBox.setOrientation(LinearLayout.VERTICAL);
        // Hidden until UrlDownloadResultPoster fills it with one button per slide; the fetch
        // button hides it again before each new download.
        carouselBox.setVisibility(View.GONE);
        carouselBox.setPadding(0, dp(host, 8), 0, dp(host, 6));
        root.addView(carouselBox);

        // Status line that every worker and result poster writes to; it starts empty.
        TextView pasteInfo = makeSub(host, "");
        pasteInfo.setTextColor(Color.parseColor("#80E3A8"));
        root.addView(pasteInfo);

        LinearLayout btnRow = new LinearLayout(host);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setPadding(0, dp(host, 8), 0, 0);

        TextView paste = makeActionBtn(host, "📋 Tempel", "#1E293B");
        // Paste and fetch receive the same widget set so either path can drive the download and
        // the carousel picker.
        paste.setOnClickListener(new PasteUrlClick(host, urlEt, pasteInfo, autoSwitch, qualitySpinner, typeSpinner, carouselBox));
        LinearLayout.LayoutParams lpPaste = new LinearLayout.LayoutParams(0, dp(host, 46), 0.7f);
        lpPaste.rightMargin = dp(host, 8);
        btnRow.addView(paste, lpPaste);

        TextView fetch = makeActionBtn(host, "📥 Unduh Offline", "#6D28D9");
        fetch.setOnClickListener(new FetchUrlClick(host, urlEt, pasteInfo, autoSwitch, qualitySpinner, typeSpinner, carouselBox));
        LinearLayout.LayoutParams lpFetch = new LinearLayout.LayoutParams(0, dp(host, 46), 1.4f);
        lpFetch.rightMargin = dp(host, 8);
        btnRow.addView(fetch, lpFetch);

        TextView cancel = makeActionBtn(host, "Batal", "#374151");
        cancel.setOnClickListener(new CloseClick(host));
        btnRow.addView(cancel, new LinearLayout.LayoutParams(0, dp(host, 46), 0.6f));

        root.addView(btnRow);
        host.setContentView(sv);
    }

    /**
     * Paste handler: it replaces the field with the clipboard text even when that is not a link,
     * and starts a download only when auto mode is on and the text contains "http" or the host
     * name.
     */
    private static class PasteUrlClick implements View.OnClickListener {
        private final Activity act;
        private final EditText et;
        private final TextView tvStatus;
        private final Switch swAuto;
        private final Spinner spQuality;
        private final Spinner spType;
        private final LinearLayout carouselBox;

        PasteUrlClick(Activity act, EditText et, TextView tvStatus, Switch swAuto, Spinner spQuality, Spinner spType, LinearLayout carouselBox) {
            this.act = act;
            this.et = et;
            this.tvStatus = tvStatus;
            this.swAuto = swAuto;
            this.spQuality = spQuality;
            this.spType = spType;
            this.carouselBox = carouselBox;
        }

        @Override
        public void onClick(View v) {
            try {
                ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null && cm.hasPrimaryClip()) {
                    ClipData cd = cm.getPrimaryClip();
                    if (cd != null && cd.getItemCount() > 0) {
                        CharSequence pasted = cd.getItemAt(0).coerceToText(act);
                        String pt = pasted != null ? pasted.toString().trim() : "";
                        // Writes the trimmed clipboard text into the field unconditionally, so an
                        // empty clipboard item clears it.
                        et.setText(pt);
                        
                        // With auto mode off the paste only fills the field, and the user has to
                        // press the download button.
                        if (!pt.isEmpty() && swAuto != null && swAuto.isChecked()) {
                            String ptLower = pt.toLowerCase(Locale.US);
                            if (pt.contains("http") || ptLower.contains("tiktok.com")) {
                                String tgtKey = selectedKey(spQuality, QUALITY_KEYS, "auto");
                                String tgtType = selectedKey(spType, MEDIA_TYPE_KEYS, "auto");
                                tvStatus.setText("⏳ Link terdeteksi! Mengambil media resolusi " + tgtKey.toUpperCase(Locale.US) + "...");
                                // Always passes autoApply true, matching the switch state checked
                                // just above.
                                new Thread(new UrlDownloadWorker(act, pt, tvStatus, true, tgtKey, tgtType, carouselBox)).start();
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Download handler: it validates that the field is not empty, reads the switch and spinners at
     * click time and starts UrlDownloadWorker on a new thread.
     */
    private static class FetchUrlClick implements View.OnClickListener {
        private final Activity act;
        private final EditText et;
        private final TextView tvStatus;
        private final Switch swAuto;
        private final Spinner spQuality;
        private final Spinner spType;
        private final LinearLayout carouselBox;

        FetchUrlClick(Activity act, EditText et, TextView tvStatus, Switch swAuto, Spinner spQuality, Spinner spType, LinearLayout carouselBox) {
            this.act = act;
            this.et = et;
            this.tvStatus = tvStatus;
            this.swAuto = swAuto;
            this.spQuality = spQuality;
            this.spType = spType;
            this.carouselBox = carouselBox;
        }

        @Override
        public void onClick(View v) {
            String raw = et.getText().toString().trim();
            if (raw.isEmpty()) {
                tvStatus.setText("⚠️ Masukkan URL TikTok, video, GIF, atau gambar terlebih dahulu.");
                return;
            }
            // A null switch counts as auto mode off.
            boolean wantAutoApply = (swAuto != null && swAuto.isChecked());
            String qTier = selectedKey(spQuality, QUALITY_KEYS, "auto");
            String mType = selectedKey(spType, MEDIA_TYPE_KEYS, "auto");
            
            // Old slide buttons from a previous result are hidden before the new request so they
            // cannot be tapped while it loads.
            if (carouselBox != null) carouselBox.setVisibility(View.GONE);
            tvStatus.setText(wantAutoApply ? "⏳ Mengunduh (" + qTier.toUpperCase(Locale.US) + ") & langsung memasang offline..." : "⏳ Menganalisis stream & mengunduh (" + qTier.toUpperCase(Locale.US) + ")...");
            new Thread(new UrlDownloadWorker(act, raw, tvStatus, wantAutoApply, qTier, mType, carouselBox)).start();
        }
    }

    /**
     * Background runnable: it resolves and downloads the link, quick-saves when auto mode applies,
     * then posts UrlDownloadResultPoster with the outcome to the UI thread.
     */
    private static class UrlDownloadWorker implements Runnable {
        private final Activity act;
        private final String rawUrl;
        private final TextView tvStatus;
        private final boolean autoApply;
        private final String qualityTier;
        private final String mediaType;
        private final LinearLayout carouselBox;

        UrlDownloadWorker(Activity act, String rawUrl, TextView tvStatus, boolean autoApply, String qualityTier, String mediaType, LinearLayout carouselBox) {
            this.act = act;
            this.rawUrl = rawUrl;
            this.tvStatus = tvStatus;
            this.autoApply = autoApply;
            this.qualityTier = qualityTier;
            this.mediaType = mediaType;
            this.carouselBox = carouselBox;
        }

        @Override
        public void run() {
            // Runs off the UI thread; a null result is passed on and reported as a failure by the
            // poster.
            VideoBgHelper.UrlMediaResult res = VideoBgHelper.resolveAndDownloadFromUrl(act, rawUrl, qualityTier, mediaType);
            boolean success = false;
            // Because this flag requires autoApply to be false, it is false in auto mode, so the
            // check below quick-saves every successful result in auto mode, carousel or not, and
            // never saves when auto mode is off.
            boolean hasCarouselSlides = res != null && res.ok && res.slideUrls != null && res.slideUrls.size() > 1 && !autoApply;
            
            // Jika bukan mode 1-Tap dan media carousel, jangan langsung dipasang, biarkan user pilih slidenya di UI
            if (autoApply && res != null && res.ok && !hasCarouselSlides) {
                success = VideoBgHelper.quickSaveUrlMediaOffline(act, res);
            }
            // autoApplied is true only when auto mode was on and the quick save succeeded; the raw
            // switch value travels separately so slide buttons can keep it.
            act.runOnUiThread(new UrlDownloadResultPoster(act, tvStatus, res, autoApply && success, carouselBox, qualityTier, autoApply));
        }
    }

    /**
     * UI-thread outcome handler. It checks in order: applied (toast and finish), several slides
     * with a box to fill (build slide buttons), animated (save directly), plain video or image
     * (open a crop screen), else show the error. CarouselSlideWorker reuses it with a null box, so
     * slide results skip the carousel branch.
     */
    private static class UrlDownloadResultPoster implements Runnable {
        private final Activity act;
        private final TextView tvStatus;
        private final VideoBgHelper.UrlMediaResult res;
        private final boolean autoApplied;
        private final LinearLayout carouselBox;
        private final String qualityTier;
        private final boolean wantAutoApply;

        UrlDownloadResultPoster(Activity act, TextView tvStatus, VideoBgHelper.UrlMediaResult res, boolean autoApplied, LinearLayout carouselBox, String qualityTier, boolean wantAutoApply) {
            this.act = act;
            this.tvStatus = tvStatus;
            this.res = res;
            this.autoApplied = autoApplied;
            this.carouselBox = carouselBox;
            this.qualityTier = qualityTier;
            this.wantAutoApply = wantAutoApply;
        }

        @Override
        public void run() {
            // Drops the result if the host is already closing, for example after the user pressed
            // cancel during a download.
            if (act.isFinishing()) return;
            if (res != null && res.ok && res.file != null) {
                // Prefers the result's own resolution label; otherwise it labels by kind, so an
                // empty label on a video becomes "Video MP4".
                String resStr = (res.resolutionLabel != null && !res.resolutionLabel.isEmpty()) ? res.resolutionLabel : (res.isAnimated ? "GIF Animasi" : (res.isVideo ? "Video MP4" : "Foto"));
                // At least 1 MiB is shown as MB with two decimals, else as KB with one: 3,145,728
                // bytes gives "3.00 MB" and 512,000 bytes gives "500.0 KB".
                String sizeStr = res.bytesSize >= 1048576 ? String.format(Locale.US, "%.2f MB", res.bytesSize / 1048576f) : String.format(Locale.US, "%.1f KB", res.bytesSize / 1024f);
                
                if (autoApplied) {
                    // Adds a slide counter when the applied result came from a multi-slide post,
                    // for example " (Slide 1/4)".
                    String extraInfo = (res.slideUrls != null && res.slideUrls.size() > 1) ? " (Slide 1/" + res.slideUrls.size() + ")" : "";
                    String msg = res.fromCache
                            ? "⚡ Dipasang dari cache lokal (0 KB kuota!) · " + resStr
                            : "✅ Terpasang Offline! " + resStr + " · " + sizeStr + extraInfo;
                    Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
                    act.finish();
                    return;
                }

                // ─── SLIDE CAROUSEL TIKTOK MODE PICKER ───────────────────
                if (carouselBox != null && res.slideUrls != null && res.slideUrls.size() > 1) {
                    // Clears earlier buttons so a second result does not append a duplicate row.
                    carouselBox.removeAllViews();
                    TextView carouselInfo = makeSub(act, "🖼️ Ditemukan " + res.slideUrls.size() + " Foto Carousel TikTok! Pilih Slide:");
                    carouselInfo.setTextColor(Color.parseColor("#FDE68A"));
                    carouselBox.addView(carouselInfo);
                    
                    HorizontalScrollView scroll = new HorizontalScrollView(act);
                    LinearLayout slideRow = new LinearLayout(act);
                    slideRow.setOrientation(LinearLayout.HORIZONTAL);
                    
                    for (int i = 0; i < res.slideUrls.size(); i++) {
                        // Slide index is zero-based for the download call, while the button text
                        // shows it one-based.
                        final int slideIdx = i;
                        TextView slideBtn = makeActionBtn(act, "Slide " + (i + 1), "#2563EB");
                        slideBtn.setPadding(dp(act, 14), dp(act, 8), dp(act, 14), dp(act, 8));
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(act, 38));
                        lp.rightMargin = dp(act, 8);
                        slideBtn.setOnClickListener(new CarouselSlidePickClick(act, tvStatus, res, slideIdx, qualityTier, wantAutoApply));
                        slideRow.addView(slideBtn, lp);
                    }
                    scroll.addView(slideRow);
                    carouselBox.addView(scroll);
                    carouselBox.setVisibility(View.VISIBLE);
                    tvStatus.setText("✅ " + resStr + " · " + sizeStr + ". Ketuk Slide di atas atau buka crop Slide 1.");
                    return;
                }

                // Animated results are installed directly without a crop screen; on failure the
                // form stays open with an error line.
                if (res.isAnimated) {
                    boolean saved = AnimatedBgHelper.saveAnimatedBackground(act, res.file);
                    if (saved) {
                        Toast.makeText(act, "✅ GIF/WebP Animasi Terpasang Offline! (" + sizeStr + ")", Toast.LENGTH_LONG).show();
                        act.finish();
                    } else tvStatus.setText("❌ Gagal mengaktifkan background GIF/WebP animasi.");
                    return;
                }

                // The downloaded file opens in the crop screen through a file URI, and that screen
                // replaces this form.
                Uri localUri = Uri.fromFile(res.file);
                if (res.isVideo) showVideoCropUiOnHost(act, localUri);
                else showImageCropUiOnHost(act, localUri);
            } else {
                // Shows the helper's error text when present, otherwise a generic failure message,
                // and keeps the form open for another try.
                tvStatus.setText("❌ " + (res != null && res.error != null ? res.error : "Gagal mengimpor media."));
            }
        }
    }

    /**
     * Tap handler for one slide button; each tap starts a separate download thread, so repeated
     * taps run downloads in parallel.
     */
    private static class CarouselSlidePickClick implements View.OnClickListener {
        private final Activity act;
        private final TextView tvStatus;
        private final VideoBgHelper.UrlMediaResult baseRes;
        private final int slideIndex;
        private final String qualityTier;
        private final boolean autoApply;

        CarouselSlidePickClick(Activity act, TextView tvStatus, VideoBgHelper.UrlMediaResult baseRes, int slideIndex, String qualityTier, boolean autoApply) {
            this.act = act;
            this.tvStatus = tvStatus;
            this.baseRes = baseRes;
            this.slideIndex = slideIndex;
            this.qualityTier = qualityTier;
            this.autoApply = autoApply;
        }

        @Override
        public void onClick(View v) {
            tvStatus.setText("⏳ Mengunduh Foto Slide #" + (slideIndex + 1) + "...");
            new Thread(new CarouselSlideWorker(act, tvStatus, baseRes, slideIndex, qualityTier, autoApply)).start();
        }
    }

    /**
     * Downloads one slide from the base result. autoApply is the original switch value; buttons
     * exist while it is true only when the quick save of the first result failed.
     */
    private static class CarouselSlideWorker implements Runnable {
        private final Activity act;
        private final TextView tvStatus;
        private final VideoBgHelper.UrlMediaResult baseRes;
        private final int slideIndex;
        private final String qualityTier;
        private final boolean autoApply;

        CarouselSlideWorker(Activity act, TextView tvStatus, VideoBgHelper.UrlMediaResult baseRes, int slideIndex, String qualityTier, boolean autoApply) {
            this.act = act;
            this.tvStatus = tvStatus;
            this.baseRes = baseRes;
            this.slideIndex = slideIndex;
            this.qualityTier = qualityTier;
            this.autoApply = autoApply;
        }

        @Override
        public void run() {
            VideoBgHelper.UrlMediaResult slideRes = VideoBgHelper.downloadCarouselSlide(act, baseRes, slideIndex, qualityTier);
            boolean saved = false;
            // Reads slideRes.ok directly, so downloadCarouselSlide is expected to return a
            // non-null result.
            if (autoApply && slideRes.ok) {
                saved = VideoBgHelper.quickSaveUrlMediaOffline(act, slideRes);
            }
            // A null carousel box makes the poster skip the slide picker and go straight to the
            // apply, animated or crop handling for this slide.
            act.runOnUiThread(new UrlDownloadResultPoster(act, tvStatus, slideRes, (autoApply && saved), null, qualityTier, autoApply));
        }
    }

    /**
     * Builds the keycap sound crop screen: a range slider for start and length, pitch and speed
     * sliders, and a target key choice.
     */
    private static void showAudioCropUiOnHost(Activity a, Uri uri) {
        long totalMs = CustomKeycapSfxManager.getAudioDurationMs(a, uri);
        // Duration is floored at 300 ms; after this floor the default length computed below works
        // out to 300 ms for every file.
        totalMs = Math.max(300, totalMs);
        // The slider covers at most the first 300,000 ms, so a 10-minute track can only be cropped
        // within its first five minutes.
        int maxRange = (int) Math.min(300000L, totalMs);

        int[] start = new int[]{0};
        // Default crop length: file duration clamped to 80–300 ms.
        int[] len = new int[]{(int) Math.min(300L, Math.max(80L, totalMs))};
        int accent = Color.parseColor("#80E3A8");

        ScrollView sv = new ScrollView(a);
        sv.setBackgroundColor(Color.parseColor("#111318"));
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(a, 18), dp(a, 20), dp(a, 18), dp(a, 28));
        sv.addView(root);

        root.addView(makeHeading(a, "🎧 Crop & Atur Suara SFX Keycaps"));
        // The 1.5 s limit stated here is enforced by SfxDualRangeCb when the thumbs are dragged
        // apart.
        root.addView(makeSub(a, "Durasi file asli: " + String.format(Locale.US, "%.2f detik", totalMs / 1000f) + "\nBatas wajar SFX ketikan otomatis dibatasi maksimal 1.500 ms (1,5 detik)."));

        Switch swFull = new Switch(a);
        swFull.setText("Putar Full SFX (Dibatasi Maks 1,5 Detik Wajar)");
        swFull.setTextColor(Color.WHITE);
        swFull.setChecked(CustomKeycapSfxManager.isFullCapMode(a));
        swFull.setPadding(0, dp(a, 8), 0, dp(a, 8));
        root.addView(swFull);

        TextView rangeInfo = makeSub(a, "Mulai: 0 ms | Akhir: " + len[0] + " ms (Panjang " + len[0] + " ms)");
        root.addView(rangeInfo);

        MaterialYouSlider dualSeek = new MaterialYouSlider(a, true);
        dualSeek.setMax(Math.max(200, maxRange));
        dualSeek.setMinGap(40);
        // Initial range is 0 to 300 ms, since maxRange is at least 300.
        dualSeek.setRangeValues(0, (int) Math.min(maxRange, len[0]));
        dualSeek.setAccentColor(accent, accent);
        dualSeek.setOnRangeChangeListener(new SfxDualRangeCb(start, len, rangeInfo, swFull));
        root.addView(dualSeek);

        // Slider progress is (value − 0.5) × 20, so pitch 0–30 covers 0.5x–2.0x and speed 0–40
        // covers 0.5x–2.5x; a saved pitch of 1.0 starts at progress 10.
        float[] pitch = new float[]{CustomKeycapSfxManager.getPitch(a)};
        float[] speed = new float[]{CustomKeycapSfxManager.getSpeed(a)};
        TextView pLbl = makeSub(a, "Pitch: " + String.format(Locale.US, "%.2fx", pitch[0]));
        root.addView(pLbl);
        MaterialYouSlider pSeek = new MaterialYouSlider(a);
        pSeek.setMax(30);
        pSeek.setProgress(Math.round((pitch[0] - 0.5f) * 20));
        pSeek.setAccentColor(accent, accent);
        pSeek.setOnChangeListener(new SimpleFloatSeekCb(pitch, pLbl, "Pitch: ", 0.5f, 20f));
        root.addView(pSeek);

        TextView sLbl = makeSub(a, "Speed: " + String.format(Locale.US, "%.2fx", speed[0]));
        root.addView(sLbl);
        MaterialYouSlider sSeek = new MaterialYouSlider(a);
        sSeek.setMax(40);
        sSeek.setProgress(Math.round((speed[0] - 0.5f) * 20));
        sSeek.setAccentColor(accent, accent);
        sSeek.setOnChangeListener(new SimpleFloatSeekCb(speed, sLbl, "Speed: ", 0.5f, 20f));
        root.addView(sSeek);

        root.addView(makeSub(a, "Terapkan ke Keycap Tertentu:"));
        Spinner targetSpin = new Spinner(a);
        // Slot keys and display labels are parallel arrays of twelve; SaveAudioSfxClick maps the
        // spinner position into slots.
        String[] slots = new String[]{"all", "space", "enter", "del", "shift", "sym", "a", "s", "d", "w", "e", "1"};
        String[] labels = new String[]{"Semua Tombol (Global)", "Spasi (Space)", "Enter", "Backspace (Hapus)", "Shift", "Simbol (?123)", "Huruf A", "Huruf S", "Huruf D", "Huruf W", "Huruf E", "Angka 1"};
        // Plain adapter with default styling, unlike the dark spinners on the URL form.
        targetSpin.setAdapter(new ArrayAdapter(a, android.R.layout.simple_spinner_dropdown_item, labels));
        root.addView(targetSpin);

        LinearLayout btnRow = new LinearLayout(a);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setPadding(0, dp(a, 16), 0, 0);

        TextView save = makeActionBtn(a, "💾 Simpan SFX & Uji", "#2563EB");
        save.setOnClickListener(new SaveAudioSfxClick(a, uri, start, len, swFull, pitch, speed, targetSpin, slots));

        LinearLayout.LayoutParams lpSave = new LinearLayout.LayoutParams(0, dp(a, 46), 1.4f);
        lpSave.rightMargin = dp(a, 8);
        btnRow.addView(save, lpSave);

        TextView cancel = makeActionBtn(a, "Tutup", "#374151");
        cancel.setOnClickListener(new CloseClick(a));
        btnRow.addView(cancel, new LinearLayout.LayoutParams(0, dp(a, 46), 0.6f));
        root.addView(btnRow);
        a.setContentView(sv);
    }

    /**
     * Builds the studio: a header with a close button, a master effects switch, three tab buttons
     * and three panes. Each pane is built once up front, only the catalog starts visible, and
     * TabSwitchClick flips visibility and button colours.
     */
    private static void showStudioUi(Activity a) {
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.parseColor("#0F1219"));
        root.setPadding(dp(a, 14), dp(a, 14), dp(a, 14), dp(a, 14));

        LinearLayout headerRow = new LinearLayout(a);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        
        TextView h = makeHeading(a, "🎨 Studio Keycaps & 6.400+ Efek");
        headerRow.addView(h, new LinearLayout.LayoutParams(0, -2, 1f));
        
        TextView btnClose = makeActionBtn(a, "✕ Tutup", "#374151");
        btnClose.setOnClickListener(new CloseClick(a));
        headerRow.addView(btnClose, new LinearLayout.LayoutParams(dp(a, 84), dp(a, 36)));
        root.addView(headerRow);

        Switch masterPowerToggle = new Switch(a);
        masterPowerToggle.setText("✨ Efek Visual & Ketikan Aktif (Matikan = Anti-Lag & Hemat Baterai)");
        masterPowerToggle.setTextColor(Color.WHITE);
        masterPowerToggle.setTextSize(12.5f);
        // Seeded from the stored master flag; the listener writes each change back immediately.
        masterPowerToggle.setChecked(com.example.materialkeyboard.SceneryEngine.isMasterEffectsEnabled(a));
        masterPowerToggle.setOnCheckedChangeListener(new StudioMasterFxToggleListener(a));
        masterPowerToggle.setPadding(dp(a, 4), dp(a, 4), dp(a, 4), dp(a, 6));
        root.addView(masterPowerToggle);

        // ─── TAB SELECTOR ───────────────────────────────────────
        LinearLayout tabBar = new LinearLayout(a);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setPadding(0, dp(a, 6), 0, dp(a, 8));
        
        // Initial tab colours match the active and inactive colours TabSwitchClick applies, so the
        // catalog tab starts highlighted.
        TextView tabCatalog = makeActionBtn(a, "✨ 6.400+ Efek", "#7C3AED");
        TextView tabManual = makeActionBtn(a, "🎛️ Efek Mandiri", "#1E293B");
        TextView tabKeycaps = makeActionBtn(a, "⌨️ Keycap Kustom", "#1E293B");
        
        LinearLayout.LayoutParams lpT1 = new LinearLayout.LayoutParams(0, dp(a, 36), 1f);
        lpT1.rightMargin = dp(a, 4);
        tabBar.addView(tabCatalog, lpT1);
        
        LinearLayout.LayoutParams lpT2 = new LinearLayout.LayoutParams(0, dp(a, 36), 1f);
        lpT2.rightMargin = dp(a, 4);
        tabBar.addView(tabManual, lpT2);
        
        tabBar.addView(tabKeycaps, new LinearLayout.LayoutParams(0, dp(a, 36), 1f));
        root.addView(tabBar);

        // ─── TAB 1: 6.400+ CATALOG ─────────────────────────────
        ScrollView paneCatalog = build6400EffectsTab(a);
        // ─── TAB 2: MANUAL EFFECTS ─────────────────────────────
        ScrollView paneManual = buildManualFxTab(a);
        // ─── TAB 3: KEYCAP EDITOR ──────────────────────────────
        ScrollView paneKeycaps = buildKeycapEditorTab(a);

        // All three panes get height 0 with weight 1; a GONE pane takes no space, so the visible
        // one fills the remaining height.
        paneManual.setVisibility(View.GONE);
        paneKeycaps.setVisibility(View.GONE);

        root.addView(paneCatalog, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(paneManual, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(paneKeycaps, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Tab Click Handlers
        tabCatalog.setOnClickListener(new TabSwitchClick(0, paneCatalog, paneManual, paneKeycaps, tabCatalog, tabManual, tabKeycaps));
        tabManual.setOnClickListener(new TabSwitchClick(1, paneCatalog, paneManual, paneKeycaps, tabCatalog, tabManual, tabKeycaps));
        tabKeycaps.setOnClickListener(new TabSwitchClick(2, paneCatalog, paneManual, paneKeycaps, tabCatalog, tabManual, tabKeycaps));

        a.setContentView(root);
    }

    /**
     * Persists the master effects flag on every toggle and confirms with a toast.
     */
    private static class StudioMasterFxToggleListener implements CompoundButton.OnCheckedChangeListener {
        private final Activity act;
        StudioMasterFxToggleListener(Activity act) { this.act = act; }
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            com.example.materialkeyboard.SceneryEngine.setMasterEffectsEnabled(act, isChecked);
            Toast.makeText(act, isChecked ? "✨ Efek Keyboard diaktifkan" : "⚡ Semua Efek dimatikan (Mode Anti-Lag)", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * idx 0–2 selects which of v0–v2 is shown and which of b0–b2 is coloured active; the casts
     * rely on makeActionBtn giving each button a GradientDrawable background.
     */
    private static class TabSwitchClick implements View.OnClickListener {
        private final int idx;
        private final View v0, v1, v2;
        private final TextView b0, b1, b2;

        TabSwitchClick(int idx, View v0, View v1, View v2, TextView b0, TextView b1, TextView b2) {
            this.idx = idx; this.v0 = v0; this.v1 = v1; this.v2 = v2;
            this.b0 = b0; this.b1 = b1; this.b2 = b2;
        }

        @Override
        public void onClick(View v) {
            // Exactly one pane ends up VISIBLE because idx matches only one of the three
            // comparisons.
            v0.setVisibility(idx == 0 ? View.VISIBLE : View.GONE);
            v1.setVisibility(idx == 1 ? View.VISIBLE : View.GONE);
            v2.setVisibility(idx == 2 ? View.VISIBLE : View.GONE);
            ((GradientDrawable) b0.getBackground()).setColor(Color.parseColor(idx == 0 ? "#7C3AED" : "#1E293B"));
            ((GradientDrawable) b1.getBackground()).setColor(Color.parseColor(idx == 1 ? "#7C3AED" : "#1E293B"));
            ((GradientDrawable) b2.getBackground()).setColor(Color.parseColor(idx == 2 ? "#7C3AED" : "#1E293B"));
        }
    }

    /**
     * Builds the catalog tab: a search field, a category chip row and a result list. The chips and
     * the text watcher share the curCat array and one refresh runnable that rebuilds the list;
     * refresh runs once at the end to fill it.
     */
    private static ScrollView build6400EffectsTab(Activity a) {
        LinearLayout v = new LinearLayout(a);
        v.setOrientation(LinearLayout.VERTICAL);
        
        // Search Input
        EditText etSearch = new EditText(a);
        etSearch.setHint("Cari dari 6.400 efek (sakura, keys cafe, heart, paw, neon, cyber)...");
        etSearch.setHintTextColor(Color.parseColor("#94A3B8"));
        etSearch.setTextColor(Color.WHITE);
        etSearch.setTextSize(12.5f);
        etSearch.setPadding(dp(a, 12), dp(a, 8), dp(a, 12), dp(a, 8));
        GradientDrawable searchBg = new GradientDrawable();
        searchBg.setColor(Color.parseColor("#1E2433"));
        searchBg.setCornerRadius(dp(a, 10));
        etSearch.setBackground(searchBg);
        v.addView(etSearch);

        // Category Chips Row
        HorizontalScrollView catScroll = new HorizontalScrollView(a);
        catScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout catRow = new LinearLayout(a);
        catRow.setOrientation(LinearLayout.HORIZONTAL);
        catRow.setPadding(0, dp(a, 6), 0, dp(a, 6));
        catScroll.addView(catRow);
        v.addView(catScroll);

        // List View
        LinearLayout listBox = new LinearLayout(a);
        listBox.setOrientation(LinearLayout.VERTICAL);
        listBox.setPadding(0, dp(a, 2), 0, dp(a, 24));
        v.addView(listBox);

        // Starting category; its chip is highlighted only if getCategories returns this exact
        // string.
        final String[] curCat = new String[]{"Semua (6.400)"};
        Runnable refresh = new CatalogRenderRunnable(a, listBox, etSearch, curCat);

        // Setup Category Chips
        final java.util.List<TextView> catChips = new java.util.ArrayList<>();
        // The insertion-ordered set drops null and repeated category names while keeping catalog
        // order, so each category gets one chip.
        java.util.Set<String> uniqueCats = new java.util.LinkedHashSet<>();
        for (String c : Effects6000Catalog.getCategories()) {
            if (c != null && uniqueCats.add(c)) {
                TextView cb = makeActionBtn(a, c, c.equals(curCat[0]) ? "#2563EB" : "#263147");
                cb.setTextSize(11f);
                // The category stored as the tag is what CatFilterClick compares to find the
                // active chip.
                cb.setTag(c);
                cb.setPadding(dp(a, 10), dp(a, 4), dp(a, 10), dp(a, 4));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(a, 30));
                lp.rightMargin = dp(a, 6);
                catChips.add(cb);
                cb.setOnClickListener(new CatFilterClick(c, curCat, catChips, refresh));
                catRow.addView(cb, lp);
            }
        }

        // Every keystroke rebuilds the whole list from the catalog search.
        etSearch.addTextChangedListener(new SearchWatcher(refresh));
        refresh.run();

        ScrollView sv = new ScrollView(a);
        // Lets the content stretch to the pane height when the list is short.
        sv.setFillViewport(true);
        sv.addView(v);
        return sv;
    }

    /**
     * Clears the list and re-adds one row per search hit, at most 100, for the current text and
     * category. The active preset's row is highlighted, and each row's click handler receives this
     * runnable so it can redraw after a selection.
     */
    private static class CatalogRenderRunnable implements Runnable {
        private final Activity act;
        private final LinearLayout box;
        private final EditText et;
        private final String[] curCat;
        CatalogRenderRunnable(Activity act, LinearLayout box, EditText et, String[] curCat) {
            this.act = act; this.box = box; this.et = et; this.curCat = curCat;
        }
        @Override
        public void run() {
            box.removeAllViews();
            java.util.List<Effects6000Catalog.EffectPreset> results = Effects6000Catalog.search(et.getText().toString(), curCat[0], 100);
            // Read once per render, so the highlight follows the preset stored at the moment of
            // redraw.
            int activeIdx = Effects6000Catalog.getActivePresetId(act);
            for (Effects6000Catalog.EffectPreset p : results) {
                LinearLayout row = new LinearLayout(act);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(act, 10), dp(act, 8), dp(act, 10), dp(act, 8));
                GradientDrawable rowBg = new GradientDrawable();
                rowBg.setColor(Color.parseColor(p.id == activeIdx ? "#312E81" : "#1E293B"));
                rowBg.setCornerRadius(dp(act, 10));
                rowBg.setStroke(dp(act, 1), p.primaryColor);
                row.setBackground(rowBg);
                LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(-1, -2);
                lpRow.bottomMargin = dp(act, 6);
                row.setLayoutParams(lpRow);

                TextView gTv = new TextView(act);
                gTv.setText(p.glyph);
                gTv.setTextSize(18f);
                gTv.setPadding(0, 0, dp(act, 10), 0);
                row.addView(gTv);

                LinearLayout infoCol = new LinearLayout(act);
                infoCol.setOrientation(LinearLayout.VERTICAL);
                TextView nTv = new TextView(act);
                // Preset ids are zero-based and shown one-based; id 0 appears as "#1".
                nTv.setText("#" + (p.id + 1) + " • " + p.name);
                nTv.setTextColor(Color.WHITE);
                nTv.setTextSize(12f);
                nTv.setTypeface(Typeface.DEFAULT_BOLD);
                infoCol.addView(nTv);
                TextView cTv = new TextView(act);
                cTv.setText(p.category + (p.id == activeIdx ? " • [AKTIF]" : ""));
                cTv.setTextColor(p.primaryColor);
                cTv.setTextSize(10.5f);
                infoCol.addView(cTv);
                row.addView(infoCol, new LinearLayout.LayoutParams(0, -2, 1f));

                // Passing this lets the selection immediately move the highlight to the tapped
                // row.
                row.setOnClickListener(new SelectPresetClick(act, p.id, this));
                box.addView(row);
            }
        }
    }

    /**
     * Stores the chosen category, recolours every chip by comparing its tag, and reruns the list.
     */
    private static class CatFilterClick implements View.OnClickListener {
        private final String cat;
        private final String[] curCat;
        private final java.util.List<TextView> chips;
        private final Runnable refresh;
        CatFilterClick(String cat, String[] curCat, java.util.List<TextView> chips, Runnable refresh) {
            this.cat = cat; this.curCat = curCat; this.chips = chips; this.refresh = refresh;
        }
        @Override
        public void onClick(View v) {
            curCat[0] = cat;
            if (chips != null) {
                for (TextView ctv : chips) {
                    if (ctv == null) continue;
                    boolean sActive = cat.equals(ctv.getTag());
                    if (ctv.getBackground() instanceof GradientDrawable) {
                        ((GradientDrawable) ctv.getBackground()).setColor(Color.parseColor(sActive ? "#2563EB" : "#263147"));
                    }
                }
            }
            refresh.run();
        }
    }

    /**
     * Only onTextChanged triggers refresh; by then the EditText already holds the new text that
     * the renderer reads.
     */
    private static class SearchWatcher implements TextWatcher {
        private final Runnable refresh;
        SearchWatcher(Runnable refresh) { this.refresh = refresh; }
        @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
        @Override public void onTextChanged(CharSequence s, int st, int b, int c) { refresh.run(); }
        @Override public void afterTextChanged(Editable s) {}
    }

    /**
     * Persists the chosen preset, confirms with a toast, and redraws so the highlight and [AKTIF]
     * tag follow.
     */
    private static class SelectPresetClick implements View.OnClickListener {
        private final Activity act;
        private final int id;
        private final Runnable refresh;
        SelectPresetClick(Activity act, int id, Runnable refresh) {
            this.act = act; this.id = id; this.refresh = refresh;
        }
        @Override
        public void onClick(View v) {
            Effects6000Catalog.setActivePreset(act, id);
            Toast.makeText(act, "Efek #" + (id + 1) + " diaktifkan!", Toast.LENGTH_SHORT).show();
            refresh.run();
        }
    }

    /**
     * Builds the manual effects tab. The two switches persist on every toggle, while the spinners
     * and sliders are only read when the apply button is pressed.
     */
    private static ScrollView buildManualFxTab(Activity a) {
        ScrollView sv = new ScrollView(a);
        LinearLayout v = new LinearLayout(a);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setPadding(dp(a, 4), dp(a, 6), dp(a, 4), dp(a, 24));
        sv.addView(v);

        Switch swTap = new Switch(a);
        swTap.setText("Efek Ketikan Interaktif (Keys Cafe Splash)");
        swTap.setTextColor(Color.WHITE);
        swTap.setChecked(Effects6000Catalog.isTapSplashEnabled(a));
        swTap.setOnCheckedChangeListener(new TapFxToggleListener(a));
        v.addView(swTap);

        Switch swAmb = new Switch(a);
        swAmb.setText("Partikel Ambien Mengambang (Matikan = Tanpa Lag)");
        swAmb.setTextColor(Color.parseColor("#CBD5E1"));
        swAmb.setChecked(Effects6000Catalog.isAmbientEnabled(a));
        swAmb.setOnCheckedChangeListener(new AmbientFxToggleListener(a));
        v.addView(swAmb);

        v.addView(makeSub(a, "Pilih Mesin Efek Utama (25 Mode):"));
        Spinner engSpin = new Spinner(a);
        // The spinners start at their first entry and are not seeded from stored settings, so
        // apply stores whatever positions are selected at click time.
        engSpin.setAdapter(new ArrayAdapter(a, android.R.layout.simple_spinner_dropdown_item, Effects6000Catalog.ENGINE_NAMES));
        v.addView(engSpin);

        v.addView(makeSub(a, "Pilih Palet Warna (16 Palet):"));
        Spinner palSpin = new Spinner(a);
        palSpin.setAdapter(new ArrayAdapter(a, android.R.layout.simple_spinner_dropdown_item, Effects6000Catalog.PALETTE_NAMES));
        v.addView(palSpin);

        v.addView(makeSub(a, "Pilih Pola Gerak (16 Pola):"));
        Spinner motSpin = new Spinner(a);
        motSpin.setAdapter(new ArrayAdapter(a, android.R.layout.simple_spinner_dropdown_item, Effects6000Catalog.MOTION_NAMES));
        v.addView(motSpin);

        // fxVals holds intensity, speed and size percent; each slider shows value minus its floor,
        // so intensity and speed span 20–200 and size 40–200. A saved intensity of 100 starts at
        // progress 80.
        int[] fxVals = new int[]{Effects6000Catalog.getIntensity(a), Effects6000Catalog.getSpeed(a), Effects6000Catalog.getSizeScale(a)};
        int accent = Color.parseColor("#80E3A8");

        TextView intvLbl = makeSub(a, "Intensitas Partikel: " + fxVals[0] + "%");
        v.addView(intvLbl);
        MaterialYouSlider intvSeek = new MaterialYouSlider(a);
        intvSeek.setMax(180); intvSeek.setProgress(fxVals[0] - 20);
        intvSeek.setAccentColor(accent, accent);
        intvSeek.setOnChangeListener(new IntSeekCb(fxVals, 0, 20, intvLbl, "Intensitas Partikel: "));
        v.addView(intvSeek);

        TextView spdLbl = makeSub(a, "Kecepatan Gerak: " + fxVals[1] + "%");
        v.addView(spdLbl);
        MaterialYouSlider spdSeek = new MaterialYouSlider(a);
        spdSeek.setMax(180); spdSeek.setProgress(fxVals[1] - 20);
        spdSeek.setAccentColor(accent, accent);
        spdSeek.setOnChangeListener(new IntSeekCb(fxVals, 1, 20, spdLbl, "Kecepatan Gerak: "));
        v.addView(spdSeek);

        TextView szLbl = makeSub(a, "Ukuran Partikel: " + fxVals[2] + "%");
        v.addView(szLbl);
        MaterialYouSlider szSeek = new MaterialYouSlider(a);
        szSeek.setMax(160); szSeek.setProgress(fxVals[2] - 40);
        szSeek.setAccentColor(accent, accent);
        szSeek.setOnChangeListener(new IntSeekCb(fxVals, 2, 40, szLbl, "Ukuran Partikel: "));
        v.addView(szSeek);

        TextView btnApply = makeActionBtn(a, "✅ Terapkan Efek Mandiri", "#2563EB");
        btnApply.setOnClickListener(new SaveManualFxClick(a, engSpin, palSpin, motSpin, fxVals));
        LinearLayout.LayoutParams lpApply = new LinearLayout.LayoutParams(-1, dp(a, 44));
        lpApply.topMargin = dp(a, 12);
        v.addView(btnApply, lpApply);

        return sv;
    }

    /**
     * Writes the tap effect flag as soon as the switch changes.
     */
    private static class TapFxToggleListener implements CompoundButton.OnCheckedChangeListener {
        private final Activity act;
        TapFxToggleListener(Activity act) { this.act = act; }
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Effects6000Catalog.setTapSplashEnabled(act, isChecked);
        }
    }

    /**
     * Writes the ambient particle flag as soon as the switch changes.
     */
    private static class AmbientFxToggleListener implements CompoundButton.OnCheckedChangeListener {
        private final Activity act;
        AmbientFxToggleListener(Activity act) { this.act = act; }
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Effects6000Catalog.setAmbientEnabled(act, isChecked);
        }
    }

    /**
     * Stores progress plus the slider's floor and relabels; progress 80 with a floor of 20 stores
     * and shows 100%.
     */
    private static class IntSeekCb implements MaterialYouSlider.OnChangeListener {
        private final int[] vals;
        private final int idx;
        private final int min;
        private final TextView tv;
        private final String pfx;
        IntSeekCb(int[] vals, int idx, int min, TextView tv, String pfx) {
            this.vals = vals; this.idx = idx; this.min = min; this.tv = tv; this.pfx = pfx;
        }
        @Override
        public void onProgressChanged(MaterialYouSlider slider, int progress, boolean fromUser) {
            vals[idx] = progress + min;
            tv.setText(pfx + vals[idx] + "%");
        }
    }

    /**
     * Passes the three spinner positions as indices, plus the three slider values, in one call.
     */
    private static class SaveManualFxClick implements View.OnClickListener {
        private final Activity act;
        private final Spinner engSpin;
        private final Spinner palSpin;
        private final Spinner motSpin;
        private final int[] vals;
        SaveManualFxClick(Activity act, Spinner engSpin, Spinner palSpin, Spinner motSpin, int[] vals) {
            this.act = act; this.engSpin = engSpin; this.palSpin = palSpin; this.motSpin = motSpin; this.vals = vals;
        }
        @Override
        public void onClick(View v) {
            Effects6000Catalog.setManualConfig(act, engSpin.getSelectedItemPosition(), palSpin.getSelectedItemPosition(), motSpin.getSelectedItemPosition(), vals[0], vals[1], vals[2]);
            Toast.makeText(act, "Efek mandiri berhasil diterapkan!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the keycap tab: preset buttons apply at once, while the per-key colour and shape form
     * applies only on save.
     */
    private static ScrollView buildKeycapEditorTab(Activity a) {
        ScrollView sv = new ScrollView(a);
        LinearLayout v = new LinearLayout(a);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setPadding(dp(a, 4), dp(a, 6), dp(a, 4), dp(a, 24));
        sv.addView(v);

        v.addView(makeSub(a, "1. Pilih Preset Cepat Keycaps:"));
        HorizontalScrollView presetScroll = new HorizontalScrollView(a);
        LinearLayout presetRow = new LinearLayout(a);
        presetRow.setOrientation(LinearLayout.HORIZONTAL);
        // One button per preset name, so every index handed to ApplyPresetKeycapClick is within
        // KEY_PRESET_NAMES.
        for (int i = 0; i < KeycapCustomizationManager.KEY_PRESET_NAMES.length; i++) {
            final int pId = i;
            TextView pBtn = makeActionBtn(a, KeycapCustomizationManager.KEY_PRESET_NAMES[i], i == 0 ? "#374151" : "#2563EB");
            pBtn.setPadding(dp(a, 12), dp(a, 6), dp(a, 12), dp(a, 6));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(a, 36));
            lp.rightMargin = dp(a, 6);
            pBtn.setOnClickListener(new ApplyPresetKeycapClick(a, pId));
            presetRow.addView(pBtn, lp);
        }
        presetScroll.addView(presetRow);
        v.addView(presetScroll);

        v.addView(makeSub(a, "2. Kustomisasi Keycap Tertentu (Mandiri):"));
        Spinner targetSpin = new Spinner(a);
        // Position 0 means global; every other entry's text is passed as the slot name, so these
        // strings must be the key names the manager expects.
        String[] targetKeys = new String[]{"ALL (Global)", "space", "enter", "del", "shift", "sym", "a", "s", "d", "w", "q", "e", "1", "2"};
        targetSpin.setAdapter(new ArrayAdapter(a, android.R.layout.simple_spinner_dropdown_item, targetKeys));
        v.addView(targetSpin);

        EditText etBg = new EditText(a);
        etBg.setHint("Warna Keycap (Hex mis. #FF4D6D atau #1E293B)");
        etBg.setText("#1E293B");
        etBg.setTextColor(Color.WHITE);
        v.addView(etBg);

        EditText etFg = new EditText(a);
        etFg.setHint("Warna Teks Keycap (Hex mis. #FFFFFF atau #00F5D4)");
        etFg.setText("#00F5D4");
        etFg.setTextColor(Color.WHITE);
        v.addView(etFg);

        v.addView(makeSub(a, "Bentuk Keycap:"));
        Spinner shapeSpin = new Spinner(a);
        // The spinner position minus one gives the shape code, so the first entry maps to -1 and
        // the last to 3.
        String[] shapes = new String[]{"Ikuti Tema (-1)", "Rounded Default (0)", "Kapsul / Pill (1)", "Kotak Tajam (2)", "Squircle / Soft (3)"};
        shapeSpin.setAdapter(new ArrayAdapter(a, android.R.layout.simple_spinner_dropdown_item, shapes));
        v.addView(shapeSpin);

        LinearLayout btnRow = new LinearLayout(a);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setPadding(0, dp(a, 10), 0, 0);

        TextView btnSave = makeActionBtn(a, "💾 Simpan Keycap Ini", "#0F766E");
        btnSave.setOnClickListener(new SaveKeycapClick(a, targetSpin, etBg, etFg, shapeSpin));
        LinearLayout.LayoutParams lpSave = new LinearLayout.LayoutParams(0, dp(a, 42), 1.3f);
        lpSave.rightMargin = dp(a, 8);
        btnRow.addView(btnSave, lpSave);

        TextView btnReset = makeActionBtn(a, "↺ Reset Semua", "#7F1D1D");
        btnReset.setOnClickListener(new ResetAllKeycapsClick(a));
        btnRow.addView(btnReset, new LinearLayout.LayoutParams(0, dp(a, 42), 0.7f));
        v.addView(btnRow);

        return sv;
    }

    /**
     * Applies the preset by index and names it in the toast; no confirmation is asked.
     */
    private static class ApplyPresetKeycapClick implements View.OnClickListener {
        private final Activity act;
        private final int idx;
        ApplyPresetKeycapClick(Activity act, int idx) { this.act = act; this.idx = idx; }
        @Override public void onClick(View v) {
            KeycapCustomizationManager.applyPreset(act, idx);
            Toast.makeText(act, "Preset Keycap [" + KeycapCustomizationManager.KEY_PRESET_NAMES[idx] + "] aktif!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses both hex fields and the shape, then writes either the global style or one key's
     * style.
     */
    private static class SaveKeycapClick implements View.OnClickListener {
        private final Activity act;
        private final Spinner spSlot;
        private final EditText etBg;
        private final EditText etFg;
        private final Spinner spShape;
        SaveKeycapClick(Activity act, Spinner spSlot, EditText etBg, EditText etFg, Spinner spShape) {
            this.act = act; this.spSlot = spSlot; this.etBg = etBg; this.etFg = etFg; this.spShape = spShape;
        }
        @Override
        public void onClick(View v) {
            try {
                // Color.parseColor throws IllegalArgumentException on a malformed or empty string;
                // the catch turns that into the format hint and nothing is saved.
                int bColor = Color.parseColor(etBg.getText().toString().trim());
                int fColor = Color.parseColor(etFg.getText().toString().trim());
                int shapeIdx = spShape.getSelectedItemPosition() - 1; // mapping ikuti tema = -1

                // Global saves reuse the opacity already stored by the background helper, since
                // this form has no opacity control.
                if (spSlot.getSelectedItemPosition() == 0) {
                    KeycapCustomizationManager.setGlobalStyle(act, bColor, fColor, shapeIdx, VideoBgHelper.getKeyOpacity(act));
                } else {
                    String slot = String.valueOf(spSlot.getSelectedItem());
                    KeycapCustomizationManager.setPerKeyStyle(act, slot, bColor, fColor, shapeIdx);
                }
                Toast.makeText(act, "Keycap berhasil dikustomisasi!", Toast.LENGTH_SHORT).show();
            } catch (Throwable t) {
                Toast.makeText(act, "Format warna Hex salah (contoh: #FF4D6D)", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clears all keycap customisation at once and confirms with a toast.
     */
    private static class ResetAllKeycapsClick implements View.OnClickListener {
        private final Activity act;
        ResetAllKeycapsClick(Activity act) { this.act = act; }
        @Override public void onClick(View v) {
            KeycapCustomizationManager.resetAll(act);
            Toast.makeText(act, "Semua kustomisasi keycap di-reset ke default!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Bold white heading text used at the top of every screen.
     */
    private static TextView makeHeading(Activity a, String text) {
        TextView tv = new TextView(a);
        tv.setText(text); tv.setTextColor(Color.WHITE); tv.setTextSize(16.5f); tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(0, dp(a, 4), 0, dp(a, 6)); return tv;
    }

    private static TextView makeSub(Activity a, String text) {
        TextView tv = new TextView(a);
        tv.setText(text); tv.setTextColor(Color.parseColor("#CBD5E1")); tv.setTextSize(12f);
        tv.setPadding(0, dp(a, 6), 0, dp(a, 4)); return tv;
    }

    /**
     * Buttons are TextViews with a GradientDrawable background, which TabSwitchClick and
     * CatFilterClick later recolour in place.
     */
    private static TextView makeActionBtn(Activity a, String text, String bgHex) {
        TextView tv = new TextView(a);
        tv.setText(text); tv.setTextColor(Color.WHITE); tv.setTextSize(12f); tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setGravity(Gravity.CENTER); tv.setPadding(dp(a, 8), dp(a, 4), dp(a, 8), dp(a, 4));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.parseColor(bgHex));
        bg.setCornerRadius(dp(a, 10)); tv.setBackground(bg); return tv;
    }

    /**
     * Refreshes the range label and the video preview. A new frame is extracted only when none is
     * cached or the start has moved at least 350 ms since the last extraction, which limits
     * retriever work while a thumb is dragged; the matrix is reapplied on every run.
     */
    private static class VideoThumbUpdater implements Runnable {
        private final Activity act; private final Uri uri; private final ImageView iv; private final TextView tv;
        private final long[] st, en; private final long totalMs; private final int[] frameVals;
        private long lastFramePos = -1; private Bitmap cachedBmp = null;

        VideoThumbUpdater(Activity act, Uri uri, ImageView iv, TextView tv, long[] st, long[] en, long totalMs, int[] frameVals) {
            this.act = act; this.uri = uri; this.iv = iv; this.tv = tv;
            this.st = st; this.en = en; this.totalMs = totalMs; this.frameVals = frameVals;
        }
        @Override public void run() {
            tv.setText(String.format(Locale.US, "Rentang Crop: %.1f dtk - %.1f dtk (Total %.1f dtk)", st[0] / 1000f, en[0] / 1000f, totalMs / 1000f));
            try {
                // For example, moving the start from 12,000 to 12,200 ms reuses the cached frame,
                // while moving it to 12,400 ms extracts a new one.
                if (cachedBmp == null || Math.abs(lastFramePos - st[0]) >= 350) {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    Bitmap f;
                    try {
                    mmr.setDataSource(act, uri);
                    // getFrameAtTime takes microseconds, so the start in ms is multiplied by 1000;
                    // a 12,500 ms start asks for 12,500,000 µs, snapped to the nearest sync frame.
                    f = mmr.getFrameAtTime(st[0] * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    } finally {
                        mmr.release();
                    }
                    // A null frame leaves the previous cached frame and position in place.
                    if (f != null) { cachedBmp = f; lastFramePos = st[0]; iv.setImageBitmap(f); }
                }
                // Reapplied even without a new frame so position and zoom changes show
                // immediately.
                if (cachedBmp != null && iv.getWidth() > 0 && iv.getHeight() > 0) applyPreviewMatrix(iv, cachedBmp, frameVals);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Reapplies the cover-fit matrix to the still image with the current shared framing.
     */
    private static class ImageMatrixUpdater implements Runnable {
        private final ImageView iv; private final Bitmap bmp; private final int[] frameVals;
        ImageMatrixUpdater(ImageView iv, Bitmap bmp, int[] frameVals) {
            this.iv = iv; this.bmp = bmp; this.frameVals = frameVals;
        }
        @Override public void run() { applyPreviewMatrix(iv, bmp, frameVals); }
    }

    /**
     * Limits the span to 30 s. Dragging the start pulls the end along, dragging the end pulls the
     * start, and the corrected pair is pushed back to the slider; the stored end is kept at least
     * 400 ms after the start.
     */
    private static class VideoDualRangeCb implements MaterialYouSlider.OnRangeChangeListener {
        private final long[] st, en; private final long totalMs; private final Runnable upd;
        VideoDualRangeCb(long[] st, long[] en, long totalMs, Runnable upd) { this.st = st; this.en = en; this.totalMs = totalMs; this.upd = upd; }
        @Override public void onRangeChanged(MaterialYouSlider slider, int start, int end, boolean fromStart, boolean fromEnd) {
            long s = start, e = end;
            // Example: a range of 5,000–40,000 ms dragged from the end becomes 10,000–40,000, and
            // dragged from the start becomes 5,000–35,000, capped at the duration.
            if (e - s > 30000) {
                if (fromStart) e = Math.min(totalMs, s + 30000);
                else s = Math.max(0, e - 30000);
                slider.setRangeValues((int) s, (int) e);
            }
            // Stores into the shared arrays before running the preview updater, which reads them.
            st[0] = s; en[0] = Math.max(s + 400, e); upd.run();
        }
    }

    /**
     * Start and end handler for a pair of plain SeekBars. Moving the start within 400 ms of the
     * end pushes the end to start + 4000 ms, capped at the duration; the end is kept between start
     * + 500 and start + 30,000 ms.
     */
    private static class RangeSeekCb implements SeekBar.OnSeekBarChangeListener {
        private final long[] st, en; private final boolean isStart; private final long totalMs; private final Runnable upd;
        RangeSeekCb(long[] st, long[] en, boolean isStart, long totalMs, Runnable upd) { this.st = st; this.en = en; this.isStart = isStart; this.totalMs = totalMs; this.upd = upd; }
        @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
            if (isStart) { st[0] = p; if (en[0] <= p + 400) en[0] = Math.min(totalMs, p + 4000); } 
            else { en[0] = Math.max(st[0] + 500, Math.min(st[0] + 30000, p)); }
            upd.run();
        }
        @Override public void onStartTrackingTouch(SeekBar s) {} @Override public void onStopTrackingTouch(SeekBar s) {}
    }

    /**
     * Stores progress plus an offset into one framing slot, relabels it, and reruns the preview
     * when one is given.
     */
    private static class FrameParamCb implements MaterialYouSlider.OnChangeListener {
        private final int[] vals; private final int idx; private final int min; private final TextView tv; private final String pfx, sfx; private final Runnable upd;
        FrameParamCb(int[] vals, int idx, int min, TextView tv, String pfx, String sfx, Runnable upd) { this.vals = vals; this.idx = idx; this.min = min; this.tv = tv; this.pfx = pfx; this.sfx = sfx; this.upd = upd; }
        @Override public void onProgressChanged(MaterialYouSlider s, int p, boolean u) { vals[idx] = p + min; tv.setText(pfx + vals[idx] + sfx); if (upd != null) upd.run(); }
    }

    /**
     * Stores progress plus 100 as the zoom percent; progress 50 gives 150, shown as 1.50x.
     */
    private static class ZoomFrameCb implements MaterialYouSlider.OnChangeListener {
        private final int[] vals; private final TextView tv; private final Runnable upd;
        ZoomFrameCb(int[] vals, TextView tv, Runnable upd) { this.vals = vals; this.tv = tv; this.upd = upd; }
        @Override public void onProgressChanged(MaterialYouSlider s, int p, boolean u) {
            vals[2] = p + 100; tv.setText(String.format(Locale.US, "Zoom Crop Fokus: %.2fx", vals[2] / 100f)); if (upd != null) upd.run();
        }
    }

    /**
     * Maps progress to min + p / div; with min 0.5 and div 20, progress 10 gives 1.00x.
     */
    private static class SimpleFloatSeekCb implements MaterialYouSlider.OnChangeListener {
        private final float[] arr; private final TextView tv; private final String pfx; private final float min, div;
        SimpleFloatSeekCb(float[] arr, TextView tv, String pfx, float min, float div) { this.arr = arr; this.tv = tv; this.pfx = pfx; this.min = min; this.div = div; }
        @Override public void onProgressChanged(MaterialYouSlider s, int p, boolean u) {
            arr[0] = min + (p / div); tv.setText(pfx + String.format(Locale.US, "%.2fx", arr[0]));
        }
    }

    /**
     * Keeps the sound crop to at most 1500 ms, moving whichever thumb was not dragged and writing
     * the corrected pair back. The length is floored at 40 ms, and the label shows "Full" while
     * the full-sound switch is on.
     */
    private static class SfxDualRangeCb implements MaterialYouSlider.OnRangeChangeListener {
        private final int[] st, len; private final TextView tv; private final Switch sw;
        SfxDualRangeCb(int[] st, int[] len, TextView tv, Switch sw) { this.st = st; this.len = len; this.tv = tv; this.sw = sw; }
        @Override public void onRangeChanged(MaterialYouSlider slider, int start, int end, boolean fromStart, boolean fromEnd) {
            // Example: start 200 with the end dragged to 2000 moves the start to 500; dragging the
            // start to 200 with the end at 2000 pulls the end to 1700.
            if (end - start > 1500) {
                if (fromStart) end = start + 1500;
                else start = Math.max(0, end - 1500);
                slider.setRangeValues(start, end);
            }
            // Start and length are stored rather than start and end because the save step computes
            // end as start + length.
            st[0] = start; len[0] = Math.max(40, end - start);
            String disLen = sw.isChecked() ? "Full (Maks 1.500 ms)" : (len[0] + " ms");
            tv.setText("Mulai: " + st[0] + " ms | Akhir: " + (st[0] + len[0]) + " ms (Panjang: " + disLen + ")");
        }
    }

    /**
     * Plain SeekBar variant: one instance sets the start, the other sets the length as progress +
     * 40 ms.
     */
    private static class SfxCropSeekCb implements SeekBar.OnSeekBarChangeListener {
        private final int[] st, len; private final TextView tv; private final Switch sw; private final boolean isStart;
        SfxCropSeekCb(int[] st, int[] len, TextView tv, Switch sw, boolean isStart) { this.st = st; this.len = len; this.tv = tv; this.sw = sw; this.isStart = isStart; }
        @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
            if (isStart) st[0] = p; else len[0] = p + 40;
            String disLen = sw.isChecked() ? "Full (Maks 1.500 ms)" : (len[0] + " ms");
            tv.setText("Mulai: " + st[0] + " ms | Panjang Crop: " + disLen);
        }
        @Override public void onStartTrackingTouch(SeekBar s) {} @Override public void onStopTrackingTouch(SeekBar s) {}
    }

    /**
     * Saves volume on every change, so the new volume is stored even if the crop screen is
     * cancelled.
     */
    private static class VideoVolCb implements MaterialYouSlider.OnChangeListener {
        private final Activity act; private final int[] audParams; private final TextView tv;
        VideoVolCb(Activity act, int[] audParams, TextView tv) { this.act = act; this.audParams = audParams; this.tv = tv; }
        @Override public void onProgressChanged(MaterialYouSlider s, int p, boolean u) {
            audParams[0] = p; tv.setText("Volume Audio Video: " + p + "%"); VideoBgHelper.setVolume(act, p);
        }
    }
    /**
     * Speed is 0.5 + p / 10, so progress 10 stores 1.5x; like volume, it is saved on every change.
     */
    private static class VideoSpeedCb implements MaterialYouSlider.OnChangeListener {
        private final Activity act; private final int[] audParams; private final TextView tv;
        VideoSpeedCb(Activity act, int[] audParams, TextView tv) { this.act = act; this.audParams = audParams; this.tv = tv; }
        @Override public void onProgressChanged(MaterialYouSlider s, int p, boolean u) {
            audParams[1] = p; float spd = 0.5f + (p / 10f);
            tv.setText(String.format(Locale.US, "Kecepatan Video: %.1fx", spd)); VideoBgHelper.setSpeed(act, spd);
        }
    }

    /**
     * Stores framing first, then runs the cropped import on the click thread with the audio flag
     * from the switch, and finishes the host whether the import succeeded or not.
     */
    private static class SaveVideoClick implements View.OnClickListener {
        private final Activity act; private final Uri uri; private final long[] st, en; private final Switch swAudio; private final int[] frameVals;
        SaveVideoClick(Activity act, Uri uri, long[] st, long[] en, Switch swAudio, int[] frameVals) { this.act = act; this.uri = uri; this.st = st; this.en = en; this.swAudio = swAudio; this.frameVals = frameVals; }
        @Override public void onClick(View v) {
            if (frameVals != null) {
                int posY = frameVals[0], posX = frameVals[1], zoom = frameVals[2];
                VideoBgHelper.setPosY(act, posY); VideoBgHelper.setPosX(act, posX); VideoBgHelper.setZoomPct(act, zoom);
            }
            // Passes start and end in milliseconds exactly as the range callback last stored them.
            boolean ok = VideoBgHelper.importVideoWithCropAndAudio(act, uri, st[0], en[0], swAudio.isChecked());
            Toast.makeText(act, ok ? "Video Anime/Latar berhasil di-crop & dipasang!" : "Gagal mengimpor video", Toast.LENGTH_SHORT).show();
            act.finish();
        }
    }

    /**
     * Hands the previewed bitmap and framing to the helper and finishes the host whether or not
     * the save succeeded.
     */
    private static class SaveImageClick implements View.OnClickListener {
        private final Activity act; private final Bitmap bmp; private final int[] frameVals;
        SaveImageClick(Activity act, Bitmap bmp, int[] frameVals) { this.act = act; this.bmp = bmp; this.frameVals = frameVals; }
        @Override public void onClick(View v) {
            int posY = frameVals[0], posX = frameVals[1], zoom = frameVals[2];
            // 4096 is passed as the size argument to the helper's framing routine.
            boolean ok = VideoBgHelper.applyImageBitmapFraming(act, bmp, posY, posX, zoom, 4096);
            Toast.makeText(act, ok ? "Gambar latar & posisi crop berhasil dipasang!" : "Gagal menyimpan gambar latar.", Toast.LENGTH_SHORT).show();
            act.finish();
        }
    }

    /**
     * Saves pitch, speed and crop settings, then imports the cropped sound for the chosen key. On
     * success it plays the sound and finishes; on failure the screen stays open so the user can
     * change the crop or the file.
     */
    private static class SaveAudioSfxClick implements View.OnClickListener {
        private final Activity act; private final Uri uri; private final int[] st, len; private final Switch swFull; private final float[] pitch, speed; private final Spinner spTarget; private final String[] slots;
        SaveAudioSfxClick(Activity act, Uri uri, int[] st, int[] len, Switch swFull, float[] pitch, float[] speed, Spinner spTarget, String[] slots) {
            this.act = act; this.uri = uri; this.st = st; this.len = len; this.swFull = swFull;
            this.pitch = pitch; this.speed = speed; this.spTarget = spTarget; this.slots = slots;
        }
        @Override public void onClick(View v) {
            // Clamps the spinner position into the slot array, so -1 (nothing selected) falls back
            // to "all".
            int selectedSlotIdx = Math.max(0, Math.min(slots.length - 1, spTarget.getSelectedItemPosition()));
            String targetKey = slots[selectedSlotIdx];
            
            int cStart = st[0], cEnd = st[0] + len[0];
            // Settings are written before the import, so they stay stored even when the import
            // then fails.
            CustomKeycapSfxManager.saveSettings(act, pitch[0], speed[0], CustomKeycapSfxManager.getVolumePct(act), cStart, cEnd, swFull.isChecked());
            boolean ok = CustomKeycapSfxManager.importAndCropAudio(act, uri, cStart, cEnd, swFull.isChecked(), targetKey);
            if (ok) {
                CustomKeycapSfxManager.preview(act, targetKey);
                Toast.makeText(act, "SFX kustom disimpan untuk [" + targetKey + "]!", Toast.LENGTH_SHORT).show();
                act.finish();
            } else {
                // The screen is not finished here, leaving the crop controls available for another
                // attempt.
                Toast.makeText(act, "Format audio tidak didukung atau korup.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Closes the host without saving anything from the current screen.
     */
    private static class CloseClick implements View.OnClickListener {
        private final Activity act; CloseClick(Activity act) { this.act = act; } @Override public void onClick(View v) { act.finish(); }
    }

    /**
     * Android instantiates activities through a public no-argument constructor.
     */
    public CustomMediaPickerActivity() {}
}
