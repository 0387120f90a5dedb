/*
 * Routes voice typing between an input method service and the voice UI. startVoiceTyping opens the
 * in-keyboard panel and startLegacyVoiceActivity starts a separate activity; commitVoiceText later
 * sends the recognized text to the active field. All three use one static service reference, which
 * the start methods store and getService otherwise looks up by reflection. getLanguageCode and
 * configureIntent prepare the language tag and recognizer extras for a speech request.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * VoiceRecognitionHelper
 * ======================
 *
 * Bridge antara KeyboardService <-> VoiceOverlayPanel.
 *
 * Memanggil {@link #startVoiceTyping(InputMethodService)} akan membuka panel
 * pengenalan suara VoiceOverlayPanel di dalam keyboard.
 */
public class VoiceRecognitionHelper {

    /**
     * Shared by every static method. Once set, it can only be replaced by another non-null service
     * and is never cleared.
     */
    private static InputMethodService currentService = null;

    /** Menyimpan service aktif; null diabaikan. */
    public static void setService(InputMethodService service) {
        if (service != null) currentService = service;
    }

    public static InputMethodService getService() {
        // Filled lazily by invoking a static getInstance on KeyboardService through reflection.
        // Any failure or a null result leaves the field null, so the lookup runs again on the next
        // call.
        if (currentService == null) {
            try {
                Class<?> svcCls = Class.forName("com.example.materialkeyboard.KeyboardService");
                Method m = svcCls.getMethod("getInstance");
                currentService = (InputMethodService) m.invoke(null);
            } catch (Throwable ignored) {}
        }
        return currentService;
    }

    /**
     * Membuka panel voice di dalam keyboard.
     */
    public static void startVoiceTyping(InputMethodService service) {
        if (service == null) return;
        // Stored before the panel opens so that commitVoiceText, which takes no service argument,
        // can reach this service later.
        setService(service);
        VoiceOverlayPanel.openInKeyboard(service);
    }

    /** Membuka VoiceInputActivity lama. */
    public static void startLegacyVoiceActivity(InputMethodService service) {
        if (service == null) return;
        setService(service);
        try {
            Intent intent = new Intent(service, VoiceInputActivity.class);
            // NEW_TASK is needed because the activity is started from a service context rather
            // than an activity. If starting fails, a short toast reports it, and a failing toast
            // is ignored as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            service.startActivity(intent);
        } catch (Throwable t) {
            try { Toast.makeText(service, "Gagal membuka pengenalan suara", Toast.LENGTH_SHORT).show(); }
            catch (Throwable ignored) {}
        }
    }

    /** Commit transcribed text ke field aktif. */
    public static void commitVoiceText(String text) {
        // Null or blank input commits nothing. Otherwise the text is trimmed and one space is
        // appended, so " halo " is committed as "halo ".
        if (text == null || text.trim().isEmpty()) return;
        InputMethodService svc = getService();
        if (svc != null) CommitDispatcher.dispatchCommit(svc, text.trim() + " ");
    }

    /** Map kode bahasa ke BCP-47 untuk SpeechRecognizer. */
    public static String getLanguageCode(Context context, String languageName) {
        // Matching ignores case: "EN" becomes "en" and returns "en-US". Both "id" and the legacy
        // Java code "in" give "id-ID".
        if (languageName != null && !languageName.isEmpty()) {
            String lang = languageName.toLowerCase(Locale.ROOT);
            if ("id".equals(lang) || "in".equals(lang)) return "id-ID";
            if ("en".equals(lang)) return "en-US";
            if ("es".equals(lang)) return "es-ES";
            if ("fr".equals(lang)) return "fr-FR";
            if ("ru".equals(lang)) return "ru-RU";
            if ("ar".equals(lang)) return "ar-SA";
            if ("vi".equals(lang)) return "vi-VN";
            if ("tr".equals(lang)) return "tr-TR";
            if ("pt".equals(lang)) return "pt-BR";
            if ("ja".equals(lang)) return "ja-JP";
            if ("ko".equals(lang)) return "ko-KR";
            if ("zh".equals(lang)) return "zh-CN";
            if ("de".equals(lang)) return "de-DE";
            if ("hi".equals(lang)) return "hi-IN";
            if ("it".equals(lang)) return "it-IT";
            if ("nl".equals(lang)) return "nl-NL";
            if ("pl".equals(lang)) return "pl-PL";
            if ("th".equals(lang)) return "th-TH";
            if ("ms".equals(lang)) return "ms-MY";
        }
        // An unknown or empty name falls back to the device default locale's tag, for example
        // "en-GB". The result is "id-ID" only if that tag is empty or reading it throws.
        try {
            Locale def = Locale.getDefault();
            if (def != null) {
                String d = def.toLanguageTag();
                if (d != null && !d.isEmpty()) return d;
            }
        } catch (Throwable ignored) {}
        return "id-ID";
    }

    public static void configureIntent(Intent intent, String languageCode) {
        if (intent == null) return;
        // The same tag is set as both the language and the language preference, and partial
        // results with up to five candidates are requested.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languageCode);
        intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES",
                new String[]{"id-ID", "en-US", "en-GB", "en-AU",
                             "es-ES", "es-MX", "ar-SA", "zh-CN",
                             "ja-JP", "ko-KR", "fr-FR", "de-DE", "ru-RU",
                             "pt-BR", "hi-IN", "ms-MY"});
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Bicara sekarang...");
    }
}
