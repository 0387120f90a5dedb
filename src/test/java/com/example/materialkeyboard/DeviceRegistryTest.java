package com.example.materialkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistryTest {

    @Test
    public void registryVerdictGatesTyping() throws Exception {
        try (LocalHttp http = new LocalHttp()) {
            System.setProperty(DeviceRegistryHelper.REGISTRY_URL_PROPERTY, http.url());
            ToolsTestIme ime = ToolsTestIme.start();
            http.bodies.put("/api/devices/sync", "{\"banned\":false}");
            DeviceRegistryHelper.syncDeviceAsync(ime);
            ToolsTestIme.settle();
            assertEquals(DeviceRegistryHelper.getDeviceId(ime),
                    new JSONObject(http.lastRequest.get("/api/devices/sync")).getString("device_id"));
            ime.type("ok");
            assertEquals("ok", ime.text());

            http.bodies.put("/api/devices/sync", "{\"banned\":true,\"reason\":\"spam\"}");
            DeviceRegistryHelper.syncDeviceAsync(ime);
            ToolsTestIme.settle();
            assertTrue(DeviceRegistryHelper.isBanned(ime));
            ime.type("x");
            assertEquals("ok", ime.text());
            assertTrue(FloatingDialogHelper.isDialogOpen());

            // An unreachable registry keeps the last verdict.
            http.bodies.remove("/api/devices/sync");
            DeviceRegistryHelper.syncDeviceAsync(ime);
            ToolsTestIme.settle();
            assertTrue(DeviceRegistryHelper.isBanned(ime));
            assertEquals("spam", DeviceRegistryHelper.getBanReason(ime));
        } finally {
            System.clearProperty(DeviceRegistryHelper.REGISTRY_URL_PROPERTY);
        }
    }
}
