/*
 * Checks a remote JSON config for a newer build, shows an update card in a floating dialog,
 * downloads and validates the APK, and hands it to the system package installer. A manual check
 * clears the snooze and starts MenuUpdateCheckWorker on a background thread; it compares version
 * codes and posts ShowUpdatePoster to the main looper, which builds the card with buildUpdateCard.
 * Tapping download starts DownloadFileWorker, which writes a temp file, validates it, renames it,
 * records its path and version in shared preferences, then posts back to reveal the install
 * button. Shared state is the static title and last update plus four preference keys. View changes
 * happen only inside main-looper posts or click and animation callbacks.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.materialkeyboard.updates.AppUpdate;
import com.example.materialkeyboard.updates.UpdateResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * AppUpdateInstallerHelper — update check, download, snooze and install for ZBoard.
 * Front & center UI dengan animasi fluid.
 */
public class AppUpdateInstallerHelper {

    /**
     * Every preference read and write in this class uses this one file, so the snooze deadline and
     * the pending-APK record live side by side.
     */
    public static final String PREF_NAME = "zboard_update_prefs";
    /**
     * Holds an absolute deadline in epoch milliseconds, not a duration; a missing key reads back
     * as 0, which means not snoozed.
     */
    public static final String KEY_UPDATE_SNOOZE_UNTIL = "key_update_snooze_until";
    /**
     * Written together with KEY_PENDING_APK only after a download passes every check, and removed
     * together with it by autoCleanDownloadedUpdates.
     */
    public static final String KEY_PENDING_VER = "pending_apk_version";
    public static final String KEY_PENDING_APK = "pending_apk_path";

    /**
     * Empty means no custom title; buildUpdateCard then falls back to fixed text or to the version
     * name.
     */
    private static String pendingUpdateTitle = "";
    /**
     * Overwritten by every buildUpdateCard call, so it tracks the most recently rendered card
     * rather than the most recent network check.
     */
    private static AppUpdate lastCheckedUpdate = null;

    // ===== SNOOZE CHECK =====
    public static boolean isUpdateSnoozed(Context context) {
        // A null context counts as not snoozed, so callers see the update instead of a crash.
        if (context == null) return false;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long until = prefs.getLong(KEY_UPDATE_SNOOZE_UNTIL, 0);
        // The comparison is strict, so the prompt returns exactly at the deadline; with no stored
        // value the deadline is 0 and any real clock time is past it.
        return System.currentTimeMillis() < until;
    }

    // ===== SNOOZE SET =====
    public static void snoozeUpdate(Context context, long durationMs) {
        if (context == null) return;
        // For example, a 20-minute snooze at time 1,000,000 stores 1,000,000 + 1,200,000 =
        // 2,200,000; a zero or negative duration gives a deadline that is already past.
        long until = System.currentTimeMillis() + durationMs;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong(KEY_UPDATE_SNOOZE_UNTIL, until).apply();
    }

