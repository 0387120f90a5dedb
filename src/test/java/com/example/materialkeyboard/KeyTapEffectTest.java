package com.example.materialkeyboard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyTapEffectTest {

    @Test
    public void keyTapStartsASplashUnlessEffectsAreOff() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        Context ctx = act;
        Prefs prefs = Prefs.Companion.get(ctx);
        // The overlay the keyboard lays over its keys; a key's touch-down goes to onKeyTap.
        FxOverlay fx = new FxOverlay(ctx, 0, 0f, prefs, Palette.Companion.build(ctx, prefs), () -> false);
        act.setContentView(fx);
        MediaIme.idle(0);
        SceneryEngine.forceStopAll();
        SceneryEngine.onKeyTap(fx, 120f, 60f);
        assertTrue(SceneryEngine.hasActiveParticles());

        // The master switch is mirrored into the feature flags the engine reads back.
        try {
            SceneryEngine.setMasterEffectsEnabled(ctx, false);
            SceneryEngine.onKeyTap(fx, 120f, 60f);
            assertFalse(SceneryEngine.hasActiveParticles());
        } finally {
            SceneryEngine.setMasterEffectsEnabled(ctx, true);
        }
    }
}
