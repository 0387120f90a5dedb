package com.example.materialkeyboard

import android.content.Context
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Histórico persistente do clipboard com suporte a TEXTO e IMAGENS.
 *
 * - Manifesto de metadados (ordem, tipo, path-da-imagem) em SharedPreferences.
 * - Bytes das imagens em `filesDir/clip_images/clip_<hash>.<ext>`.
 * - Teto de tamanho por texto e por imagem.
 * - Gravação do manifesto é assíncrona (executor único).
 * - Singleton por processo.
 * - Apagar um item apaga também o arquivo da imagem.
 */
class ClipboardStore private constructor(ctx: Context) {

    sealed class Entry {
        data class Text(val text: String) : Entry()
        data class Image(val path: String) : Entry()
    }

    /** Notificado a cada mudança — use para repintar a UI na main. */
    @Volatile var onChange: (() -> Unit)? = null

    // applicationContext: evita vazar a Activity via Context passado pelo chamador.
    private val appCtx = ctx.applicationContext

    /**
     * Property initializers and init blocks run in declaration order, so this runs before the
     * manifest load below.
     */
    init { ClipboardUpgradeHelper.init(appCtx) }
    private val sp = appCtx.getSharedPreferences("clipboard_history", Context.MODE_PRIVATE)
    private val imagesDir = File(appCtx.filesDir, "clip_images")
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val items = ArrayList<Entry>()

    init {
        // Carrega o manifesto SÍNCRONO (rápido); bytes nunca são lidos aqui.
        try {
            // Corrupt JSON is swallowed by the catch, leaving whatever entries were parsed before
            // the failure.
            val arr = JSONArray(sp.getString("items", "[]"))
            for (i in 0 until arr.length()) {
                when (val o = arr.opt(i)) {
                    // Formato antigo (strings puras) — migração transparente.
                    is String -> if (o.isNotBlank()) items.add(Entry.Text(o))
                    is JSONObject -> {
                        // Any object whose type is not "image", including one with no type, is
                        // read as text.
                        if (o.optString("type") == "image") {
                            val f = File(o.optString("path"))
                            // Image entries whose file no longer exists are dropped on load.
                            if (f.exists()) items.add(Entry.Image(f.absolutePath))
                        } else {
                            val t = o.optString("text")
                            if (t.isNotBlank()) items.add(Entry.Text(t))
                        }
                    }
                }
            }
        } catch (_: Exception) {}
        // Listagem de diretório roda no executor, não na main.
        pruneOrphanImages()
    }

    /**
     * Stored with apply(), so the disk write is asynchronous.
     */
    var lastSig: String?
        get() = sp.getString("last_sig", null)
        set(v) { sp.edit().putString("last_sig", v).apply() }

    @Synchronized
    fun all(): List<Entry> {
        // UPGRADE: limpa OTPs expirados na leitura da lista.
        ClipboardUpgradeHelper.purgeExpiredOtp(appCtx, items, this)
        // Returns a copy, so callers can iterate without holding the lock.
        return items.toList()
    }

    @Synchronized
    fun addText(text: String): Boolean {
        val t = text.trim()
        // Length is checked after trimming; at most 50000 characters.
        if (t.isEmpty() || t.length > MAX_LEN) return false
        // Re-copying the same text moves it to the front instead of duplicating it.
        items.removeAll { it is Entry.Text && it.text == t }
        val e = Entry.Text(t)
        items.add(0, e)
        ClipboardUpgradeHelper.registerEntry(appCtx, e)
        trimAndPersist()
        return true
    }

    /**
     * Guarda uma imagem (bytes brutos). Valida tamanho + tipo; retorna false se
     * inválida. O arquivo é gravado antes de a entrada entrar no manifesto,
     * já com o path final.
     */
    @Synchronized
    @Throws(NoSuchAlgorithmException::class)
    fun addImage(bytes: ByteArray): Boolean {
        // 16 * 1024 * 1024 = 16,777,216 bytes.
        if (bytes.isEmpty() || bytes.size > MAX_IMAGE_BYTES) return false
        // Confere que é realmente uma imagem válida e descobre o formato real.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only decode allocates no pixels; if decoding fails, width and height stay
        // non-positive.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return false
        val ext = when (opts.outMimeType) {
            "image/png" -> "png"
            "image/jpeg" -> "jpg"
            "image/webp" -> "webp"
            "image/gif" -> "gif"
            else -> return false // Tipo imprevisto -> rejeita.
        }
        // The first 8 digest bytes give 16 hex characters, so identical bytes always map to the
        // same file name.
        val hash = java.security.MessageDigest.getInstance("SHA-256")
            .digest(bytes).take(8).joinToString("") { "%02x".format(it) }
        val file = File(imagesDir, "clip_$hash.$ext")
        try {
            // An existing file with the same hash is reused rather than rewritten.
            imagesDir.mkdirs()
            if (!file.exists()) file.outputStream().use { it.write(bytes) }
            items.removeAll { it is Entry.Image && it.path == file.absolutePath }
            items.add(0, Entry.Image(file.absolutePath))
            trimAndPersist()
            return true
        } catch (e: Exception) {
            // On failure the file is removed so it is not left without a manifest entry.
            try { file.delete() } catch (_: Exception) {}
            return false
        }
    }

