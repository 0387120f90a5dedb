/*
 * Holds the keyboard's remote configuration. A JSON document is fetched over HTTP on a background
 * thread, with a fallback endpoint and ETag/304 handling, kept in a static in-memory copy and
 * mirrored to the cached_json preference. isFeatureEnabled resolves feature switches from
 * maintenance mode first, then per-device overrides stored locally, then the config's features
 * object and root keys, and caches each answer until invalidateFeatureCache runs.
 * startRealtimeSync starts a main-thread polling loop, and each polled fetch ends by rerunning
 * checkAndShowDialogs and checkAndShowSystemNotification, which draw a maintenance overlay, update
 * prompt or announcement card in the IME window or post a system notification, remembering in
 * preferences what was already shown. When the config or the overrides change,
 * ConfigUpdatedUIPoster refreshes keyboard UI helpers and calls registered ConfigChangeListener
 * objects on the main thread.
 */
package com.example.materialkeyboard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.materialkeyboard.updates.AppUpdate;
import com.example.materialkeyboard.updates.UpdateResult;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * CONTROL CENTER REMOTE RUNTIME (Hyper-Optimized)
 * Sinkronisasi config berjalan di Background Thread untuk mencegah lag animasi keyboard.
 * Menyediakan fungsi Real-Time Sync, Maintenance Shield, Update Popup, dan Push Announcement.
 */
public class RemoteControlManager {

    // Endpoint config remote utama dan cadangan
    public static final String PRIMARY_CONFIG_URL = "https://zboard-api.example/api/get-config";
    /**
     * Second endpoint, tried only when the primary request yields nothing usable; getConfigUrl
     * also treats a stored URL on this host as stale and resets it to the primary.
     */
    public static final String FALLBACK_CONFIG_URL = "https://zboard-app.example/api/get-config";

    /**
     * Single SharedPreferences file for the remote-control state: cached config, configured URL,
     * device overrides, dismissed announcement id, last prompted update version, last shown
     * notification id and the permission prompt time. The listener classes in this package write
     * to it too.
     */
    public static final String PREF_NAME = "zboard_remote_control_prefs";
    /**
     * Shown as the credit line on the maintenance overlay.
     */
    public static final String DEVELOPER_NAME = "Raka (Pengembang Siswa Kelas 12 SMA)";

    /**
     * In-memory copy of the last config. getConfig fills it from the cached_json preference on
     * first use, and FetchConfigWorker and checkUpdate replace it after a successful download;
     * while it is non-null getConfig never reads disk again.
     */
    private static JSONObject cachedConfig = null;
    
    // Cache HyperLoad: nilai boolean fitur yang sudah di-resolve agar pengecekan berikutnya tidak membaca JSON lagi.
    private static final ConcurrentHashMap<String, Boolean> featureCache = new ConcurrentHashMap<>();

    /** Kosongkan cache fitur dan status maintenance. */
    public static void invalidateFeatureCache() {
        featureCache.clear();
        // Clearing the maintenance flag as well makes isMaintenanceActive read the config again,
        // which matters because isFeatureEnabled checks maintenance before anything else.
        maintenanceCache = null;
    }

    // ============================================================
    // DEVICE-SPECIFIC FEATURE OVERRIDES
    // Override per-perangkat disimpan lokal supaya tidak mengubah config global.
    // ============================================================
    private static final String KEY_DEVICE_OVERRIDES = "device_feature_overrides_json";

    // HyperLoad lookup Map supaya pengecekan fitur per-tombol saat typing tidak membuat/parse JSON berulang.
    private static final ConcurrentHashMap<String, Boolean> deviceOverridesMap = new ConcurrentHashMap<>();

    /**
     * JSON form of the per-device overrides. Null means not loaded yet, which makes
     * getDeviceFeatureOverrides and isFeatureEnabled reload it from preferences and rebuild
     * deviceOverridesMap.
     */
    private static JSONObject cachedDeviceOverrides = null;
    /**
     * Null means unknown and forces a config read. It is volatile because invalidateFeatureCache
     * runs on the fetch thread while the main thread reads the flag.
     */
    private static volatile Boolean maintenanceCache = null;

