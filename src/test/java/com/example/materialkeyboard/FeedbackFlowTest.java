/*
 * Runs the feedback flow end to end. A PNG is written to the cache and picked through the picker
 * host activity. A message is then sent from the settings feedback page and read back from the
 * feedback server's list. The test expects the picked file to carry over from the picker activity
 * to the settings page started afterwards, because the sent item must carry the file's name and
 * size.
 */
package com.example.materialkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Feedback with a screenshot, sent from the settings' feedback page to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackFlowTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Depth-first search for the first view of the given type. A null text matches any view of
     * that type, which is how the page's first EditText is found; a non-null text casts to
     * TextView.
     */
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, text);
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void feedbackWithAScreenshotIsSentAndListed() throws Exception {
        File shot = new File(app.getCacheDir(), "layar.png");
        // A solid 40×80 bitmap gives a small real PNG whose byte length is compared at the end.
        Bitmap bmp = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (FileOutputStream o = new FileOutputStream(shot)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, o); }

        // the page's "attach" goes through the picker host; the user picks the screenshot
        Intent pickHost = new Intent(app, VoiceInputActivity.class).putExtra("dialog_type", "studio_pick_feedback_media");
        Activity host = Robolectric.buildActivity(VoiceInputActivity.class, pickHost).setup().get();
        ShadowActivity sh = shadowOf(host);
        // The host asks for ACTION_OPEN_DOCUMENT for a result; receiveResult hands back the file
        // Uri as if the user had picked it.
        Intent picker = sh.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        sh.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));

        // The zboard_route extra opens settings directly on the feedback page.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("zboard_route", "feedback_user")).setup().get();
        View page = settings.getWindow().getDecorView();
        // nanoTime makes the message unique, so it can be found among items already on the server.
        String message = "Tombol spasi macet " + System.nanoTime();
        find(page, EditText.class, null).setText(message);
        find(page, TextView.class, "🚀 Kirim").performClick();
        // The success text appearing means the send has finished.
        StubFlows.await(() -> find(page, TextView.class, "✅ Kritik & saran berhasil terkirim ke Super Developer Website!") != null);

        String sent = StubFlows.http("GET", "https://api.feedback.example/api/feedback", null, null);
        int at = sent.indexOf(message);
        assertTrue(sent, at > 0);
        // The item is cut from the nearest '{' before the message to the first '}' after it, which
        // holds as long as no braces sit around the message inside that object.
        String item = sent.substring(sent.lastIndexOf('{', at), sent.indexOf('}', at) + 1);
        assertTrue(item, item.contains("\"category\":\"Kritik & Saran\""));
        assertTrue(item, item.contains("\"media\":\"layar.png\""));
        // media_bytes must equal the size of the PNG file on disk.
        assertTrue(item, item.contains("\"media_bytes\":" + shot.length()));
    }
}
