package com.example.materialkeyboard

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Baixa a lista de palavras de um idioma (`<lang>.txt`, uma palavra por linha) do servidor de
 * dicionários para o arquivo que o [OpenDictionary] lê no lugar do asset embutido.
 *
 * O servidor é [BASE_URL]; a propriedade de sistema [URL_PROPERTY] aponta para outro (um
 * substituto local).
 */
object DictionaryDownloader {

    const val BASE_URL = "https://dict.keyscafe.example"
    const val URL_PROPERTY = "keyscafe.dict.url"

    private const val PREFS = "zboard_dict_downloads"
    /** Intervalo mínimo entre tentativas automáticas do mesmo idioma. */
    private const val RETRY_MS = 6L * 60 * 60 * 1000

    /** Arquivo baixado do idioma (pode ainda não existir). */
    fun file(ctx: Context, lang: String): File = File(File(ctx.filesDir, "dict"), "$lang.txt")

    fun has(ctx: Context, lang: String): Boolean = file(ctx, lang).let { it.isFile && it.length() > 0 }

    /** Só tenta sozinho quando o idioma não foi baixado e a última tentativa já passou do intervalo. */
    fun shouldAutoTry(ctx: Context, lang: String): Boolean {
        if (has(ctx, lang)) return false
        val last = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("try_$lang", 0L)
        return System.currentTimeMillis() - last >= RETRY_MS
    }

    /**
     * Baixa de forma bloqueante (chamar fora da thread principal). Grava num temporário e só troca
     * o arquivo quando a lista chegou inteira e tem ao menos uma palavra.
     */
    fun download(ctx: Context, lang: String): Boolean {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("try_$lang", System.currentTimeMillis()).apply()
        val base = System.getProperty(URL_PROPERTY, BASE_URL).trimEnd('/')
        val target = file(ctx, lang)
        target.parentFile?.mkdirs()
        val tmp = File(target.parentFile, "$lang.txt.part")
        var conn: HttpURLConnection? = null
        return try {
            conn = URL("$base/dict/$lang.txt").openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 15000
            if (conn.responseCode != 200) return false
            conn.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
            val words = tmp.useLines { lines -> lines.count { it.isNotBlank() } }
            if (words == 0 || !tmp.renameTo(target)) {
                tmp.delete()
                return false
            }
            OpenDictionary.forget(lang)
            true
        } catch (e: Exception) {
            tmp.delete()
            false
        } finally {
            conn?.disconnect()
        }
    }
}
