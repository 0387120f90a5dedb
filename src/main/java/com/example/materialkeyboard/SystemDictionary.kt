/*
 * Fetches up to three spelling suggestions for one word from the platform spell checker and
 * delivers them asynchronously through a callback. suggest() posts to the main looper, opens or
 * reuses a SpellCheckerSession for the requested language, tags the request with an increasing
 * cookie and stores the callback under it. Whichever comes first, the listener's reply or a 1200
 * ms timeout, removes the callback from the map and invokes it, so each callback fires at most
 * once. Failures yield an empty list. close() shuts the session and drops pending callbacks
 * unanswered.
 */
package com.example.materialkeyboard

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.textservice.SentenceSuggestionsInfo
import android.view.textservice.SpellCheckerSession
import android.view.textservice.SuggestionsInfo
import android.view.textservice.TextInfo
import android.view.textservice.TextServicesManager

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class SystemDictionary(ctx: Context) {
    private val appCtx: Context = ctx.applicationContext

    @Volatile
    private var session: SpellCheckerSession? = null

    @Volatile
    private var sessionLang = ""

    /**
     * Remembers that opening a session for sessionLang failed, so later requests in that language
     * return null without retrying.
     */
    @Volatile
    private var triedAndFailed = false
    private val main: Handler = Handler(Looper.getMainLooper())
    /**
     * Whoever removes a cookie's entry first, the reply or the timeout, is the only one to invoke
     * it.
     */
    private val callbacks: ConcurrentHashMap<Int, (List<String>) -> Unit> = ConcurrentHashMap()
    /**
     * Only incremented inside main-looper posts.
     */
    private var cookieSeq = 0

    private val listener = object : SpellCheckerSession.SpellCheckerSessionListener {
        override fun onGetSuggestions(results: Array<SuggestionsInfo>?) {
            if (results != null) {
                // Each request sends a single TextInfo, so only the first SuggestionsInfo is read;
                // its cookie selects the waiting callback.
                val info = results.firstOrNull()
                if (info != null) finish(info.cookie, info)
            }
        }

        override fun onGetSentenceSuggestions(results: Array<SentenceSuggestionsInfo>?) {
            // Não usado (sugestões por palavra).
        }
    }

    private fun finish(cookie: Int, info: SuggestionsInfo) {
        val cb = callbacks.remove(cookie) ?: return
        try {
            // A negative count is clamped to zero, and any exception while reading suggestions
            // still answers with an empty list.
            val n: Int = info.suggestionsCount.coerceAtLeast(0)
            val out: MutableList<String> = ArrayList(n)
            for (i in 0 until n) out.add(info.getSuggestionAt(i))
            cb.invoke(out)
        } catch (_: Exception) {
            cb.invoke(emptyList())
        }
    }

    /**
     * Unrecognised codes fall back to Brazilian Portuguese; for example, "de" yields pt-BR.
     */
    private fun localeFor(langCode: String): Locale {
        return when (langCode) {
            "en" -> Locale.ENGLISH
            "es" -> Locale("es")
            "fr" -> Locale("fr")
            "ar" -> Locale("ar")
            "ru" -> Locale("ru")
            "tr" -> Locale("tr")
            "vi" -> Locale("vi")
            "id" -> Locale("id")
            else -> Locale("pt", "BR")
        }
    }

    private fun ensureSession(langCode: String): SpellCheckerSession? {
        // The existing session is reused only for the same language; a language change closes it
        // and opens a new one.
        if (session != null && sessionLang == langCode) return session
        if (triedAndFailed && sessionLang == langCode) return null
        return try {
            session?.close()
            session = null
            val tsm: TextServicesManager? = appCtx.getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE) as? TextServicesManager
            // Passing false asks for the given locale instead of the user's spell-checker language
            // setting.
            val s: SpellCheckerSession? = tsm?.newSpellCheckerSession(null, localeFor(langCode), listener, false)
            session = s
            sessionLang = langCode
            triedAndFailed = (s == null)
            s
        } catch (_: Exception) {
            triedAndFailed = true
            null
        }
    }

    /**
     * Pede sugestões de correção ao dicionário do sistema. Timeout defensivo se a
     * session não responder.
     */
    fun suggest(word: String, langCode: String, callback: (List<String>) -> Unit) {
        main.post {
            val s: SpellCheckerSession? = ensureSession(langCode)
            if (s == null) {
                callback.invoke(emptyList())
                return@post
            }
            // The cookie travels inside the TextInfo and comes back on the SuggestionsInfo,
            // pairing the reply with this callback.
            val cookie: Int = ++cookieSeq
            callbacks[cookie] = callback
            try {
                // maxSuggestions=3
                s.getSuggestions(TextInfo(word, cookie, 0), 3)
            } catch (_: Exception) {
                callbacks.remove(cookie)
                callback.invoke(emptyList())
                return@post
            }
            // Se a session não responder a tempo, devolve vazio.
            main.postDelayed({
                val cb = callbacks.remove(cookie)
                cb?.invoke(emptyList())
            }, 1200L)
        }
    }

    /**
     * Callbacks still waiting are cleared without being invoked, so their callers never get an
     * answer.
     */
    fun close() {
        main.post {
            try {
                session?.close()
            } catch (_: Exception) {
            }
            session = null
            callbacks.clear()
        }
    }
}
