package com.example.materialkeyboard.keyscafe

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.example.materialkeyboard.Patch
import com.example.materialkeyboard.Patches
import com.example.materialkeyboard.Prefs
import java.io.File
import java.io.InputStream
import java.text.Normalizer
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import org.json.JSONObject

/**
 * Biblioteca de temas: pastas filesDir/keyscafe/<id>/ gravadas por troca via rename
 * (.<id>.tmp → pasta; a pasta antiga vai para .<id>; na carga, dirs com '.' são apagados).
 * A spec é a fonte da verdade — o patch é derivado por ThemeSpecMapper.toPatch.
 */
object ThemeLibrary {
    private const val DIR = "keyscafe"
    private const val MAX_THEMES = 100

    private var root: File? = null
    private val lock = Any()
    private val specs = LinkedHashMap<String, ThemeSpec>()
    private val patches = ConcurrentHashMap<String, Patch>()

    @Volatile private var appVersion: Int = Int.MAX_VALUE

    /** versionCode do próprio app (Int.MAX_VALUE se não foi possível lê-lo). */
    val appVersionCode: Int get() = appVersion

    /** Carrega a biblioteca do disco (idempotente). */
    fun attach(ctx: Context) {
        synchronized(lock) {
            if (root != null) return
            val app = ctx.applicationContext
            appVersion = try {
                PackageInfoCompat.getLongVersionCode(
                    app.packageManager.getPackageInfo(app.packageName, 0))
                    .toInt()
            } catch (_: Exception) { Int.MAX_VALUE }   // se não conseguir ler, não filtra
            val r = File(app.filesDir, DIR)
            r.mkdirs()
            root = r
            loadAll(r)
        }
    }

    private fun loadAll(r: File) {
        val dirs = r.listFiles()?.toList() ?: return
        for (d in dirs.sortedBy(File::getName)) {
            if (!d.isDirectory) continue
            if (d.name.startsWith(".")) { d.deleteRecursively(); continue }   // limpa temporários órfãos
            val f = File(d, "theme.json")
            if (!f.isFile || f.length() > 192 * 1024) continue
            val spec = try { (ThemeSpecJson.parse(f.readText(), appVersion) as? SpecParse.Ok)?.spec }
                       catch (_: Exception) { null } ?: continue
            if (spec.id != d.name || isBuiltIn(spec.id)) continue   // dir órfão/divergente ignorado
            register(spec)
        }
    }

    private fun register(spec: ThemeSpec) {
        specs[spec.id] = spec
        patches[spec.id] = ThemeSpecMapper.toPatch(spec)
    }

    fun isBuiltIn(id: String) =
        Patches.ALL.any { it.id == id } || Patches.CLASSIC_LIST.any { it.id == id }

    fun list(): List<ThemeSpec> = synchronized(lock) { specs.values.toList() }
    fun get(id: String): ThemeSpec? = synchronized(lock) { specs[id] }
    fun allPatches(): List<Patch> = synchronized(lock) { specs.keys.mapNotNull(patches::get) }

    fun readPackage(input: InputStream) = ThemePackage.read(input, appVersion)

