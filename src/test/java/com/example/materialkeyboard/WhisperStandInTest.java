package com.example.materialkeyboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Voice typing through the Whisper path at its default endpoint, answered by the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WhisperStandInTest {

    @Test
    public void speechIsTranscribedByTheStandInAndTyped() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        InAppVoiceEngine.saveWhisperConfig(app, "", "gsk-test", "");
        InAppVoiceEngine.setEngineMode(app, 2);
        InAppVoiceEngine.setSelectedLang(app, "id-ID");
        // The microphone hears two 0.4 s words with a 0.4 s pause between them (16 kHz mono 16-bit).
        ByteBuffer pcm = ByteBuffer.allocate(16000 * 2 * 12 / 10).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; pcm.hasRemaining(); i++) pcm.putShort((short) (i / 6400 == 1 ? 0 : 9000 * Math.sin(i * 0.05)));
        pcm.flip();
        MediaIme.hear(pcm);
        try {
            MediaIme ime = new MediaIme();
            VoiceRecognitionHelper.startVoiceTyping(ime.svc);
            MediaIme.until(() -> !pcm.hasRemaining() && MediaIme.find(ime.input, "Berhenti") != null);
            MediaIme.find(ime.input, "Berhenti").performClick();
            MediaIme.until(() -> !ime.text().isEmpty());
            assertEquals("2 voiced segments in 1.2 s ", ime.text());
        } finally {
            ShadowAudioRecord.clearSource();
        }
    }

    /** In auto mode the language the server names is the one kept, not a guess from the words. */
    @Test
    public void autoModeKeepsTheLanguageTheServerNames() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        InAppVoiceEngine.saveWhisperConfig(app, "", "gsk-test", "");
        InAppVoiceEngine.setEngineMode(app, 2);
        InAppVoiceEngine.setSelectedLang(app, "auto");
        ByteBuffer pcm = MediaIme.hear(MediaIme.tone(4));
        try {
            MediaIme ime = new MediaIme();
            VoiceRecognitionHelper.startVoiceTyping(ime.svc);
            MediaIme.until(() -> !pcm.hasRemaining() && MediaIme.find(ime.input, "Berhenti") != null);
            MediaIme.find(ime.input, "Berhenti").performClick();
            MediaIme.until(() -> !ime.text().isEmpty());
            // The stand-in names "en" when no language is sent.
            assertEquals("en-US", InAppVoiceEngine.getLastDetectedLang(app));
        } finally {
            ShadowAudioRecord.clearSource();
        }
    }
}
