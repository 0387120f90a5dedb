/*
 * Reports the installed version, turns version names into comparable numbers, and caches the
 * latest known release in the shared preferences file mk_updates. The cache has a JSON string
 * under latest and a timestamp under last. cachedNewer rebuilds an AppUpdate from that JSON and
 * returns it only when its version name ranks above the installed one. refreshIfDue runs a
 * background check at most once per six hours: it stamps last first, then starts a thread that
 * calls check, which delegates to RemoteControlManager.
 */
package com.example.materialkeyboard.updates

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.example.materialkeyboard.RemoteControlManager
import org.json.JSONObject

/** Checa atualizações, com cache de 6h. */
object UpdateChecker {

    private const val SP = "mk_updates"

    /** versionCode desta instalação. */
    fun currentCode(ctx: Context): Long = try {
        // Returns 0 if the lookup fails; ApkInstaller accepts any archive whose code is at least
        // this value.
        PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
    } catch (_: Exception) { 0L }

    /** versionName desta instalação. */
    fun currentName(ctx: Context): String = try {
        // A missing versionName becomes an empty string, which verKey turns into 0.
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    /** Chave numérica de vi.vp.vc (1000 por parte); zera o que faltar. 0.9.10 > 0.9.9. */
    fun verKey(name: String): Long {
        // Strips one leading v or V, then splits on dot, dash or underscore.
        val parts = name.trim().removePrefix("v").removePrefix("V").split('.', '-', '_')
        var k = 0L
        for (i in 0..2) {
            // Only the leading digits of each part count, so 3rc1 gives 3, and missing parts give
            // 0. Example: 1.2.3 becomes ((1)*1000+2)*1000+3 = 1,002,003; 0.9.10 gives 9,010, which
            // beats 0.9.9 at 9,009.
            val n = parts.getOrNull(i)?.takeWhile { it.isDigit() }?.toLongOrNull() ?: 0L
            k = k * 1000 + n
        }
        return k
    }

    /** Versão da última só é "nova" se versionName é superior ao da instalação. */
    fun isNewer(ctx: Context, u: AppUpdate): Boolean = verKey(u.versionName) > verKey(currentName(ctx))

    /** Delega a checagem ao RemoteControlManager. */
    fun check(ctx: Context): UpdateResult = RemoteControlManager.checkUpdate(ctx)

    // ── parsing de releases no formato do GitHub ──
    private fun parseRelease(o: JSONObject): AppUpdate? {
        val tag = o.str("tag_name").removePrefix("v").removePrefix("V")
        if (tag.isEmpty()) return null
        val assets = o.optJSONArray("assets") ?: return null
        var apk: JSONObject? = null
        for (i in 0 until assets.length()) {
            val a = assets.optJSONObject(i) ?: continue
            if (a.str("name").endsWith(".apk", ignoreCase = true)) { apk = a; break }
        }
        val a = apk ?: return null
        val url = a.str("browser_download_url")
        if (!url.startsWith("https://")) return null
        val dig = a.str("digest")
        val sha = if (dig.startsWith("sha256:")) dig.removePrefix("sha256:").lowercase() else ""
        return AppUpdate(
            versionCode = verKey(tag),
            versionName = tag,
            notes = o.str("body"),
            apkUrl = url,
            sizeBytes = a.optLong("size", 0),
            sha256 = sha,
            mandatory = false,
            publishedAt = o.str("published_at")
        ).takeIf { it.versionCode > 0 }   // ignora tag com nome inválido (versionCode 0)
    }
    /**
     * isNull is tested first so a JSON null becomes an empty string instead of being passed
     * through optString.
     */
    private fun JSONObject.str(k: String): String = if (isNull(k)) "" else optString(k, "")

    private fun parse(o: JSONObject): AppUpdate? {
        val url = o.str("apk_url")
        // Entries without an https URL are rejected before any other field is read.
        if (!url.startsWith("https://")) return null
        // A null size becomes 0, and the hash is lowercased to match the lowercase hex
        // ApkInstaller computes.
        val u = AppUpdate(
            versionCode = o.optLong("version_code", 0),
            versionName = o.str("version_name"),
            notes = o.str("release_notes"),
            apkUrl = url,
            sizeBytes = if (o.isNull("apk_size_bytes")) 0L else o.optLong("apk_size_bytes", 0),
            sha256 = o.str("apk_sha256").lowercase(),
            mandatory = o.optBoolean("is_mandatory", false),
            publishedAt = o.str("published_at")
        )
        // A missing or non-positive version_code drops the entry.
        return if (u.versionCode > 0) u else null
    }

    private fun save(ctx: Context, u: AppUpdate?) {
        val o = u?.let {
            JSONObject()
                .put("version_code", it.versionCode)
                .put("version_name", it.versionName)
                .put("release_notes", it.notes)
                .put("apk_url", it.apkUrl)
                .put("apk_size_bytes", it.sizeBytes)
                .put("apk_sha256", it.sha256)
                .put("is_mandatory", it.mandatory)
                .put("published_at", it.publishedAt)
        }
        ctx.applicationContext.getSharedPreferences(SP, Context.MODE_PRIVATE)
            .edit()
            .putString("latest", o?.toString() ?: "")
            .putLong("last", System.currentTimeMillis())
            .apply()
    }

    /** Atualização cacheada **apenas** se for realmente mais nova que a instalação. */
    fun cachedNewer(ctx: Context): AppUpdate? = try {
        // Any failure, including malformed JSON, ends in the catch and yields null.
        val raw = ctx.applicationContext.getSharedPreferences(SP, Context.MODE_PRIVATE).getString("latest", "") ?: ""
        if (raw.isEmpty()) null
        else parse(JSONObject(raw))?.takeIf { isNewer(ctx, it) }
    } catch (_: Exception) { null }

    /** Dispara check() em fundo se o cache passou da idade mínima (6h). */
    fun refreshIfDue(ctx: Context) {
        // Nothing runs until UpdatesConfig reports it is configured.
        if (!UpdatesConfig.configured) return
        val app = ctx.applicationContext
        val sp = app.getSharedPreferences(SP, Context.MODE_PRIVATE)
        val last = sp.getLong("last", 0)
        // Six hours is 21,600,000 ms; a never-set last of 0 is always due.
        if (System.currentTimeMillis() - last < 6L * 60 * 60 * 1000) return
        // Writing the stamp before the thread starts means repeated calls inside the window start
        // no more threads, even if the check fails.
        sp.edit().putLong("last", System.currentTimeMillis()).apply() // anti-rajada
        // The application context is passed so the thread holds no shorter-lived context.
        Thread { check(app) }.start()
    }
}
