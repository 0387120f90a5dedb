package com.example.materialkeyboard;

import android.content.Context;

import org.json.JSONObject;

/**
 * Feature control on this device. The effects engine's master switch is kept as the device
 * override of the "effects" feature, which RemoteControlManager.isFeatureEnabled reads.
 */
public class FeatureControlSettingsBuilder {

    /** Mirrors SceneryEngine's master switch into the device feature overrides. */
    public static void syncEffectsFlagFromEngine(Context ctx, boolean enabled) {
        if (ctx == null) return;
        try {
            JSONObject cur = RemoteControlManager.getDeviceFeatureOverrides(ctx);
            JSONObject next = new JSONObject(cur != null ? cur.toString() : "{}");
            next.put("effects", enabled);
            RemoteControlManager.setDeviceFeatureOverrides(ctx, next);
        } catch (Throwable ignored) {}
    }
}
