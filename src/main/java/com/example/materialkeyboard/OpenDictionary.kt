package com.example.materialkeyboard

import android.content.Context
import java.io.FileInputStream
import java.io.InputStream
import java.text.Normalizer
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap

/**
 * Dicionário embutido: lista de palavras por idioma lida dos assets
 * (`dict/<idioma>.txt`), totalmente offline.
 *
 * Quando o [DictionaryDownloader] já tem o arquivo baixado do idioma, ele é
 * lido no lugar do asset. Só os [MAX_WORDS] primeiros termos válidos entram,
 * na ordem do arquivo.
 */
object OpenDictionary {

    /** Limite de palavras carregadas por idioma. */
    private const val MAX_WORDS = 40_000

    private val cache = ConcurrentHashMap<String, List<String>>()

    /** Esquece a lista em memória de um idioma (o arquivo NÃO é apagado).
     *  A leitura seguinte volta a ler do disco. */
    fun forget(lang: String) {
        cache.remove(lang)
    }

    /**
     * Palavras do idioma, já normalizadas (minúsculas, NFC), de 2 a 24
     * caracteres, só letras, hífen ou apóstrofo. Vazio se a lista não puder
     * ser lida.
     */
    fun load(ctx: Context, lang: String): List<String> {
        val path = fileFor(lang) ?: return emptyList()
        cache[lang]?.let { return it }
        // LinkedHashSet drops repeated words but keeps file order, so MAX_WORDS counts distinct
        // accepted words, not lines read.
        val out = LinkedHashSet<String>()
        try {
            // O download, quando existe, manda na lista embutida.
            val local = DictionaryDownloader.file(ctx, lang)
            val src: InputStream = if (DictionaryDownloader.has(ctx, lang)) {
                FileInputStream(local)
            } else {
                ctx.applicationContext.assets.open(path)
            }
            src.bufferedReader().useLines { lines ->
                for (raw in lines) {
                    if (out.size >= MAX_WORDS) break
                    // Only the first field before a space or tab is kept, so a line like "casa
                    // 123" yields "casa".
                    val w = Normalizer.normalize(
                        raw.trim().substringBefore(' ').substringBefore('\t').lowercase(),
                        Normalizer.Form.NFC,
                    )
                    if (w.length in 2..24 && w.all { it.isLetter() || it == '-' || it == '\'' }) {
                        out.add(w)
                    }
                }
            }
        } catch (e: Exception) {
            // Nothing is cached on failure, so the next call reads the file again.
            return emptyList()
        }
        val list = out.toList()
        // The cache is filled only after a full successful read.
        cache[lang] = list
        return list
    }

    private fun fileFor(lang: String): String? =
        "dict/$lang.txt"
}