    @Synchronized
    fun remove(entry: Entry) {
        // UPGRADE: entrada fixada (pinned) não pode ser apagada em chamadas diretas.
        if (ClipboardUpgradeHelper.isPinnedDirect(entry)) return
        // Data-class equality: any entry with the same text or path matches. onChange fires only
        // if something was removed.
        if (items.remove(entry)) {
            deleteFileIfImage(entry)
            persist()
            onChange?.invoke()
        }
    }

    private fun deleteFileIfImage(e: Entry) {
        if (e is Entry.Image) {
            // File deletion runs on the single IO thread, queued after earlier manifest writes.
            io.execute {
                try {
                    val path = e.path
                    ClipboardUpgradeHelper.deleteMediaAndCacheFiles(path)
                    File(path).delete()
                } catch (_: Exception) {}
            }
        }
    }

    private fun trimAndPersist() {
        // UPGRADE: trim delegado ao helper (limite 50).
        ClipboardUpgradeHelper.trimItems(appCtx, items, this, 50)
        persist()
        onChange?.invoke()
    }

    private fun persist() {
        val arr = JSONArray()
        for (e in items) {
            when (e) {
                is Entry.Text -> arr.put(JSONObject().put("type", "text").put("text", e.text))
                is Entry.Image -> arr.put(JSONObject().put("type", "image").put("path", e.path))
            }
        }
        val json = arr.toString()
        // The JSON snapshot is taken under the lock, and one thread writes it, so writes land in
        // call order.
        io.execute { try { sp.edit().putString("items", json).apply() } catch (_: Exception) {} }
    }

    private fun pruneOrphanImages() {
        // Remove arquivos de imagem que não estão mais referenciados.
        io.execute {
            try {
                // The executor starts this after the constructor has loaded items, so files from
                // the manifest are kept.
                synchronized(this@ClipboardStore) {
                    val kept = items.filterIsInstance<Entry.Image>().map { it.path }.toSet()
                    imagesDir.listFiles()?.forEach { f ->
                        if (f.absolutePath !in kept) f.delete()
                    }
                }
            } catch (_: Exception) {}
        }
    }

    @Synchronized
    fun clear() {
        // UPGRADE: clear delega ao helper.
        ClipboardUpgradeHelper.onClearStore(this)
        persist()
        onChange?.invoke()
    }

    companion object {
        const val MAX_ITEMS = 1000
        const val MAX_IMAGE_BYTES = 16 * 1024 * 1024 // 16 MB
        const val MAX_LEN = 50000

        // Padrões para detectar conteúdo sensível (senhas, tokens, cartões).
        private val assign = Regex("(senha|password|passwd|token|secret|api[_-]?key|bearer|cvv)\\s*[:=]", RegexOption.IGNORE_CASE)
        private val keyword = Regex("(senha|password|passwd|token|secret|api[_-]?key|bearer|cvv)", RegexOption.IGNORE_CASE)
        private val card = Regex("^\\d[\\d -]{11,22}\\d$")
        private val tokenLike = Regex("^[A-Za-z0-9_+=-]{24,256}$")

        fun looksSensitive(t: String): Boolean {
            val s = t.trim()
            if (assign.containsMatchIn(s)) return true
            // A keyword counts only in short strings (≤ 40 characters), so a long paragraph that
            // mentions "token" is not flagged.
            if (s.length <= 40 && keyword.containsMatchIn(s)) return true
            if (card.matches(s) && s.count { it.isDigit() } in 13..19) return true
            // Needs both a digit and a letter, so a 30-letter word alone is not flagged.
            if (tokenLike.matches(s) && s.any { it.isDigit() } && s.any { it.isLetter() }) return true
            return false
        }

        /** MIME do arquivo (delegado ao helper). */
        fun mimeOf(path: String): String? = ClipboardUpgradeHelper.mimeOf(path)

        /** Lê no máximo `max` bytes; null se exceder. */
        @Throws(IOException::class)
        fun readCapped(input: InputStream, max: Int): ByteArray? {
            val out = ByteArrayOutputStream()
            val buf = ByteArray(16 * 1024)
            var total = 0
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                // Exactly max bytes is accepted; max + 1 returns null. The stream is left open.
                if (total > max) return null
                out.write(buf, 0, n)
            }
            return out.toByteArray()
        }

        @Volatile private var instance: ClipboardStore? = null
        /**
         * Double-checked locking; only the first caller's Context is used.
         */
        fun get(ctx: Context): ClipboardStore =
            instance ?: synchronized(this) {
                instance ?: ClipboardStore(ctx).also { instance = it }
            }
    }
}
