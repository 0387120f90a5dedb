/*
 * Downloads an update APK into a cache subfolder and hands it to the system package installer.
 * download empties that folder, then streams the response into a file while feeding a SHA-256
 * digest and reporting progress. It checks the digest and that the archive carries this app's
 * package name with a version code not below the installed one. Any failure deletes the partial
 * file and surfaces as UpdateException. install takes the file download returns and shares it
 * through a FileProvider URI, or first sends the user to the unknown-sources permission screen.
 */
package com.example.materialkeyboard.updates

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Baixa o APK ([download]) e abre o instalador do sistema ([install]). */
object ApkInstaller {

    /**
     * Cap of 250 MiB (262,144,000 bytes), checked against the declared length and again against
     * the bytes actually read.
     */
    private const val MAX_BYTES: Long = 250L * 1024 * 1024

    private fun dir(ctx: Context): File = File(ctx.cacheDir, "updates")

    fun download(
        ctx: Context,
        u: AppUpdate,
        onProgress: (Float) -> Unit
    ): File {
        val d = dir(ctx)
        d.mkdirs()
        // Only the newest download is kept.
        d.listFiles()?.forEach { it.delete() }

        // Example: versionCode 42 gives MaterialKeyboard-42.apk.
        val out = File(d, "MaterialKeyboard-${u.versionCode}.apk")
        // A malformed URL is also an IOException, so it is reported as a network failure.
        val conn = try {
            (URL(u.apkUrl).openConnection() as HttpURLConnection)
        } catch (_: IOException) {
            out.delete(); throw UpdateException("Falha de rede.")
        }
        try {
            // Set before responseCode, which is what actually connects; values are milliseconds.
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            if (conn.responseCode != 200) throw UpdateException("Não foi possível baixar a atualização.")
            // Content-Length is -1 when unknown, so the metadata size is used instead; if that is
            // 0 too, percent progress is skipped.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: u.sizeBytes
            if (total > MAX_BYTES) throw UpdateException("Não foi possível baixar a atualização.")

            val md = MessageDigest.getInstance("SHA-256")
            var read = 0L
            var lastPct = -1
            conn.inputStream.use { input ->
                FileOutputStream(out).use { os ->
                    val buf = ByteArray(1 shl 15)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        read += n
                        // Checked before writing, so the chunk that crosses the cap never reaches
                        // the file.
                        if (read > MAX_BYTES) {
                            throw UpdateException("Não foi possível baixar a atualização.")
                        }
                        os.write(buf, 0, n)
                        md.update(buf, 0, n)
                        if (total > 0) {
                            // Example: 5,000,000 of 20,000,000 bytes gives 25, reported as 0.25;
                            // the callback fires only when the whole percent changes.
                            val pct = (read * 100 / total).toInt()
                            if (pct != lastPct) {
                                lastPct = pct
                                onProgress(pct / 100f)
                            }
                        }
                    }
                }
            }
            // An empty expected hash skips the check; the comparison is against lowercase hex.
            if (u.sha256.isNotEmpty()) {
                val hex = md.digest().joinToString("") { "%02x".format(it) }
                if (hex != u.sha256) throw UpdateException("O arquivo baixado está corrompido.")
            }
            // Returns null when the file is not a parsable APK.
            val pi = ctx.packageManager.getPackageArchiveInfo(out.absolutePath, 0)
            val valid = pi != null &&
                pi.packageName == ctx.packageName &&
                PackageInfoCompat.getLongVersionCode(pi) >= UpdateChecker.currentCode(ctx)
            if (!valid) throw UpdateException("O arquivo baixado não é uma atualização válida do ZBoard.")
            // Sent even when the total was unknown and no percent updates fired.
            onProgress(1f)
            return out
        } catch (e: UpdateException) {
            // The file is removed before rethrowing; other I/O errors become a network
            // UpdateException below.
            out.delete(); throw e
        } catch (_: IOException) {
            out.delete(); throw UpdateException("Falha de rede.")
        } finally {
            // Runs on success and on every failure path.
            conn.disconnect()
        }
    }

    /** Abre o instalador do sistema. Se "instalar apps desconhecidos" não
     *  estiver permitido ainda, abre a tela de permissão e retorna false. */
    fun install(ctx: Context, apk: File): Boolean {
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            // NEW_TASK is needed because ctx may not be an Activity; the package: URI opens the
            // setting for this app only.
            ctx.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${ctx.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return false
        }
        // FileProvider throws IllegalArgumentException unless this authority's configured paths
        // cover the cache updates folder.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.clipfiles", apk)
        // The read grant lets the installer open the content URI.
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
        )
        return true
    }
}
