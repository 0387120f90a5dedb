/*
 * Stores the keyboard's AI rewrite settings (provider, API key, model, dictation-cleanup flag) in
 * one private SharedPreferences file and rewrites text with them. rewriteAsync always computes a
 * local SmartTextRewriteEngine result first. It then either posts that result directly or hands
 * it, with the stored settings, to a CloudRewriteTask on a single background thread. The task
 * builds a provider-specific JSON request, sends it over HttpURLConnection, extracts the reply
 * text with parseCloudResponse and posts a result or error through a main-looper Handler.
 * testConnection follows the same path but reports failures instead of falling back.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AiRewriteProvider {
    /**
     * Keys in this preferences file. The getters below return a default (offline provider, empty
     * key, false) when the context is null or the entry is absent, and the setters do nothing on a
     * null context.
     */
    public static final String PREF_NAME = "zboard_ai_prefs";
    public static final String KEY_PROVIDER = "ai_provider";
    public static final String KEY_API_KEY = "ai_custom_api_key";
    public static final String KEY_MODEL = "ai_custom_model";
    public static final String KEY_CLEAN_DICTATION = "ai_clean_dictation";

    public static final String PROVIDER_OFFLINE = "offline"; // Smart Offline Fallback
    public static final String PROVIDER_GEMINI = "gemini";   // Google Gemini REST API
    public static final String PROVIDER_OPENAI = "openai";   // OpenAI API
    public static final String PROVIDER_GROQ = "groq";       // Groq API
    public static final String PROVIDER_OPENROUTER = "openrouter"; // OpenRouter API

    /**
     * There is one worker thread, so cloud requests run one at a time in submission order and a
     * slow request delays any queued behind it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static Handler mainHandler;

    /**
     * The Handler is created on first post and bound to the main looper, so every callback
     * delivered through postResult or postError runs on the main thread.
     */
    private static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Each path through rewriteAsync, testConnection and CloudRewriteTask ends in a single posted
     * call to one of these. isCloudResult is true only for text parsed from a cloud reply, and
     * source is a display label such as "Offline Fallback".
     */
    public interface RewriteCallback {
        void onResult(String resultText, boolean isCloudResult, String source);
        void onError(String errorMessage);
    }

    public static String getProvider(Context context) {
        if (context == null) return PROVIDER_OFFLINE;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_PROVIDER, PROVIDER_OFFLINE);
    }

    public static void setProvider(Context context, String provider) {
        if (context == null) return;
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_PROVIDER, provider != null ? provider : PROVIDER_OFFLINE).apply();
    }

    /**
     * Whitespace is trimmed on both read and write, so a key made only of spaces reads as "" and
     * counts as absent everywhere.
     */
    public static String getApiKey(Context context) {
        if (context == null) return "";
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String key = prefs.getString(KEY_API_KEY, "");
        return key != null ? key.trim() : "";
    }

    public static void setApiKey(Context context, String apiKey) {
        if (context == null) return;
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_API_KEY, apiKey != null ? apiKey.trim() : "").apply();
    }

    /**
     * One model entry is shared by all providers. A non-blank saved value wins whichever provider
     * is selected, and only a blank one falls back to the provider default; for example, provider
     * "groq" with nothing saved gives "llama-3.3-70b-versatile".
     */
    public static String getModel(Context context) {
        String provider = getProvider(context);
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String savedModel = prefs.getString(KEY_MODEL, "");
            if (savedModel != null && !savedModel.trim().isEmpty()) {
                return savedModel.trim();
            }
        }
        return defaultModelFor(provider);
    }

    public static void setModel(Context context, String model) {
        if (context == null) return;
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_MODEL, model != null ? model.trim() : "").apply();
    }

    public static boolean isCleanDictationEnabled(Context context) {
        if (context == null) return false;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_CLEAN_DICTATION, false);
    }

    public static void setCleanDictationEnabled(Context context, boolean enabled) {
        if (context == null) return;
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_CLEAN_DICTATION, enabled).apply();
    }

    /**
     * This is the same test rewriteAsync uses to decide whether to go to the network: a non-empty
     * key and a provider other than offline.
     */
    public static boolean hasCustomApiKey(Context context) {
        String key = getApiKey(context);
        return key != null && !key.isEmpty() && !PROVIDER_OFFLINE.equals(getProvider(context));
    }

    /**
     * Unknown or null providers, including offline, get the label "offline-smart-v1".
     */
    public static String defaultModelFor(String provider) {
        if (PROVIDER_GEMINI.equals(provider)) return "gemini-2.5-flash";
        if (PROVIDER_OPENAI.equals(provider)) return "gpt-4o-mini";
        if (PROVIDER_GROQ.equals(provider)) return "llama-3.3-70b-versatile";
        if (PROVIDER_OPENROUTER.equals(provider)) return "google/gemma-2-9b-it:free";
        return "offline-smart-v1";
    }

    /**
     * Gemini carries the model in the path and the key as a query parameter. The other providers
     * use a fixed chat-completions URL and send the model in the body and the key in the
     * Authorization header. Any unmatched provider, including offline, resolves to the OpenAI URL.
     */
    public static String buildEndpointUrl(String provider, String model, String apiKey) {
        String safeModel = (model != null && !model.trim().isEmpty()) ? model.trim() : defaultModelFor(provider);
        if (PROVIDER_GEMINI.equals(provider)) {
            return "https://generativelanguage.googleapis.com/v1beta/models/" + safeModel + ":generateContent?key=" + (apiKey != null ? apiKey.trim() : "");
        } else if (PROVIDER_GROQ.equals(provider)) {
            return "https://api.groq.com/openai/v1/chat/completions";
        } else if (PROVIDER_OPENROUTER.equals(provider)) {
            return "https://openrouter.ai/api/v1/chat/completions";
        } else {
            return "https://api.openai.com/v1/chat/completions";
        }
    }

    /**
     * Returns "" for a null or blank body. The structured path returns as soon as the expected
     * object exists, even if its text is empty. The string scan below runs only when the expected
     * arrays or objects are missing or the JSON fails to parse.
     */
    public static String parseCloudResponse(String provider, String responseJson) {
        if (responseJson == null || responseJson.trim().isEmpty()) return "";
        try {
            JSONObject root = new JSONObject(responseJson);
            if (PROVIDER_GEMINI.equals(provider)) {
                // Gemini shape: candidates[0].content.parts[0].text.
                JSONArray candidates = root.optJSONArray("candidates");
                if (candidates != null && candidates.length() > 0) {
                    JSONObject firstCandidate = candidates.getJSONObject(0);
                    JSONObject content = firstCandidate.optJSONObject("content");
                    if (content != null) {
                        JSONArray parts = content.optJSONArray("parts");
                        if (parts != null && parts.length() > 0) {
                            return parts.getJSONObject(0).optString("text", "").trim();
                        }
                    }
                }
            } else {
                // Chat-completions shape used for every non-Gemini provider:
                // choices[0].message.content.
                JSONArray choices = root.optJSONArray("choices");
                if (choices != null && choices.length() > 0) {
                    JSONObject firstChoice = choices.getJSONObject(0);
                    JSONObject message = firstChoice.optJSONObject("message");
                    if (message != null) {
                        return message.optString("content", "").trim();
                    }
                }
            }
        } catch (Throwable t) {
        }
        // Fall back to a plain text scan when the structured parse yields nothing
        return extractJsonStringField(responseJson, PROVIDER_GEMINI.equals(provider) ? "\"text\"" : "\"content\"");
    }

    /**
     * Scans the raw text for the first occurrence of fieldKey (a quoted key), takes the string
     * literal after the next colon and unescapes it. Returns "" when the key is missing, the value
     * is not a string, or the closing quote never appears. For example, {"content": "Hi\nthere "}
     * gives "Hi", a newline and "there" after trimming.
     */
    private static String extractJsonStringField(String json, String fieldKey) {
        int fieldIndex = json.indexOf(fieldKey);
        if (fieldIndex < 0) return "";
        int colon = json.indexOf(':', fieldIndex + fieldKey.length());
        if (colon < 0) return "";
        int start = colon + 1;
        while (start < json.length() && Character.isWhitespace(json.charAt(start))) start++;
        if (start < json.length() && json.charAt(start) == '"') {
            start++;
            StringBuilder result = new StringBuilder();
            for (int i = start; i < json.length(); i++) {
                char c = json.charAt(i);
                if (c == '\\' && i + 1 < json.length()) {
                    i++;
                    char escaped = json.charAt(i);
                    if (escaped == 'n') result.append('\n');
                    else if (escaped == 'r') result.append('\r');
                    else if (escaped == 't') result.append('\t');
                    else result.append(escaped);
                } else if (c == '"') {
                    return result.toString().trim();
                } else {
                    result.append(c);
                }
            }
        }
        return "";
    }

    /**
     * Executes Smart Text Rewriting asynchronously.
     * If a cloud API key is registered, performs HTTP network query. Otherwise, uses local Offline Smart Engine.
     */
    public static void rewriteAsync(Context context, final String inputText, final String mode, final RewriteCallback callback) {
        // With no callback there is nowhere to deliver a result, so no work is done at all.
        if (callback == null) return;

        // 1. First, always compute local Offline Smart formatted suggestion immediately
        String offlineResult = SmartTextRewriteEngine.rewrite(inputText, mode);

        // Settings are read on the calling thread and captured as finals, so later preference
        // changes do not affect a request already queued.
        final String provider = getProvider(context);
        final String apiKey = getApiKey(context);
        final String model = getModel(context);

        // 2. If user has registered a real cloud API Key & chosen a real provider, trigger network backend query
        if (apiKey != null && !apiKey.isEmpty() && !PROVIDER_OFFLINE.equals(provider)) {
            // The offline result becomes the fallback that the task posts if the request fails or
            // the reply yields no text; strictTest false enables that fallback.
            EXECUTOR.execute(new CloudRewriteTask(provider, model, apiKey, inputText, mode, offlineResult, callback, false));
        } else {
            // Deliver the offline result on the main thread
            postResult(callback, offlineResult, false, "Offline Smart");
        }
    }

    /**
     * Performs Cloud connectivity test with user-provided key & model.
     */
    public static void testConnection(Context context, RewriteCallback callback) {
        if (callback == null) return;
        final String provider = getProvider(context);
        final String apiKey = getApiKey(context);
        final String model = getModel(context);
        final String sampleInput = "sy tdk bs dtg hr ini krn macet";

        // Without a cloud provider and key, the test only exercises the offline engine and reports
        // it as a result rather than an error.
        if (PROVIDER_OFFLINE.equals(provider) || apiKey == null || apiKey.isEmpty()) {
            final String sampleOffline = SmartTextRewriteEngine.rewrite("sy tdk bs dtg krn macet", "formal");
            postResult(callback, sampleOffline, false, "Offline Smart Ready");
            return;
        }

        // strictTest true makes the task report HTTP and network failures through onError, so the
        // empty fallback string is never posted.
        EXECUTOR.execute(new CloudRewriteTask(provider, model, apiKey, sampleInput, "formal", "", callback, true));
    }

    /**
     * Posting rather than calling directly keeps callbacks on the main thread whether the caller
     * is the UI thread or the executor.
     */
    private static void postResult(final RewriteCallback callback, final String text, final boolean isCloud, final String source) {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(text, isCloud, source);
            }
        });
    }

    private static void postError(final RewriteCallback callback, final String error) {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }

    /**
     * Runs one HTTP round trip on the executor thread and ends by posting one result or one error.
     * All inputs are fixed at construction, so the task does not read preferences itself.
     */
    private static final class CloudRewriteTask implements Runnable {
        private final String provider;
        private final String model;
        private final String apiKey;
        private final String inputText;
        private final String mode;
        private final String offlineFallback;
        private final RewriteCallback cb;
        /**
         * When true, failures go to onError with details. When false, they become offlineFallback
         * labelled "Offline Fallback".
         */
        private final boolean strictTest;

        CloudRewriteTask(String prov, String mod, String key, String inText, String m, String fb, RewriteCallback c, boolean test) {
            this.provider = prov;
            this.model = mod;
            this.apiKey = key;
            this.inputText = inText;
            this.mode = m;
            this.offlineFallback = fb;
            this.cb = c;
            this.strictTest = test;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                String urlStr = buildEndpointUrl(provider, model, apiKey);
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // Connect and read timeouts of 8 s and 12 s bound how long one request can hold
                // the single executor thread.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(12000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                
                // Add Auth Headers only if not Gemini (Gemini passes key in query parameter)
                if (!PROVIDER_GEMINI.equals(provider)) {
                    conn.setRequestProperty("Authorization", "Bearer " + apiKey);
                }
                // OpenRouter additionally receives referer and title headers identifying the app.
                if (PROVIDER_OPENROUTER.equals(provider)) {
                    conn.setRequestProperty("HTTP-Referer", "https://keyboard-app.example");
                    conn.setRequestProperty("X-Title", "ZBoard Keyboard");
                }

                String prompt = buildPrompt(inputText, mode);
                JSONObject body = new JSONObject();

                // Gemini expects contents[parts[text]] with the prompt as the only part. The
                // others take the model, a low temperature of 0.3 and a single user message. The
                // model is getModel's value, so a name saved while another provider was selected
                // is sent unchanged.
                if (PROVIDER_GEMINI.equals(provider)) {
                    JSONArray partsArr = new JSONArray();
                    JSONObject p = new JSONObject();
                    p.put("text", prompt);
                    partsArr.put(p);
                    JSONObject content = new JSONObject();
                    content.put("parts", partsArr);
                    JSONArray contentsArr = new JSONArray();
                    contentsArr.put(content);
                    body.put("contents", contentsArr);
                } else {
                    body.put("model", model);
                    body.put("temperature", 0.3);
                    JSONArray messagesArr = new JSONArray();
                    JSONObject msg = new JSONObject();
                    msg.put("role", "user");
                    msg.put("content", prompt);
                    messagesArr.put(msg);
                    body.put("messages", messagesArr);
                }

                // The body is encoded as UTF-8 to match the charset declared in Content-Type.
                byte[] bytes = body.toString().getBytes("UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(bytes);
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                // Non-2xx responses are read from the error stream so their body can appear in
                // test error messages. A null stream leaves the body empty.
                InputStream is = responseCode >= 200 && responseCode < 300 ? conn.getInputStream() : conn.getErrorStream();
                StringBuilder respBuilder = new StringBuilder();
                if (is != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String line;
                    // Lines are joined without separators, which is harmless for JSON because line
                    // breaks inside string values are escaped.
                    while ((line = reader.readLine()) != null) {
                        respBuilder.append(line);
                    }
                    reader.close();
                }

                if (responseCode >= 200 && responseCode < 300) {
                    String cloudOut = parseCloudResponse(provider, respBuilder.toString());
                    // A 2xx reply with no extractable text falls through to the same handling as
                    // an HTTP error. The source label is upper-cased, so provider "groq" gives
                    // "GROQ Cloud".
                    if (!cloudOut.isEmpty()) {
                        postResult(cb, cloudOut, true, provider.toUpperCase() + " Cloud");
                        return;
                    }
                }

                // HTTP error or empty parse result
                if (strictTest) {
                    postError(cb, "HTTP " + responseCode + ": " + respBuilder.toString());
                } else {
                    postResult(cb, offlineFallback, false, "Offline Fallback");
                }
            } catch (Throwable t) {
                // Any exception lands here, including timeouts, connection failures and JSON
                // errors while building the body.
                if (strictTest) {
                    postError(cb, t.getMessage() != null ? t.getMessage() : "Koneksi gagal");
                } else {
                    postResult(cb, offlineFallback, false, "Offline Fallback");
                }
            } finally {
                // Disconnecting in finally releases the connection on success, on the early return
                // and on failure alike.
                if (conn != null) conn.disconnect();
            }
        }
    }

    /**
     * Chooses the instruction by mode: "formal", "polite" and "shorten" each have their own, and
     * any other value, including null, gets the default directive. The prompt puts the instruction
     * first, then a blank line, then the user's text.
     */
    private static String buildPrompt(String text, String mode) {
        String directive = "formal".equals(mode) ? "ubah menjadi bahasa Indonesia/Inggris formal dan profesional untuk kerja" :
                           "polite".equals(mode) ? "ubah menjadi bahasa yang sopan, ramah, dan santun (gaya admin/CS)" :
                           "shorten".equals(mode) ? "persingkat kalimat menjadi padat dan jelas tanpa menghilangkan inti pesan" :
                           "rapikan ejaan, kapitalisasi, dan tanda baca tanpa mengubah makna";
        return "Tugas: " + directive + ". Balas HANYA dengan hasil teks akhir tanpa penjelasan atau tanda kutip:\n\n" + text;
    }
}
