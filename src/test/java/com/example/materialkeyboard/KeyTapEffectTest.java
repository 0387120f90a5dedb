package com.example.materialkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.example.materialkeyboard.host.Host;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyTapEffectTest {

    @Test
    public void keyTapStartsASplashUnlessEffectsAreOff() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Host h = new Host(false);
        SceneryEngine.forceStopAll();
        h.tap("Q");
        assertTrue(SceneryEngine.hasActiveParticles());
        // The splash starts on the tapped key, in the overlay drawn over the keys (and stays on it for its first frame).
        View q = h.key("q");
        int[] k = new int[2], o = new int[2];
        q.getLocationOnScreen(k);
        h.svc.getFx().getLocationOnScreen(o);
        Field f = SceneryEngine.class.getDeclaredField("tapParticles");
        f.setAccessible(true);
        Object spark = ((List<?>) f.get(null)).get(0);
        Field y = spark.getClass().getDeclaredField("y");
        y.setAccessible(true);
        assertEquals(k[1] - o[1] + q.getHeight() / 2f, y.getFloat(spark), q.getHeight() / 2f);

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
