package com.example.materialkeyboard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.example.materialkeyboard.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyTapEffectTest {

    @Test
    public void keyTapStartsASplashUnlessEffectsAreOff() {
        Context ctx = RuntimeEnvironment.getApplication();
        Host h = new Host(false);
        SceneryEngine.forceStopAll();
        h.tap("Q");
        assertTrue(SceneryEngine.hasActiveParticles());

        // The master switch is mirrored into the feature flags the engine reads back.
        try {
            SceneryEngine.setMasterEffectsEnabled(ctx, false);
            h.tap("w");
            assertFalse(SceneryEngine.hasActiveParticles());
        } finally {
            SceneryEngine.setMasterEffectsEnabled(ctx, true);
        }
    }
}
