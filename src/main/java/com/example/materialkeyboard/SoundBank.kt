package com.example.materialkeyboard

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import java.io.File
import java.util.Random
import java.util.concurrent.ConcurrentHashMap

/**
 * Banco de sons das teclas: carrega os pacotes de assets/sounds/p<i>/
 * (ou o som do próprio usuário) e toca a amostra de cada tecla, com pitch
 * opcionalmente "humanizado" (±6%) a cada toque.
 */
class SoundBank(ctx: Context) {
    private val app = ctx.applicationContext
    private val pool: SoundPool = SoundPool.Builder()
        .setMaxStreams(10)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        ).build()
    private val ids = ConcurrentHashMap<String, Int>()   // "módulo/clip" → id
    private val ready = HashSet<Int>()
    private val loaded = HashSet<Int>()                  // módulos já carregados
    private val rnd = Random()

    init {
        // acha os pacotes que existem em assets/sounds/ e lê seus nomes
        discover(app)
        // Only status 0 means the sample decoded. play() stays silent for ids not yet in ready, so
        // a press right after loading starts makes no sound.
        pool.setOnLoadCompleteListener { _, id, s ->
            if (s == 0) synchronized(ready) { ready.add(id) }
        }
    }

    /** Carrega um módulo (idempotente). Tenta .ogg/.wav/.mp3 e ignora erros. */
    @Synchronized
    fun prepare(type: Int) {
        // Marks the module loaded before trying it, so repeat calls return at once and a module
        // that fails or lacks files is never retried.
        val t = norm(type); if (!loaded.add(t)) return
        try {
            if (t >= CUSTOM) {                       // som do próprio usuário
                val cf = customFiles(app).getOrNull(t - CUSTOM) ?: return
                // A user sound is stored under "*", which play() uses for every down clip.
                ids["$t/*"] = pool.load(cf.absolutePath, 1)
                return
            }
            for (name in CLIPS + CLIPS.map { "${it}_up" }) {
                for (ext in EXTS) {
                    val ok = try {
                        app.assets.openFd("sounds/p$t/$name.$ext")
                            .use { ids["$t/$name"] = pool.load(it, 1) }
                        true
                    } catch (_: Exception) { false }
                    // The first extension that opens wins, in the order ogg, wav, mp3.
                    if (ok) break
                }
            }
        } catch (_: Exception) {}
    }

    fun prepareAll(types: Collection<Int>) { for (t in types) prepare(t) }

    /** Toca a amostra da chave (ou o som do próprio usuário, se houver). */
    fun play(type: Int, clip: String, volume: Float, pitch: Float = 1f, humanize: Boolean = false) {
        if (CustomKeycapSfxManager.playCustomIfActive(app, clip, volume, pitch)) return
        val t = norm(type)
        val id = when {
            // Upstroke clips have no fallback: a pack without "<clip>_up" stays silent on release.
            clip.endsWith("_up") -> ids["$t/$clip"] ?: return
            else -> ids["$t/$clip"] ?: ids["$t/*"] ?: ids["$t/a"]
                ?: run { prepare(t); return }
        }
        val ok = synchronized(ready) { id in ready }
        if (!ok) return
        // "humanizado": ±6% de pitch por toque
        val rate = ((if (humanize) 1f + (rnd.nextFloat() - 0.5f) * 0.12f else 1f) * pitch)
            .coerceIn(0.5f, 2f)
        try { pool.play(id, volume, volume, 1, 0, rate) } catch (_: Exception) {}
    }

    fun release() { try { pool.release() } catch (_: Exception) {} }

    companion object {
        /** t ≥ 1000 = som personalizado do usuário. */
        const val CUSTOM = 1000

        /** Clipes por chave (upstroke = <clip>_up). */
        val CLIPS = ('a'..'z').map { it.toString() } +
            listOf("space", "enter", "back", "shift", "sym", "comma", "period", "num")

        // nomes padrão dos pacotes; o nome de cada pacote pode vir de
        // assets/sounds/p<i>/name.txt
        private val BASE_NAMES = listOf(
            "Whisper Keys",
            "Clicky Perfect",
            "CIDOO QK61 V2",
            "IQUNIX EZ80 (thocky)",
            "GravaStar V75",
            "Kailh Crystal Jade (clicky)",
            "Bolhas"
        )
        private val EXTS = listOf("ogg", "wav", "mp3")
        @Volatile var NAMES: List<String> = BASE_NAMES

        fun customDir(c: Context): File = File(c.filesDir, "custom_sounds").apply { mkdirs() }

        /** Arquivos do usuário (nome `pos_original`, ordenados pelo nome). */
        fun customFiles(c: Context): List<File> {
            val l = customDir(c).listFiles()?.sortedBy { it.name }.orEmpty()
            // Side effect: refreshes customNames on every call and drops the position prefix, so
            // "03_rain.ogg" becomes "rain.ogg". A name without '_' is kept whole.
            customNames = l.map { it.name.substringAfter('_') }
            return l
        }
        @Volatile var customNames = listOf<String>()

        /** Lê os assets e define os nomes reais dos pacotes existentes. */
        @Synchronized
        fun discover(ctx: Context) {
            if (discovered) return
            try {
                val dirs = ((ctx.assets.list("sounds") ?: emptyArray()))
                    .mapNotNull {
                        if (it.length > 1 && it[0] == 'p' && it.substring(1).all(Char::isDigit))
                            it.substring(1).toInt() else null
                    }.sorted()
                // The list is at least as long as BASE_NAMES. For folders p0, p3 and p9, n =
                // max(7, 10) = 10, and gaps get default names.
                val n = maxOf(BASE_NAMES.size, (dirs.maxOrNull() ?: -1) + 1)
                NAMES = (0 until n).map { i ->
                    val name = try {
                        ctx.assets.open("sounds/p$i/name.txt").bufferedReader().use { it.readLine()?.trim() }
                    } catch (_: Exception) { null }
                    if (name.isNullOrEmpty()) BASE_NAMES.getOrNull(i) ?: "Pacote ${i + 1}" else name
                }
            } catch (_: Exception) {}
            // Set even after an exception, so discovery runs once and NAMES may stay BASE_NAMES.
            discovered = true
        }
        @Volatile private var discovered = false

        /**
         * Clamps built-in packs to a valid index, so -3 becomes 0 and 50 becomes the last pack.
         * Custom values pass through unchanged.
         */
        private fun norm(t: Int) = if (t >= CUSTOM) t else t.coerceIn(0, NAMES.size - 1)
        fun label(t: Int) =
            if (t >= CUSTOM) tr("🎵 Meu som · ") + (customNames.getOrNull(t - CUSTOM) ?: "?")
            else NAMES.getOrNull(t) ?: "?"

        /** Letra → clipe da amostra. */
        fun clipOf(c: Char): String = when {
            c.lowercaseChar() in 'a'..'z' -> c.lowercaseChar().toString()
            c.isDigit() -> "num"
            c == ',' -> "comma" ; c == '.' -> "period" ; c == ' ' -> "space" ; c == '\n' -> "enter"
            else -> if (c.isLetter()) "a" else "sym"  // acento = amostra neutra
        }
    }

    /** Slots de som (chaves de letra + linha inferior). */
    object Slot {
        const val Q = 0; const val Z = 1; const val P = 2; const val M = 3
        const val A = 4; const val L = 5; const val ENTER = 6; const val DELETE = 7
        const val EDGE = 8; const val SPACE = 9; const val SHIFT = 10
        const val COUNT = 11
        /**
         * The order must match the constant values 0 to 10.
         */
        val NAMES = listOf("Q", "Z", "P", "M", "A", "L",
            "Enter", "Apagar", "Símbolos, emoji e idioma", "Espaço", "Shift")

        /** Slot de uma tecla de letra/acento, ou -1. */
        fun of(c: Char, letterKey: Boolean) = if (letterKey) when (c.lowercaseChar()) {
            'q' -> Q; 'z' -> Z; 'p' -> P; 'm' -> M; 'a' -> A; 'l' -> L
            'ñ', 'ç' -> EDGE
            else -> -1
        } else when (c) {
            '1', '0' -> EDGE
            else -> -1
        }

        /** Clipe de um slot especial, ou null. */
        fun clip(slot: Int): String? = when (slot) {
            ENTER -> "enter"; DELETE -> "back"; EDGE -> "sym"
            SPACE -> "space"; SHIFT -> "shift"; else -> null
        }
    }
}
