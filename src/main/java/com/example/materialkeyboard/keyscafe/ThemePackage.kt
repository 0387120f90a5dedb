package com.example.materialkeyboard.keyscafe

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * # ThemePackage — o pacote `.mkt`
 *
 * É um ZIP com um registo fixo:
 *
 * ```
 * theme.json        o ThemeSpec, exactamente como o leitor o lê
 * preview.webp      miniatura (opcional)
 * assets/<nome>     as imagens, referenciadas pelo spec
 * ```
 *
 * Só imagens png, jpg e webp são aceitas; sons e fontes são recusados com
 * mensagem própria.
 *
 * ## Hostil por construção
 * Nenhum campo da estrutura é julgado pelo tamanho declarado: o que conta é o
 * descompactado medido de verdade, por nome (detecção de zip-bomb), e tudo que
 * não está no registo é recusado com razão — não ignorado em silêncio.
 */
object ThemePackage {

    const val EXTENSION = "mkt"

    private const val THEME_JSON = "theme.json"
    private const val PREVIEW = "preview.webp"

    /** Nomes de entrada admitidos. */
    private val ENTRY_NAME = Regex(
        "^(theme\\.json|preview\\.webp|assets/[A-Za-z0-9._-]{1,64})$"
    )

    /** Extensões de som e fonte, recusadas com mensagem própria. */
    private val UNSUPPORTED_EXT = setOf(
        "ogg", "wav", "mp3", "m4a", "aac", "flac",
        "ttf", "otf", "woff", "woff2",
    )

    // — Limites de leitura —

    private const val MAX_JSON_BYTES = 256 * 1024
    private const val MAX_PREVIEW_BYTES = 512 * 1024
    private const val MAX_IMAGE_BYTES = 6 * 1024 * 1024
    const val MAX_PACKAGE_BYTES = 10 * 1024 * 1024

    /** Soma dos tamanhos descompactados; acima disso o pacote é recusado. */
    const val MAX_UNPACKED_BYTES = 12 * 1024 * 1024
    const val MAX_ENTRIES = 12

