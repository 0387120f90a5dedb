/*
 * Wraps ML Kit on-device translation. translate reuses one Translator for the current
 * source>target pair. If that pair is not yet in the ready set, it first downloads the model, then
 * translates and reports through callbacks. A sequence counter tags each request, and cancel,
 * release and every newer translate call bump it so that listeners of older requests drop their
 * results. If translation fails on a pair marked ready, the pair is unmarked and the download plus
 * translation is retried once.
 */
package com.example.materialkeyboard

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions

class TranslationEngine {

    /**
     * Pair keys "src>dst" whose model download succeeded; emptied only by release, and single keys
     * are removed after a failed translation.
     */
    private val ready = HashSet<String>()
    private var translator: Translator? = null
    private var pairKey: String? = null
    /**
     * Request generation; a listener acts only while the number it captured still equals this.
     */
    private var seq = 0

    /** Invalida qualquer download/tradução em andamento. */
    fun cancel() { seq++ }

    fun release() {
        seq++
        translator?.close(); translator = null; pairKey = null; ready.clear()
    }

    /**
     * Rebuilds the client only when the pair changes, closing the previous one, so alternating
     * between two pairs creates a new Translator on every switch.
     */
    private fun clientFor(src: String, dst: String): Translator {
        val key = "$src>$dst"
        if (pairKey != key) {
            translator?.close()
            translator = Translation.getClient(
                TranslatorOptions.Builder()
                    .setSourceLanguage(src).setTargetLanguage(dst).build()
            )
            pairKey = key
        }
        return translator!!
    }

    /**
     * Baixa o modelo (se preciso) e traduz. Chama callbacks na thread principal
     * (ML Kit roda listeners na main thread).
     */
    fun translate(
        text: String, src: String, dst: String, wifiOnly: Boolean,
        onDownloading: () -> Unit,
        onResult: (Result<String>) -> Unit
    ) {
        // E.g. seq 3 becomes 4, so any pending listener still holding 3 is ignored from now on.
        val my = ++seq
        execute(my, text, src, dst, wifiOnly, retry = true, onDownloading, onResult)
    }

    private fun execute(
        my: Int, text: String, src: String, dst: String, wifiOnly: Boolean,
        retry: Boolean,
        onDownloading: () -> Unit,
        onResult: (Result<String>) -> Unit
    ) {
        val key = "$src>$dst"
        val t = clientFor(src, dst)

        if (ready.contains(key)) {
            doTranslate(t, text, my, key, retry, src, dst, wifiOnly, onDownloading, onResult)
            return
        }

        onDownloading()
        val cond = DownloadConditions.Builder().apply {
            if (wifiOnly) requireWifi()
        }.build()

        t.downloadModelIfNeeded(cond)
            .addOnSuccessListener {
                // Recorded even for a stale request, since the model is available for the next
                // call anyway.
                ready.add(key)
                if (my != seq) return@addOnSuccessListener
                doTranslate(t, text, my, key, retry, src, dst, wifiOnly, onDownloading, onResult)
            }
            .addOnFailureListener {
                if (my != seq) return@addOnFailureListener
                onResult(Result.failure(TranslateError(
                    if (wifiOnly) tr("Não foi possível baixar o modelo. Conecte-se ao Wi-Fi.")
                    else tr("Não foi possível baixar o modelo. Verifique a conexão.")
                )))
            }
    }

    private fun doTranslate(
        t: Translator, text: String, my: Int, key: String, retry: Boolean,
        src: String, dst: String, wifiOnly: Boolean,
        onDownloading: () -> Unit, onResult: (Result<String>) -> Unit
    ) {
        t.translate(text)
            .addOnSuccessListener { out ->
                if (my != seq) return@addOnSuccessListener
                onResult(Result.success(out))
            }
            .addOnFailureListener {
                if (my != seq) return@addOnFailureListener
                // Se o modelo estava marcado como pronto, desmarca
                // e tenta baixar de novo (1x).
                if (ready.contains(key) && retry) {
                    ready.remove(key)
                    // Reuses the same my so the retry stays tied to the original request and is
                    // still cancellable.
                    execute(my, text, src, dst, wifiOnly, retry = false, onDownloading, onResult)
                } else {
                    onResult(Result.failure(TranslateError(tr("Não foi possível traduzir."))))
                }
            }
    }

    companion object {
        fun downloadedLanguages(cb: (Set<String>) -> Unit) {
            RemoteModelManager.getInstance()
                .getDownloadedModels(TranslateRemoteModel::class.java)
                .addOnSuccessListener { models -> cb(models.map { it.language }.toSet()) }
                .addOnFailureListener { cb(emptySet()) }
        }

        fun deleteModels(done: () -> Unit) {
            downloadedLanguages { have ->
                val mgr = RemoteModelManager.getInstance()
                val todo = TLangs.INSTANCE.all.map { it.code }.filter { it in have }
                // Calls done directly when nothing matches, because no completion listener would
                // ever fire.
                if (todo.isEmpty()) { done(); return@downloadedLanguages }
                // Counts down on completion whether or not the delete succeeded, so done runs once
                // after the last delete finishes.
                var left = todo.size
                for (c in todo) {
                    mgr.deleteDownloadedModel(TranslateRemoteModel.Builder(c).build())
                        .addOnCompleteListener { if (--left == 0) done() }
                }
            }
        }
    }
}