    // ===== CLEAR SNOOZE =====
    public static void clearSnooze(Context context) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Removing the key has the same effect as storing 0, since isUpdateSnoozed defaults a
        // missing value to 0.
        prefs.edit().remove(KEY_UPDATE_SNOOZE_UNTIL).apply();
    }

    // ===== AUTO CLEAN DOWNLOADED APK =====
    public static void autoCleanDownloadedUpdates(Context context) {
        if (context == null) return;
        try {
            // Cleanup compares the installed version code with the code recorded at download time,
            // so it only acts once the downloaded build has actually been installed.
            long activeVersion = getCurrentVersionCode(context);
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            long downloadedVer = prefs.getLong(KEY_PENDING_VER, 0);
            String downloadedApkPath = prefs.getString(KEY_PENDING_APK, null);

            // A stored version of 0 means nothing was recorded. With installed 11 and pending 11
            // the file is deleted; with installed 10 and pending 11 it is kept, so the card can
            // still offer to install it.
            if (downloadedApkPath != null && downloadedVer > 0 && activeVersion >= downloadedVer) {
                File cachedFile = new File(downloadedApkPath);
                if (cachedFile.exists()) {
                    // The keys are cleared only when the delete succeeds; if the file is already
                    // gone they stay, and buildUpdateCard checks that the file exists before
                    // reusing it.
                    if (cachedFile.delete()) {
                        prefs.edit().remove(KEY_PENDING_APK).remove(KEY_PENDING_VER).apply();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // ===== GET CURRENT VERSION CODE =====
    public static long getCurrentVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28 the long version code is used, which also carries the major-version
            // bits; older releases only expose the int field.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                return pInfo.getLongVersionCode();
            } else {
                return pInfo.versionCode;
            }
        } catch (Exception e) {
            // A fixed fallback is returned when the package lookup throws, so version comparisons
            // still get a number.
            return 73L;  // ZBoard v73
        }
    }

    // ===== GET CURRENT VERSION NAME =====
    public static String getCurrentVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The same fixed fallback string is used whether versionName is null or the lookup
            // throws.
            return pInfo.versionName != null ? pInfo.versionName : "73";
        } catch (Exception e) {
            return "73";
        }
    }

    // ===== VERIFY APK SIGNER =====
    private static boolean matchesInstalledSigner(Context context, File apkFile) {
        // Parses the downloaded archive's package info and rejects it when it cannot be parsed or
        // its package name differs from this app's. It then accepts the file if any signer of the
        // installed app equals any signer of the archive. Any exception counts as a mismatch.
        try {
            android.content.pm.PackageManager pm = context.getPackageManager();
            // The flag must match the field that signersOf reads on the same API level; otherwise
            // the signature arrays come back empty.
            int flags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                    ? android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
                    : android.content.pm.PackageManager.GET_SIGNATURES;
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), flags);
            if (archive == null || !context.getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flags);
            android.content.pm.Signature[] archiveSigners = signersOf(archive);
            android.content.pm.Signature[] installedSigners = signersOf(installed);
            if (archiveSigners == null || installedSigners == null) return false;
            // Signature.equals compares the certificate bytes, so contains finds a matching
            // certificate even when the objects are different instances.
            java.util.List<android.content.pm.Signature> archiveList = java.util.Arrays.asList(archiveSigners);
            for (android.content.pm.Signature sig : installedSigners) {
                if (sig != null && archiveList.contains(sig)) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * On API 28 and later, a multi-signer package returns its current content signers, while a
     * single-signer package returns its signing certificate history, so a rotated key can still
     * match through an older certificate. Returns null when signing info is absent, and the caller
     * treats that as a mismatch.
     */
    private static android.content.pm.Signature[] signersOf(PackageInfo info) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            if (info.signingInfo == null) return null;
            return info.signingInfo.hasMultipleSigners()
                    ? info.signingInfo.getApkContentsSigners()
                    : info.signingInfo.getSigningCertificateHistory();
        }
        return info.signatures;
    }

    // ===== INSTALL APK =====
    public static boolean installApk(Context context, File apkFile) {
        // A missing file fails fast with a toast, and the toast is only shown when there is a
        // context to show it with.
        if (context == null || apkFile == null || !apkFile.exists()) {
            if (context != null) {
                Toast.makeText(context, "File APK tidak ditemukan!", Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        try {
            // Without the install-unknown-apps permission, the per-app settings screen opens and
            // the method returns false; the user grants it and taps install again.
            // FLAG_ACTIVITY_NEW_TASK is needed because the caller may be a service rather than an
            // activity.
            if (!context.getPackageManager().canRequestPackageInstalls()) {
                Intent settIntent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                settIntent.setData(android.net.Uri.parse("package:" + context.getPackageName()));
                settIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settIntent);
                Toast.makeText(context, "Izinkan instalasi untuk ZBoard lalu tekan Pasang kembali", Toast.LENGTH_LONG).show();
                return false;
            }

            File targetDir = new File(context.getFilesDir(), "updates");
            // A file already under files/updates is used where it is; anything else, such as a
            // fresh download in the cache directory, is moved there first. The check is a plain
            // string-prefix test on absolute paths.
            if (!apkFile.getAbsolutePath().startsWith(targetDir.getAbsolutePath())) {
                if (!targetDir.exists()) targetDir.mkdirs();
                File localApkFile = new File(targetDir, apkFile.getName());
                // When renameTo fails, for example across filesystems, the bytes are copied in 16
                // KB chunks and the source is then deleted; a failed delete is ignored.
                if (!apkFile.renameTo(localApkFile)) {
                    try (java.io.FileInputStream fis = new java.io.FileInputStream(apkFile);
                         java.io.FileOutputStream fos = new java.io.FileOutputStream(localApkFile)) {
                        byte[] buffer = new byte[16384];
                        int len;
                        while ((len = fis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                        fos.flush();
                    }
                    try {
                        apkFile.delete();
                    } catch (Throwable ignored) {
                    }
                }
                SharedPreferences movePrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                // When the moved file is the recorded pending APK, the stored path is updated so
                // buildUpdateCard and autoCleanDownloadedUpdates find it in its new place.
                if (apkFile.getAbsolutePath().equals(movePrefs.getString(KEY_PENDING_APK, null))) {
                    movePrefs.edit().putString(KEY_PENDING_APK, localApkFile.getAbsolutePath()).apply();
                }
                apkFile = localApkFile;
            }

            // Load FileProvider via reflection
            Class<?> fileProviderClazz = Class.forName("androidx.core.content.FileProvider");
            java.lang.reflect.Method getUriMtd = fileProviderClazz.getMethod("getUriForFile", Context.class, String.class, File.class);
            // FileProvider is reached through reflection, so a missing class throws
            // ClassNotFoundException and ends in the toast below. The authority is the package
            // name plus ".clipfiles" and must match a declared provider whose paths cover this
            // file, or getUriForFile throws.
            android.net.Uri apkUri = (android.net.Uri) getUriMtd.invoke(null, context, context.getPackageName() + ".clipfiles", apkFile);

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI, since it cannot read this
            // app's private files directly.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(installIntent);
            return true;
        } catch (Throwable e) {
            Throwable cause = e;
            // Reflection wraps the provider's real exception in InvocationTargetException;
            // unwrapping it lets the toast show the underlying message, or the exception's simple
            // class name when that message is blank.
            if (cause instanceof java.lang.reflect.InvocationTargetException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            String errDesc = cause.getMessage();
            Toast.makeText(context, "Gagal membuka installer: " + (errDesc != null && !errDesc.trim().isEmpty() ? errDesc : cause.getClass().getSimpleName()), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    // ===== MANUAL UPDATE TRIGGER (dari menu) =====
    public static void checkAndUpdateFromMenu(InputMethodService service) {
        if (service == null) return;
        // Returns quietly for a null service, and otherwise gives immediate feedback before the
        // network work starts.
        Toast.makeText(service, "Memeriksa pembaruan ZBoard...", Toast.LENGTH_SHORT).show();

        // Clear snooze agar bisa cek layaknya baru
        clearSnooze(service);

        // The check runs on its own thread because network I/O is not allowed on the main thread;
        // every outcome comes back through a Handler post.
        new Thread(new MenuUpdateCheckWorker(service)).start();
    }

    // ===== SIMPAN UPDATE INFO (untuk fluid animation UI) =====
    public static void setPendingUpdateTitle(String title) {
        // Null becomes an empty string, so buildUpdateCard can call isEmpty without a null check.
        pendingUpdateTitle = title != null ? title.trim() : "";
    }

    public static AppUpdate getLastCheckedUpdate() {
        return lastCheckedUpdate;
    }

    public static void setLastCheckedUpdate(AppUpdate update) {
        lastCheckedUpdate = update;
    }

    // ===== CREATE UPDATE DIALOG VIEW (fluid animation style) =====
    public static View createUpdateDialogView(Context ctx, Runnable onDismiss) {
        // Returns null until some card has been built or shown, because only those paths set
        // lastCheckedUpdate.
        if (lastCheckedUpdate == null) return null;
        return buildUpdateCard(ctx, lastCheckedUpdate, onDismiss);
    }

    // ===== SHOW UPDATE WITH FLUID ANIMATION (front & center) =====
    public static void showUpdateWithFluidAnimation(InputMethodService service, AppUpdate update) {
        if (service == null || update == null) return;
        // Recording the update first lets createUpdateDialogView rebuild the same card later; the
        // mandatory flag is passed through unchanged to the dialog helper.
        lastCheckedUpdate = update;
        View view = buildUpdateCard(service, update, null);
        FloatingDialogHelper.showDialog(service, "app_update", view, null, update.getMandatory());
    }

    // ===== BUILD FLUID CARD =====
    public static LinearLayout buildUpdateCard(Context ctx, AppUpdate update, Runnable onDismiss) {
        // Returns null on missing inputs; otherwise it also overwrites lastCheckedUpdate as a side
        // effect.
        if (ctx == null || update == null) return null;
        lastCheckedUpdate = update;
        // Sizes are converted from dp to pixels and truncated to int; at density 2.75, pad20 is 55
        // px and pad12 is 33 px.
        float density = ctx.getResources().getDisplayMetrics().density;
        int pad20 = (int) (20 * density);
        int pad12 = (int) (12 * density);
        int pad10 = (int) (10 * density);
        int pad8 = (int) (8 * density);
        int pad6 = (int) (6 * density);
        int pad4 = (int) (4 * density);
        float radius = 18 * density;

        LinearLayout container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.VERTICAL);
        // The top and bottom padding reuse the corner radius in pixels, so the content clears the
        // rounded corners.
        container.setPadding(pad20, (int) radius, pad20, (int) radius);

        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(Color.parseColor("#0F172A")); // Stunning elegant charcoal/indigo dark
        bg.setCornerRadius(radius);
        // A mandatory update gets a thicker red border, and an optional one a thinner blue border.
        if (update.getMandatory()) {
            bg.setStroke((int) (2 * density), Color.parseColor("#EF4444")); // Red/vibrant alert border
        } else {
            bg.setStroke((int) (1.5f * density), Color.parseColor("#3B82F6")); // Bright fluid blue border
        }
        container.setBackground(bg);

        TextView tvStatus = new TextView(ctx);
        if (update.getMandatory()) {
            tvStatus.setText("⚠️ PEMBARUAN WAJIB SISTEM");
        } else {
            tvStatus.setText("🚀 PEMBARUAN TERSEDIA");
        }
        tvStatus.setTextSize(11f);
        tvStatus.setTypeface(Typeface.DEFAULT_BOLD);
        tvStatus.setTextColor(update.getMandatory() ? Color.parseColor("#FCA5A5") : Color.parseColor("#93C5FD"));
        container.addView(tvStatus);

        TextView tvTitle = new TextView(ctx);
        String baseTitle;
        // For a mandatory update the custom title replaces the default text; for an optional one
        // the version is appended, so title "Fluid" with version name "2.1" gives "Fluid (v2.1)".
        if (update.getMandatory()) {
            baseTitle = !pendingUpdateTitle.isEmpty() ? pendingUpdateTitle : "Pembaruan Wajib Diperlukan";
        } else {
            baseTitle = !pendingUpdateTitle.isEmpty()
                ? "" + pendingUpdateTitle + " (v" + update.getVersionName() + ")"
                : "ZBoard v" + update.getVersionName();
        }
        // The size is shown in MiB with two decimals, and Locale.US keeps a dot as the decimal
        // separator; 95,819,046 bytes / 1,048,576 = 91.38, which appends " • 91.38 MB". A size of
        // 0 or less adds nothing.
        if (update.getSizeBytes() > 0) {
            double mb = update.getSizeBytes() / (1024.0 * 1024.0);
            baseTitle += String.format(java.util.Locale.US, " • %.2f MB", mb);
        }
        tvTitle.setText(baseTitle);
        tvTitle.setTextSize(16f);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setPadding(0, pad4, 0, (int) (2 * density));
        container.addView(tvTitle);

        // The warning line is added only for mandatory updates, between the title and the notes
        // box.
        if (update.getMandatory()) {
            TextView tvWarning = new TextView(ctx);
            tvWarning.setText("Super Developer Arka mewajibkan versi ini untuk kelancaran semua fitur ZBoard.");
            tvWarning.setTextSize(12f);
            tvWarning.setTextColor(Color.parseColor("#FCA5A5"));
            tvWarning.setPadding(0, 0, 0, pad6);
            container.addView(tvWarning);
        }

        // Render dynamic description feed with sleek contrast box
        LinearLayout bubbleLayout = new LinearLayout(ctx);
        bubbleLayout.setOrientation(LinearLayout.VERTICAL);
        float bubbleRadius = 12 * density;
        bubbleLayout.setPadding(pad12, pad10, pad12, pad10);
        android.graphics.drawable.GradientDrawable bubbleBg = new android.graphics.drawable.GradientDrawable();
        bubbleBg.setColor(Color.parseColor("#1E293B")); // Darker card inset
        bubbleBg.setCornerRadius(bubbleRadius);
        bubbleLayout.setBackground(bubbleBg);

        TextView descLabel = new TextView(ctx);
        // Empty release notes are replaced by fixed default text, so the box never renders blank.
        descLabel.setText(update.getNotes().isEmpty() ? "Peningkatan performa, stabilitas dynamic bar, dan fitur baru dari Super Developer Arka." : update.getNotes());
        descLabel.setTextSize(12f);
        descLabel.setTextColor(Color.parseColor("#E2E8F0")); // Smooth bright reading
        descLabel.setLineSpacing(3 * density, 1.0f);
        bubbleLayout.addView(descLabel);
        container.addView(bubbleLayout);

        // The bar stays hidden until a download starts, and is then made indeterminate because the
        // worker reports no byte progress.
        final ProgressBar pb = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(6 * density));
        pb.setLayoutParams(pbParams);
        pb.setPadding(0, pad8, 0, pad4);
        pb.setVisibility(android.view.View.GONE);
        container.addView(pb);

        LinearLayout btnContainer = new LinearLayout(ctx);
        btnContainer.setOrientation(LinearLayout.HORIZONTAL);
        // The button row has a fixed 46 dp height, and both buttons fill it with MATCH_PARENT.
        LinearLayout.LayoutParams conParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(46 * density));
        btnContainer.setLayoutParams(conParams);
        btnContainer.setGravity(Gravity.CENTER_VERTICAL);
        btnContainer.setPadding(0, pad12, 0, 0);

        final TextView btnPrimary = new TextView(ctx);
        btnPrimary.setText("📥 Unduh Pembaruan");
        btnPrimary.setTextSize(14f);
        btnPrimary.setTypeface(Typeface.DEFAULT_BOLD);
        btnPrimary.setTextColor(Color.WHITE);
        btnPrimary.setGravity(Gravity.CENTER);
        // With width 0 and weight 1, the primary button takes the whole row while the install
        // button's weight stays 0; SplitButtonUpdateListener later moves weight between them.
        LinearLayout.LayoutParams primParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        btnPrimary.setLayoutParams(primParams);

        android.graphics.drawable.GradientDrawable primBg = new android.graphics.drawable.GradientDrawable();
        primBg.setColor(Color.parseColor(update.getMandatory() ? "#DC2626" : "#2563EB"));
        primBg.setCornerRadius(bubbleRadius);
        btnPrimary.setBackground(primBg);
        btnContainer.addView(btnPrimary);

        final TextView btnInstall = new TextView(ctx);
        btnInstall.setText("⚡ Pasang Sekarang");
        btnInstall.setTextSize(14f);
        btnInstall.setTypeface(Typeface.DEFAULT_BOLD);
        btnInstall.setTextColor(Color.WHITE);
        btnInstall.setGravity(Gravity.CENTER);
        btnInstall.setVisibility(android.view.View.GONE);
        android.graphics.drawable.GradientDrawable instBg = new android.graphics.drawable.GradientDrawable();
        instBg.setColor(Color.parseColor("#10B981"));
        instBg.setCornerRadius(bubbleRadius);
        btnInstall.setBackground(instBg);
        // The install button starts hidden with weight 0 and an 8 dp left margin, so it takes no
        // space until revealed.
        LinearLayout.LayoutParams instParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);
        instParams.setMargins(pad8, 0, 0, 0);
        btnInstall.setLayoutParams(instParams);
        btnContainer.addView(btnInstall);

        container.addView(btnContainer);

        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String downloadedApkPath = prefs.getString(KEY_PENDING_APK, null);
        long downloadedVer = prefs.getLong(KEY_PENDING_VER, 0);
        File cachedApk = downloadedApkPath != null ? new File(downloadedApkPath) : null;

        // A cached download is reused only if the file exists, is larger than 5 MiB (5,242,880
        // bytes, the same floor DownloadFileWorker enforces), and was recorded for this update's
        // version code.
        if (cachedApk != null && cachedApk.exists() && cachedApk.length() > 5 * 1024 * 1024) {
            if (downloadedVer == update.getVersionCode()) {
                btnPrimary.setText("✓ Siap Dipasang");
                btnInstall.setVisibility(android.view.View.VISIBLE);
                ((LinearLayout.LayoutParams) btnPrimary.getLayoutParams()).weight = 0.45f;
                btnPrimary.setLayoutParams(btnPrimary.getLayoutParams());
                ((LinearLayout.LayoutParams) btnInstall.getLayoutParams()).weight = 0.55f;
                btnInstall.setLayoutParams(btnInstall.getLayoutParams());

                // In this state the primary button still gets DownloadClickListener below, so
                // tapping it downloads again.
                btnInstall.setOnClickListener(new InstallClickListener(ctx, cachedApk, btnPrimary, btnInstall, btnContainer));
            }
        }

        // ===== DROPDOWN DELAY NOTIFIKASI "Ingatkan Nanti" (Snooze) =====
        LinearLayout snoozeRow = new LinearLayout(ctx);
        snoozeRow.setOrientation(LinearLayout.HORIZONTAL);
        snoozeRow.setGravity(Gravity.CENTER_VERTICAL);
        snoozeRow.setPadding(0, pad10, 0, 0);

        TextView tvSnoozeLabel = new TextView(ctx);
        tvSnoozeLabel.setText("⏰ Ingatkan Nanti: ");
        tvSnoozeLabel.setTextSize(12f);
        tvSnoozeLabel.setTextColor(Color.parseColor("#94A3B8"));
        snoozeRow.addView(tvSnoozeLabel);

        Spinner spinnerSnooze = new Spinner(ctx);
        // The array index is the position that SnoozeItemSelectedListener maps to a delay, so this
        // order and those branches must stay aligned.
        String[] snoozeOptions = {"Pilih Waktu...", "20 Menit", "30 Menit", "60 Menit", "90 Menit", "Ingatkan Besok (24 Jam)"};
        ArrayAdapter<String> snoozeAdapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_dropdown_item, snoozeOptions);
        spinnerSnooze.setAdapter(snoozeAdapter);

        // The options array is passed in so the confirmation toast can quote the chosen label.
        spinnerSnooze.setOnItemSelectedListener(new SnoozeItemSelectedListener(ctx, snoozeOptions));
        snoozeRow.addView(spinnerSnooze);
        container.addView(snoozeRow);

        // The download listener is attached after the cached-APK branch and applies in both the
        // fresh and the ready-to-install state.
        btnPrimary.setOnClickListener(new DownloadClickListener(ctx, update, btnPrimary, btnInstall, pb, btnContainer));

        return container;
    }

    /**
     * Background task that fetches the remote config, decides whether a newer version exists, and
     * posts one of three main-thread results: the card, an up-to-date toast or an error toast.
     */
    public static class MenuUpdateCheckWorker implements Runnable {
        private final InputMethodService service;

        public MenuUpdateCheckWorker(InputMethodService service) {
            this.service = service;
        }

        @Override
        public void run() {
            try {
                // The config URL comes from RemoteControlManager.getConfigUrl, with an 8-second
                // connect and 12-second read timeout; a timeout throws and ends in the error
                // toast.
                URL url = new URL(RemoteControlManager.getConfigUrl(service));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(12000);
                conn.setRequestProperty("User-Agent", "ZBoard-InAppUpdater/73.0");
                // Any status other than 200 falls through to the up-to-date toast rather than the
                // error toast.
                if (conn.getResponseCode() == 200) {
                    InputStream is = conn.getInputStream();
                    byte[] buf = new byte[8192];
                    int len;
                    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                    while ((len = is.read(buf)) != -1) {
                        bos.write(buf, 0, len);
                    }
                    is.close();
                    conn.disconnect();
                    // The whole body is buffered in memory and decoded as UTF-8 before it is
                    // parsed.
                    JSONObject json = new JSONObject(bos.toString("UTF-8"));
                    // A response without an "update" object is treated as up to date.
                    if (json.has("update")) {
                        JSONObject updObj = json.getJSONObject("update");
                        // A missing version_code defaults to 0, which never counts as newer than a
                        // positive installed code.
                        long verCode = updObj.optLong("version_code", 0);
                        String verName = updObj.optString("version_name", "72");
                        String notes = updObj.optString("release_notes", "Pembaruan resmi ZBoard oleh Super Developer Arka.");
                        // The default is a relative path; DownloadFileWorker joins any URL
                        // starting with "/" to its fixed base address.
                        String apkUrl = updObj.optString("apk_url", "/materialkeyboard-fluid.apk");
                        long size = updObj.optLong("apk_size_bytes", 95819046L);
                        boolean mandatory = updObj.optBoolean("is_mandatory", false);
                        String date = updObj.optString("published_at", "");

                        long currentVer = getCurrentVersionCode(service);
                        // The remote code must be strictly greater, so installed 10 and remote 11
                        // shows the card while equal codes show the up-to-date toast.
                        if (verCode > currentVer) {
                            AppUpdate update = new AppUpdate(verCode, verName, notes, apkUrl, size, "", mandatory, date);
                            // The return skips the up-to-date toast that would otherwise follow.
                            new Handler(Looper.getMainLooper()).post(new ShowUpdatePoster(service, update));
                            return;
                        }
                    }
                }
                new Handler(Looper.getMainLooper()).post(new UpToDateToastPoster(service));
            } catch (Exception ex) {
                // Parse errors and I/O failures both end here, and the raw exception message goes
                // into the toast.
                new Handler(Looper.getMainLooper()).post(new CheckErrorToastPoster(service, ex.getMessage()));
            }
        }
    }

    /**
     * Runs on the main looper, because building views and showing the dialog must happen on the UI
     * thread.
     */
    public static class ShowUpdatePoster implements Runnable {
        private final InputMethodService service;
        private final AppUpdate update;

        public ShowUpdatePoster(InputMethodService service, AppUpdate update) {
            this.service = service;
            this.update = update;
        }

        @Override
        public void run() {
            showUpdateWithFluidAnimation(service, update);
        }
    }

    /**
     * Main-thread toast reporting the installed version name.
     */
    public static class UpToDateToastPoster implements Runnable {
        private final InputMethodService service;

        public UpToDateToastPoster(InputMethodService service) {
            this.service = service;
        }

        @Override
        public void run() {
            Toast.makeText(service, "ZBoard Anda sudah versi terbaru (v" + getCurrentVersionName(service) + ")!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Main-thread toast carrying the check failure's message.
     */
    public static class CheckErrorToastPoster implements Runnable {
        private final InputMethodService service;
        private final String error;

        public CheckErrorToastPoster(InputMethodService service, String error) {
            this.service = service;
            this.error = error;
        }

        @Override
        public void run() {
            Toast.makeText(service, "Gagal memeriksa pembaruan: " + error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps a spinner choice to a snooze duration, stores the deadline, and closes the dialog.
     */
    public static class SnoozeItemSelectedListener implements AdapterView.OnItemSelectedListener {
        private final Context service;
        private final String[] snoozeOptions;

        public SnoozeItemSelectedListener(Context service, String[] snoozeOptions) {
            this.service = service;
            this.snoozeOptions = snoozeOptions;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Position 0 is the placeholder prompt; a Spinner also reports its initial selection,
            // so ignoring it keeps the card from snoozing itself as soon as it appears.
            if (pos == 0) return;
            long delayMs = 0;
            // Minutes are converted to milliseconds, so 90 minutes is 5,400,000 ms and the 24-hour
            // option is 86,400,000 ms.
            if (pos == 1) delayMs = 20 * 60 * 1000L;
            else if (pos == 2) delayMs = 30 * 60 * 1000L;
            else if (pos == 3) delayMs = 60 * 60 * 1000L;
            else if (pos == 4) delayMs = 90 * 60 * 1000L;
            else if (pos == 5) delayMs = 24 * 60 * 60 * 1000L;

            // The deadline is saved before the dialog is dismissed, so the snooze is already
            // stored when the dialog closes.
            snoozeUpdate(service, delayMs);
            FloatingDialogHelper.dismissDialog(service);
            Toast.makeText(service, "Pembaruan ditunda (" + snoozeOptions[pos] + "). Anda dapat mengetik kembali.", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Turns an UpdateResult into UI on the main thread: an Ok with an update shows the card, an Ok
     * without one shows an up-to-date toast with the version code, and a Fail shows its reason.
     */
    private static class MenuUpdateResultPoster implements Runnable {
        private final InputMethodService service;
        private final UpdateResult res;
        MenuUpdateResultPoster(InputMethodService service, UpdateResult res) {
            this.service = service;
            this.res = res;
        }
        @Override
        public void run() {
            if (res instanceof UpdateResult.Ok) {
                AppUpdate update = ((UpdateResult.Ok) res).getUpdate();
                if (update != null) {
                    showUpdateWithFluidAnimation(service, update);
                } else {
                    Toast.makeText(service, "Material Keyboard sudah versi terbaru (v" + getCurrentVersionCode(service) + ")!", Toast.LENGTH_LONG).show();
                }
            } else if (res instanceof UpdateResult.Fail) {
                Toast.makeText(service, ((UpdateResult.Fail) res).getReason(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Downloads the APK on a background thread, validates it, records it as pending, and posts
     * either a success or an error update to the card's views.
     */
    private static class DownloadFileWorker implements Runnable {
        private final Context service;
        private final AppUpdate update;
        private final TextView btnPrimary, btnInstall;
        private final ProgressBar pb;
        private final LinearLayout btnContainer;
        DownloadFileWorker(Context service, AppUpdate u, TextView bp, TextView bi, ProgressBar p, LinearLayout bc) {
            this.service = service; this.update = u; this.btnPrimary = bp; this.btnInstall = bi;
            this.pb = p; this.btnContainer = bc;
        }
        @Override
        public void run() {
            try {
                String urlStr = update.getApkUrl();
                // A path starting with "/" is joined to a fixed base URL; any other value must
                // already be a full URL.
                if (urlStr.startsWith("/")) {
                    urlStr = "https://zboard-api.example" + urlStr;
                }
                URL url = new URL(urlStr);
                HttpURLConnection conn = null;
                // Redirects are also followed by hand, up to 5 requests. HttpURLConnection follows
                // same-protocol redirects itself but not an http/https switch, and those surface
                // here as 3xx codes.
                for (int redirectCount = 0; redirectCount < 5; redirectCount++) {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setInstanceFollowRedirects(true);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(45000);
                    conn.setRequestProperty("User-Agent", "ZBoard-InAppUpdater/73.0");
                    // Asking for identity encoding turns off transparent gzip, so the bytes
                    // written are the raw file whose size is checked below.
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    conn.setRequestProperty("Accept", "*/*");

                    int code = conn.getResponseCode();
                    if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                        String newUrl = conn.getHeaderField("Location");
                        if (newUrl == null) break;
                        if (newUrl.startsWith("/")) {
                            // A Location header starting with "/" is rebuilt as https on the
                            // current host.
                            newUrl = "https://" + url.getHost() + newUrl;
                        }
                        url = new URL(newUrl);
                        conn.disconnect();
                    } else {
                        break;
                    }
                }
                if (conn == null) throw new IOException("Koneksi gagal.");

                // Downloads go to the cache directory; installApk later moves the file under
                // files/updates.
                File cacheDir = new File(service.getCacheDir(), "updates");
                cacheDir.mkdirs();
                File apkFile = new File(cacheDir, "ZBoard-" + update.getVersionCode() + ".apk");
                // Writing to a .tmp name first means a partial or rejected file never sits at the
                // final name that buildUpdateCard and installApk look for.
                File tempFile = new File(cacheDir, "ZBoard-" + update.getVersionCode() + ".apk.tmp");

                long totalWritten = 0;
                // For an error status, getInputStream throws IOException, which lands in the error
                // poster below.
                try (InputStream is = conn.getInputStream();
                     java.io.FileOutputStream fos = new java.io.FileOutputStream(tempFile)) {
                    byte[] buf = new byte[16384];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        totalWritten += len;
                    }
                    fos.flush();
                } finally {
                    // The connection is closed whether or not the copy finishes.
                    conn.disconnect();
                }

                // Reject downloads smaller than 5MB as incomplete
                if (tempFile.length() < 5 * 1024 * 1024) {
                    tempFile.delete();
                    throw new IOException("Ukuran file tidak lengkap (" + totalWritten + " bytes)");
                }
                // An APK must start with the ZIP signature "PK\3\4"
                java.io.FileInputStream fisCheck = new java.io.FileInputStream(tempFile);
                byte[] magicBytes = new byte[4];
                int readLen = fisCheck.read(magicBytes);
                fisCheck.close();
                if (readLen < 4 || magicBytes[0] != 0x50 || magicBytes[1] != 0x4B || magicBytes[2] != 0x03 || magicBytes[3] != 0x04) {
                    tempFile.delete();
                    throw new IOException("File APK rusak atau tidak valid");
                }
                // The APK must belong to this app and be signed with the same certificate
                if (!matchesInstalledSigner(service, tempFile)) {
                    tempFile.delete();
                    throw new IOException("Tanda tangan APK tidak cocok");
                }
                // Any stale file at the final name is removed before the rename. The stored path
                // and version code are what buildUpdateCard and autoCleanDownloadedUpdates read
                // later.
                if (apkFile.exists()) apkFile.delete();
                tempFile.renameTo(apkFile);
                SharedPreferences prefs = service.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                prefs.edit().putString(KEY_PENDING_APK, apkFile.getAbsolutePath())
                    .putLong(KEY_PENDING_VER, update.getVersionCode()).apply();

                // View changes are posted to the main looper because this runs on a worker thread.
                new Handler(Looper.getMainLooper()).post(new DownloadSuccessPoster(service, apkFile, btnPrimary, btnInstall, pb, btnContainer));
            } catch (Exception e) {
                // Any failure, including the validation exceptions thrown above, becomes a single
                // error post.
                new Handler(Looper.getMainLooper()).post(new DownloadErrorPoster(service, e.getMessage(), pb, btnPrimary));
            }
        }
    }

    /**
     * Runs on the main thread after a download passes validation: it hides the progress bar,
     * relabels and re-enables the primary button, and slides in the install button.
     */
    private static class DownloadSuccessPoster implements Runnable {
        private final Context service;
        private final File apkFile;
        private final TextView btnPrimary, btnInstall;
        private final ProgressBar pb;
        private final LinearLayout btnContainer;
        DownloadSuccessPoster(Context service, File apk, TextView bp, TextView bi, ProgressBar p, LinearLayout bc) {
            this.service = service; this.apkFile = apk; this.btnPrimary = bp; this.btnInstall = bi;
            this.pb = p; this.btnContainer = bc;
        }
        @Override
        public void run() {
            pb.setVisibility(android.view.View.GONE);
            btnPrimary.setEnabled(true);
            btnPrimary.setText("✓ Terunduh");

            btnInstall.setVisibility(android.view.View.VISIBLE);

            // Morph button weights so the install button slides in
            android.animation.ValueAnimator anim = android.animation.ValueAnimator.ofFloat(0.0f, 1.0f);
            anim.setDuration(450);
            anim.setInterpolator(new android.view.animation.OvershootInterpolator(1.1f));
            anim.addUpdateListener(new SplitButtonUpdateListener(btnPrimary, btnInstall, btnContainer));
            anim.start();

            // The install listener is bound to the validated final file, not the temp file.
            btnInstall.setOnClickListener(new InstallClickListener(service, apkFile, btnPrimary, btnInstall, btnContainer));
        }
    }

    /**
     * Resets the card after a failed download; the primary button is re-enabled, and its download
     * listener is unchanged, so tapping it retries.
     */
    private static class DownloadErrorPoster implements Runnable {
        private final Context service;
        private final String error;
        private final ProgressBar pb;
        private final TextView btnPrimary;
        DownloadErrorPoster(Context service, String error, ProgressBar p, TextView bp) {
            this.service = service; this.error = error; this.pb = p; this.btnPrimary = bp;
        }
        @Override
        public void run() {
            if (pb != null) pb.setVisibility(android.view.View.GONE);
            if (btnPrimary != null) {
                btnPrimary.setEnabled(true);
                btnPrimary.setText("Gagal, Coba Lagi");
            }
            Toast.makeText(service, "Gagal mengunduh: " + error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Collapses the install button and closes the dialog only when installApk returns true. When
     * it returns false, because the permission screen opened or an error was shown, the buttons
     * stay so the user can tap again.
     */
    private static class InstallClickListener implements View.OnClickListener {
        private final Context service;
        private final File apkFile;
        private final TextView btnPrimary, btnInstall;
        private final LinearLayout btnContainer;
        InstallClickListener(Context service, File apk, TextView bp, TextView bi, LinearLayout bc) {
            this.service = service; this.apkFile = apk; this.btnPrimary = bp; this.btnInstall = bi;
            this.btnContainer = bc;
        }
        @Override
        public void onClick(View v) {
            boolean isSuccess = installApk(service, apkFile);
            if (isSuccess) {
                // Runs the split in reverse, 1 to 0 over 300 ms, and RetractEndAdapter finishes
                // the cleanup when the animation ends.
                android.animation.ValueAnimator retractAnim = android.animation.ValueAnimator.ofFloat(1.0f, 0.0f);
                retractAnim.setDuration(300);
                retractAnim.setInterpolator(new android.view.animation.DecelerateInterpolator());
                retractAnim.addUpdateListener(new SplitButtonUpdateListener(btnPrimary, btnInstall, btnContainer));
                retractAnim.addListener(new RetractEndAdapter(service, btnInstall));
                retractAnim.start();
            }
        }
    }

    /**
     * Maps an animated fraction f to button weights: primary gets 1 − 0.55f and install gets
     * 0.55f, so the two always sum to 1. At f = 0.5 the weights are 0.725 and 0.275.
     */
    private static class SplitButtonUpdateListener implements android.animation.ValueAnimator.AnimatorUpdateListener {
        private final TextView btnPrimary, btnInstall;
        private final LinearLayout btnContainer;
        SplitButtonUpdateListener(TextView bp, TextView bi, LinearLayout bc) {
            this.btnPrimary = bp; this.btnInstall = bi; this.btnContainer = bc;
        }
        @Override
        public void onAnimationUpdate(android.animation.ValueAnimator anim) {
            float fraction = (float) anim.getAnimatedValue();
            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) btnPrimary.getLayoutParams();
            params1.weight = 1.0f - (fraction * 0.55f);
            btnPrimary.setLayoutParams(params1);

            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) btnInstall.getLayoutParams();
            params2.weight = fraction * 0.55f;
            btnInstall.setLayoutParams(params2);

            // The container is asked to lay out again so the new weights take effect on each
            // animation frame.
            btnContainer.requestLayout();
        }
    }

    /**
     * After the retract animation ends, hides the install button and dismisses the floating
     * dialog.
     */
    private static class RetractEndAdapter extends android.animation.AnimatorListenerAdapter {
        private final Context service;
        private final TextView btnInstall;
        RetractEndAdapter(Context s, TextView b) {
            service = s; btnInstall = b;
        }
        @Override
        public void onAnimationEnd(android.animation.Animator animation) {
            if (btnInstall != null) {
                btnInstall.setVisibility(android.view.View.GONE);
            }
            FloatingDialogHelper.dismissDialog(service);
        }
    }

    /**
     * Starts a download from the primary button, first disabling it so repeated taps cannot start
     * parallel workers; the success or error poster enables it again.
     */
    private static class DownloadClickListener implements View.OnClickListener {
        private final Context service;
        private final AppUpdate update;
        private final TextView btnPrimary, btnInstall;
        private final ProgressBar pb;
        private final LinearLayout btnContainer;
        DownloadClickListener(Context service, AppUpdate u, TextView bp, TextView bi, ProgressBar p, LinearLayout bc) {
            this.service = service; this.update = u; this.btnPrimary = bp; this.btnInstall = bi;
            this.pb = p; this.btnContainer = bc;
        }
        @Override
        public void onClick(View v) {
            btnPrimary.setEnabled(false);
            btnPrimary.setText("Mengunduh...");
            pb.setVisibility(android.view.View.VISIBLE);
            pb.setIndeterminate(true);
            // The download runs on a new thread, and the worker gets the same view references so
            // its posts can update this card.
            new Thread(new DownloadFileWorker(service, update, btnPrimary, btnInstall, pb, btnContainer)).start();
        }
    }
}
