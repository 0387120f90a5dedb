/*
 * Drives a device registry round trip against a LocalHttp server. Starting input posts the device
 * id, and the server's banned flag decides whether typing reaches the field. A failed sync must
 * leave the stored verdict and reason unchanged. The registry URL property is cleared in finally.
 */
package com.example.materialkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistryTest {

    private static final String PATH = "/api/devices/sync";

    @Test
    public void registryVerdictGatesTyping() throws Exception {
        try (LocalHttp http = new LocalHttp()) {
            System.setProperty(DeviceRegistryHelper.REGISTRY_URL_PROPERTY, http.url());
            http.bodies.put(PATH, "{\"banned\":false}");
            ToolsTestIme ime = ToolsTestIme.start();   // starting input syncs the device
            // last_sync_ms in that preferences file turns non-zero once the first sync answer has
            // been stored.
            ToolsTestIme.await(() -> ime.getSharedPreferences("zboard_device_registry", 0).getLong("last_sync_ms", 0) > 0);
            // The request body is JSON, and its device_id must match the helper's own id.
            assertEquals(DeviceRegistryHelper.getDeviceId(ime), new JSONObject(http.lastRequest.get(PATH)).getString("device_id"));
            ime.type("ok");
            assertEquals("ok", ime.text());

            http.bodies.put(PATH, "{\"banned\":true,\"reason\":\"spam\"}");
            // Each poll starts a fresh sync so the new banned body is picked up.
            ToolsTestIme.await(() -> { DeviceRegistryHelper.syncDeviceAsync(ime); return DeviceRegistryHelper.isBanned(ime); });
            ime.type("x");
            // While banned, the typed "x" never reaches the field and a dialog is shown instead.
            assertEquals("ok", ime.text());
            assertTrue(FloatingDialogHelper.isDialogOpen());

            // An unreachable registry keeps the last verdict.
            http.bodies.remove(PATH);
            http.lastRequest.clear();
            // Waiting on lastRequest proves the sync reached the server, which now answers 404
            // because the path has no body.
            ToolsTestIme.await(() -> { DeviceRegistryHelper.syncDeviceAsync(ime); return http.lastRequest.containsKey(PATH); });
            // Gives the asynchronous sync time to handle the 404 before the verdict is checked.
            Thread.sleep(200);
            assertTrue(DeviceRegistryHelper.isBanned(ime));
            assertEquals("spam", DeviceRegistryHelper.getBanReason(ime));
        } finally {
            System.clearProperty(DeviceRegistryHelper.REGISTRY_URL_PROPERTY);
        }
    }
}