    /** Return JSON override perangkat saat ini. Null jika context null atau data gagal dibaca. */
    public static synchronized JSONObject getDeviceFeatureOverrides(Context context) {
        // The cached object is returned even when context is null, so callers without a context
        // still see overrides loaded earlier.
        if (cachedDeviceOverrides != null) return cachedDeviceOverrides;
        if (context == null) return null;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // A missing or empty stored value is parsed as an empty object, so with nothing saved
            // there are no overrides.
            String raw = prefs.getString(KEY_DEVICE_OVERRIDES, "{}");
            cachedDeviceOverrides = new JSONObject((raw == null || raw.isEmpty()) ? "{}" : raw);
            // Rebuilds the fast lookup map from the parsed JSON so both agree; values that are not
            // booleans go into the JSON but not into the map.
            syncMapFromJsonLocked(cachedDeviceOverrides);
            return cachedDeviceOverrides;
        } catch (Throwable ignored) {
            // On a parse failure cachedDeviceOverrides stays null, so the next call tries again.
            return null;
        }
    }

    /**
     * Called only from getDeviceFeatureOverrides while the class lock is held. Keys are normalized
     * on the way in, so a stored "kalkulator": false lands in the map as calc -> false.
     */
    private static void syncMapFromJsonLocked(JSONObject json) {
        deviceOverridesMap.clear();
        if (json == null) return;
        try {
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String rawKey = it.next();
                Object value = json.opt(rawKey);
                // Only real JSON booleans count; a string "false" or a number 0 is skipped here.
                if (value instanceof Boolean) {
                    deviceOverridesMap.put(normalizeFeatureKey(rawKey), (Boolean) value);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Reports whether any override exists for the feature, whatever its value, checking the
     * normalized and the lower-cased raw key first in the map (loading it if needed) and then in
     * the JSON, which also holds keys with non-boolean values. Example: a stored override "Emoji":
     * true answers true for "stiker", because both normalize to emoji_stickers.
     */
    public static boolean hasDeviceFeatureOverride(Context context, String featureKey) {
        if (featureKey == null) return false;
        String key = normalizeFeatureKey(featureKey);
        String rawKey = featureKey.toLowerCase().trim();
        if (context != null && cachedDeviceOverrides == null) getDeviceFeatureOverrides(context);
        if (deviceOverridesMap.containsKey(key) || deviceOverridesMap.containsKey(rawKey)) return true;
        if (context == null) return false;
        JSONObject overrides = getDeviceFeatureOverrides(context);
        return overrides != null && (overrides.has(key) || overrides.has(rawKey));
    }

    /**
     * Ganti seluruh override fitur perangkat dari Map dan simpan ke preferensi lokal.
     * Return true jika isi override berubah.
     */
    public static synchronized boolean setDeviceFeatureOverridesMap(Context context, Map<String, Boolean> overrides) {
        // Entries with a null key or value are skipped and keys are normalized; when two input
        // keys normalize to the same feature, the later one in iteration order wins.
        Map<String, Boolean> normalized = new LinkedHashMap<>();
        if (overrides != null) {
            for (Map.Entry<String, Boolean> e : overrides.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) continue;
                normalized.put(normalizeFeatureKey(e.getKey()), e.getValue());
            }
        }
        
        // Compared with the current map before it is replaced; map equality ignores order, so the
        // same entries in another order do not count as a change.
        boolean changed = !normalized.equals(deviceOverridesMap);
        
        deviceOverridesMap.clear();
        deviceOverridesMap.putAll(normalized);
        // Dropping the JSON copy here means that if building it below fails, later reads reload it
        // from preferences and rebuild the map from what is stored there.
        cachedDeviceOverrides = null;
        invalidateFeatureCache(); // Penting agar perubahan master switch langsung diterapkan
        
        if (context != null) {
            try {
                JSONObject root = new JSONObject();
                for (Map.Entry<String, Boolean> e : normalized.entrySet()) {
                    root.put(e.getKey(), e.getValue().booleanValue());
                }
                cachedDeviceOverrides = root;
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putString(KEY_DEVICE_OVERRIDES, root.toString())
                        .apply();
            } catch (Throwable ignored) {}
            // Side effects run on every call that has a context, even when nothing changed;
            // listeners are only notified on a real change.
            applyFeatureSideEffects(context);
            if (changed) notifyListenersAsync(context);
        }
        return changed;
    }

    /**
     * JSON variant of the setter: only boolean values survive, keys are normalized, and the map is
     * rebuilt in the same pass. Change detection compares serialized strings rather than maps, so
     * key spelling and key order both matter.
     */
    public static synchronized boolean setDeviceFeatureOverrides(Context context, JSONObject overrides) {
        deviceOverridesMap.clear();
        JSONObject normalized = new JSONObject();
        if (overrides != null) {
            try {
                Iterator<String> it = overrides.keys();
                while (it.hasNext()) {
                    String rawKey = it.next();
                    Object value = overrides.opt(rawKey);
                    if (value instanceof Boolean) {
                        String k = normalizeFeatureKey(rawKey);
                        boolean boolVal = (Boolean) value;
                        normalized.put(k, boolVal);
                        deviceOverridesMap.put(k, boolVal);
                    }
                }
            } catch (Throwable ignored) {}
        }

        // The previous state is the cached JSON, else the stored preference, else "{}" when
        // neither can be read.
        String oldRaw = null;
        if (cachedDeviceOverrides != null) oldRaw = cachedDeviceOverrides.toString();
        if (oldRaw == null && context != null) {
            try {
                oldRaw = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .getString(KEY_DEVICE_OVERRIDES, "{}");
            } catch (Throwable ignored) {}
        }
        String newRaw = normalized.toString();
        // Example: with {"kalkulator":false} stored, saving the same input produces
        // {"calc":false}, the strings differ and the call reports a change.
        boolean changed = !newRaw.equals(oldRaw == null ? "{}" : oldRaw);

        // The cache is replaced even with a null context, so the new overrides then apply in
        // memory without being saved.
        cachedDeviceOverrides = normalized;
        invalidateFeatureCache(); // Penting agar perubahan override langsung diterapkan

        if (context != null) {
            try {
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putString(KEY_DEVICE_OVERRIDES, newRaw)
                        .apply();
            } catch (Throwable ignored) {}
            applyFeatureSideEffects(context);
            if (changed) notifyListenersAsync(context);
        }
        return changed;
    }

    private static void applyFeatureSideEffects(Context context) {
        if (context == null) return;
        try {
            SharedPreferences keyboardPrefs = context.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE);
            // Efek samping umum yang tidak boleh dilempar Throwable.
            // The suggestions, clip and live_wpm flags are read beside the user's own switches,
            // not copied over them.
            boolean emojiOn = isFeatureEnabled(context, "emoji_stickers");
            // Effects are pushed to the scenery engine both on and off, whereas the emoji check
            // below only acts when the feature is off.
            boolean fxOn = isFeatureEnabled(context, "effects");
            
            // The key beside space stops opening emoji while the emoji feature is off.
            if (!emojiOn && keyboardPrefs.getInt("langKey", Prefs.LANG_KEY_LANG) == Prefs.LANG_KEY_EMOJI) {
                // Writes the plain language mode back; turning the emoji feature on again does not
                // restore the emoji setting.
                keyboardPrefs.edit().putInt("langKey", Prefs.LANG_KEY_LANG).apply();
            }
                    
            // Sinkronisasi master switch particle effects
            SceneryEngine.setMasterEffectsEnabledInternal(context, fxOn);
        } catch (Throwable ignored) {}
    }

    // Listeners for realtime UI updates
    public interface ConfigChangeListener {
        /**
         * Called on the main thread with the newest config, or an empty object when none is
         * loaded, after a fetch changes the config or the device overrides change.
         */
        void onConfigChanged(JSONObject newConfig);
    }
    /**
     * ConfigUpdatedUIPoster loops over a copy of this list, so a listener may register or
     * unregister during its own callback without breaking the loop.
     */
    private static final List<ConfigChangeListener> listeners = new ArrayList<>();
    /**
     * Created on first use and bound to the main looper, so every post from the fetch thread runs
     * on the UI thread.
     */
    private static Handler mainHandler = null;

    private static void notifyListenersAsync(final Context ctx) {
        // The payload is the current config, not the overrides; an empty object is passed when no
        // config is loaded, so listeners never receive null.
        JSONObject cfg = getConfig(ctx);
        final JSONObject finalCfg = cfg != null ? cfg : new JSONObject();
        // Posting defers the refresh to the main looper even when already on it, so it runs after
        // the override setter has returned and released the class lock.
        getMainHandler().post(new ConfigUpdatedUIPoster(ctx, finalCfg));
    }

    /**
     * Daftarkan listener perubahan konfigurasi remote.
     */
    public static void registerListener(ConfigChangeListener listener) {
        // Duplicates are detected by equals, so registering the same listener twice still gives
        // one callback per change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Unregister listener.
     */
    public static void unregisterListener(ConfigChangeListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    private static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Falls back to the primary endpoint when the stored URL is missing, empty or matches one of
     * the listed hosts, and writes the result back on every call, so a bad stored value is
     * repaired on first read. Example: a stored URL on the fallback host is replaced by
     * PRIMARY_CONFIG_URL, so setConfigUrl cannot make that host stick.
     */
    public static String getConfigUrl(Context context) {
        if (context == null) return PRIMARY_CONFIG_URL;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String url = prefs.getString("remote_config_url", PRIMARY_CONFIG_URL);
        
        // Safety reset: if stored URL is empty or an old Netlify / fallback domain, reset back to the primary URL
        if (url == null || url.isEmpty() || url.contains("netlify.app") || url.contains("zboard-app.example")) {
            url = PRIMARY_CONFIG_URL;
        }
        prefs.edit().putString("remote_config_url", url).apply();
        return url;
    }

    /**
     * Stores any non-null URL as given; it is only checked later by getConfigUrl, which replaces
     * empty or matched values.
     */
    public static void setConfigUrl(Context context, String url) {
        if (context == null || url == null) return;
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString("remote_config_url", url)
                .apply();
    }

    /**
     * Returns the RAM copy first, then the cached_json preference parsed once and kept. It returns
     * null when there is no context and no RAM copy, nothing is stored, or the stored text is not
     * valid JSON.
     */
    public static JSONObject getConfig(Context context) {
        // HyperLoad: return cached config langsung tanpa disk read jika sudah ada di RAM
        if (cachedConfig != null) return cachedConfig;
        if (context == null) return null;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String cachedStr = prefs.getString("cached_json", null);
            if (cachedStr != null) {
                JSONObject obj = new JSONObject(cachedStr);
                cachedConfig = obj;
                return cachedConfig;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Resolution order: maintenance on forces false; then device overrides by normalized key and
     * by lower-cased raw key; then the config's features object by either key, with onehand
     * falling back to resize_position; then a root key of the config. Anything not found, or any
     * error, resolves to true. Example: with no overrides and features {"calc": false}, asking for
     * "Kalkulator" normalizes to calc and returns false.
     */
    public static boolean isFeatureEnabled(Context context, String featureKey) {
        // A null key counts as enabled and is never cached.
        if (featureKey == null) return true;
        // HyperLoad: cek cache dulu agar TIDAK ada JSON read di jalur typing
        if (context != null) {
            // The cache is keyed by the string exactly as passed, so "Calc" and "calc" get
            // separate entries though they resolve the same way; a null context skips both reading
            // and writing the cache.
            Boolean cached = featureCache.get(featureKey);
            if (cached != null) return cached;
        }

        // Alias lama tetap diterima lewat normalisasi key.
        String key = normalizeFeatureKey(featureKey);
        String aliasKey = featureKey.toLowerCase().trim();
        boolean resolved = true;
        // Menandai apakah nilai fitur ditemukan di `features`
        boolean found = false;

        try {
            // Saat maintenance aktif, semua fitur dinonaktifkan.
            if (isMaintenanceActive(context)) {
                resolved = false;
            } else {
                // AMBIL logika override device dari map in-memory, tanpa JSON parse
                if (context != null && cachedDeviceOverrides == null) getDeviceFeatureOverrides(context);
                if (deviceOverridesMap.containsKey(key)) {
                    resolved = deviceOverridesMap.get(key);
                } else if (deviceOverridesMap.containsKey(aliasKey)) {
                    resolved = deviceOverridesMap.get(aliasKey);
                } else {
                    // Berikutnya: JSON override perangkat, lalu `features` dan root config global.
                    JSONObject deviceOverrides = getDeviceFeatureOverrides(context);
                    if (deviceOverrides != null) {
                        if (deviceOverrides.has(key)) {
                            resolved = deviceOverrides.optBoolean(key, true);
                        } else if (deviceOverrides.has(aliasKey)) {
                            resolved = deviceOverrides.optBoolean(aliasKey, true);
                        } else {
                            // With no device entry the global config decides; found marks a hit
                            // inside features so the root-level key is read only as a last resort.
                            JSONObject cfg = getConfig(context);
                            if (cfg != null) {
                                if (cfg.has("features")) {
                                    JSONObject feats = cfg.getJSONObject("features");
                                    if (feats.has(key)) { resolved = feats.optBoolean(key, true); found = true; }
                                    else if (feats.has(aliasKey)) { resolved = feats.optBoolean(aliasKey, true); found = true; }
                                    else if ("onehand".equals(key) && feats.has("resize_position")) { resolved = feats.optBoolean("resize_position", true); found = true; }
                                }
                                // The root level is looked up only by the normalized key, never by
                                // the raw alias.
                                if (!found && cfg.has(key)) resolved = cfg.optBoolean(key, true);
                            }
                        }
                    } else {
                        // Same lookup as the branch above, used when the override JSON could not
                        // be loaded because there is no context or the stored text is unreadable.
                        JSONObject cfg = getConfig(context);
                        if (cfg != null) {
                            if (cfg.has("features")) {
                                JSONObject feats = cfg.getJSONObject("features");
                                if (feats.has(key)) { resolved = feats.optBoolean(key, true); found = true; }
                                else if (feats.has(aliasKey)) { resolved = feats.optBoolean(aliasKey, true); found = true; }
                                else if ("onehand".equals(key) && feats.has("resize_position")) { resolved = feats.optBoolean("resize_position", true); found = true; }
                            }
                            if (!found && cfg.has(key)) resolved = cfg.optBoolean(key, true);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Simpan ke HyperLoad cache agar jalur animasi/typing berikutnya tidak berat lagi
        if (context != null) featureCache.put(featureKey, resolved);
        // Every resolved value, including the false forced by maintenance, is kept until the next
        // invalidateFeatureCache, which each fetched config and override change triggers.
        return resolved;
    }

    /**
     * Maps the lower-cased, trimmed name and its aliases onto one canonical key and returns any
     * other input lower-cased and trimmed; null becomes an empty string. Examples: " Suara " gives
     * masukan, "fx" gives effects, "Calc" gives calc.
     */
    public static String normalizeFeatureKey(String featureKey) {
        if (featureKey == null) return "";
        String key = featureKey.toLowerCase().trim();
        if (key.equals("calculator") || key.equals("kalkulator")) return "calc";
        if (key.equals("rupiah") || key.equals("uang")) return "currency";
        if (key.equals("translator") || key.equals("terjemahan")) return "translate";
        if (key.equals("gaya_font") || key.equals("fonts")) return "font";
        if (key.equals("text_transform") || key.equals("teks_transform")) return "transform";
        if (key.equals("scratchpad") || key.equals("catatan")) return "note";
        if (key.equals("clipboard") || key.equals("papan_klip")) return "clip";
        if (key.equals("voice") || key.equals("suara") || key.equals("dikte")) return "masukan";
        if (key.equals("tema") || key.equals("themes")) return "theme";
        if (key.equals("float") || key.equals("mengambang")) return "floating";
        if (key.equals("sound") || key.equals("haptic") || key.equals("getar")) return "haptic_sound";
        if (key.equals("koreksi") || key.equals("prediksi")) return "autocorrect";
        if (key.equals("stiker") || key.equals("emoji") || key.equals("gif")) return "emoji_stickers";
        if (key.equals("resize") || key.equals("posisi")) return "resize_position";
        if (key.equals("onehand") || key.equals("satu_tangan") || key.equals("one_hand")) return "onehand";
        if (key.equals("autofill") || key.equals("auto_fill") || key.equals("profil")) return "autofill";
        if (key.equals("full_keyboard_bg") || key.equals("full_bg") || key.equals("fullbg") || key.equals("edge_to_edge")) return "full_keyboard_bg";
        if (key.equals("simbol") || key.equals("angka") || key.equals("extra_row")) return "symbols_row";
        if (key.equals("efek") || key.equals("fx") || key.equals("partikel") || key.equals("effects")) return "effects";
        if (key.equals("text_edit") || key.equals("textedit") || key.equals("editor") || key.equals("pengeditan_teks")) return "text_edit";
        if (key.equals("ai_rewrite") || key.equals("rewrite") || key.equals("smart_rewrite") || key.equals("sparkles") || key.equals("ai")) return "ai_rewrite";
        return key;
    }

    /**
     * Reads maintenance.enabled from the config, false when either level is missing or on any
     * error. The answer is cached only when a context is given; with a null context the cache is
     * ignored and the value is recomputed every time.
     */
    public static boolean isMaintenanceActive(Context context) {
        Boolean cache = maintenanceCache;
        if (context != null && cache != null) return cache.booleanValue();
        boolean result = false;
        try {
            JSONObject cfg = getConfig(context);
            if (cfg != null && cfg.has("maintenance")) {
                // getJSONObject throws when maintenance is not an object, and the catch turns that
                // into false.
                result = cfg.getJSONObject("maintenance").optBoolean("enabled", false);
            }
        } catch (Throwable ignored) {}
        if (context != null) maintenanceCache = result;
        return result;
    }

    /**
     * The config's message is used when present; the first default applies when the maintenance
     * object has no message, the second when there is no maintenance object or it is not an
     * object.
     */
    public static String getMaintenanceMessage(Context context) {
        try {
            JSONObject cfg = getConfig(context);
            if (cfg != null && cfg.has("maintenance")) {
                JSONObject maint = cfg.getJSONObject("maintenance");
                return maint.optString("message", "Aplikasi sedang dalam pemeliharaan oleh Super Developer Raka.");
            }
        } catch (Throwable ignored) {}
        return "Aplikasi sedang dalam perawatan rutin oleh Super Developer Raka (Siswa Kelas 12 SMA).";
    }

    /**
     * Same lookup as the message, except both fallbacks return the same title text.
     */
    public static String getMaintenanceTitle(Context context) {
        try {
            JSONObject cfg = getConfig(context);
            if (cfg != null && cfg.has("maintenance")) {
                JSONObject maint = cfg.getJSONObject("maintenance");
                return maint.optString("title", "\ud83d\udd27 Mode Pemeliharaan Sistem");
            }
        } catch (Throwable ignored) {}
        return "\ud83d\udd27 Mode Pemeliharaan Sistem";
    }

    // Sentinel object untuk menandai 304 Not Modified
    private static final Object SENTINEL_304 = new Object();
    /**
     * Sent as If-None-Match on the next fetch. It comes from the response's ETag header, or is
     * built as a quoted config_version when the header is absent, is shared by both endpoints and
     * is cleared by forceSyncNow; a 304 is signalled to callers by returning the private
     * SENTINEL_304 object, compared by identity.
     */
    private static volatile String lastEtag = null;

    /**
     * Returns one of three things: SENTINEL_304 for a 304, a parsed JSONObject for a 2xx with a
     * non-empty body, or null for any other status, an empty body, a timeout or a parse error.
     * Connecting and reading are each capped at five seconds.
     */
    private static Object doFetchJsonRaw(String urlStr, String etag) {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // HTTP caching is off, so conditional requests rely only on the If-None-Match header
            // set by hand below.
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", "ZBoard-Remote/1.1");
            if (etag != null && !etag.isEmpty()) {
                conn.setRequestProperty("If-None-Match", etag);
            }
            int status = conn.getResponseCode();
            if (status == 304) {
                conn.disconnect();
                return SENTINEL_304;
            }
            if (status >= 200 && status < 300) {
                String nextEtag = conn.getHeaderField("ETag");
                InputStream is = conn.getInputStream();
                // The \A delimiter makes the Scanner return the whole stream as one token; an
                // empty body yields the empty string.
                Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
                String jsonStr = s.hasNext() ? s.next() : "";
                is.close();
                conn.disconnect();
                if (!jsonStr.isEmpty()) {
                    JSONObject json = new JSONObject(jsonStr);
                    // ETag disimpan dari header, kalau null fallback ke config_version
                    if (nextEtag != null && !nextEtag.isEmpty()) {
                        lastEtag = nextEtag;
                    } else if (json.has("config_version")) {
                        // Example: config_version 42 with no ETag header stores "42" including the
                        // quotes, the quoted form ETags use.
                        lastEtag = "\"" + json.optString("config_version", "") + "\"";
                    }
                    return json;
                }
            }
            // Reached for statuses other than 2xx and 304 and for an empty 2xx body; lastEtag is
            // left as it was.
            conn.disconnect();
        } catch (Throwable ignored) {}
        return null;
    }

    /** Fetch penuh tanpa ETag, dengan URL cadangan jika URL utama gagal */
    public static JSONObject fetchJsonWithFallback(String primaryUrlStr) {
        // No If-None-Match header is sent, so the answer is either a JSONObject or null.
        Object raw = fetchJsonWithFallbackRaw(primaryUrlStr, null);
        return (raw instanceof JSONObject) ? (JSONObject) raw : null;
    }

    /**
     * A 304 from the primary is returned without trying the fallback. The fallback is tried only
     * when the primary gives null and is not itself the fallback URL, so the same endpoint is
     * never requested twice.
     */
    public static Object fetchJsonWithFallbackRaw(String primaryUrlStr, String etag) {
        Object res = doFetchJsonRaw(primaryUrlStr, etag);
        if (res != null) return res;
        if (!FALLBACK_CONFIG_URL.equals(primaryUrlStr)) {
            return doFetchJsonRaw(FALLBACK_CONFIG_URL, etag);
        }
        return null;
    }

    /** Force instant bypass cooldown and ETag */
    public static void forceSyncNow(Context context, final Runnable onDone) {
        // Clearing the ETag forces a full body on this fetch, and zeroing both timestamps makes
        // the next startRealtimeSync treat its network and device syncs as due.
        lastEtag = null;
        lastRealtimeNetworkSyncMs = 0L;
        lastDeviceSyncMs = 0L;
        fetchConfigAsync(context, onDone);
        // This registry sync starts alongside the fetch rather than after it.
        if (context != null) DeviceRegistryHelper.syncDeviceAsync(context);
    }

    /** Overload tanpa callback */
    public static void fetchConfigAsync(Context context) {
        fetchConfigAsync(context, null);
    }

    /** Ambil config remote secara asinkron (non-blok Main Thread) */
    public static void fetchConfigAsync(Context context, final Runnable onDone) {
        // Each call starts its own thread, so overlapping calls run in parallel and whichever
        // finishes last leaves its config in cachedConfig.
        new Thread(new FetchConfigWorker(context, onDone)).start();
    }

    // ============================================================
    // HYPERLOAD REALTIME SYNC
    // ============================================================
    private static long lastRealtimeNetworkSyncMs = 0L;
    /**
     * Uptime of the last device registry sync, 0 meaning never. startRealtimeSync and the periodic
     * tick skip a registry sync until the heartbeat interval has passed, unless the config's
     * device_sync_nonce changes or forceSyncNow runs.
     */
    private static long lastDeviceSyncMs = 0L;
    /**
     * Checked by the periodic tick before fetching and before rescheduling, so a tick that runs
     * after stopRealtimeSync neither fetches nor posts itself again.
     */
    private static boolean isSyncActive = false;
    /**
     * One shared runnable, so removeCallbacks can cancel the pending tick before a new one is
     * posted and only one loop exists.
     */
    private static PeriodicSyncRunnable periodicSyncRunnable = null;

    // Cooldown minimum antar fetch jaringan (3 detik)
    private static final long MIN_NETWORK_SYNC_COOLDOWN_MS = 3000L;
    // Interval polling config (5 detik)
    private static final long FAST_SYNC_INTERVAL_MS = 5000L;
    // Interval minimum sinkronisasi registri perangkat (3 menit)
    private static final long DEVICE_HEARTBEAT_INTERVAL_MS = 180000L;

    /**
     * Shows whatever the cached config already asks for, then fetches only when three seconds of
     * uptime have passed since the last fetch here, syncs the device registry only every three
     * minutes, and rearms the five-second polling loop. Uptime is used, so wall-clock changes do
     * not shift these intervals. Example: two calls one second apart fetch once, but the loop is
     * reset by each, so the next tick comes five seconds after the later call.
     */
    public static void startRealtimeSync(InputMethodService service) {
        if (service == null) return;
        // Downloaded update files are cleaned up first; a failure there does not stop the sync.
        try { AppUpdateInstallerHelper.autoCleanDownloadedUpdates(service); } catch (Throwable ignored) {}
        isSyncActive = true;
        checkAndShowDialogs(service);
        checkAndShowSystemNotification(service, getConfig(service));
        
        long nowMs = SystemClock.uptimeMillis();
        // A zero timestamp means never synced, which is why forceSyncNow zeroes it.
        if (lastRealtimeNetworkSyncMs == 0L || (nowMs - lastRealtimeNetworkSyncMs) >= MIN_NETWORK_SYNC_COOLDOWN_MS) {
            lastRealtimeNetworkSyncMs = nowMs;
            fetchConfigAsync(service, new ImmediateSyncDoneCallback(service));
        }
        if (lastDeviceSyncMs == 0L || (nowMs - lastDeviceSyncMs) >= DEVICE_HEARTBEAT_INTERVAL_MS) {
            lastDeviceSyncMs = nowMs;
            DeviceRegistryHelper.syncDeviceAsync(service);
        }

        if (periodicSyncRunnable == null) {
            periodicSyncRunnable = new PeriodicSyncRunnable(service);
        } else {
            // The existing runnable is pointed at the new service instead of a second loop being
            // created.
            periodicSyncRunnable.setService(service);
        }
        // Removing first keeps a single tick pending even when this method is called repeatedly.
        getMainHandler().removeCallbacks(periodicSyncRunnable);
        getMainHandler().postDelayed(periodicSyncRunnable, FAST_SYNC_INTERVAL_MS);
    }

    /**
     * Stops only the polling loop; a fetch already in flight still finishes, updates the cache and
     * posts its callback.
     */
    public static void stopRealtimeSync() {
        isSyncActive = false;
        if (periodicSyncRunnable != null) {
            getMainHandler().removeCallbacks(periodicSyncRunnable);
        }
    }

    /**
     * Same as startRealtimeSync; the intervals inside it decide whether anything is fetched.
     */
    public static void refreshIfDue(InputMethodService service) {
        startRealtimeSync(service);
    }

    // Dipanggil secara rutin dari Main Thread untuk cek Dialog Maintenance & Update & Announcement
    public static void checkAndShowDialogs(InputMethodService service) {
        // Handles one kind of popup per call, in priority order: the maintenance overlay (and
        // nothing else), else a due update prompt, else a remote announcement. Nothing happens
        // when no config is loaded. It creates and removes views, so it belongs on the main
        // thread.
        if (service == null) return;
        try {
            JSONObject cfg = getConfig(service);
            if (cfg == null) return;

            // 1. Maintenance Shield
            if (isMaintenanceActive(service)) {
                showMaintenanceShield(service);
                return; // Tahan popup lain jika sedang maintenance agar layar fokus
            } else {
                // This is how maintenance ends: the first check after a config with enabled false
                // removes the shield.
                dismissMaintenanceShield(service);
            }

            // 2. Penanganan Update
            if (cfg.has("update")) {
                JSONObject updateJson = cfg.getJSONObject("update");
                long remoteVerCode = updateJson.optLong("version_code", 0L);
                long localVerCode = AppUpdateInstallerHelper.getCurrentVersionCode(service);
                
                // An update is offered only when the remote version_code is above the installed
                // one and updates are not snoozed.
                if (remoteVerCode > localVerCode && !AppUpdateInstallerHelper.isUpdateSnoozed(service)) {
                    SharedPreferences prefs = service.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    long lastPromptedVer = prefs.getLong("last_prompted_update_ver", 0L);
                    boolean isMandatory = updateJson.optBoolean("is_mandatory", false);
                    
                    // Optional updates are prompted once per remote version, recorded in
                    // last_prompted_update_ver, while mandatory ones appear on every check.
                    // Example: after version 120 was prompted, a later check with 120 skips the
                    // prompt unless is_mandatory is true and falls through to the announcement.
                    if (isMandatory || lastPromptedVer < remoteVerCode) {
                        prefs.edit().putLong("last_prompted_update_ver", remoteVerCode).apply();
                        
                        // Defaults here differ from checkUpdate's: a missing apk_url becomes a
                        // relative path, missing release notes get a fixed text, and the sixth
                        // argument is always empty.
                        AppUpdate update = new AppUpdate(
                                remoteVerCode,
                                updateJson.optString("version_name", "75"),
                                updateJson.optString("release_notes", "Pembaruan ZBoard resmi dari Super Developer Raka."),
                                updateJson.optString("apk_url", "/materialkeyboard-fluid.apk"),
                                updateJson.optLong("apk_size_bytes", 0L),
                                "",
                                isMandatory,
                                updateJson.optString("published_at", "")
                        );
                        String remoteTitle = updateJson.optString("title", "");
                        // Set just before the prompt is shown; a missing title is passed as an
                        // empty string.
                        AppUpdateInstallerHelper.setPendingUpdateTitle(remoteTitle);
                        AppUpdateInstallerHelper.showUpdateWithFluidAnimation(service, update);
                        // Returning skips the announcement, so the update prompt is the only popup
                        // for this check.
                        return;
                    }
                }
            }

            // 3. Pengumuman Remote
            if (cfg.has("remote_dialog")) {
                JSONObject diag = cfg.getJSONObject("remote_dialog");
                if (diag.optBoolean("show", false)) {
                    String dialogId = diag.optString("id", "announcement");
                    SharedPreferences p = service.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    String savedId = p.getString("dismissed_dialog_id", "");
                    // An announcement whose id equals the last dismissed id stays hidden unless
                    // force_show is true. Only one dismissed id is remembered, so two
                    // announcements with alternating ids both show again.
                    if (!dialogId.equals(savedId) || diag.optBoolean("force_show", false)) {
                        showRemoteAnnouncementDialog(service, diag);
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    // ============================================================
    // MAINTENANCE MODE: Layar penutup fullscreen anti-interaksi.
    // ============================================================
    public static final String TAG_MAINT_OVERLAY = "zboard_maint_overlay";

    /**
     * Adds a full-window, clickable overlay to the IME decor view, found later by its tag, so taps
     * land on it instead of the keys. Because an existing overlay returns early, repeated polling
     * adds nothing, but a changed title or message is not redrawn until the shield is removed and
     * shown again.
     */
    public static void showMaintenanceShield(InputMethodService service) {
        try {
            ViewGroup decor = FloatingDialogHelper.getDecorView(service);
            if (decor == null) return;
            if (decor.findViewWithTag(TAG_MAINT_OVERLAY) != null) return; // Hindari duplikat

            android.util.DisplayMetrics dm = service.getResources().getDisplayMetrics();
            float density = dm.density;

            android.widget.FrameLayout overlay = new android.widget.FrameLayout(service);
            overlay.setTag(TAG_MAINT_OVERLAY);
            overlay.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
            overlay.setBackgroundColor(Color.parseColor("#F5080C16"));
            // Being clickable, the overlay consumes touches, so the keys beneath cannot be
            // pressed.
            overlay.setClickable(true);

            android.widget.LinearLayout card = new android.widget.LinearLayout(service);
            card.setOrientation(android.widget.LinearLayout.VERTICAL);
            card.setGravity(android.view.Gravity.CENTER);
            int pad = (int) (24 * density);
            card.setPadding(pad, (int) (20 * density), pad, (int) (20 * density));
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setColor(Color.parseColor("#172138"));
            shape.setCornerRadius(18 * density);
            shape.setStroke((int) (2 * density), Color.parseColor("#F59E0B"));
            card.setBackground(shape);
            // The card is 92% of the screen width, capped at 420 dp; for example 1080 px at
            // density 3 gives min(993.6, 1260), cast to 993 px.
            float cardWdp = Math.min(dm.widthPixels * 0.92f, 420 * density);
            android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams((int) cardWdp, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = android.view.Gravity.CENTER;
            card.setLayoutParams(lp);

            TextView icon = new TextView(service);
            icon.setText("\ud83d\udd27");
            icon.setTextSize(36f);
            icon.setGravity(android.view.Gravity.CENTER);
            card.addView(icon);

            TextView title = new TextView(service);
            title.setText(getMaintenanceTitle(service));
            title.setTextSize(17f);
            title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            title.setTextColor(Color.parseColor("#F59E0B"));
            title.setGravity(android.view.Gravity.CENTER);
            title.setPadding(0, (int) (6 * density), 0, (int) (4 * density));
            card.addView(title);

            TextView devCredit = new TextView(service);
            devCredit.setText("Pengembang: " + DEVELOPER_NAME);
            devCredit.setTextSize(11f);
            devCredit.setTextColor(Color.parseColor("#38BDF8")); // Unique sky blue credit color
            devCredit.setGravity(android.view.Gravity.CENTER);
            devCredit.setPadding(0, 0, 0, (int) (10 * density));
            card.addView(devCredit);

            TextView msg = new TextView(service);
            msg.setText(getMaintenanceMessage(service));
            msg.setTextSize(13f);
            msg.setTextColor(Color.parseColor("#F8FAFC"));
            msg.setGravity(android.view.Gravity.CENTER);
            msg.setLineSpacing(4f * density, 1f);
            card.addView(msg);

            TextView info = new TextView(service);
            info.setText("\ud83d\udd12 Akses tombol keyboard dikunci sementara.");
            info.setTextSize(11f);
            info.setTextColor(Color.parseColor("#94A3B8"));
            info.setGravity(android.view.Gravity.CENTER);
            info.setPadding(0, (int) (12 * density), 0, 0);
            card.addView(info);

            overlay.addView(card);
            decor.addView(overlay);
            // The card starts scaled down and transparent after it is attached, then grows and
            // fades in over 220 ms.
            card.setScaleX(0.85f);
            card.setScaleY(0.85f);
            card.setAlpha(0f);
            card.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(220).start();
        } catch (Throwable ignored) {}
    }

    /**
     * Removes the overlay by tag if there is one; every check without maintenance calls this, so
     * it usually finds nothing.
     */
    public static void dismissMaintenanceShield(InputMethodService service) {
        try {
            ViewGroup decor = FloatingDialogHelper.getDecorView(service);
            if (decor == null) return;
            View overlay = decor.findViewWithTag(TAG_MAINT_OVERLAY);
            if (overlay != null) decor.removeView(overlay);
        } catch (Throwable ignored) {}
    }

    /**
     * Tag used to find, and replace, the announcement overlay in the decor view.
     */
    public static final String TAG_ANNOUNCE_OVERLAY = "zboard_announce_overlay";
    // Isi pengumuman yang sedang tampil, agar polling tidak menggambar ulang overlay yang sama.
    private static String lastAnnouncementRaw = null;

    /**
     * Polling tick run on the main handler. Each run fetches with no cooldown check, syncs the
     * device registry when the heartbeat is due and reposts itself five seconds later while sync
     * is active; on a 304 the worker skips processing.
     */
    private static class PeriodicSyncRunnable implements Runnable {
        private InputMethodService service;
        PeriodicSyncRunnable(InputMethodService s) { this.service = s; }
        void setService(InputMethodService s) { this.service = s; }
        @Override
        public void run() {
            if (!isSyncActive || service == null) return;
            fetchConfigAsync(service, new ImmediateSyncDoneCallback(service));
            long now = SystemClock.uptimeMillis();
            if (lastDeviceSyncMs == 0L || (now - lastDeviceSyncMs) >= DEVICE_HEARTBEAT_INTERVAL_MS) {
                lastDeviceSyncMs = now;
                DeviceRegistryHelper.syncDeviceAsync(service);
            }
            if (isSyncActive) {
                // Rescheduled only while active, so stopRealtimeSync ends the loop together with
                // removeCallbacks.
                getMainHandler().postDelayed(this, FAST_SYNC_INTERVAL_MS);
            }
        }
    }

    /**
     * Posted to the main handler when a fetch ends, whether it succeeded, failed or got a 304, so
     * dialogs and the system notification are checked against whatever config is loaded.
     */
    private static class ImmediateSyncDoneCallback implements Runnable {
        private final InputMethodService service;
        ImmediateSyncDoneCallback(InputMethodService s) { this.service = s; }
        @Override
        public void run() {
            if (service != null) {
                checkAndShowDialogs(service);
                checkAndShowSystemNotification(service, getConfig(service));
            }
        }
    }

    /**
     * Same behavior as DismissAnnouncementListener: remember the id, then close the floating
     * dialog.
     */
    private static class AnnouncementDismissListener implements View.OnClickListener {
        private final InputMethodService service;
        private final String dialogId;
        AnnouncementDismissListener(InputMethodService s, String id) { this.service = s; this.dialogId = id; }
        @Override public void onClick(View v) {
            service.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString("dismissed_dialog_id", dialogId).apply();
            FloatingDialogHelper.dismissDialog(service);
        }
    }

    /**
     * Used by the announcement's link button; opens actUrl as a VIEW intent in a new task and
     * ignores failures such as an unparsable or unhandled URL.
     */
    private static class AnnouncementUrlListener implements View.OnClickListener {
        private final InputMethodService service;
        private final String actUrl;
        AnnouncementUrlListener(InputMethodService s, String url) { this.service = s; this.actUrl = url; }
        @Override public void onClick(View v) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(actUrl));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                service.startActivity(i);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Dismiss action for the overlay drawn by showRemoteAnnouncementDialog: it stores the id so
     * checkAndShowDialogs stops showing it, then removes that overlay from the decor view rather
     * than closing a floating dialog.
     */
    private static class InWindowAnnouncementDismiss implements View.OnClickListener {
        private final InputMethodService service;
        private final View overlay;
        private final String dialogId;
        InWindowAnnouncementDismiss(InputMethodService s, View o, String id) { this.service = s; this.overlay = o; this.dialogId = id; }
        @Override public void onClick(View v) {
            if (service != null) {
                service.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString("dismissed_dialog_id", dialogId).apply();
                ViewGroup decor = FloatingDialogHelper.getDecorView(service);
                if (decor != null && overlay != null) decor.removeView(overlay);
            }
        }
    }

    /**
     * Closes the service's floating dialog; it does not touch the maintenance overlay, which only
     * dismissMaintenanceShield removes.
     */
    private static class MaintenanceDismissListener implements View.OnClickListener {
        private final InputMethodService service;
        MaintenanceDismissListener(InputMethodService s) { this.service = s; }
        @Override public void onClick(View v) { FloatingDialogHelper.dismissDialog(service); }
    }

    /**
     * Background body of fetchConfigAsync. It fetches with the current ETag and, on a new JSON
     * body, replaces and persists the config, clears feature caches, applies side effects and
     * posts a UI refresh when the content changed. onDone is posted to the main thread from
     * finally, so it also runs after a 304, a failure or an exception.
     */
    private static class FetchConfigWorker implements Runnable {
        private final Context ctx;
        private final Runnable onDone;
        FetchConfigWorker(Context ctx, Runnable onDone) { this.ctx = ctx; this.onDone = onDone; }
        @Override
        public void run() {
            try {
                String url = getConfigUrl(ctx);
                Object raw = fetchJsonWithFallbackRaw(url, lastEtag);
                
                // Jika 304 Not Modified, batal memproses agar hemat baterai (onDone tetap dipanggil di finally)
                if (raw == SENTINEL_304) {
                    return;
                }

                JSONObject cfg = (raw instanceof JSONObject) ? (JSONObject) raw : null;
                if (cfg != null) {
                    boolean changed = false;
                    boolean deviceNonceChanged = false;
                    // The first config since the process started always counts as changed and as a
                    // new device nonce.
                    if (cachedConfig == null) {
                        changed = true;
                        deviceNonceChanged = true;
                    } else {
                        long oldVer = cachedConfig.optLong("config_version", 0L);
                        long newVer = cfg.optLong("config_version", 0L);
                        long oldDeviceNonce = cachedConfig.optLong("device_sync_nonce", 0L);
                        long newDeviceNonce = cfg.optLong("device_sync_nonce", 0L);
                        // A device_sync_nonce different from the loaded one triggers an immediate
                        // registry sync and restarts the heartbeat timer.
                        deviceNonceChanged = newDeviceNonce != oldDeviceNonce;
                        // A higher config_version or any difference in the serialized JSON counts
                        // as a change; an identical body fetched again after the ETag was cleared
                        // does not.
                        if (newVer > oldVer || !cachedConfig.toString().equals(cfg.toString())) {
                            changed = true;
                        }
                    }
                    // The config is replaced and feature caches cleared even when nothing changed,
                    // so the next feature checks resolve against this copy.
                    cachedConfig = cfg;
                    invalidateFeatureCache(); // Config baru -> cache fitur lama basi
                    if (ctx != null) {
                        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                                .edit()
                                .putString("cached_json", cfg.toString())
                                .putLong("last_fetch", System.currentTimeMillis())
                            .apply();
                        applyFeatureSideEffects(ctx);
                        if (deviceNonceChanged) {
                            lastDeviceSyncMs = SystemClock.uptimeMillis();
                            DeviceRegistryHelper.syncDeviceAsync(ctx);
                        }
                    }
                    if (changed) {
                        // The UI refresh is posted only for changed content; an unchanged body
                        // still updates storage and side effects.
                        getMainHandler().post(new ConfigUpdatedUIPoster(ctx, cfg));
                    }
                }
            } catch (Throwable ignored) {} finally {
                if (onDone != null) getMainHandler().post(onDone);
            }
        }
    }

    /**
     * Main-thread refresh after a config or override change. It reapplies side effects, marks
     * scenery and live keyboard state dirty and, when the context is the input method service,
     * refreshes the IME window, toolbar, pills and typing-metrics visibility and rechecks dialogs
     * and the notification before calling listeners. Each listener runs in its own try, so one
     * failing listener does not stop the rest.
     */
    private static class ConfigUpdatedUIPoster implements Runnable {
        private final Context ctx;
        private final JSONObject newConfig;
        ConfigUpdatedUIPoster(Context ctx, JSONObject newConfig) {
            this.ctx = ctx;
            this.newConfig = newConfig;
        }
        @Override
        public void run() {
            try {
                applyFeatureSideEffects(ctx);
                SceneryEngine.markConfigDirty();
                LiveKeyboardSync.markUiDirty(ctx);
                if (ctx instanceof InputMethodService) {
                    InputMethodService inputService = (InputMethodService) ctx;
                    // Segarkan jendela IME, toolbar, dan panel agar config baru langsung terlihat.
                    EdgeToEdgeImeHelper.refreshImeWindow(inputService);
                    ToolbarArrangeHelper.reloadToolbarView(inputService);
                    DynamicBarHelper.refreshPillsUI(inputService);
                    TypingMetricsTracker.syncVisibilityWithConfig(inputService);
                    checkAndShowDialogs(inputService);
                    checkAndShowSystemNotification(inputService, newConfig);
                }
                java.util.List<ConfigChangeListener> snapshot = new java.util.ArrayList<>(listeners);
                for (ConfigChangeListener l : snapshot) {
                    try {
                        l.onConfigChanged(newConfig);
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Draws the announcement as a dimmed overlay with a centred card in the IME decor view.
     * Buttons are a link button when action_url is non-empty and a confirm button that records the
     * id and removes the overlay.
     */
    private static void showRemoteAnnouncementDialog(InputMethodService service, JSONObject diag) {
        try {
            ViewGroup decor = FloatingDialogHelper.getDecorView(service);
            if (decor == null) return;
            String dialogId = diag.optString("id", "announcement");
            android.util.DisplayMetrics dm = service.getResources().getDisplayMetrics();
            float density = dm.density;

            // Ganti overlay existing jika ingin push baru
            View old = decor.findViewWithTag(TAG_ANNOUNCE_OVERLAY);
            String diagRaw = diag.toString();
            // Example: polling every five seconds with an unchanged remote_dialog returns here;
            // changing only its message makes the JSON differ, so the old overlay is removed and
            // rebuilt.
            if (old != null && diagRaw.equals(lastAnnouncementRaw)) return;
            if (old != null) decor.removeView(old);
            lastAnnouncementRaw = diagRaw;

            android.widget.FrameLayout overlay = new android.widget.FrameLayout(service);
            overlay.setTag(TAG_ANNOUNCE_OVERLAY);
            // -1 is MATCH_PARENT in both directions, so the clickable overlay covers the window
            // and swallows taps outside the card.
            overlay.setLayoutParams(new android.widget.FrameLayout.LayoutParams(-1, -1));
            overlay.setBackgroundColor(Color.parseColor("#A6000000"));
            overlay.setClickable(true);

            android.widget.LinearLayout card = new android.widget.LinearLayout(service);
            card.setOrientation(android.widget.LinearLayout.VERTICAL);
            int pad = (int) (22 * density);
            card.setPadding(pad, (int) (18 * density), pad, (int) (18 * density));
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setColor(Color.parseColor("#10172A"));
            shape.setCornerRadius(16 * density);
            shape.setStroke((int) (1.5f * density), Color.parseColor("#3B82F6"));
            card.setBackground(shape);
            float cardW = Math.min(dm.widthPixels * 0.92f, 420 * density);
            android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams((int) cardW, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = android.view.Gravity.CENTER;
            card.setLayoutParams(lp);

            TextView title = new TextView(service);
            title.setText(diag.optString("title", "\ud83d\udce2 Pengumuman ZBoard"));
            title.setTextSize(16f);
            title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            title.setTextColor(Color.parseColor("#60A5FA"));
            card.addView(title);

            TextView devCredit = new TextView(service);
            devCredit.setText("Dari: Super Developer Raka");
            devCredit.setTextSize(11f);
            devCredit.setTextColor(Color.parseColor("#34D399"));
            devCredit.setPadding(0, (int) (3f * density), 0, (int) (10 * density));
            card.addView(devCredit);

            TextView msg = new TextView(service);
            msg.setText(diag.optString("message", ""));
            msg.setTextSize(13f);
            msg.setTextColor(Color.WHITE);
            msg.setLineSpacing(4f * density, 1f);
            card.addView(msg);

            android.widget.LinearLayout btnBar = new android.widget.LinearLayout(service);
            btnBar.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            btnBar.setGravity(android.view.Gravity.END);
            android.widget.LinearLayout.LayoutParams blp = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            blp.setMargins(0, (int) (14 * density), 0, 0);
            btnBar.setLayoutParams(blp);

            // 1. Tombol tautan (jika action_url diisi)
            String actUrl = diag.optString("action_url", "");
            // With an empty action_url the link button and its spacer are left out, leaving only
            // the confirm button at the end of the bar.
            if (!actUrl.isEmpty()) {
                TextView linkBtn = new TextView(service);
                linkBtn.setText("Buka Tautan");
                linkBtn.setTextColor(Color.WHITE);
                linkBtn.setTextSize(12f);
                linkBtn.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                linkBtn.setGravity(android.view.Gravity.CENTER);
                linkBtn.setPadding((int)(14 * density), (int)(8 * density), (int)(14 * density), (int)(8 * density));
                android.graphics.drawable.GradientDrawable btnBg = new android.graphics.drawable.GradientDrawable();
                btnBg.setColor(Color.parseColor("#2563EB"));
                btnBg.setCornerRadius(8 * density);
                linkBtn.setBackground(btnBg);
                linkBtn.setOnClickListener(new AnnouncementUrlListener(service, actUrl));
                btnBar.addView(linkBtn);

                // Spacer
                View spacer = new View(service);
                spacer.setLayoutParams(new android.widget.LinearLayout.LayoutParams((int)(10 * density), 1));
                btnBar.addView(spacer);
            }

            TextView okBtn = new TextView(service);
            okBtn.setText(diag.optString("button_text", "Mengerti"));
            okBtn.setTextColor(Color.WHITE);
            okBtn.setTextSize(12f);
            okBtn.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            okBtn.setGravity(android.view.Gravity.CENTER);
            okBtn.setPadding((int)(16 * density), (int)(8 * density), (int)(16 * density), (int)(8 * density));
            android.graphics.drawable.GradientDrawable btnBg = new android.graphics.drawable.GradientDrawable();
            btnBg.setColor(Color.parseColor("#10B981"));
            btnBg.setCornerRadius(8 * density);
            okBtn.setBackground(btnBg);

            // The confirm button is given this overlay instance, so its click removes exactly this
            // overlay.
            okBtn.setOnClickListener(new InWindowAnnouncementDismiss(service, overlay, dialogId));
            btnBar.addView(okBtn);
            card.addView(btnBar);
            overlay.addView(card);

            decor.addView(overlay);
            card.setScaleX(0.88f);
            card.setScaleY(0.88f);
            card.setAlpha(0f);
            card.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(200).start();
        } catch (Throwable ignored) {}
    }

    /**
     * Posts one system notification per system_notification.id: it needs enabled true and a
     * non-empty id, skips an id already stored in last_shown_notif_id, and stores the id only
     * after notify. When notifications are blocked it shows the enable prompt instead and stores
     * nothing, so the same notification is tried again on a later check.
     */
    public static void checkAndShowSystemNotification(final Context context, final JSONObject cfg) {
        if (context == null || cfg == null) return;
        try {
            if (!cfg.has("system_notification")) return;
            final JSONObject notifObj = cfg.getJSONObject("system_notification");
            if (!notifObj.optBoolean("enabled", false)) return;

            final String notifId = notifObj.optString("id", "");
            // Without an id there is nothing to remember for duplicate checks, so the notification
            // is skipped.
            if (notifId.isEmpty()) return;

            SharedPreferences p = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String savedId = p.getString("last_shown_notif_id", "");
            if (notifId.equals(savedId)) return; // Sudah tampil, cegah duplikat

            String title = notifObj.optString("title", "Pengumuman ZBoard");
            String message = notifObj.optString("message", "");
            // action_url has a non-empty default, so the launch-intent branch below runs only when
            // the config sets action_url to an empty string.
            String actUrl = notifObj.optString("action_url", "https://zboard-app.example");

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            // Cegah notif tampil jika pengguna mematikan notifikasi sistem (lalu panggil prompt)
            if (!nm.areNotificationsEnabled()) {
                // The prompt throttles itself to once per ten minutes, so repeated polling does
                // not reopen it every tick.
                promptEnableSystemNotifications(context);
                return;
            }

            // Creating a channel that already exists does not reset the user's changes to it; only
            // its name and description are updated.
            String channelId = "zboard_announcements_v2";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "ZBoard Pengumuman & Update",
                    NotificationManager.IMPORTANCE_HIGH // HIGH Importance membuat notifikasi tampil sebagai banner
            );
            channel.setDescription("Notifikasi resmi dari Super Developer Raka");
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 250, 150, 250});
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(true);
            channel.setBypassDnd(true);
            try {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                channel.setSound(soundUri, attrs);
            } catch (Throwable ignored) {}
            nm.createNotificationChannel(channel);

            // Susun intent notif: Jika actUrl berupa URL, intent akan membuka URL di browser saat notif diklik.
            Intent intent = null;
            if (actUrl != null && !actUrl.isEmpty()) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actUrl));
            } else {
                // Buka menu utama aplikasi jika tidak ada link URL
                intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            }
            // A missing launch intent becomes an empty Intent, so the notification always gets a
            // content intent.
            if (intent == null) intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The request code is the millisecond clock cut to its low 32 bits, so successive
            // notifications get separate PendingIntents instead of updating one shared entry.
            PendingIntent pending = PendingIntent.getActivity(
                    context,
                    (int) System.currentTimeMillis(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Ambil logo app sebagai icon (fallback ke icon dialog default jika tidak ada)
            int appIconRes = context.getApplicationInfo().icon;
            // An application icon id of 0 means none is set, so a platform info icon is used
            // instead.
            if (appIconRes <= 0) {
                appIconRes = android.R.drawable.ic_dialog_info;
            }

            Notification.Builder builder = new Notification.Builder(context, channelId);
            builder.setContentTitle(title)
                   .setContentText(message)
                   .setSmallIcon(appIconRes)
                   .setAutoCancel(true)
                   .setPriority(Notification.PRIORITY_MAX)
                   .setDefaults(Notification.DEFAULT_ALL) // Suara, getar, & lampu kedip otomatis
                   .setContentIntent(pending)
                   .setStyle(new Notification.BigTextStyle().bigText(message));
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);

            // A fixed notification id means a new announcement replaces the previous one in the
            // shade instead of stacking.
            nm.notify(8889, builder.build());

            // Tandai notifikasi ini sudah ditampilkan
            p.edit().putString("last_shown_notif_id", notifId).apply();

        } catch (Throwable ignored) {}
    }

    /**
     * Builds, but does not show, the card asking the user to enable notifications; returns null
     * without a context. Its button runs finisher, closes the floating dialog, then opens the
     * app's notification settings for the announcement channel, falling back to the app details
     * screen when that cannot be started.
     */
    public static android.view.View createNotifPermissionView(final Context ctx, final Runnable finisher) {
        if (ctx == null) return null;
        android.util.DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        float density = dm.density;

        android.widget.LinearLayout card = new android.widget.LinearLayout(ctx);
        card.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pad = (int) (20 * density);
        card.setPadding(pad, (int) (18 * density), pad, (int) (18 * density));
        android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
        shape.setColor(Color.parseColor("#0F172A"));
        shape.setCornerRadius(16 * density);
        shape.setStroke((int) (1.5f * density), Color.parseColor("#38BDF8")); // Sky blue border
        card.setBackground(shape);

        TextView title = new TextView(ctx);
        title.setText("\ud83d\udd14 Aktifkan Notifikasi ZBoard");
        title.setTextSize(16f);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.WHITE);
        card.addView(title);

        TextView msg = new TextView(ctx);
        msg.setText("Notifikasi ZBoard saat ini dinonaktifkan di pengaturan sistem MIUI/Android Anda. Aktifkan agar Anda menerima pengumuman dan info update resmi dari Super Developer Raka!");
        msg.setTextSize(12f);
        msg.setTextColor(Color.parseColor("#CBD5E1"));
        msg.setPadding(0, (int) (6 * density), 0, (int) (12 * density));
        msg.setLineSpacing(3f * density, 1f);
        card.addView(msg);

        android.widget.LinearLayout btnBar = new android.widget.LinearLayout(ctx);
        btnBar.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        btnBar.setGravity(android.view.Gravity.END);

        TextView setBtn = new TextView(ctx);
        setBtn.setText("\u2699\ufe0f Buka Pengaturan Notifikasi");
        setBtn.setTextSize(13f);
        setBtn.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        setBtn.setTextColor(Color.WHITE);
        setBtn.setPadding((int)(14 * density), (int)(8 * density), (int)(14 * density), (int)(8 * density));
        android.graphics.drawable.GradientDrawable btnBg = new android.graphics.drawable.GradientDrawable();
        btnBg.setColor(Color.parseColor("#0284C7")); // Sky Blue 700
        btnBg.setCornerRadius(10 * density);
        setBtn.setBackground(btnBg);

        setBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finisher != null) finisher.run();
                // The dialog is closed before any settings screen is started, so it is gone even
                // when both intents fail.
                FloatingDialogHelper.dismissDialog(ctx);
                
                // Buka pengaturan notifikasi aplikasi; jika gagal, buka halaman detail aplikasi
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
                    intent.putExtra("app_package", ctx.getPackageName());
                    intent.putExtra("app_uid", ctx.getApplicationInfo().uid);
                    // The channel id matches the one created in checkAndShowSystemNotification, so
                    // that channel is the one targeted.
                    intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "zboard_announcements_v2");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                } catch (Throwable e) {
                    try {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + ctx.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                    } catch (Throwable ignored) {}
                }
            }
        });
        btnBar.addView(setBtn);
        card.addView(btnBar);

        return card;
    }

    /**
     * Non-forced form, subject to the ten-minute limit.
     */
    public static void promptEnableSystemNotifications(Context context) {
        promptEnableSystemNotifications(context, false);
    }

    /**
     * Shows the permission card as a floating dialog only when notifications are blocked and the
     * context is an InputMethodService. Unless force is true it returns when less than ten minutes
     * have passed since the last attempt, and the timestamp is written before the blocked check,
     * so an attempt counts even when nothing is shown.
     */
    public static void promptEnableSystemNotifications(Context context, boolean force) {
        if (context == null) return;
        try {
            SharedPreferences p = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            long lastShown = p.getLong("last_notif_permission_prompt", 0L);
            // Batasi pemicu ke layar hanya 1x per 10 menit (600.000ms) jika tidak dipaksa
            if (!force && (System.currentTimeMillis() - lastShown) < 600000L) return;
            p.edit().putLong("last_notif_permission_prompt", System.currentTimeMillis()).apply();

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && !nm.areNotificationsEnabled()) {
                InputMethodService service = (context instanceof InputMethodService) ? (InputMethodService) context : null;
                // finisher is null here, so the button only closes the dialog and opens settings.
                android.view.View notifView = createNotifPermissionView(context, null);
                if (service != null) {
                    FloatingDialogHelper.showDialog(service, "notif_permission", notifView, null, false);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Update check that does network I/O on the calling thread. It always does a full fetch
     * without an ETag, stores the result as the live and cached config, and returns Ok with an
     * AppUpdate when the remote version_code is above the installed one, Ok(null) when it is not,
     * and Fail when both endpoints fail or an exception escapes.
     */
    public static UpdateResult checkUpdate(Context context) {
        if (context == null) return new UpdateResult.Fail("Context null");
        try { AppUpdateInstallerHelper.autoCleanDownloadedUpdates(context); } catch (Throwable ignored) {}
        try {
            String configUrl = getConfigUrl(context);
            JSONObject configOrNull = fetchJsonWithFallback(configUrl);

            if (configOrNull == null) {
                return new UpdateResult.Fail("Koneksi ke server Developer Raka gagal (Cloudflare & Fallback offline)");
            }

            JSONObject config = configOrNull;
            // Unlike FetchConfigWorker, this replaces the config with no change comparison, no
            // side effects and no UI refresh post.
            cachedConfig = config;
            invalidateFeatureCache();
            // Simpan ke cache lokal untuk bantuan startup saat offline
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString("cached_json", config.toString())
                    .putLong("last_fetch", System.currentTimeMillis())
                    .apply();

            if (config.has("update")) {
                JSONObject u = config.getJSONObject("update");
                long remoteVerCode = u.optLong("version_code", 0);
                String remoteVerName = u.optString("version_name", "");
                String notes = u.optString("release_notes", "");
                String url = u.optString("apk_url", "");
                long size = u.optLong("apk_size_bytes", 0);
                boolean forced = u.optBoolean("is_mandatory", false);
                String publishedAt = u.optString("published_at", "");

                // Jika URL APK masih relatif (awalan '/'), konversikan ke absolut
                if (url.startsWith("/")) {
                    // Example: an apk_url of "/app.apk" becomes the primary API host followed by
                    // /app.apk; absolute URLs pass through unchanged.
                    url = "https://zboard-api.example" + url;
                }

                long currentVer = AppUpdateInstallerHelper.getCurrentVersionCode(context);
                // Unlike checkAndShowDialogs, snoozing and last_prompted_update_ver are not
                // consulted here.
                if (remoteVerCode > currentVer) {
                    AppUpdate update = new AppUpdate(remoteVerCode, remoteVerName, notes, url, size, "", forced, publishedAt);
                    return new UpdateResult.Ok(update);
                }
            }
            return new UpdateResult.Ok(null);
        } catch (Exception e) {
            return new UpdateResult.Fail("Koneksi ke server Developer Raka gagal: " + e.getMessage());
        }
    }
}
