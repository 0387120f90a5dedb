/*
 * Runs one speech-to-text session at a time with Android's SpeechRecognizer and reports state
 * changes, recognised text or user-facing error messages through Callbacks. start() checks
 * permission and availability, builds a fresh recognizer whose listener captures the current
 * generation, and moves to RECORDING. stop() requests the result and arms a timeout. cancel() and
 * release() bump the generation so that late events from an abandoned session are ignored. A
 * session that ends normally goes through finish(), which returns to IDLE and destroys that
 * recognizer on the main looper.
 */
package com.example.materialkeyboard

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

/**
 * Dita via o reconhecimento NATIVO do Android ([SpeechRecognizer]).
 *
 * Estados: IDLE → RECORDING (mic aberto) → TRANSCRIBING (termina de reconhecer).
 * Exige RECORD_AUDIO em runtime. Se o aparelho não tem reconhecimento
 * disponível, informa o erro e segue sem voz.
 */
class SpeechVoice(
    private val context: Context,
    private val cb: Callbacks
) {
    /**
     * Main-looper handler used both for the post-stop result timeout and for deferred recognizer
     * destruction.
     */
    private val main = Handler(Looper.getMainLooper())

    interface Callbacks {
        fun onState(state: State)
        /** Texto reconhecido. */
        fun onText(text: String)
        fun onError(message: String)
    }

    enum class State { IDLE, RECORDING, TRANSCRIBING }

    /**
     * Only written through setState() or release(), so onState is skipped only on release.
     */
    @Volatile
    var state: State = State.IDLE
        private set

    private var recognizer: SpeechRecognizer? = null

    /** Geração: invalida resultados de uma sessão já cancelada. */
    private var generation = 0

    /**
     * Any exception from the availability query is treated as no recognition service.
     */
    val isAvailable: Boolean
        get() = try {
            SpeechRecognizer.isRecognitionAvailable(context)
        } catch (_: Exception) {
            false
        }

    /**
     * Inicia a escuta. Retorna false se não dá pra iniciar: estado ocupado,
     * ou (avisando via onError) permissão ausente ou reconhecimento indisponível.
     */
    fun start(): Boolean {
        // Refuses a second session while one is RECORDING or TRANSCRIBING; the caller must stop or
        // cancel first.
        if (state != State.IDLE) return false
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            cb.onError("Permissão do microfone negada")
            return false
        }
        if (!isAvailable) {
            cb.onError("Reconhecimento de voz indisponível neste aparelho")
            return false
        }

        // Drops any leftover recognizer and bumps the generation. A listener created under
        // generation 3 ignores every event once generation becomes 4.
        destroyRecognizer()
        val gen = ++generation
        val rec = try {
            SpeechRecognizer.createSpeechRecognizer(context)
        } catch (e: Exception) {
            Log.w(TAG, e)
            null
        }
        if (rec == null) {
            cb.onError("Reconhecimento de voz indisponível neste aparelho")
            return false
        }

        // Only end of speech, errors and final results drive the state machine; the other
        // callbacks are ignored.
        rec.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onPartialResults(partialResults: Bundle?) = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit

            override fun onEndOfSpeech() {
                if (gen != generation) return
                // The check avoids announcing TRANSCRIBING a second time when stop() has already
                // set it.
                if (state == State.RECORDING) setState(State.TRANSCRIBING)
            }

            override fun onError(error: Int) {
                if (gen != generation) return
                // Returning to IDLE before reporting means the callback already sees IDLE and may
                // call start() again.
                finish(rec)
                val msg = when (error) {
                    SpeechRecognizer.ERROR_NO_MATCH,
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Não entendi, tente de novo"
                    SpeechRecognizer.ERROR_NETWORK,
                    SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                    SpeechRecognizer.ERROR_SERVER -> "Sem internet para reconhecer a voz"
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Permissão do microfone negada"
                    SpeechRecognizer.ERROR_AUDIO -> "Microfone indisponível"
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Reconhecimento ocupado, tente de novo"
                    SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                    SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "Idioma de voz indisponível"
                    // A client error ends the session silently, without any message.
                    SpeechRecognizer.ERROR_CLIENT -> null
                    else -> "Erro de voz ($error)"
                }
                if (msg != null) cb.onError(msg)
            }

            override fun onResults(results: Bundle?) {
                if (gen != generation) return
                finish(rec)
                // Uses only the first candidate, trimmed; a missing, empty or blank-only result is
                // reported as not understood.
                val best = results
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                    ?.trim()
                if (best.isNullOrEmpty()) {
                    cb.onError("Não entendi, tente de novo")
                } else {
                    cb.onText(best)
                }
            }
        })
        recognizer = rec

        // The language comes from the stored preference, mapped to a recognizer code by the
        // helper.
        val prefs = Prefs.get(context)
        val lang = VoiceRecognitionHelper.getLanguageCode(context, prefs.language)
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            VoiceRecognitionHelper.configureIntent(this, lang)
            putExtra("calling_package", context.packageName)
        }

        // RECORDING is set before startListening so that, if it throws, finish(rec) can move back
        // to IDLE and notify onState.
        setState(State.RECORDING)
        return try {
            rec.startListening(intent)
            true
        } catch (e: Exception) {
            Log.w(TAG, e)
            finish(rec)
            cb.onError("Reconhecimento de voz indisponível neste aparelho")
            false
        }
    }

    /** Para de escutar e pede o resultado (entra em TRANSCRIBING até onResults). */
    fun stop() {
        // Acts only while recording; a call in IDLE or TRANSCRIBING does nothing.
        if (state != State.RECORDING) return
        setState(State.TRANSCRIBING)
        // The captured generation limits the timeout to this session. If results arrive after 3 s,
        // finish() has already set IDLE and the 12 s check does nothing. If a new session was
        // started in the meantime, the generation no longer matches.
        val gen = generation
        try {
            recognizer?.stopListening()
        } catch (_: Exception) {}
        // garantia: se o serviço sumir sem responder, não fica preso em transcrevendo
        main.postDelayed({
            if (gen == generation && state == State.TRANSCRIBING) {
                cancel()
                cb.onError("Não entendi, tente de novo")
            }
        }, RESULT_TIMEOUT_MS)
    }

    /** Aborta sem entregar nada. */
    fun cancel() {
        // Does nothing when idle. Otherwise the generation bump makes pending listener events and
        // stop timeouts for the old session do nothing.
        if (state == State.IDLE) return
        generation++
        destroyRecognizer()
        setState(State.IDLE)
    }

    /** Aborta sem entregar nada se estiver ativo. */
    fun onKeyboardHidden() = cancel()

    /**
     * Unlike cancel(), this runs even when idle and sets state directly, so no onState callback
     * fires.
     */
    fun release() {
        generation++
        destroyRecognizer()
        state = State.IDLE
    }

    /**
     * The callback runs synchronously, on whatever thread changed the state.
     */
    private fun setState(s: State) {
        state = s
        cb.onState(s)
    }

    /** Encerra a sessão desta geração e volta pra IDLE, soltando o recognizer. */
    private fun finish(rec: SpeechRecognizer) {
        // The identity check keeps a newer recognizer from being cleared. The destroy is posted to
        // a later main-looper turn instead of running inside the current listener callback.
        setState(State.IDLE)
        if (recognizer === rec) recognizer = null
        main.post {
            try { rec.destroy() } catch (_: Exception) {}
        }
    }

    /**
     * Cancel and destroy are wrapped separately, so a failing cancel still lets destroy run.
     */
    private fun destroyRecognizer() {
        recognizer?.let {
            try { it.cancel() } catch (_: Exception) {}
            try { it.destroy() } catch (_: Exception) {}
        }
        recognizer = null
    }

    private companion object {
        const val TAG = "SpeechVoice"
        /** Tempo máx. esperando o resultado depois de parar de gravar. */
        const val RESULT_TIMEOUT_MS = 12_000L
    }
}
