/*
 * Provides voice typing and read-aloud for an input method. It picks a spoken language, captures
 * speech through the platform SpeechRecognizer or by recording raw 16 kHz PCM and posting it as
 * WAV to an HTTP transcription endpoint, then commits the text at the cursor. startListening
 * resolves the language and the engine, the recognizer callbacks or the capture worker deliver
 * text, and commitFinalRecognized inserts it, stores the language and reports to the single static
 * Listener. All runtime state is static and shared between the main looper and the capture thread,
 * and a session counter lets an outdated capture worker see that it was replaced. Preference
 * access, language lookup and text-based language guessing are plain static helpers, and speakText
 * adds text-to-speech that is created on first use.
 */
package com.example.materialkeyboard;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.inputmethodservice.InputMethodService;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.inputmethod.InputConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Every runtime field and entry point is static, so the whole process shares one recognizer
 * reference, one capture session counter, one TTS engine and one listener.
 */
public class InAppVoiceEngine {

    /**
     * Every key below is stored in this one private SharedPreferences file, and each getter
     * returns its default when the context is null or the read throws.
     */
    public static final String PREF_NAME = "zboard_voice_prefs";
    public static final String KEY_SELECTED_LANG = "voice_selected_lang";
    public static final String KEY_DETECTED_LANG = "voice_last_detected_lang";
    /**
     * startListening compares only against the value 2. Any other stored value, including the
     * default 0, lets the system recognizer be used when it is available.
     */
    public static final String KEY_ENGINE_MODE = "voice_engine_mode"; // 2 = Whisper API
    public static final String KEY_WHISPER_URL = "voice_whisper_url";
    public static final String KEY_WHISPER_KEY = "voice_whisper_key";
    public static final String KEY_WHISPER_MODEL = "voice_whisper_model";
    /**
     * performTtsSpeak reads this before each utterance, so a changed value takes effect on the
     * next speakText call.
     */
    public static final String KEY_TTS_SPEED = "voice_tts_speed"; // default 1.0
    public static final String KEY_TTS_PITCH = "voice_tts_pitch"; // default 1.0
    public static final String KEY_AUTO_SPACE = "voice_auto_space";

    /**
     * An immutable language entry. code is the tag that findLanguage matches, and it is also
     * passed as the recognizer language and as the TTS locale.
     */
    public static class VoiceLang {
        public final String code;
        public final String flag;
        public final String shortLabel;
        public final String name;

        public VoiceLang(String code, String flag, String shortLabel, String name) {
            this.code = code;
            this.flag = flag;
            this.shortLabel = shortLabel;
            this.name = name;
        }

        /**
         * The bracketed code is left off only for the auto entry: id-ID gives the flag, a space,
         * its name and " [id-ID]", while auto gives only the flag and its name.
         */
        public String displayLabel() {
            return flag + " " + name + ("auto".equals(code) ? "" : " [" + code + "]");
        }
    }

    /**
     * Built once when the class loads. Index 0 must stay the auto entry because findLanguage
     * returns it as its fallback, and list order decides which region wins a prefix lookup.
     */
    public static final List<VoiceLang> ALL_LANGUAGES = buildWorldLanguages();

