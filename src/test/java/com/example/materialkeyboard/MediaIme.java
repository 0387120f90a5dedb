/*
 * Hosts KeyboardService under a plain activity for tests. The constructor builds an EditText,
 * creates the service and its input view, lays both out in one vertical screen and starts input on
 * the field; text() then reads what the keyboard committed. Static helpers drive the main looper,
 * feed audio to the shadowed microphone and find views by text.
 */
package com.example.materialkeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.example.materialkeyboard.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

/** The keyboard service started on an EditText, its input view shown under the field. */
class MediaIme {
    final EditText field;
    final KeyboardService svc;
    View input;

    MediaIme() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(act);
        svc = Robolectric.buildService(KeyboardService.class).create().get();
        Host.syncConfig(svc);
        input = svc.onCreateInputView();
        LinearLayout screen = new LinearLayout(act);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(field);
        screen.addView(input);
        act.setContentView(screen);
        // Focus comes before the input connection is created, as it would for a real field.
        field.requestFocus();
        EditorInfo ei = new EditorInfo();
        // startInput binds the field's connection, and onStartInputView then shows the keyboard as
        // a real focus change would.
        svc.onCreateInputMethodInterface().startInput(field.onCreateInputConnection(ei), ei);
        svc.onStartInputView(ei, false);
        idle(0);
        // After idling, input is replaced with what Host.live returns, and tests search that view.
        input = Host.live(svc, input);
    }

    String text() { return field.getText().toString(); }

    /**
     * idleFor advances the looper's clock by ms and runs every task due by then.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the main looper until cond holds (work on other threads included), at most ~10 s. */
    static void until(BooleanSupplier cond) throws InterruptedException {
        // The condition is checked before each round, each round costs 50 ms of looper time plus
        // 50 ms real sleep, and after 200 rounds the method returns without failing.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) { idle(50); Thread.sleep(50); }
    }

    /** A loud tone of tenths / 10 s, 16 kHz mono 16-bit. */
    static ByteBuffer tone(int tenths) {
        // 16000 samples per second × 2 bytes × tenths / 10; for example tenths = 5 gives 16000
        // bytes, half a second.
        ByteBuffer pcm = ByteBuffer.allocate(16000 * 2 * tenths / 10).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) pcm.putShort((short) (9000 * Math.sin(pcm.position() * 0.05)));
        // flip makes the written samples readable from the start.
        pcm.flip();
        return pcm;
    }

    /** The microphone hears pcm, then nothing. */
    static ByteBuffer hear(ByteBuffer pcm) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                // Once pcm is used up, each read returns 0 bytes, so the microphone then delivers
                // nothing.
                int n = Math.min(len, pcm.remaining());
                pcm.get(b, off, n);
                return n;
            }
        });
        return pcm;
    }

    static TextView find(View root, String text) {
        // A substring match, so the first TextView found depth-first that contains the text wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
