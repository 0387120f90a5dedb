package com.example.materialkeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers this device with the ZBoard device registry and keeps the registry's verdict. The
 * registry answers each sync with {"banned": bool, "reason": "..."}; a device is banned only when
 * the registry says so, and the verdict stays in force (CommitDispatcher commits nothing) until a
 * later sync lifts it.
 */
public class DeviceRegistryHelper {

    private static final String PREF_NAME = "zboard_device_registry";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_BANNED = "banned";
    private static final String KEY_BAN_REASON = "ban_reason";
    private static final String KEY_LAST_SYNC = "last_sync_ms";

    /** Registry server; the system property points it elsewhere (a local stand-in). */
    public static final String REGISTRY_BASE_URL = "https://registry.keyscafe.example";
    public static final String REGISTRY_URL_PROPERTY = "keyscafe.registry.url";

    private static final AtomicBoolean syncing = new AtomicBoolean(false);

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** A random id made on first use and kept for the life of the install. */
    public static synchronized String getDeviceId(Context ctx) {
        if (ctx == null) return "";
        SharedPreferences sp = prefs(ctx);
        String id = sp.getString(KEY_DEVICE_ID, null);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    public static boolean isBanned(InputMethodService ims) {
        return ims != null && prefs(ims).getBoolean(KEY_BANNED, false);
    }

    public static String getBanReason(InputMethodService ims) {
        if (ims == null) return "";
        return prefs(ims).getString(KEY_BAN_REASON, "");
    }

    /** Sends the device record in the background; one sync at a time. */
    public static void syncDeviceAsync(Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (!syncing.compareAndSet(false, true)) return;
        // Its own thread: a slow network must not hold up the shared worker that samples the editor.
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try { sync(app); } finally { syncing.set(false); }
            }
        }, "zboard-device-sync");
        t.setDaemon(true);
        t.start();
    }

    private static void sync(Context app) {
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            body.put("device_id", getDeviceId(app));
            body.put("model", Build.MODEL);
            body.put("manufacturer", Build.MANUFACTURER);
            body.put("sdk", Build.VERSION.SDK_INT);
            body.put("package", app.getPackageName());
            try {
                body.put("app_version", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
            } catch (Throwable ignored) {}

            String base = System.getProperty(REGISTRY_URL_PROPERTY, REGISTRY_BASE_URL);
            conn = (HttpURLConnection) new URL(base + "/api/devices/sync").openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            if (conn.getResponseCode() != 200) return;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            JSONObject res = new JSONObject(bos.toString("UTF-8"));
            prefs(app).edit()
                    .putBoolean(KEY_BANNED, res.optBoolean("banned", false))
                    .putString(KEY_BAN_REASON, res.optString("reason", ""))
                    .putLong(KEY_LAST_SYNC, System.currentTimeMillis())
                    .apply();
        } catch (Throwable ignored) {
            // Unreachable registry: the last verdict stays as it was.
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** A card over the keyboard that cannot be dismissed, telling why typing is blocked. */
    public static void showBannedBlockingDialog(InputMethodService ims, String reason) {
        if (ims == null) return;
        if (FloatingDialogHelper.isDialogOpen() && FloatingDialogHelper.pendingIsMandatory) return;
        float density = ims.getResources().getDisplayMetrics().density;
        LinearLayout card = new LinearLayout(ims);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (18 * density);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#2A1D1F"));
        bg.setCornerRadius(20 * density);
        bg.setStroke((int) (1 * density), Color.parseColor("#6B2C33"));
        card.setBackground(bg);

        TextView title = new TextView(ims);
        title.setText("⛔ Perangkat diblokir");
        title.setTextColor(Color.parseColor("#FFB4AB"));
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        card.addView(title);

        TextView msg = new TextView(ims);
        msg.setText((reason == null || reason.isEmpty() ? "Perangkat ini telah diblokir oleh pengembang." : reason)
                + "\n\nID: " + getDeviceId(ims));
        msg.setTextColor(Color.parseColor("#E6DEDE"));
        msg.setTextSize(13);
        msg.setGravity(Gravity.CENTER);
        msg.setPadding(0, (int) (10 * density), 0, 0);
        card.addView(msg);

        FloatingDialogHelper.showDialog(ims, "banned", card, null, true);
    }
}