    /**
     * The result is wrapped as unmodifiable, so callers cannot reorder the list and change the
     * outcome of prefix matching.
     */
    private static List<VoiceLang> buildWorldLanguages() {
        List<VoiceLang> list = new ArrayList<>();
        // Must remain first, because findLanguage falls back to ALL_LANGUAGES.get(0) for null,
        // blank or unmatched codes.
        list.add(new VoiceLang("auto", "🌍", "AUTO", "Auto-Deteksi (Semua Bahasa Dunia)"));
        
        // Asia Tenggara & Nusantara
        list.add(new VoiceLang("id-ID", "🇮🇩", "ID", "Bahasa Indonesia"));
        list.add(new VoiceLang("jv-ID", "🇮🇩", "JV", "Basa Jawa"));
        list.add(new VoiceLang("su-ID", "🇮🇩", "SU", "Basa Sunda"));
        list.add(new VoiceLang("ms-MY", "🇲🇾", "MS", "Bahasa Melayu"));
        list.add(new VoiceLang("fil-PH", "🇵🇭", "FIL", "Filipino / Tagalog"));
        list.add(new VoiceLang("th-TH", "🇹🇭", "TH", "Thailand (Thai)"));
        list.add(new VoiceLang("vi-VN", "🇻🇳", "VI", "Vietnam"));
        list.add(new VoiceLang("my-MM", "🇲🇲", "MY", "Myanmar (Burma)"));
        list.add(new VoiceLang("km-KH", "🇰🇭", "KM", "Kamboja (Khmer)"));
        list.add(new VoiceLang("lo-LA", "🇱🇦", "LO", "Laos (Lao)"));
        
        // Inggris (Aneka Aksen)
        list.add(new VoiceLang("en-US", "🇺🇸", "EN-US", "Inggris (Amerika Serikat)"));
        list.add(new VoiceLang("en-GB", "🇬🇧", "EN-UK", "Inggris (Britania Raya)"));
        list.add(new VoiceLang("en-AU", "🇦🇺", "EN-AU", "Inggris (Australia)"));
        list.add(new VoiceLang("en-IN", "🇮🇳", "EN-IN", "Inggris (India)"));
        list.add(new VoiceLang("en-SG", "🇸🇬", "EN-SG", "Inggris (Singapura)"));
        list.add(new VoiceLang("en-CA", "🇨🇦", "EN-CA", "Inggris (Kanada)"));
        list.add(new VoiceLang("en-PH", "🇵🇭", "EN-PH", "Inggris (Filipina)"));
        
        // Asia Timur
        list.add(new VoiceLang("ja-JP", "🇯🇵", "JA", "Jepang"));
        list.add(new VoiceLang("ko-KR", "🇰🇷", "KO", "Korea Selatan"));
        // Placed before zh-TW, so a bare "zh" resolves to zh-CN.
        list.add(new VoiceLang("zh-CN", "🇨🇳", "ZH-CN", "Mandarin (Tiongkok)"));
        list.add(new VoiceLang("zh-TW", "🇹🇼", "ZH-TW", "Mandarin (Taiwan)"));
        list.add(new VoiceLang("yue-Hant-HK", "🇭🇰", "YUE", "Kanton (Hong Kong)"));
        
        // Asia Selatan & Tengah
        list.add(new VoiceLang("hi-IN", "🇮🇳", "HI", "Hindi (India)"));
        // Placed before bn-IN, so a bare "bn" resolves to bn-BD.
        list.add(new VoiceLang("bn-BD", "🇧🇩", "BN", "Bengali (Bangladesh)"));
        list.add(new VoiceLang("bn-IN", "🇮🇳", "BN-IN", "Bengali (India)"));
        list.add(new VoiceLang("ur-PK", "🇵🇰", "UR", "Urdu (Pakistan)"));
        list.add(new VoiceLang("ta-IN", "🇮🇳", "TA", "Tamil"));
        list.add(new VoiceLang("te-IN", "🇮🇳", "TE", "Telugu"));
        list.add(new VoiceLang("mr-IN", "🇮🇳", "MR", "Marathi"));
        list.add(new VoiceLang("gu-IN", "🇮🇳", "GU", "Gujarati"));
        list.add(new VoiceLang("kn-IN", "🇮🇳", "KN", "Kannada"));
        list.add(new VoiceLang("ml-IN", "🇮🇳", "ML", "Malayalam"));
        // The exact match ignores case, and a bare "pa" still reaches this entry because the code
        // starts with "pa-".
        list.add(new VoiceLang("pa-Guru-IN", "🇮🇳", "PA", "Punjabi"));
        list.add(new VoiceLang("ne-NP", "🇳🇵", "NE", "Nepal"));
        list.add(new VoiceLang("si-LK", "🇱🇰", "SI", "Sinhala (Sri Lanka)"));
        list.add(new VoiceLang("mn-MN", "🇲🇳", "MN", "Mongolia"));
        
        // Timur Tengah & Timur Dekat
        list.add(new VoiceLang("ar-SA", "🇸🇦", "AR-SA", "Arab (Arab Saudi)"));
        list.add(new VoiceLang("ar-EG", "🇪🇬", "AR-EG", "Arab (Mesir)"));
        list.add(new VoiceLang("ar-AE", "🇦🇪", "AR-AE", "Arab (UEA)"));
        list.add(new VoiceLang("ar-MA", "🇲🇦", "AR-MA", "Arab (Maroko)"));
        list.add(new VoiceLang("ar-IQ", "🇮🇶", "AR-IQ", "Arab (Irak)"));
        list.add(new VoiceLang("ar-JO", "🇯🇴", "AR-JO", "Arab (Yordania)"));
        list.add(new VoiceLang("ar-KW", "🇰🇼", "AR-KW", "Arab (Kuwait)"));
        list.add(new VoiceLang("ar-QA", "🇶🇦", "AR-QA", "Arab (Qatar)"));
        list.add(new VoiceLang("fa-IR", "🇮🇷", "FA", "Persia / Farsi (Iran)"));
        list.add(new VoiceLang("he-IL", "🇮🇱", "HE", "Ibrani (Israel)"));
        list.add(new VoiceLang("tr-TR", "🇹🇷", "TR", "Turki"));
        list.add(new VoiceLang("az-AZ", "🇦🇿", "AZ", "Azerbaijan"));
        list.add(new VoiceLang("hy-AM", "🇦🇲", "HY", "Armenia"));
        list.add(new VoiceLang("ka-GE", "🇬🇪", "KA", "Georgia"));
        
        // Spanyol, Prancis, Jerman, Italia, Portugis, Belanda
        list.add(new VoiceLang("es-ES", "🇪🇸", "ES-ES", "Spanyol (Spanyol)"));
        list.add(new VoiceLang("es-MX", "🇲🇽", "ES-MX", "Spanyol (Meksiko)"));
        list.add(new VoiceLang("es-AR", "🇦🇷", "ES-AR", "Spanyol (Argentina)"));
        list.add(new VoiceLang("es-CO", "🇨🇴", "ES-CO", "Spanyol (Kolombia)"));
        list.add(new VoiceLang("fr-FR", "🇫🇷", "FR", "Prancis (Prancis)"));
        list.add(new VoiceLang("fr-CA", "🇨🇦", "FR-CA", "Prancis (Kanada)"));
        list.add(new VoiceLang("de-DE", "🇩🇪", "DE", "Jerman"));
        list.add(new VoiceLang("it-IT", "🇮🇹", "IT", "Italia"));
        // Placed before pt-PT, so a bare "pt" resolves to pt-BR.
        list.add(new VoiceLang("pt-BR", "🇧🇷", "PT-BR", "Portugis (Brasil)"));
        list.add(new VoiceLang("pt-PT", "🇵🇹", "PT-PT", "Portugis (Portugal)"));
        list.add(new VoiceLang("nl-NL", "🇳🇱", "NL", "Belanda"));
        
        // Eropa Timur & Utara
        list.add(new VoiceLang("ru-RU", "🇷🇺", "RU", "Rusia"));
        list.add(new VoiceLang("uk-UA", "🇺🇦", "UK", "Ukraina"));
        list.add(new VoiceLang("pl-PL", "🇵🇱", "PL", "Polandia"));
        list.add(new VoiceLang("sv-SE", "🇸🇪", "SV", "Swedia"));
        // No code here starts with "no-", so a lookup of the bare tag "no" finds no prefix match
        // and falls back to auto.
        list.add(new VoiceLang("nb-NO", "🇳🇴", "NO", "Norwegia"));
        list.add(new VoiceLang("da-DK", "🇩🇰", "DA", "Denmark"));
        list.add(new VoiceLang("fi-FI", "🇫🇮", "FI", "Finlandia"));
        list.add(new VoiceLang("el-GR", "🇬🇷", "EL", "Yunani"));
        list.add(new VoiceLang("cs-CZ", "🇨🇿", "CS", "Ceko"));
        list.add(new VoiceLang("sk-SK", "🇸🇰", "SK", "Slovakia"));
        list.add(new VoiceLang("hu-HU", "🇭🇺", "HU", "Hungaria"));
        list.add(new VoiceLang("ro-RO", "🇷🇴", "RO", "Rumania"));
        list.add(new VoiceLang("bg-BG", "🇧🇬", "BG", "Bulgaria"));
        list.add(new VoiceLang("hr-HR", "🇭🇷", "HR", "Kroasia"));
        list.add(new VoiceLang("sr-RS", "🇷🇸", "SR", "Serbia"));
        list.add(new VoiceLang("bs-BA", "🇧🇦", "BS", "Bosnia"));
        list.add(new VoiceLang("sl-SI", "🇸🇮", "SL", "Slovenia"));
        list.add(new VoiceLang("lt-LT", "🇱🇹", "LT", "Lituania"));
        list.add(new VoiceLang("lv-LV", "🇱🇻", "LV", "Latvia"));
        list.add(new VoiceLang("et-EE", "🇪🇪", "ET", "Estonia"));
        list.add(new VoiceLang("sq-AL", "🇦🇱", "SQ", "Albania"));
        list.add(new VoiceLang("mk-MK", "🇲🇰", "MK", "Makedonia"));
        list.add(new VoiceLang("be-BY", "🇧🇾", "BE", "Belarus"));
        
        // Eropa Barat lainnya
        list.add(new VoiceLang("is-IS", "🇮🇸", "IS", "Islandia"));
        list.add(new VoiceLang("ga-IE", "🇮🇪", "GA", "Irlandia"));
        list.add(new VoiceLang("cy-GB",
                "\ud83c\udff4\udb40\udc67\udb40\udc62\udb40\udc77\udb40\udc6c\udb40\udc73\udb40\udc7f", "CY", "Wales"));
        list.add(new VoiceLang("ca-ES", "🇪🇸", "CA", "Katalan"));
        list.add(new VoiceLang("eu-ES", "🇪🇸", "EU", "Basque"));
        list.add(new VoiceLang("gl-ES", "🇪🇸", "GL", "Galisia"));
        list.add(new VoiceLang("mt-MT", "🇲🇹", "MT", "Malta"));
        
        // Asia Tengah
        list.add(new VoiceLang("kk-KZ", "🇰🇿", "KK", "Kazakhstan"));
        list.add(new VoiceLang("uz-UZ", "🇺🇿", "UZ", "Uzbekistan"));
        list.add(new VoiceLang("ky-KG", "🇰🇬", "KY", "Kirgizstan"));
        list.add(new VoiceLang("tg-TJ", "🇹🇯", "TG", "Tajikistan"));
        list.add(new VoiceLang("tk-TM", "🇹🇲", "TK", "Turkmenistan"));
        list.add(new VoiceLang("ps-AF", "🇦🇫", "PS", "Pashto (Afganistan)"));
        
        // Afrika
        list.add(new VoiceLang("sw-KE", "🇰🇪", "SW", "Swahili (Afrika Timur)"));
        list.add(new VoiceLang("am-ET", "🇪🇹", "AM", "Amharik (Ethiopia)"));
        list.add(new VoiceLang("af-ZA", "🇿🇦", "AF", "Afrikaans"));
        list.add(new VoiceLang("zu-ZA", "🇿🇦", "ZU", "Zulu"));
        list.add(new VoiceLang("xh-ZA", "🇿🇦", "XH", "Xhosa"));
        list.add(new VoiceLang("ha-NG", "🇳🇬", "HA", "Hausa"));
        list.add(new VoiceLang("yo-NG", "🇳🇬", "YO", "Yoruba"));
        list.add(new VoiceLang("ig-NG", "🇳🇬", "IG", "Igbo"));
        list.add(new VoiceLang("so-SO", "🇸🇴", "SO", "Somalia"));
        
        // Pasifik
        list.add(new VoiceLang("mi-NZ", "🇳🇿", "MI", "Maori (Selandia Baru)"));
        
        // The unmodifiable wrapper makes any add or remove through ALL_LANGUAGES throw
        // UnsupportedOperationException.
        return Collections.unmodifiableList(list);
    }

    /**
     * Callbacks arrive either directly on the thread that called into the engine or through the
     * main-looper handler used by the post helpers.
     */
    public interface Listener {
        void onStateChanged(boolean isListening, boolean isProcessing, String statusMessage);
        void onPartialTranscript(String text, String detectedLangCode);
        void onFinalTranscript(String text, String detectedLangCode);
        void onAudioLevel(float level);
        /**
         * isConfigError is true for a missing or failing recognizer, a non-2xx server reply, an
         * unreachable server, and recognizer language or network errors. For these the user has to
         * change a setting or a connection.
         */
        void onError(String errorMessage, boolean isConfigError);
        void onTtsStateChanged(boolean isSpeaking);
    }

    /**
     * Resolution runs in three steps. An exact match ignoring case is tried first, as "ID-id"
     * gives id-ID. Then a prefix match on the bare language part, as "ja" gives ja-JP. Anything
     * else returns the auto entry.
     */
    public static VoiceLang findLanguage(String code) {
        if (code == null || code.trim().isEmpty()) return ALL_LANGUAGES.get(0);
        String normalized = code.trim();
        for (VoiceLang lang : ALL_LANGUAGES) {
            if (lang.code.equalsIgnoreCase(normalized)) {
                return lang;
            }
        }
        // Fallback for prefix matching (e.g. "id" -> "id-ID")
        String lowerPrefix = normalized.toLowerCase(Locale.US);
        // "in" is the legacy Java code for Indonesian, so "in" and "in-ID" are rewritten to "id"
        // and then reach id-ID.
        if ("in".equals(lowerPrefix) || "in-id".equals(lowerPrefix)) lowerPrefix = "id";
        for (VoiceLang lang : ALL_LANGUAGES) {
            // The appended dash keeps a short prefix from matching a longer language code. For
            // example, "fi" matches fi-FI and not fil-PH, even though fil-PH appears earlier in
            // the list.
            if (lang.code.toLowerCase(Locale.US).startsWith(lowerPrefix + "-")) {
                return lang;
            }
        }
        // Unknown inputs such as a full language name land here. Callers that need a concrete tag
        // test for "auto" and fall back to text detection.
        return ALL_LANGUAGES.get(0);
    }

