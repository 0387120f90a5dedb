/*
 * Drives voice typing end to end under Robolectric with a fake microphone. Two tests point the
 * in-app engine at a local HTTP server that answers with the recorded length, then stop or cancel
 * a take through the panel's buttons and check what the keyboard commits. The third registers a
 * fake RecognitionService and feeds results, a language error and a no-match error to the system
 * recogniser's shadow. The server tests stop the server and clear the shadow audio source in
 * finally, so a failure leaves no port or PCM data behind for the next test.
 */
package com.example.materialkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class VoiceTypingTest {

    /** Stand-in for a Whisper server: names the length of the WAV it receives. */
    static HttpServer whisper() throws Exception {
        // Port 0 lets the OS pick a free port; useWhisper reads it back from getAddress.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/v1/audio/transcriptions", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            // ISO-8859-1 maps each byte to one char, so the index of "RIFF" in this string is the
            // byte offset of the WAV inside the request body.
            String head = new String(body, StandardCharsets.ISO_8859_1);
            int riff = head.indexOf("RIFF");
            ByteBuffer wav = ByteBuffer.wrap(body, riff, 44).order(ByteOrder.LITTLE_ENDIAN);
            // Absolute getInt ignores the position that wrap set, hence riff + 24 for the sample
            // rate and riff + 40 for the data length of the 44-byte header. For 0.8 s at 16 kHz
            // mono 16-bit: 25600 bytes × 1000 / (16000 × 2) = 800 ms.
            int rate = wav.getInt(riff + 24), dataLen = wav.getInt(riff + 40);
            String json = "{\"text\":\"rekaman " + (dataLen * 1000L / (rate * 2)) + " milidetik\",\"language\":\"id\"}";
            byte[] out = json.getBytes(StandardCharsets.UTF_8);
            // Only the key saved by useWhisper gets 200; any other bearer token gets 401, though
            // the JSON body is written either way.
            ex.sendResponseHeaders(ex.getRequestHeaders().getFirst("Authorization").equals("Bearer kunci") ? 200 : 401, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        s.start();
        return s;
    }

    /** In-app voice typing goes to that server, in Indonesian. */
    private static void useWhisper(Context app, HttpServer server) {
        // The URL is built from the server's bound port, so the app posts to this test's server
        // with the key it checks.
        InAppVoiceEngine.saveWhisperConfig(app,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/audio/transcriptions", "kunci", "");
        InAppVoiceEngine.setEngineMode(app, 2);
        InAppVoiceEngine.setSelectedLang(app, "id-ID");
    }

    @Test
    public void whisperTranscriptionIsCommitted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        HttpServer server = whisper();
        try {
            useWhisper(app, server);
            // The microphone hears 0.8 s of a loud tone (16 kHz mono 16-bit), then nothing.
            ByteBuffer pcm = MediaIme.hear(MediaIme.tone(8));

            MediaIme ime = new MediaIme();
            VoiceRecognitionHelper.startVoiceTyping(ime.svc);
            // Waits until the whole tone has been read from the source and the panel shows
            // "Berhenti", so stopping cannot cut the take short.
            MediaIme.until(() -> !pcm.hasRemaining() && MediaIme.find(ime.input, "Berhenti") != null);
            assertNotNull(MediaIme.find(ime.input, "Input Suara"));
            MediaIme.find(ime.input, "Berhenti").performClick();
            MediaIme.until(() -> !ime.text().isEmpty());
            // The server's lowercase "rekaman" is committed with a capital first letter and a
            // trailing space.
            assertEquals("Rekaman 800 milidetik ", ime.text());
        } finally {
            server.stop(0);
            ShadowAudioRecord.clearSource();
        }
    }

    /** A take cancelled with ✕ is not sent for transcription, so nothing is typed. */
    @Test
    public void cancelledWhisperTakeIsNotTyped() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        HttpServer server = whisper();
        try {
            useWhisper(app, server);
            ByteBuffer pcm = MediaIme.hear(MediaIme.tone(8));

            MediaIme ime = new MediaIme();
            VoiceRecognitionHelper.startVoiceTyping(ime.svc);
            MediaIme.until(() -> !pcm.hasRemaining() && MediaIme.find(ime.input, "Berhenti") != null);
            // ✕ ends the take without sending it; the 2 s sleep gives any upload time to reach the
            // server and come back before the text is checked.
            MediaIme.find(ime.input, "\u2715").performClick();
            Thread.sleep(2000);
            MediaIme.idle(100);
            assertEquals("", ime.text());
        } finally {
            server.stop(0);
            ShadowAudioRecord.clearSource();
        }
    }

    static Bundle heard(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return b;
    }

    /** The phone's recogniser: its result is typed; a language it lacks is retried once in English; no match keeps the partial. */
    @Test
    public void systemRecognizerResultsAreCommitted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Registering a service with the RecognitionService intent filter lets the package manager
        // resolve a recogniser for SpeechRecognizer.
        ComponentName rec = new ComponentName("android.speech.test", "Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(rec);
        shadowOf(app.getPackageManager()).addIntentFilterForService(rec, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        InAppVoiceEngine.setSelectedLang(app, "id-ID");
        MediaIme ime = new MediaIme();
        VoiceRecognitionHelper.startVoiceTyping(ime.svc);
        MediaIme.idle(100);
        ShadowSpeechRecognizer first = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // The selected language reaches the recogniser's intent unchanged.
        assertEquals("id-ID", first.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        first.triggerOnResults(heard("selamat pagi"));
        MediaIme.idle(100);
        assertEquals("Selamat pagi ", ime.text());

        InAppVoiceEngine.startListening(ime.svc);
        MediaIme.idle(100);
        // A language error makes the helper build a new recogniser, so the latest one is fetched
        // again and must carry en-US.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
        MediaIme.idle(100);
        ShadowSpeechRecognizer retry = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("en-US", retry.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        retry.triggerOnPartialResults(heard("good morning"));
        // No match after a partial keeps "good morning", appended after the earlier commit in
        // lower case.
        retry.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        MediaIme.idle(100);
        assertEquals("Selamat pagi good morning ", ime.text());
    }
}