    /**
     * Id local para tema não baixado: <slug do nome, até 24>-<hex aleatório>, sem colidir com
     * temas do app nem com os da biblioteca.
     */
    fun newLocalId(name: String): String {
        val base0 = Normalizer.normalize(name, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-').take(24).trim('-')
        val base = base0.ifEmpty { "tema" }
        var id: String
        do { id = base + "-" + Integer.toHexString(Random.nextInt(0x1000, 0xFFFF)) }
        while (isBuiltIn(id) || get(id) != null)
        return id
    }

    fun patchById(id: String): Patch? = if (id.isEmpty()) null else patches[id]

    /** Arquivo de asset DENTRO da pasta do tema (nome validado, sem ".."). */
    fun assetFile(id: String, asset: String): File? {
        val r = root ?: return null
        if (!Regex("^assets/[A-Za-z0-9._-]{1,64}$").matches(asset) || asset.contains("..")) return null
        if (get(id) == null) return null     // só temas da biblioteca
        val f = File(r, "$id/$asset")
        return if (f.isFile) f else null
    }

    fun previewFile(id: String): File? {
        val r = root ?: return null
        if (get(id) == null) return null
        val f = File(r, "$id/preview.webp")
        return if (f.isFile) f else null
    }

    /** Instala um pacote já lido (fontes de arquivo e temas locais convergem aqui). */
    fun install(pkg: PackageRead.Ok, source: String = "file"): InstallResult {
        val r = root ?: return InstallResult.Fail("A biblioteca de temas ainda não foi iniciada.")
        val spec = pkg.spec
        if (isBuiltIn(spec.id)) return InstallResult.Fail("Este id é reservado a um tema do app.")
        synchronized(lock) {
            val replaced = spec.id in specs
            if (!replaced && specs.size >= MAX_THEMES)
                return InstallResult.Fail("Limite de $MAX_THEMES temas na biblioteca.")
            val tmp = File(r, ".${spec.id}.tmp")
            val bak = File(r, ".${spec.id}")
            val dst = File(r, spec.id)
            try {
                tmp.deleteRecursively(); bak.deleteRecursively()
                tmp.mkdirs()
                File(tmp, "theme.json").writeText(ThemeSpecJson.toJson(spec))
                pkg.preview?.let { File(tmp, "preview.webp").writeBytes(it) }
                if (pkg.assets.isNotEmpty()) {
                    File(tmp, "assets").mkdirs()
                    for ((name, bytes) in pkg.assets) File(tmp, name).writeBytes(bytes)
                }
                File(tmp, "meta.json").writeText(JSONObject().apply {
                    put("source", source); put("sha256", pkg.sha256)
                    put("installed_at", System.currentTimeMillis())
                }.toString())
                val replacingDir = dst.exists()
                if (replacingDir && !dst.renameTo(bak)) {
                    tmp.deleteRecursively()
                    return InstallResult.Fail("Não foi possível salvar o tema.")
                }
                if (!tmp.renameTo(dst)) {
                    tmp.deleteRecursively()
                    if (replacingDir) bak.renameTo(dst)
                    return InstallResult.Fail("Não foi possível salvar o tema.")
                }
                bak.deleteRecursively()
            } catch (_: Exception) {
                tmp.deleteRecursively()
                return InstallResult.Fail("Não foi possível salvar o tema.")
            }
            register(spec)
            return InstallResult.Ok(spec, pkg.warnings, replaced)
        }
    }

    /** Tema LOCAL (não baixado): monta o pacote e o relê pelo mesmo caminho de um arquivo
     *  importado antes de instalar. id deve ter vindo de newLocalId(). */
    fun saveLocal(spec: ThemeSpec, preview: ByteArray? = null,
                  assets: Map<String, ByteArray> = emptyMap()): InstallResult =
        when (val built = ThemePackage.build(spec, preview, assets)) {
            is PackageBuild.Fail -> InstallResult.Fail(built.reason)
            is PackageBuild.Ok -> when (val read = ThemePackage.read(built.bytes.inputStream(), appVersion)) {
                is PackageRead.Fail -> InstallResult.Fail(read.reason)   // não deveria acontecer
                is PackageRead.Ok -> install(read, source = "local")
            }
        }

    /** Aplica o tema da biblioteca pelo Patches. */
    fun apply(prefs: Prefs, id: String): Boolean {
        val s = get(id) ?: return false
        Patches.apply(prefs, ThemeSpecMapper.toPatch(s)); return true
    }

    /** Exclui; se era o ativo, remove o patch das prefs. */
    fun remove(prefs: Prefs, id: String): Boolean {
        val r = root ?: return false
        if (get(id) == null) return false
        if (prefs.patch == id) prefs.removePatch()
        synchronized(lock) {
            File(r, id).deleteRecursively()
            specs.remove(id); patches.remove(id)
        }
        return true
    }

    /** Reempacota para compartilhar, trocando autor e descrição quando informados. */
    fun export(id: String, author: String? = null, description: String? = null): PackageBuild =
        run {
            val r = root ?: return PackageBuild.Fail("A biblioteca de temas ainda não foi iniciada.")
            val base = get(id) ?: return PackageBuild.Fail("Tema não encontrado.")
            val spec = base.copy(
                author = author ?: base.author,
                description = description ?: base.description,
            )
            val dir = File(r, id)
            val preview = File(dir, "preview.webp").let { if (it.isFile) it.readBytes() else null }
            val assets = LinkedHashMap<String, ByteArray>()
            spec.image?.let { img -> File(dir, img.asset).let { if (it.isFile) assets[img.asset] = it.readBytes() } }
            ThemePackage.build(spec, preview, assets)
        }
}