    /**
     * Lê e valida um pacote. [appVersion] é repassado ao parser do spec.
     */
    fun read(input: InputStream, appVersion: Int = Int.MAX_VALUE): PackageRead {
        val raw = readLimited(input, MAX_PACKAGE_BYTES)
            ?: return PackageRead.Fail("O pacote é grande demais.")
        if (raw.isEmpty()) return PackageRead.Fail("O pacote está vazio.")

        // The hash covers the raw bytes exactly as received, before any entry is parsed.
        val sha = sha256(raw)

        var themeJson: ByteArray? = null
        var preview: ByteArray? = null
        val assets = LinkedHashMap<String, ByteArray>()
        val seen = HashSet<String>()

        var count = 0
        var unpacked = 0L

        try {
            ZipInputStream(raw.inputStream()).use { zin ->
                while (true) {
                    val entry = zin.nextEntry ?: break
                    // Directory entries are skipped and don't count toward MAX_ENTRIES.
                    if (entry.isDirectory) continue
                    count++
                    if (count > MAX_ENTRIES) return PackageRead.Fail("O pacote tem arquivos demais.")

                    val name = entry.name
                    // Travessia e nomes fora do registo são recusados.
                    if (name.contains("..") || !ENTRY_NAME.matches(name)) {
                        val ext = name.substringAfterLast('.', "").lowercase()
                        return when {
                            ext in UNSUPPORTED_EXT ->
                                PackageRead.Fail("Sons e fontes ainda não são aceitos nos pacotes.")
                            else -> PackageRead.Fail("O pacote tem um arquivo não permitido.")
                        }
                    }
                    // A name seen twice rejects the package, so no entry can silently replace an
                    // earlier one.
                    if (!seen.add(name)) {
                        // Duplicata: qual vale depende de quem lê e em que ordem —
                        // ambiguidade hostil. Recuso o pacote inteiro.
                        return PackageRead.Fail("O pacote tem arquivos repetidos.")
                    }

                    val cap = when (name) {
                        THEME_JSON -> MAX_JSON_BYTES
                        PREVIEW -> MAX_PREVIEW_BYTES
                        else -> MAX_IMAGE_BYTES
                    }
                    // This reads only the current entry, because ZipInputStream returns -1 at the
                    // entry's end. The size is counted as it is inflated, never taken from the
                    // header.
                    val bytes = readLimited(zin, cap)
                        ?: return PackageRead.Fail("Um arquivo do pacote é grande demais.")

                    unpacked += bytes.size
                    // Each entry has its own cap, but twelve 6 MiB images would reach 72 MiB. This
                    // running total of measured bytes stops the read at 12 MiB.
                    if (unpacked > MAX_UNPACKED_BYTES) {
                        return PackageRead.Fail("O pacote descompactado é grande demais.")
                    }

                    when {
                        name == THEME_JSON -> themeJson = bytes
                        name == PREVIEW -> {
                            if (!looksLikeImage(bytes, name)) {
                                return PackageRead.Fail("A miniatura não é uma imagem válida.")
                            }
                            preview = bytes
                        }
                        else -> {
                            // A name such as "assets/x.ogg" passes the regex, so sound and font
                            // extensions are caught again here with their own message.
                            val ext = name.substringAfterLast('.', "").lowercase()
                            if (ext in UNSUPPORTED_EXT) {
                                return PackageRead.Fail("Sons e fontes ainda não são aceitos nos pacotes.")
                            }
                            if (!looksLikeImage(bytes, name)) {
                                return PackageRead.Fail("O arquivo $name não é uma imagem válida.")
                            }
                            assets[name] = bytes
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure while inflating or reading, including a ZipException, is reported as
            // corruption. The early returns inside use still close the stream.
            return PackageRead.Fail("O pacote está corrompido.")
        }

        val json = themeJson ?: return PackageRead.Fail("O pacote não tem theme.json.")

        val fromJson = ThemeSpecJson.parse(
            json.toString(Charsets.UTF_8), appVersion,
        )
        val parsed = when (fromJson) {
            is SpecParse.Fail -> return PackageRead.Fail(fromJson.reason)
            is SpecParse.Ok -> fromJson
        }
        val warnings = parsed.warnings.toMutableList()

        // Assets: os do spec precisam existir, e só os usados seguem adiante.
        val used = LinkedHashMap<String, ByteArray>()
        // Only the background image is kept. Every other asset is dropped below with a warning,
        // not an error.
        parsed.spec.image?.asset?.let { ref ->
            val data = assets[ref]
                ?: return PackageRead.Fail("A imagem de fundo do tema não está no pacote.")
            used[ref] = data
        }
        if (assets.keys.any { it !in used }) {
            warnings += "Arquivos que o tema não usa foram descartados"
        }

        return PackageRead.Ok(parsed.spec, warnings, used, preview, sha)
    }

    /**
     * Monta um pacote. [assets] mapeia nomes `assets/<nome>` aos bytes dos
     * arquivos.
     */
    fun build(
        spec: ThemeSpec,
        preview: ByteArray?,
        assets: Map<String, ByteArray>,
    ): PackageBuild {
        val json = ThemeSpecJson.toJson(spec)
        // The limit counts chars. UTF-8 needs at most 3 bytes per char, so 65536 chars is at most
        // 196608 bytes, which stays under the 256 KiB the reader accepts for theme.json.
        if (json.length > 65536) {
            return PackageBuild.Fail("O tema é grande demais.")
        }
        if (preview != null) {
            if (preview.size > MAX_PREVIEW_BYTES) {
                return PackageBuild.Fail("A miniatura é grande demais.")
            }
            if (!looksLikeImage(preview, PREVIEW)) {
                return PackageBuild.Fail("A miniatura não é uma imagem válida.")
            }
        }
        // Ten assets plus theme.json and preview.webp makes 12, the reader's MAX_ENTRIES.
        if (assets.size > 10) {
            return PackageBuild.Fail("Arquivos demais no tema.")
        }
        for ((name, bytes) in assets) {
            // Only "assets/" names are taken here, so an asset can't overwrite theme.json or
            // preview.webp in the archive.
            if (!name.contains("..") && ENTRY_NAME.matches(name) && name.startsWith("assets/")) {
                if (bytes.size > MAX_IMAGE_BYTES) {
                    return PackageBuild.Fail("O arquivo $name é grande demais.")
                }
                if (!looksLikeImage(bytes, name)) {
                    return PackageBuild.Fail("O arquivo $name precisa ser png, jpg ou webp.")
                }
            } else {
                return PackageBuild.Fail("Nome de arquivo não permitido: $name")
            }
        }

        // A soma descompactada precisa caber no limite do leitor.
        val unpacked = json.toByteArray(Charsets.UTF_8).size.toLong() + (preview?.size ?: 0) +
            assets.values.sumOf { it.size.toLong() }
        if (unpacked > MAX_UNPACKED_BYTES) {
            return PackageBuild.Fail("O pacote descompactado é grande demais.")
        }

        // A imagem referenciada precisa estar no pacote.
        spec.image?.let { img ->
            if (!assets.containsKey(img.asset)) {
                return PackageBuild.Fail("A imagem de fundo do tema não foi enviada.")
            }
        }

        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zos ->
            putEntry(zos, THEME_JSON, json.toByteArray(Charsets.UTF_8))
            if (preview != null) putEntry(zos, PREVIEW, preview)
            for ((name, bytes) in assets) putEntry(zos, name, bytes)
        }
        val bytes = out.toByteArray()
        // Assets can each pass their own cap, e.g. ten of 6 MiB, and still compress to more than
        // the 10 MiB the reader accepts.
        if (bytes.size > MAX_PACKAGE_BYTES) {
            return PackageBuild.Fail("O pacote passou do limite de tamanho.")
        }
        return PackageBuild.Ok(bytes, sha256(bytes))
    }

    private fun putEntry(zos: ZipOutputStream, name: String, bytes: ByteArray) {
        zos.putNextEntry(ZipEntry(name))
        zos.write(bytes)
        zos.closeEntry()
    }

    // region — utilidades

    fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Lê até [max] bytes; devolve `null` se o fluxo tiver mais que isso. */
    private fun readLimited(input: InputStream, max: Int): ByteArray? {
        val buf = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        var total = 0
        while (true) {
            val n = input.read(chunk)
            if (n < 0) break
            total += n
            // Exactly max bytes is accepted. One byte more returns null, even if the stream
            // continues.
            if (total > max) return null
            buf.write(chunk, 0, n)
        }
        return buf.toByteArray()
    }

    private fun looksLikeImage(bytes: ByteArray, name: String): Boolean {
        // An out-of-range index is false, so a file shorter than its signature fails.
        fun at(i: Int, v: Int) = bytes.size > i && (bytes[i].toInt() and 0xFF) == v
        // The extension picks which leading bytes are checked. Any other extension is never
        // treated as an image. For webp, bytes 4–7 are not checked.
        return when (name.substringAfterLast('.', "").lowercase()) {
            "png" -> at(0, 0x89) && at(1, 0x50) && at(2, 0x4E) && at(3, 0x47)
            "jpg", "jpeg" -> at(0, 0xFF) && at(1, 0xD8) && at(2, 0xFF)
            "webp" -> at(0, 0x52) && at(1, 0x49) && at(2, 0x46) && at(3, 0x46) &&
                at(8, 0x57) && at(9, 0x45) && at(10, 0x42) && at(11, 0x50)
            else -> false
        }
    }

    // endregion
}