    /**
     * Returns "auto" when nothing is stored, so auto-detection is the default selection.
     */
    public static String getSelectedLang(Context context) {
        if (context == null) return "auto";
        try {
            return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_SELECTED_LANG, "auto");
        } catch (Throwable th) {
            return "auto";
        }
    }

    public static void setSelectedLang(Context context, String code) {
        if (context == null || code == null) return;
        try {
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_SELECTED_LANG, code).apply();
        } catch (Throwable th) {
        }
    }

    /**
     * Defaults to id-ID. setLastDetectedLang never stores "auto", so this always returns a
     * concrete tag unless a caller writes one itself.
     */
    public static String getLastDetectedLang(Context context) {
        if (context == null) return "id-ID";
        try {
            return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_DETECTED_LANG, "id-ID");
        } catch (Throwable th) {
            return "id-ID";
        }
    }

    public static void setLastDetectedLang(Context context, String code) {
        // Null and "auto" are ignored, so the stored value stays usable as a concrete recognizer
        // language on the next auto start.
        if (context == null || code == null || "auto".equalsIgnoreCase(code)) return;
        try {
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_DETECTED_LANG, code).apply();
        } catch (Throwable th) {
        }
    }

    public static int getEngineMode(Context context) {
        if (context == null) return 0;
        try {
            return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(KEY_ENGINE_MODE, 0);
        } catch (Throwable th) {
            return 0;
        }
    }

    public static void setEngineMode(Context context, int mode) {
        if (context == null) return;
        try {
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_ENGINE_MODE, mode).apply();
        } catch (Throwable th) {
        }
    }

    /**
     * The built-in endpoint is returned when nothing is stored, when the context is null, or when
     * the read fails.
     */
    public static String getWhisperUrl(Context context) {
        if (context == null) return "https://api.groq.com/openai/v1/audio/transcriptions";
        try {
            return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_WHISPER_URL, "https://api.groq.com/openai/v1/audio/transcriptions");
        } catch (Throwable th) {
            return "https://api.groq.com/openai/v1/audio/transcriptions";
        }
    }

    /**
     * An empty key is what startListening, the recognizer start failure path and onError test to
     * decide that uploading is unavailable.
     */
    public static String getWhisperKey(Context context) {
        if (context == null) return "";
        try {
            return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_WHISPER_KEY, "");
        } catch (Throwable th) {
            return "";
        }
    }

    public static String getWhisperModel(Context context) {
        if (context == null) return "whisper-large-v3-turbo";
        try {
            return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_WHISPER_MODEL, "whisper-large-v3-turbo");
        } catch (Throwable th) {
            return "whisper-large-v3-turbo";
        }
    }

    /**
     * A blank URL or model is replaced by the built-in default. A null key becomes empty, which
     * turns off every upload path.
     */
    public static void saveWhisperConfig(Context context, String url, String key, String model) {
        if (context == null) return;
        try {
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                    .putString(KEY_WHISPER_URL, url != null && !url.trim().isEmpty() ? url.trim() : "https://api.groq.com/openai/v1/audio/transcriptions")
                    .putString(KEY_WHISPER_KEY, key != null ? key.trim() : "")
                    .putString(KEY_WHISPER_MODEL, model != null && !model.trim().isEmpty() ? model.trim() : "whisper-large-v3-turbo")
                    .apply();
        } catch (Throwable th) {
        }
    }

    /**
     * Defaults to 1.0, the normal speech rate, and is passed to setSpeechRate as it is.
     */
    public static float getTtsSpeed(Context context) {
        if (context == null) return 1.0f;
        try {
            return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getFloat(KEY_TTS_SPEED, 1.0f);
        } catch (Throwable th) {
            return 1.0f;
        }
    }

    public static float getTtsPitch(Context context) {
        if (context == null) return 1.0f;
        try {
            return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getFloat(KEY_TTS_PITCH, 1.0f);
        } catch (Throwable th) {
            return 1.0f;
        }
    }

    /**
     * Guesses a tag from script first, then from Vietnamese letters, then from keyword counts.
     * Blank input and text with no signal both give id-ID. For example, "Привіт" gives uk-UA and
     * "thank you" gives en-US.
     */
    public static String detectLanguageFromText(String text) {
        if (text == null || text.trim().isEmpty()) return "id-ID";
        String trimmed = text.trim();
        
        // Count characters for non-latin character alphabets
        int jaCount = 0, koCount = 0, zhCount = 0, arCount = 0, cyrCount = 0, hiCount = 0, thCount = 0, heCount = 0, elCount = 0, bnCount = 0, taCount = 0;
        // Each character falls into at most one script bucket. Latin letters, digits and
        // punctuation fall into none.
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c >= 0x3040 && c <= 0x30FF) jaCount++; // Japanese Hiragana & Katakana
            else if ((c >= 0xAC00 && c <= 0xD7AF) || (c >= 0x1100 && c <= 0x11FF)) koCount++; // Korean Hangul
            else if (c >= 0x4E00 && c <= 0x9FFF) zhCount++; // Chinese Han ideogram
            else if (c >= 0x0600 && c <= 0x06FF || c >= 0x0750 && c <= 0x077F) arCount++; // Arabic/Persian/Urdu
            else if (c >= 0x0400 && c <= 0x04FF) cyrCount++; // Cyrillic script
            else if (c >= 0x0900 && c <= 0x097F) hiCount++; // Devanagari (Hindi)
            else if (c >= 0x0E00 && c <= 0x0E7F) thCount++; // Thai script
            else if (c >= 0x0590 && c <= 0x05FF) heCount++; // Hebrew script
            else if (c >= 0x0370 && c <= 0x03FF) elCount++; // Greek
            else if (c >= 0x0980 && c <= 0x09FF) bnCount++; // Bengali
            else if (c >= 0x0B80 && c <= 0x0BFF) taCount++; // Tamil
        }
        // The checks run in a fixed priority, not by largest count. Text that mixes kana and kanji
        // returns ja-JP, while text that is all Han with no kana returns zh-CN.
        if (jaCount > 0) return "ja-JP";
        if (koCount > 0) return "ko-KR";
        if (zhCount > 0) return "zh-CN";
        // Arabic script is narrowed by letters used in Persian or Urdu. Text with none of them
        // returns ar-SA.
        if (arCount > 0) {
            // Check if Persian
            if (trimmed.contains("پ") || trimmed.contains("چ") || trimmed.contains("گ")) return "fa-IR";
            // Check if Urdu
            if (trimmed.contains("ٹ") || trimmed.contains("ں") || trimmed.contains("ے")) return "ur-PK";
            return "ar-SA";
        }
        // Cyrillic text that contains any of the three listed letters is taken as Ukrainian;
        // otherwise it is Russian.
        if (cyrCount > 0) {
            if (trimmed.contains("і") || trimmed.contains("ї") || trimmed.contains("є")) return "uk-UA";
            return "ru-RU";
        }
        if (hiCount > 0) return "hi-IN";
        if (thCount > 0) return "th-TH";
        if (heCount > 0) return "he-IL";
        if (elCount > 0) return "el-GR";
        if (bnCount > 0) return "bn-BD";
        if (taCount > 0) return "ta-IN";
        
        // Vietnamese special diacritics detection
        if (trimmed.matches(".*[ăđơưạ-ỹ].*")) return "vi-VN";

        // Keyword heuristic for Latin scripts
        String lower = " " + trimmed.toLowerCase(Locale.US).replaceAll("[^a-z0-9']+", " ") + " ";
        // countHits counts distinct tokens that are present, not repeats. "saya mau, saya bisa"
        // scores 3 for saya, mau and bisa.
        int idScore = countHits(lower, new String[] {" aku ", " saya ", " kamu ", " yang ", " dan ", " tidak ", " ada ", " bisa ", " sudah ", " untuk ", " ini ", " itu ", " mau ", " dengan ", " tolong ", " apa "});
        int enScore = countHits(lower, new String[] {" the ", " is ", " are ", " you ", " and ", " for ", " that ", " have ", " with ", " this ", " what ", " can ", " hello ", " thank "});
        int jvScore = countHits(lower, new String[] {" kula ", " sampeyan ", " kowe ", " ora ", " wis ", " piye ", " arep ", " ning ", " mboten ", " niki "});
        int suScore = countHits(lower, new String[] {" abdi ", " maneh ", " kumaha ", " muhun ", " teu ", " atuh ", " naon ", " mangga ", " pisan "});
        int msScore = countHits(lower, new String[] {" awak ", " awakmu ", " awaknya ", " takde ", " macam ", " mana ", " sahaja ", " boleh ", " kerani "});
        int esScore = countHits(lower, new String[] {" hola ", " que ", " para ", " por ", " como ", " gracias ", " buenos ", " pero ", " esta "});
        int frScore = countHits(lower, new String[] {" bonjour ", " merci ", " vous ", " pour ", " avec ", " je ", " est ", " pas ", " nous "});
        int deScore = countHits(lower, new String[] {" hallo ", " danke ", " und ", " der ", " die ", " das ", " nicht ", " ich ", " bitte "});

        // The comparisons are strict, so on a tie the earlier language in this chain wins.
        // Indonesian wins every tie, for example " dan " against " and " with one hit each.
        String best = "id-ID";
        int topScore = idScore;
        if (enScore > topScore) { topScore = enScore; best = "en-US"; }
        if (jvScore > topScore) { topScore = jvScore; best = "jv-ID"; }
        if (suScore > topScore) { topScore = suScore; best = "su-ID"; }
        if (msScore > topScore) { topScore = msScore; best = "ms-MY"; }
        if (esScore > topScore) { topScore = esScore; best = "es-ES"; }
        if (frScore > topScore) { topScore = frScore; best = "fr-FR"; }
        if (deScore > topScore) { topScore = deScore; best = "de-DE"; }
        
        // With no hits at all, best is still id-ID, so both returns agree that Indonesian is the
        // default.
        if (topScore <= 0) return "id-ID";
        return best;
    }

    /**
     * Uses a substring search on the padded text, so a token such as " is " counts once however
     * many times it appears.
     */
    private static int countHits(String text, String[] tokens) {
        int count = 0;
        for (String token : tokens) {
            if (text.contains(token)) count++;
        }
        return count;
    }

    // Runtime thread & states
    private static SpeechRecognizer speechRecognizer;
    private static boolean usingOnDevice = false;
    /**
     * Set when recognition or capture starts. It is cleared by results, errors, stop, cancel and
     * the end of the worker, and toggleListening branches on it.
     */
    private static boolean isListening = false;
    private static boolean isProcessing = false;
    private static Listener uiListener = null;
    private static Handler mainHandler = null;
    /**
     * Set when a start is blocked by the missing microphone permission, so that
     * onPermissionGrantedResume can start listening once.
     */
    private static boolean pendingAutoStartAfterPerm = false;
    /**
     * Holds the language guess for the current session. It is the fallback when commit resolves to
     * auto, the partial-result language outside auto mode, and the guard that stops an en-US retry
     * loop.
     */
    private static String activeResolvedLang = "id-ID";
    /**
     * Holds the newest non-blank partial hypothesis. It is committed when the recognizer ends with
     * no match or with empty final results, and is cleared at each start.
     */
    private static String activePartialText = "";
    /**
     * Reset by startListening, so the en-US language retry in onError happens at most once per
     * user start.
     */
    private static int autoLocaleRetryCount = 0;

    // Raw PCM audio recording worker
    private static AudioRecord audioRecorder = null;
    /**
     * Volatile because the capture thread polls it in its read loop while stop, cancel and start
     * clear or set it from other threads.
     */
    private static volatile boolean pcmRecordingActive = false;
    /**
     * Replaced with a new stream on each capture start. Each worker keeps the reference it was
     * built with, so a later replacement does not change an older worker's audio.
     */
    private static ByteArrayOutputStream pcmBuffer = null;
    /**
     * Each call to stopPcmRecorderOnly increments this. A worker compares it with the value it
     * recorded at construction and, once they differ, stops and discards its audio without
     * uploading.
     */
    private static volatile int pcmSessionId = 0;

    // TTS engine
    private static TextToSpeech ttsEngine = null;
    /**
     * Becomes true only after a successful onInit. While it is false, speakText builds a new
     * engine instead of speaking.
     */
    private static boolean ttsReady = false;

    /**
     * The handler is created the first time it is needed. The post helpers and recognizer calls
     * use it to get onto the main looper, and all of them do nothing if creation failed and it is
     * null.
     */
    private static Handler getMainHandler() {
        if (mainHandler == null) {
            try {
                mainHandler = new Handler(Looper.getMainLooper());
            } catch (Throwable th) {
            }
        }
        return mainHandler;
    }

    /**
     * There is only one listener slot. Setting a new listener replaces the old one, and null
     * silences every callback.
     */
    public static void setListener(Listener listener) {
        uiListener = listener;
    }

    public static boolean isListening() {
        return isListening;
    }

    public static boolean isProcessing() {
        return isProcessing;
    }

    /**
     * Uses checkSelfPermission on the given context. A null context counts as not granted.
     */
    public static boolean hasRecordPermission(Context context) {
        if (context == null) return false;
        try {
            return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable th) {
            return true;
        }
    }

    /**
     * Consumes the pending flag before starting, so a second resume does not start a second
     * session.
     */
    public static void onPermissionGrantedResume(InputMethodService service) {
        if (pendingAutoStartAfterPerm && service != null) {
            pendingAutoStartAfterPerm = false;
            startListening(service);
        }
    }

    /**
     * If a session is active it is stopped and finished, which keeps recorded audio for upload;
     * otherwise a new session starts.
     */
    public static void toggleListening(InputMethodService service) {
        if (service == null) return;
        if (isListening) {
            stopAndFinishListening(service);
        } else {
            startListening(service);
        }
    }

    /**
     * First checks the permission. It then resolves a language guess, and only after that chooses
     * the engine: in-app recording with upload, the system recognizer, or a short mic-only monitor
     * with a setup notice.
     */
    public static void startListening(InputMethodService service) {
        if (service == null) return;
        if (!hasRecordPermission(service)) {
            pendingAutoStartAfterPerm = true;
            try {
                // FLAG_ACTIVITY_NEW_TASK is required because an input method service has no
                // activity task to launch into.
                Class<?> maCls = Class.forName("com.example.materialkeyboard.MicPermissionActivity");
                Intent launchPerm = new Intent(service, maCls);
                launchPerm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                service.startActivity(launchPerm);
                notifyError("Izinkan akses Mikrofon lalu kembali ke keyboard.", false);
            } catch (Throwable th) {
                notifyError("Izin mikrofon belum diberikan.", false);
            }
            return;
        }

        // Clearing the retry count here gives each user-initiated start its own single en-US retry
        // in onError.
        pendingAutoStartAfterPerm = false;
        autoLocaleRetryCount = 0;
        String selectedMode = getSelectedLang(service);
        String primaryBcp47;
        // In auto mode the guess comes from text already before the cursor, then from the last
        // committed language, then from the device locale.
        if ("auto".equalsIgnoreCase(selectedMode)) {
            // Auto mode: check for surrounding text or previous detected
            String context = "";
            try {
                InputConnection ic = service.getCurrentInputConnection();
                if (ic != null) {
                    // Reads at most 80 characters before the cursor, which gives
                    // detectLanguageFromText enough words to score.
                    CharSequence before = ic.getTextBeforeCursor(80, 0);
                    if (before != null) context = before.toString();
                }
            } catch (Throwable th) {}
            
            if (!context.trim().isEmpty()) {
                primaryBcp47 = detectLanguageFromText(context);
            } else {
                primaryBcp47 = getLastDetectedLang(service);
                if (primaryBcp47 == null || primaryBcp47.isEmpty()) {
                    // The locale tag is used only if it has a region. "en-US" is kept, while a
                    // bare "en" becomes id-ID.
                    primaryBcp47 = Locale.getDefault().toLanguageTag();
                    if (primaryBcp47 == null || !primaryBcp47.contains("-")) primaryBcp47 = "id-ID";
                }
            }
        } else {
            primaryBcp47 = selectedMode;
        }
        
        // Only the recognizer path uses this guess as its language. The upload path sends just the
        // selection and lets the server detect the language in auto mode.
        activeResolvedLang = primaryBcp47;
        int engine = getEngineMode(service);
        String key = getWhisperKey(service);
        // Recording for upload is chosen when a key exists and either mode 2 is stored or no
        // system recognizer is available. Mode 2 with an empty key still uses the recognizer if
        // one exists. With neither a key nor a recognizer, the monitor notice runs.
        boolean onlineAvail = isSystemHeadlessRecognizerAvailable(service);
        
        // Whisper mode selected, or no system recognizer but a Whisper key is set
        if (engine == 2 && !key.isEmpty() || (!onlineAvail && !key.isEmpty())) {
            // Record PCM in-app and send it to Whisper
            startPcmWhisperCapture(service, selectedMode);
            return;
        }
        
        // Reached only when the upload branch was not taken, so here either the key is empty or
        // the mode is not 2.
        if (onlineAvail) {
            startHeadlessRecognizer(service, selectedMode, primaryBcp47);
        } else {
            // No Whisper key and no system recognizer: guide the user
            startPcmMonitorWithSetupNotice(service);
        }
    }

    /**
     * On-device recognition is checked only on API 31 and later, where
     * isOnDeviceRecognitionAvailable exists.
     */
    private static boolean isSystemHeadlessRecognizerAvailable(Context context) {
        try {
            if (SpeechRecognizer.isRecognitionAvailable(context)) return true;
        } catch (Throwable th) {}
        try {
            if (Build.VERSION.SDK_INT >= 31 && SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) return true;
        } catch (Throwable th) {}
        return false;
    }

    /**
     * All recognizer work is posted to the main looper, where the platform requires
     * SpeechRecognizer to be created and driven. If no handler can be made, the start is silently
     * dropped.
     */
    private static void startHeadlessRecognizer(final InputMethodService service, final String selectedMode, final String primaryBcp47) {
        Handler h = getMainHandler();
        if (h == null) return;
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any earlier recognizer is cancelled and destroyed first, so only one
                    // instance is ever attached to a listener.
                    destroyRecognizerLocked();
                    usingOnDevice = false;
                    // The standard recognizer is preferred. The on-device one is created only when
                    // the standard one is missing and the API level is 31 or higher.
                    if (SpeechRecognizer.isRecognitionAvailable(service)) {
                        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(service);
                    } else if (Build.VERSION.SDK_INT >= 31 && SpeechRecognizer.isOnDeviceRecognitionAvailable(service)) {
                        speechRecognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(service);
                        usingOnDevice = true;
                    }

                    if (speechRecognizer == null) {
                        notifyError("Layanan suara sistem tidak ditemukan. Aktifkan Whisper API di menu Pengaturan Voice (ikon gir).", true);
                        return;
                    }

                    // The listener keeps selectedMode, so results, partial language and fallbacks
                    // all follow the mode this start was made with.
                    speechRecognizer.setRecognitionListener(new InAppRecListener(service, selectedMode));
                    
                    Intent rec = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    // The calling package is passed under its raw string key alongside the
                    // standard extras.
                    rec.putExtra("calling_package", service.getPackageName());
                    rec.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    // Partial results feed onPartialResults, which keeps activePartialText ready
                    // for the no-match fallback. Up to 5 hypotheses are requested, but only the
                    // first is used.
                    rec.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                    rec.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                    
                    // Set primary language
                    rec.putExtra(RecognizerIntent.EXTRA_LANGUAGE, primaryBcp47);
                    // Sets the same tag as both language and language preference, so a fixed
                    // selection is sent as it is stored.
                    rec.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, primaryBcp47);
                    
                    // The detection extras are sent only in auto mode and only under raw string
                    // keys. A fixed selection, or the en-US retry, sends the single language
                    // alone.
                    if ("auto".equalsIgnoreCase(selectedMode)) {
                        // Enable dynamic detection of spoken language
                        rec.putExtra("android.speech.extra.ENABLE_LANGUAGE_DETECTION", true);
                        rec.putExtra("android.speech.extra.LANGUAGE_DETECTION_ALLOWED_LANGUAGES", 
                                new ArrayList<String>(Arrays.asList(
                                    "id-ID", "en-US", "ms-MY", "jv-ID", "su-ID", "ar-SA", "ja-JP", "ko-KR", "zh-CN", "es-ES", "fr-FR", "de-DE", "hi-IN", "ru-RU"
                                )));
                        rec.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", 
                                new String[] {"id-ID", "en-US", "ms-MY", "jv-ID", "ar-SA", "ja-JP", "ko-KR", "zh-CN"});
                    }
                    
                    // The flags are set before startListening, so a toggle during startup takes
                    // the stop branch instead of starting twice.
                    isListening = true;
                    isProcessing = false;
                    activePartialText = "";
                    speechRecognizer.startListening(rec);
                    notifyState(true, false, "auto".equalsIgnoreCase(selectedMode) ? "Mendengarkan (Auto 🌍)..." : "Mendengarkan (" + findLanguage(primaryBcp47).name + ")...");
                } catch (Throwable th) {
                    // If creating or starting the recognizer throws, the code moves to in-app
                    // recording when a key exists; otherwise the user sees the exception's class
                    // name.
                    isListening = false;
                    isProcessing = false;
                    final String key = getWhisperKey(service);
                    if (!key.isEmpty()) {
                        startPcmWhisperCapture(service, selectedMode);
                    } else {
                        notifyError("Gagal memulai pengenalan suara (" + th.getClass().getSimpleName() + "). Coba ketuk ikon gir untuk mode Whisper.", true);
                    }
                }
            }
        });
    }

    // Record raw audio in-app, then upload it to Whisper
    private static void startPcmWhisperCapture(final InputMethodService service, final String selectedMode) {
        // Incrementing the session id first makes any earlier worker exit and drop its audio. The
        // new worker then records the new id in its constructor.
        stopPcmRecorderOnly();
        pcmRecordingActive = true;
        isListening = true;
        isProcessing = false;
        // The buffer must be replaced before the worker is built, because the worker captures
        // pcmBuffer in its constructor.
        pcmBuffer = new ByteArrayOutputStream();
        notifyState(true, false, "Merekam Audio In-App (Whisper Auto)...");
        
        // Capture, and the upload after it, run on this plain thread and not on the main looper.
        Thread captureThread = new Thread(new PcmCaptureWorker(service, selectedMode, true));
        captureThread.start();
    }

    /**
     * Runs the microphone for level display only. The worker is built with uploadWhisper false, so
     * it stops after 5 seconds and throws its audio away.
     */
    private static void startPcmMonitorWithSetupNotice(final InputMethodService service) {
        stopPcmRecorderOnly();
        pcmRecordingActive = true;
        isListening = true;
        isProcessing = false;
        pcmBuffer = new ByteArrayOutputStream();
        notifyState(true, false, "Mikrofon In-App Aktif • Butuh Whisper Key / Engine Sistem");
        notifyError("Layanan Pengenal Suara sistem tidak tersedia di ROM ini. Isi API Key Whisper (gratis dari Groq) di ikon ⚙ agar pengenalan semua bahasa berjalan 100% langsung di ZBoard!", true);
        
        Thread captureThread = new Thread(new PcmCaptureWorker(service, getSelectedLang(service), false));
        captureThread.start();
    }

    /**
     * The recording loop for one session. It reads 16-bit mono PCM into its buffer, posts level
     * updates, ends on silence, timeout, stop or replacement, and then uploads or just reports
     * that it finished.
     */
    private static final class PcmCaptureWorker implements Runnable {
        private final InputMethodService service;
        private final String selectedMode;
        private final boolean uploadWhisper;
        private final int sessionId;
        private final ByteArrayOutputStream buf;

        PcmCaptureWorker(InputMethodService service, String selectedMode, boolean uploadWhisper) {
            this.service = service;
            this.selectedMode = selectedMode;
            this.uploadWhisper = uploadWhisper;
            // The session id and buffer are read when the worker is built on the starting thread,
            // not when it runs, so a restart in between still marks this worker as outdated.
            this.sessionId = pcmSessionId;
            this.buf = pcmBuffer;
        }

        @Override
        public void run() {
            int sampleRate = 16000;
            int channel = AudioFormat.CHANNEL_IN_MONO;
            int encoding = AudioFormat.ENCODING_PCM_16BIT;
            // The buffer is at least 4096 bytes, and twice the platform minimum when that is
            // larger. A negative error code from getMinBufferSize therefore leaves 4096.
            int bufferSize = Math.max(4096, AudioRecord.getMinBufferSize(sampleRate, channel, encoding) * 2);
            
            AudioRecord record = null;
            try {
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel, encoding, bufferSize);
                // Published so that stopPcmRecorderOnly on another thread can stop and release it
                // to end a blocked read.
                audioRecorder = record;
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    postError(service, "Gagal membuka perangkat keras mikrofon.", false);
                    return;
                }
                
                record.startRecording();
                // Each read takes up to 2048 bytes, which is 1024 samples or 64 ms at 16 kHz, so
                // level updates and the silence check run about 15 times a second.
                byte[] buffer = new byte[2048];
                long startTime = System.currentTimeMillis();
                long lastVoiceTime = startTime;
                boolean hasHeardSpeech = false;
                
                // The loop also ends when the session id changes, not only when the flag clears. A
                // replaced worker therefore stops even if a newer session has set the flag to true
                // again.
                while (pcmRecordingActive && sessionId == pcmSessionId) {
                    int read = record.read(buffer, 0, buffer.length);
                    // Reads that return zero or an error code skip the buffer and the timers, so
                    // elapsed time is checked only after real audio arrives.
                    if (read > 0) {
                        // Keep the raw audio
                        if (buf != null) {
                            buf.write(buffer, 0, read);
                        }
                        
                        // Compute RMS audio level
                        long sum = 0;
                        // The loop steps two bytes per sample and stops before a trailing odd
                        // byte, so a partial sample is never read past the read count.
                        for (int i = 0; i < read - 1; i += 2) {
                            // The samples are little-endian. The low byte is masked to unsigned
                            // and the high byte keeps its sign through the shift and the short
                            // cast, so bytes 0x00 and 0x80 give -32768.
                            int sample = (short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8));
                            sum += (long) sample * sample;
                        }
                        // The divisor is the sample count. For 1024 samples all at amplitude 3500,
                        // the RMS is 3500.
                        double rms = Math.sqrt(sum / Math.max(1.0, read / 2.0));
                        // The level is scaled so that an RMS of 7000 reaches full scale. An RMS of
                        // 3500 gives 0.5 and an RMS of 100 gives about 0.014, which the clamp
                        // raises to the 0.05 floor.
                        float levelNorm = (float) (rms / 7000.0);
                        postLevel(Math.max(0.05f, Math.min(1.0f, levelNorm)));
                        
                        long now = System.currentTimeMillis();
                        // Only chunks with an RMS above 650 count as speech and reset the silence
                        // timer.
                        if (rms > 650) {
                            hasHeardSpeech = true;
                            lastVoiceTime = now;
                        }
                        
                        // Automated silence end condition (for Whisper Auto mode)
                        if (uploadWhisper) {
                            // The silence stop is armed only after speech has been heard, so a
                            // quiet start waits until the 25-second cap instead of ending at once.
                            boolean trailingSilence = hasHeardSpeech && (now - lastVoiceTime > 1700);
                            // This caps the recording at 25 seconds, about 800000 bytes of PCM, so
                            // the upload stays bounded even with constant noise.
                            boolean maxTimeExceeded = (now - startTime > 25000);
                            if (trailingSilence || maxTimeExceeded) {
                                pcmRecordingActive = false;
                                break;
                            }
                        } else {
                            // Without Whisper, only monitor the mic for a few seconds
                            if (now - startTime > 5000) {
                                // In monitor mode the 5-second limit ends capture whether or not
                                // anything was said.
                                pcmRecordingActive = false;
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable th) {
                // The error is posted, which also clears both flags. Execution still falls through
                // to the code below, which reports a finished state if this session is still
                // current.
                postError(service, "Error AudioRecord: " + th.getMessage(), false);
            } finally {
                // The flag is cleared only if this worker is still the current session, so an
                // outdated worker cannot stop a newer one.
                if (sessionId == pcmSessionId) pcmRecordingActive = false;
                if (record != null) {
                    try {
                        record.stop();
                        record.release();
                    } catch (Throwable t) {}
                }
                // The shared reference is cleared only if it still points to this recorder,
                // leaving a newer session's recorder alone.
                if (audioRecorder == record) audioRecorder = null;
                // Posting level 0 resets the meter even when the loop ended by error or
                // replacement.
                postLevel(0.0f);
            }
            
            // An outdated worker returns without changing state or uploading, because cancel or a
            // new start already took over the flags.
            if (sessionId != pcmSessionId) return;
            // 3200 bytes is 1600 samples, or 0.1 s at 16 kHz. Shorter clips, and every
            // monitor-mode clip, are not uploaded.
            if (uploadWhisper && buf != null && buf.size() > 3200) {
                // Stop listening state, switch to processing upload
                isListening = false;
                isProcessing = true;
                postState(false, true, "Memproses ucapan multi-bahasa...");
                byte[] wav = wrapPcmAsWav(buf.toByteArray(), 16000, 1, 16);
                // The upload blocks this capture thread, which keeps network I/O off the main
                // looper.
                transcribeViaWhisper(service, wav, selectedMode);
            } else {
                // Both flags are cleared here, because the upload path is the only other place
                // that moves out of listening.
                isListening = false;
                isProcessing = false;
                postState(false, false, "Rekaman selesai.");
            }
        }
    }

    /**
     * Builds the standard 44-byte RIFF/WAVE header for uncompressed PCM and appends the samples. A
     * null or empty pcm gives a header alone with zero data length.
     */
    public static byte[] wrapPcmAsWav(byte[] pcm, int sr, int ch, int bits) {
        // For 16000 Hz, 1 channel and 16 bits, the byte rate is 16000 × 1 × 16 / 8 = 32000.
        int byteRate = sr * ch * bits / 8;
        int totalAudioLen = pcm != null ? pcm.length : 0;
        // The RIFF size covers everything after its own 8 bytes: 36 header bytes plus the data.
        // One second of audio, 32000 bytes, gives 32036, in a file of 32044 bytes.
        int totalDataLen = totalAudioLen + 36;
        // Every multi-byte field is written least significant byte first. The fmt chunk has size
        // 16 and format 1 for linear PCM, and the block align is ch × bits / 8, which is 2 for
        // 16-bit mono.
        byte[] header = new byte[] {
            'R', 'I', 'F', 'F', 
            (byte) (totalDataLen & 0xff), (byte) ((totalDataLen >> 8) & 0xff), (byte) ((totalDataLen >> 16) & 0xff), (byte) ((totalDataLen >> 24) & 0xff), 
            'W', 'A', 'V', 'E', 
            'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, (byte) ch, 0, 
            (byte) (sr & 0xff), (byte) ((sr >> 8) & 0xff), (byte) ((sr >> 16) & 0xff), (byte) ((sr >> 24) & 0xff), 
            (byte) (byteRate & 0xff), (byte) ((byteRate >> 8) & 0xff), (byte) ((byteRate >> 16) & 0xff), (byte) ((byteRate >> 24) & 0xff), 
            (byte) (ch * bits / 8), 0, (byte) bits, 0, 'd', 'a', 't', 'a', 
            (byte) (totalAudioLen & 0xff), (byte) ((totalAudioLen >> 8) & 0xff), (byte) ((totalAudioLen >> 16) & 0xff), (byte) ((totalAudioLen >> 24) & 0xff)
        };
        // The output is exactly 44 header bytes followed by the PCM copied unchanged.
        byte[] wav = new byte[totalAudioLen + 44];
        System.arraycopy(header, 0, wav, 0, 44);
        if (totalAudioLen > 0) {
            System.arraycopy(pcm, 0, wav, 44, totalAudioLen);
        }
        return wav;
    }

    /**
     * Called on the capture worker thread. It sends a multipart form with model, response format,
     * an optional language and the WAV file, then parses the JSON reply and posts either a commit
     * or an error to the main looper.
     */
    private static void transcribeViaWhisper(final InputMethodService service, final byte[] wavData, final String selectedMode) {
        HttpURLConnection conn = null;
        try {
            String urlStr = getWhisperUrl(service);
            String apiKey = getWhisperKey(service);
            String model = getWhisperModel(service);
            
            // The boundary includes the current time, making it unlikely to occur inside the WAV
            // bytes it separates.
            String boundary = "----ZBoardVoice" + System.currentTimeMillis();
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Connecting may take up to 12 s and each read up to 20 s, so a stalled server holds
            // the worker thread for a bounded time.
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            // The stored key is sent as a bearer token. It is not checked here, because
            // startListening and the fallbacks only start uploads when it is non-empty.
            conn.setRequestProperty("Authorization", "Bearer " + apiKey);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            
            // Each part below is a boundary line, headers, a blank line and the value, followed by
            // CRLF.
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            
            // field: model
            dos.writeBytes("--" + boundary + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"model\"\r\n\r\n");
            dos.writeBytes(model + "\r\n");
            
            // field: response_format
            dos.writeBytes("--" + boundary + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"response_format\"\r\n\r\n");
            dos.writeBytes("verbose_json\r\n"); // json contains 'language'
            
            // field: language (omitted in auto mode so the server detects it)
            if (!"auto".equalsIgnoreCase(selectedMode)) {
                // Only the part before the first dash is sent, lowercased: "pt-BR" becomes "pt",
                // "yue-Hant-HK" becomes "yue" and "fil-PH" becomes "fil".
                String langIso = selectedMode.contains("-") ? selectedMode.split("-")[0] : selectedMode;
                dos.writeBytes("--" + boundary + "\r\n");
                dos.writeBytes("Content-Disposition: form-data; name=\"language\"\r\n\r\n");
                dos.writeBytes(langIso.toLowerCase(Locale.US) + "\r\n");
            }
            
            // field: file
            dos.writeBytes("--" + boundary + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"speech.wav\"\r\n");
            dos.writeBytes("Content-Type: audio/wav\r\n\r\n");
            // The WAV bytes are written raw, with no encoding, directly after the part headers.
            dos.write(wavData);
            // The closing boundary has a trailing "--", which ends the multipart body.
            dos.writeBytes("\r\n--" + boundary + "--\r\n");
            dos.flush();
            dos.close();
            
            // getResponseCode sends the request and waits for the status.
            int code = conn.getResponseCode();
            // Non-2xx replies are read from the error stream. The body is drained, but only the
            // status code reaches the user.
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream respBuff = new ByteArrayOutputStream();
            if (is != null) {
                byte[] b = new byte[2048];
                int n;
                while ((n = is.read(b)) != -1) respBuff.write(b, 0, n);
                is.close();
            }
            // The reply is decoded as UTF-8 before it is parsed as JSON.
            String respStr = new String(respBuff.toByteArray(), "UTF-8");
            
            if (code >= 200 && code < 300) {
                JSONObject jo = new JSONObject(respStr);
                // A missing "text" field becomes an empty string and is reported as no speech, not
                // as a parse failure.
                String text = jo.optString("text", "").trim();
                String detectedLang = jo.optString("language", "");
                
                if (text.isEmpty()) {
                    postError(service, "Tidak ada ucapan terdeteksi di audio.", false);
                    return;
                }
                
                // A server language is mapped through findLanguage, so "id" becomes id-ID. A value
                // that matches nothing maps to auto and is replaced by a guess from the
                // transcript.
                String finalLang;
                if (!detectedLang.isEmpty()) {
                    VoiceLang vl = findLanguage(detectedLang);
                    finalLang = vl.code;
                } else {
                    finalLang = detectLanguageFromText(text);
                }
                
                if ("auto".equals(finalLang)) finalLang = detectLanguageFromText(text);
                
                // Commit text
                postCommitRecognized(service, text, finalLang);
            } else {
                // Marked as a configuration error, since a non-2xx reply is reported to the user
                // as needing the key checked.
                postError(service, "Server Whisper error HTTP " + code + ": periksa API key di ⚙.", true);
            }
        } catch (Throwable th) {
            postError(service, "Gagal menghubungi server Whisper: " + th.getMessage(), true);
        } finally {
            // isProcessing is cleared here on every outcome, even before the posted commit runs on
            // the main looper.
            isProcessing = false;
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Moves the commit onto the main looper, where the input connection and the listener are used.
     */
    private static void postCommitRecognized(final InputMethodService service, final String text, final String resolvedLang) {
        final Handler h = getMainHandler();
        if (h == null) return;
        h.post(new Runnable() {
            @Override
            public void run() {
                activeResolvedLang = resolvedLang;
                // Passes the currently stored selection rather than the mode the capture started
                // with. In auto mode resolvedLang is passed instead, so it is kept.
                final String mode = getSelectedLang(service);
                commitFinalRecognized(service, text, "auto".equalsIgnoreCase(mode) ? resolvedLang : mode);
            }
        });
    }

    /**
     * Trims the text, resolves and stores its language, inserts it with smart spacing and
     * capitalization, teaches its words to the user dictionary, then resets the flags and reports
     * the final transcript. Empty text returns before any state changes.
     */
    private static void commitFinalRecognized(InputMethodService service, String text, String selectedMode) {
        if (service == null || text == null) return;
        text = text.trim();
        if (text.isEmpty()) return;
        
        String resolvedLang;
        // In auto mode the language comes from the text itself. Otherwise the selection is
        // normalised through findLanguage.
        if ("auto".equalsIgnoreCase(selectedMode)) {
            resolvedLang = detectLanguageFromText(text);
        } else {
            resolvedLang = findLanguage(selectedMode).code;
        }
        // If the lookup returns auto, the session's guess is used instead, so setLastDetectedLang
        // never receives "auto".
        if ("auto".equals(resolvedLang)) resolvedLang = activeResolvedLang;
        
        // Remember the language for the next auto start
        setLastDetectedLang(service, resolvedLang);
        
        // Without an input connection nothing is inserted, but the flags, the status and
        // onFinalTranscript are still updated below.
        InputConnection ic = service.getCurrentInputConnection();
        if (ic != null) {
            try {
                // This is called on both sides of the commit, so the text before and after the
                // insertion are both passed to TextHistoryManager.
                TextHistoryManager.recordImmediate(ic);
                // Smart spacing check
                CharSequence before = ic.getTextBeforeCursor(2, 0);
                // Only the last of the two characters read before the cursor is inspected. After
                // "hi" the insert is " text ", and after "hi " no leading space is added.
                String prefix = "";
                if (before != null && before.length() > 0) {
                    char prevChar = before.charAt(before.length() - 1);
                    if (!Character.isWhitespace(prevChar)) {
                        prefix = " ";
                    }
                    // Also if prev char is '.', '!', '?', capitalize first char
                    if (prevChar == '.' || prevChar == '!' || prevChar == '?') {
                        // Capitalization applies only when the terminator sits right before the
                        // cursor. After "end." the first letter is raised, but after "end. " it is
                        // not, because the last character is then a space.
                        text = Character.toUpperCase(text.charAt(0)) + (text.length() > 1 ? text.substring(1) : "");
                    }
                } else {
                    // Nothing before the cursor, capitalize first char
                    text = Character.toUpperCase(text.charAt(0)) + (text.length() > 1 ? text.substring(1) : "");
                }
                
                // A trailing space is always appended. A cursor position of 1 leaves the cursor
                // after the inserted text, ready for the next dictation.
                ic.commitText(prefix + text + " ", 1);
                TextHistoryManager.recordImmediate(ic);
                
                // Learn the dictated words
                String[] words = text.split("\\s+");
                for (String w : words) {
                    // Words are split on whitespace and keep any punctuation. Words of one
                    // character are skipped.
                    if (w.length() >= 2) {
                        UserDictionaryHelper.learnWord(service, w);
                    }
                }
                DynamicBarHelper.updateCursorChips(service, ic);
            } catch (Throwable th) {}
        }
        
        // The flags are cleared after the insert, and the status names the resolved language.
        isListening = false;
        isProcessing = false;
        notifyState(false, false, "Selesai (" + findLanguage(resolvedLang).name + ")");
        if (uiListener != null) {
            uiListener.onFinalTranscript(text, resolvedLang);
        }
    }

    /**
     * Ends the session gracefully. The system recognizer is told to stop and still delivers its
     * results. The capture worker leaves its loop with the same session id, so it still uploads if
     * it recorded enough audio.
     */
    public static void stopAndFinishListening(InputMethodService service) {
        isListening = false;
        // The session id is not incremented here, which is what separates this stop from
        // cancelAll.
        if (pcmRecordingActive) {
            pcmRecordingActive = false; // stopping worker thread
        }
        Handler h = getMainHandler();
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // stopListening, unlike cancel, lets the recognizer finish and call
                        // onResults or onError.
                        if (speechRecognizer != null) {
                            speechRecognizer.stopListening();
                        }
                    } catch (Throwable th) {}
                    notifyState(false, false, "Siap mendengarkan");
                }
            });
        }
    }

    /**
     * Discards everything. Incrementing the session id makes the capture worker drop its audio,
     * and the recognizer is destroyed on the main looper without delivering results.
     */
    public static void cancelAll() {
        isListening = false;
        isProcessing = false;
        stopPcmRecorderOnly();
        Handler h = getMainHandler();
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    destroyRecognizerLocked();
                }
            });
        }
    }

    /**
     * Cancels and then destroys the recognizer, and nulls the field so that later stop calls find
     * no recognizer. Any exception is swallowed.
     */
    private static void destroyRecognizerLocked() {
        try {
            if (speechRecognizer != null) {
                speechRecognizer.cancel();
                speechRecognizer.destroy();
                speechRecognizer = null;
            }
        } catch (Throwable th) {}
    }

    /**
     * Clears the flag and increments the session id before touching the recorder, so a worker
     * woken by the stop already sees that it was replaced.
     */
    private static void stopPcmRecorderOnly() {
        pcmRecordingActive = false;
        pcmSessionId++;
        try {
            if (audioRecorder != null) {
                audioRecorder.stop();
                audioRecorder.release();
                audioRecorder = null;
            }
        } catch (Throwable th) {}
    }

    // Speaks text in the selected language, or the one detected from the text
    public static void speakText(final Context context, final String text, String selectedMode) {
        // Null or blank text, or a null context, is ignored. The language is detected from the
        // text unless a concrete selection is given.
        if (context == null || text == null || text.trim().isEmpty()) return;
        final String textClean = text.trim();
        
        // Match language automatically based on text if selected mode is "auto"
        String resolvedLangCode;
        // A null or empty mode is treated like auto.
        if ("auto".equalsIgnoreCase(selectedMode) || selectedMode == null || selectedMode.isEmpty()) {
            resolvedLangCode = detectLanguageFromText(textClean);
        } else {
            resolvedLangCode = findLanguage(selectedMode).code;
        }
        final String finalLang = resolvedLangCode;
        
        // Create the TextToSpeech engine on first use
        if (ttsEngine != null && ttsReady) {
            // The engine is reused only after a successful onInit. Every other case builds a new
            // engine.
            performTtsSpeak(context, textClean, finalLang);
        } else {
            // An engine that exists but is not ready, for example one still initializing from an
            // earlier call, is shut down and replaced. The earlier text is not spoken by it.
            if (ttsEngine != null) {
                try {
                    ttsEngine.shutdown();
                } catch (Throwable th) {}
            }
            // The application context is used so the engine is not tied to the caller's lifetime.
            // The speech starts from onInit once the engine reports SUCCESS.
            ttsEngine = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // The null check covers an engine that was replaced in the meantime, since
                    // ttsEngine is a shared static field.
                    if (status == TextToSpeech.SUCCESS && ttsEngine != null) {
                        ttsReady = true;
                        performTtsSpeak(context, textClean, finalLang);
                    } else {
                        ttsReady = false;
                        notifyError("Mesin Text-to-Speech (TTS) perangkat tidak merespons.", false);
                    }
                }
            });
        }
    }

    /**
     * Sets the locale, rate and pitch, speaks with QUEUE_FLUSH, and reports speaking true at once
     * and false after an estimated duration.
     */
    private static void performTtsSpeak(Context context, String text, String langCode) {
        if (ttsEngine == null) return;
        try {
            Locale loc = Locale.forLanguageTag(langCode);
            int result = ttsEngine.setLanguage(loc);
            // If the requested locale lacks data or is unsupported, Indonesian is tried. Its own
            // result is not checked.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                // Fall back to Indonesian
                ttsEngine.setLanguage(new Locale("id", "ID"));
            }
            
            // Apply speed and pitch
            float speed = getTtsSpeed(context);
            float pitch = getTtsPitch(context);
            // The rate and pitch are applied on every call, so changes to the preferences take
            // effect immediately.
            ttsEngine.setSpeechRate(speed);
            ttsEngine.setPitch(pitch);
            
            // QUEUE_FLUSH cuts off anything still being spoken. The utterance id uses the current
            // time, so each call gets its own id.
            ttsEngine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "zboard_tts_" + System.currentTimeMillis());
            
            if (uiListener != null) uiListener.onTtsStateChanged(true);
            
            // Estimate TTS done time
            Handler h = getMainHandler();
            if (h != null) {
                // The estimate is 65 ms per character, clamped to between 1.2 and 8 seconds. 10
                // characters give 1200 ms, 50 give 3250 ms and 200 are capped at 8000 ms.
                long duration = Math.max(1200, Math.min(8000, text.length() * 65L));
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (uiListener != null) uiListener.onTtsStateChanged(false);
                    }
                }, duration);
            }
        } catch (Throwable th) {}
    }

    /**
     * The listener is told speaking is false even when no engine exists. An estimate timer that is
     * still pending can send a second false later.
     */
    public static void stopTts() {
        try {
            if (ttsEngine != null) {
                ttsEngine.stop();
            }
        } catch (Throwable th) {}
        if (uiListener != null) uiListener.onTtsStateChanged(false);
    }

    // SpeechRecognizer listener shim.
    private static final class InAppRecListener implements RecognitionListener {
        private final InputMethodService service;
        private final String selectedMode;

        /**
         * Keeps the mode this start was made with, so every callback of one session resolves
         * language the same way.
         */
        InAppRecListener(InputMethodService service, String selectedMode) {
            this.service = service;
            this.selectedMode = selectedMode;
        }

        /**
         * Status updates follow the recognizer's phases: ready, speech begun, end of speech.
         */
        @Override public void onReadyForSpeech(Bundle bundle) {
            isListening = true;
            isProcessing = false;
            notifyState(true, false, "Silakan bicara sekarang...");
        }
        @Override public void onBeginningOfSpeech() {
            notifyState(true, false, "Menangkap suara...");
        }
        
        @Override public void onRmsChanged(float rmsdB) {
            // Maps roughly -2 to 10 dB onto the meter. 4 dB gives 0.5, and values below -1.4 dB
            // are held at the 0.05 floor.
            float lvl = Math.max(0.05f, Math.min(1.0f, (rmsdB + 2.f) / 12.f));
            if (uiListener != null) uiListener.onAudioLevel(lvl);
        }
        
        /**
         * Raw audio from the recognizer is not used.
         */
        @Override public void onBufferReceived(byte[] buffer) {}
        /**
         * From here until onResults or onError the session counts as processing, not listening.
         */
        @Override public void onEndOfSpeech() {
            isListening = false;
            isProcessing = true;
            notifyState(false, true, "Mengenali ucapan...");
        }
        
        /**
         * Recovery is tried in order. First a single en-US retry for language errors. Then in-app
         * recording with upload for network, server, audio or rate-limit errors when a key exists.
         * Then committing the last partial text on no match. Only after that is the error shown.
         */
        @Override public void onError(int error) {
            isListening = false;
            isProcessing = false;
            
            // Auto locale recovery: retry once in en-US
            if ((error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) 
                    && autoLocaleRetryCount == 0 && !"en-US".equals(activeResolvedLang)) {
                // The retry passes "en-US" as the mode too, so the new session sends no
                // auto-detection extras and commits text as en-US.
                autoLocaleRetryCount++;
                activeResolvedLang = "en-US";
                startHeadlessRecognizer(service, "en-US", "en-US");
                return;
            }
            
            // Check if we can fallback to Whisper Cloud Key
            String key = getWhisperKey(service);
            // The upload fallback starts a new recording, so the user has to speak again. The
            // audio the recognizer heard is not reused.
            if (!key.isEmpty() && (error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_SERVER || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT || error == SpeechRecognizer.ERROR_AUDIO || error == SpeechRecognizer.ERROR_TOO_MANY_REQUESTS)) {
                startPcmWhisperCapture(service, selectedMode);
                return;
            }
            
            // No match, but a partial result exists: commit it
            if (error == SpeechRecognizer.ERROR_NO_MATCH && !activePartialText.trim().isEmpty()) {
                // A no-match result that had partial text is committed as the final text instead
                // of being reported as a failure.
                commitFinalRecognized(service, activePartialText.trim(), selectedMode);
                activePartialText = "";
                return;
            }
            
            // Codes with no mapped message keep this generic text with the numeric code.
            String msg = "Gagal mengenali suara (kode " + error + ").";
            switch (error) {
                case SpeechRecognizer.ERROR_NETWORK:
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    msg = "Koneksi terputus atau layanan sibuk.";
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                    msg = "Suara tidak terdengar jelas, coba lagi.";
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    msg = "Tidak ada suara terdeteksi.";
                    break;
                case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                    msg = "Paket suara untuk bahasa ini belum terpasang di HP.";
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    msg = "Engine suara sedang sibuk, coba ulang.";
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    msg = "Izin mikrofon ditolak.";
                    break;
            }
            
            // The meter is reset here because no later callback will lower it.
            if (uiListener != null) uiListener.onAudioLevel(0.0f);
            notifyState(false, false, msg);
            // Language and network failures are marked as configuration errors. All other codes
            // are not.
            notifyError(msg, (error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE || error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT));
        }
        
        /**
         * Uses the first hypothesis. If the bundle has none, the last partial text is used, so
         * speech seen only in partials is still committed.
         */
        @Override public void onResults(Bundle results) {
            isListening = false;
            isProcessing = false;
            if (uiListener != null) uiListener.onAudioLevel(0.0f);
            ArrayList<String> matches = results != null ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
            // activePartialText is cleared right after it is read, so the next session does not
            // inherit it.
            String finalLine = (matches != null && !matches.isEmpty()) ? matches.get(0) : activePartialText;
            activePartialText = "";
            if (finalLine != null && !finalLine.trim().isEmpty()) {
                commitFinalRecognized(service, finalLine.trim(), selectedMode);
            } else {
                notifyState(false, false, "Tidak ada kata terdeteksi.");
            }
        }
        
        /**
         * Only non-blank hypotheses replace the stored partial, so an empty update does not erase
         * earlier text.
         */
        @Override public void onPartialResults(Bundle partial) {
            ArrayList<String> matches = partial != null ? partial.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
            if (matches != null && !matches.isEmpty()) {
                String t = matches.get(0);
                if (t != null && !t.trim().isEmpty()) {
                    activePartialText = t.trim();
                    // Detect language of the partial hypothesis if auto
                    String dLang = "auto".equalsIgnoreCase(selectedMode) ? detectLanguageFromText(activePartialText) : activeResolvedLang;
                    // In auto mode every partial is scored again with detectLanguageFromText. With
                    // a fixed selection, the session's guess is reported instead.
                    if (uiListener != null) uiListener.onPartialTranscript(activePartialText, dLang);
                }
            }
        }
        /**
         * Recognizer events are ignored.
         */
        @Override public void onEvent(int eventType, Bundle params) {}
    }

    // Background notifiers
    private static void notifyState(boolean listening, boolean processing, String msg) {
        // Calls the listener directly on the current thread, so it is used from code that already
        // runs on the main looper or from the starting thread.
        if (uiListener != null) uiListener.onStateChanged(listening, processing, msg);
    }
    private static void notifyError(String msg, boolean isConfig) {
        if (uiListener != null) uiListener.onError(msg, isConfig);
    }
    /**
     * The post variants hop to the main looper so that the capture and upload thread never calls
     * the listener directly.
     */
    private static void postState(final boolean listening, final boolean processing, final String msg) {
        Handler h = getMainHandler();
        if (h != null) h.post(new Runnable() { @Override public void run() { notifyState(listening, processing, msg); } });
    }
    /**
     * Posted from the capture thread on every chunk, about 15 times a second while recording.
     */
    private static void postLevel(final float lvl) {
        Handler h = getMainHandler();
        if (h != null) h.post(new Runnable() { @Override public void run() { if (uiListener != null) uiListener.onAudioLevel(lvl); } });
    }
    /**
     * The flags are cleared at once on the calling thread. The listener hears about the failure
     * later on the main looper, first as a state change and then as an error.
     */
    private static void postError(final InputMethodService service, final String msg, final boolean isConfig) {
        isListening = false;
        isProcessing = false;
        Handler h = getMainHandler();
        if (h != null) h.post(new Runnable() { @Override public void run() { notifyState(false, false, msg); notifyError(msg, isConfig); } });
    }
}
