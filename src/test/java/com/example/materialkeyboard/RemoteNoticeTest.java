package com.example.materialkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

/** Maintenance notice and announcements from the remote config, shown over the keyboard by its sync. */
@RunWith(RobolectricTestRunner.class)
public class RemoteNoticeTest {
    /** The keyboard on a field, its input view in a window (starting input starts its remote sync). */
    final KeyboardService svc = new MediaIme().svc;

    /** Stores {@code extra} (JSON members) as the stand-in's config and lets the keyboard sync it. */
    void publishAndSync(String extra) throws Exception {
        String cfg = "{\"config_version\":" + System.nanoTime() + ",\"features\":{}" + extra + "}";
        StubFlows.http("PUT", "https://zboard-api.example/api/get-config", "application/json", cfg.getBytes(StandardCharsets.UTF_8));
        boolean[] done = {false};
        // as the keyboard's sync does after each fetch (ImmediateSyncDoneCallback): re-check the dialogs
        RemoteControlManager.forceSyncNow(svc, () -> { RemoteControlManager.checkAndShowDialogs(svc); done[0] = true; });
        StubFlows.await(() -> done[0]);
    }

    /** The stand-in's feed goes back to a plain config, so no notice covers the keys of later tests. */
    @After
    public void plainFeed() throws Exception {
        StubFlows.plainFeed();
    }

    View overlay(String tag) {
        ViewGroup decor = FloatingDialogHelper.getDecorView(svc);
        assertNotNull(decor);
        return decor.findViewWithTag(tag);
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static TextView button(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = button(((ViewGroup) v).getChildAt(i), label);
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void maintenanceNoticeCoversTheKeysUntilItEnds() throws Exception {
        publishAndSync(",\"maintenance\":{\"enabled\":true,\"title\":\"Em manutenção\",\"message\":\"Voltamos às 14h\"}");
        View shield = overlay(RemoteControlManager.TAG_MAINT_OVERLAY);
        assertNotNull(shield);
        assertTrue(texts(shield).contains("Em manutenção"));
        assertTrue(texts(shield).contains("Voltamos às 14h"));
        assertFalse(RemoteControlManager.isFeatureEnabled(svc, "calc"));

        publishAndSync("");
        assertNull(overlay(RemoteControlManager.TAG_MAINT_OVERLAY));
        assertTrue(RemoteControlManager.isFeatureEnabled(svc, "calc"));
    }

    @Test
    public void announcementIsShownAndStaysDismissed() throws Exception {
        publishAndSync(",\"remote_dialog\":{\"show\":true,\"id\":\"promo-" + System.nanoTime()
                + "\",\"title\":\"Novo tema\",\"message\":\"Experimente o tema azul\",\"button_text\":\"Entendi\"}");
        View card = overlay(RemoteControlManager.TAG_ANNOUNCE_OVERLAY);
        assertNotNull(card);
        assertTrue(texts(card).contains("Experimente o tema azul"));

        button(card, "Entendi").performClick();
        assertNull(overlay(RemoteControlManager.TAG_ANNOUNCE_OVERLAY));
        // the keyboard's next poll re-checks the same config
        RemoteControlManager.checkAndShowDialogs(svc);
        assertNull(overlay(RemoteControlManager.TAG_ANNOUNCE_OVERLAY));
    }

    @Test
    public void updateIsOfferedOverTheKeyboard() throws Exception {
        publishAndSync(",\"update\":{\"version_code\":9,\"version_name\":\"9.0\",\"release_notes\":\"Tema novo\",\"apk_url\":\"/apk/mk-9.apk\"}");
        // Here the keyboard window has no token, so the card opens in the app's floating dialog host.
        Intent floating = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("app_update", floating.getStringExtra("dialog_type"));
        Robolectric.buildActivity(VoiceInputActivity.class, floating).setup();
        List<String> card = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(card.toString(), card.contains("ZBoard v9.0"));
        assertTrue(card.contains("Tema novo"));
        assertTrue(card.contains("📥 Unduh Pembaruan"));
    }
}
