/*
 * Covers the cloud path of AI rewriting. Each test stores a provider and an API key in
 * preferences, then starts an asynchronous request. It then polls until the shared callback has
 * filled the got array with the text, the cloud flag and the source label. The server answers with
 * the prompt's text tidied, so the expected results are the input with spaces collapsed, a capital
 * letter and a final stop.
 */
package com.example.materialkeyboard;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AI rewrite through a cloud provider, against the stand-in server (a plain stand-in that tidies the prompt's text). */
@RunWith(RobolectricTestRunner.class)
public class AiRewriteCloudTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Slot 0 holds the text or an error message, slot 1 the isCloud flag as a string, and slot 2
     * the source label; a non-null slot 0 is the completion signal both tests poll for.
     */
    final String[] got = new String[3];

    final AiRewriteProvider.RewriteCallback cb = new AiRewriteProvider.RewriteCallback() {
        @Override public void onResult(String text, boolean isCloud, String source) {
            got[0] = text; got[1] = String.valueOf(isCloud); got[2] = source;
        }
        // Errors also land in slot 0, so an error ends the wait too and then fails the text
        // assertion with the message shown.
        @Override public void onError(String error) { got[0] = "error: " + error; }
    };

    @Test
    public void rewriteGoesToTheChosenProviderAndBack() throws Exception {
        AiRewriteProvider.setProvider(ctx, AiRewriteProvider.PROVIDER_GROQ);
        AiRewriteProvider.setApiKey(ctx, "gsk-test");
        // The three spaces after "sy" collapse to one in the expected result.
        AiRewriteProvider.rewriteAsync(ctx, "sy   tdk bs dtg hr ini", "formal", cb);
        StubFlows.await(() -> got[0] != null);
        assertEquals("Sy tdk bs dtg hr ini.", got[0]);
        assertEquals("true", got[1]);
        assertEquals("GROQ Cloud", got[2]);
    }

    @Test
    public void connectionTestRoundTripsTheSample() throws Exception {
        AiRewriteProvider.setProvider(ctx, AiRewriteProvider.PROVIDER_GEMINI);
        AiRewriteProvider.setApiKey(ctx, "AIza-test");
        // testConnection sends its own sample sentence, so the expected text comes from no input
        // given here.
        AiRewriteProvider.testConnection(ctx, cb);
        StubFlows.await(() -> got[0] != null);
        assertEquals("Sy tdk bs dtg hr ini krn macet.", got[0]);
        assertEquals("GEMINI Cloud", got[2]);
    }
}
