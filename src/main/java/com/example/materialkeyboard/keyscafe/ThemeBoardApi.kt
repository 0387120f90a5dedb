/*
 * Talks HTTP to the board server for gallery listing, sign-up and sign-in, publishing, reporting
 * and moderation, turning each reply into a BoardResult, PublishResult, Boolean or null. Every
 * call goes through request, which adds the stored bearer token when a Context is passed and caps
 * the body size. request returns null on an IO failure or an oversized success body; callers map
 * that null to OFFLINE and map non-2xx replies through error. Signing in stores the token and
 * e-mail in shared prefs and drops the in-memory cache of published ids, which is reloaded lazily
 * under a key built from the e-mail. Only the suspend methods move to Dispatchers.IO; the plain
 * ones block the calling thread.
 */
package com.example.materialkeyboard.keyscafe

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente do ThemeBoard: galeria, conta, publicação, denúncias e moderação.
 * A conta (token e e-mail) fica nas prefs "keyscafe_board"; as chamadas de rede rodam fora da main.
 */
object ThemeBoardApi {
    /**
     * Prefs file holding the keys token, email and published_ followed by the account e-mail.
     */
    private const val SP = "keyscafe_board"
    /**
     * Returned whenever request gives null, and by error when a failed reply carries no message.
     */
    private const val OFFLINE = "Não foi possível falar com o ThemeBoard agora. Tente novamente."

    enum class Sort(val key: String) { POPULAR("popular"), NEWEST("newest"), BEST("best") }

    /**
     * Outcomes of the suspend publish, chosen from the upload reply's status code and body.
     */
    sealed class PublishResult {
        data class Ok(val id: String) : PublishResult()
        object Updated : PublishResult()
        object Duplicate : PublishResult()
        object NeedLogin : PublishResult()
        object NotOwner : PublishResult()
        object Busy : PublishResult()
        object Failed : PublishResult()
        object NeedTelegram : PublishResult()
    }

    /** Um envio por vez. */
    private val uploading = AtomicBoolean(false)

    /** Ids publicados pela conta atual (cache das prefs; onAccountChanged o descarta). */
    @Volatile private var published: MutableSet<String>? = null

    /**
     * json() returns an empty object for an unparsable body, so the opt lookups that follow yield
     * their defaults instead of throwing.
     */
    private class Reply(val code: Int, val body: ByteArray) {
        val ok get() = code in 200..299
        fun json(): JSONObject = try { JSONObject(String(body, Charsets.UTF_8)) } catch (_: Exception) { JSONObject() }
    }

    // ── conta ────────────────────────────────────────────────────────────
    private fun sp(ctx: Context) = ctx.applicationContext.getSharedPreferences(SP, Context.MODE_PRIVATE)

    /**
     * The mere presence of a token is what signedIn treats as being logged in; it is not checked
     * against the server here.
     */
    private fun token(ctx: Context): String? = sp(ctx).getString("token", null)

    fun signedIn(ctx: Context): Boolean = token(ctx) != null

    fun accountEmail(ctx: Context): String? = if (signedIn(ctx)) sp(ctx).getString("email", null) else null

    /**
     * Removes both keys and then drops the published-id cache, so the next account does not see
     * this account's ids.
     */
    fun signOut(ctx: Context) {
        sp(ctx).edit().remove("token").remove("email").apply()
        onAccountChanged(ctx)
    }

    /**
     * Only clears the cache; the next publishedSet call reloads it from the key for whatever
     * e-mail is then stored.
     */
    fun onAccountChanged(ctx: Context) { published = null }

    /** @return Ok(true) já logado; Ok(false) falta confirmar o e-mail. */
    fun signUp(ctx: Context, email: String, pass: String, name: String): BoardResult<Boolean> {
        val r = request(ctx, "POST", "/auth/signup", form("email" to email, "password" to pass, "name" to name))
            ?: return BoardResult.Fail(OFFLINE)
        if (!r.ok) return BoardResult.Fail(error(r))
        val o = r.json()
        // A missing or empty token counts the same as needs_confirm. For example,
        // {"needs_confirm":false,"token":""} still gives Ok(false) and stores nothing.
        if (o.optBoolean("needs_confirm", false) || o.optString("token").isEmpty()) return BoardResult.Ok(false)
        keep(ctx, o)
        return BoardResult.Ok(true)
    }

    fun signIn(ctx: Context, email: String, pass: String): BoardResult<Unit> {
        val r = request(ctx, "POST", "/auth/signin", form("email" to email, "password" to pass))
            ?: return BoardResult.Fail(OFFLINE)
        if (!r.ok) return BoardResult.Fail(error(r))
        keep(ctx, r.json())
        return BoardResult.Ok(Unit)
    }

    private fun keep(ctx: Context, o: JSONObject) {
        // getString needs a token field in the reply, while email falls back to an empty string
        // through optString.
        sp(ctx).edit().putString("token", o.getString("token")).putString("email", o.optString("email")).apply()
        onAccountChanged(ctx)
    }

    fun isModerator(ctx: Context): Boolean {
        if (!signedIn(ctx)) return false
        // Being offline, getting a non-2xx reply or a missing flag all count as not a moderator.
        val r = request(ctx, "GET", "/me") ?: return false
        return r.ok && r.json().optBoolean("moderator", false)
    }

    /**
     * Copies the stored set into a new HashSet before caching it, since the set returned by
     * getStringSet must not be modified in place.
     */
    private fun publishedSet(ctx: Context): MutableSet<String> = published ?: HashSet(
        sp(ctx).getStringSet("published_" + accountEmail(ctx), emptySet()) ?: emptySet()
    ).also { published = it }

    fun isPublished(ctx: Context, id: String): Boolean = signedIn(ctx) && id in publishedSet(ctx)

    private fun markPublished(ctx: Context, id: String) {
        val s = publishedSet(ctx).apply { add(id) }
        // Hands prefs a copy, so the cached set that keeps growing is never the instance prefs
        // hold.
        sp(ctx).edit().putStringSet("published_" + accountEmail(ctx), HashSet(s)).apply()
    }

    // ── galeria ──────────────────────────────────────────────────────────
    fun list(page: Int, sort: Sort, query: String): BoardResult<List<BoardTheme>> {
        // The query is trimmed, cut to 40 characters, then URL-encoded. For example, "  neon  " is
        // sent as q=neon.
        val q = URLEncoder.encode(query.trim().take(40), "UTF-8")
        // Passing a null context sends the listing without an Authorization header.
        return themes(request(null, "GET", "/themes?page=$page&size=${BoardConfig.PAGE_SIZE}&sort=${sort.key}&q=$q"))
    }

    fun mine(ctx: Context): BoardResult<List<BoardTheme>> {
        // Uses the same NEED_LOGIN marker that error produces for a 401.
        if (!signedIn(ctx)) return BoardResult.Fail("NEED_LOGIN")
        return themes(request(ctx, "GET", "/themes/mine"))
    }

    private fun themes(r: Reply?): BoardResult<List<BoardTheme>> {
        if (r == null) return BoardResult.Fail(OFFLINE)
        if (!r.ok) return BoardResult.Fail(error(r))
        val arr = r.json().optJSONArray("themes") ?: JSONArray()
        // mapNotNull skips array entries that are not objects, but theme still throws if an object
        // lacks an id.
        return BoardResult.Ok((0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::theme) })
    }

    private fun theme(o: JSONObject): BoardTheme {
        val tags = o.optJSONArray("tags") ?: JSONArray()
        return BoardTheme(
            id = o.getString("id"),
            ownerId = o.optString("owner_id"),
            title = o.optString("title"),
            description = o.optString("description"),
            tags = (0 until tags.length()).map { tags.optString(it) },
            previewPath = o.str("preview_path"),
            status = o.optString("status"),
            authorName = o.optString("author_name"),
            version = o.optInt("version"),
            versionStatus = o.optString("version_status"),
            packagePath = o.str("package_path"),
            sha256 = o.str("sha256"),
            sizeBytes = o.optLong("size_bytes"),
            minAppVersion = if (o.isNull("min_app_version")) null else o.optInt("min_app_version"),
            downloads = o.optInt("downloads"),
            ratingAvg = o.optDouble("rating_avg", 0.0),
            ratingCount = o.optInt("rating_count"),
        )
    }

    /**
     * Gives null for a JSON null, a missing key or an empty string alike.
     */
    private fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k).ifEmpty { null }

    fun previewBytes(ctx: Context, t: BoardTheme): ByteArray? {
        val path = t.previewPath ?: return null
        // The preview is capped at MAX_PREVIEW_BYTES; a larger 2xx body makes request return null,
        // so there is no preview.
        val r = request(ctx, "GET", path, max = BoardConfig.MAX_PREVIEW_BYTES) ?: return null
        // An empty body also counts as no preview.
        return if (r.ok && r.body.isNotEmpty()) r.body else null
    }

    /** Baixa o pacote, confere o sha256, lê (ThemePackage.read) e instala na biblioteca. */
    suspend fun download(ctx: Context, t: BoardTheme): BoardResult<ThemeSpec> = withContext(Dispatchers.IO) {
        val path = t.packagePath ?: return@withContext BoardResult.Fail("Este tema ainda não tem pacote.")
        val r = request(ctx, "GET", path) ?: return@withContext BoardResult.Fail(OFFLINE)
        if (!r.ok) return@withContext BoardResult.Fail(error(r))
        // The hash is checked only when the board listed one. A mismatch stops before the package
        // is read or installed.
        if (t.sha256 != null && ThemePackage.sha256(r.body) != t.sha256) {
            return@withContext BoardResult.Fail("O pacote baixado não confere. Tente novamente.")
        }
        // Reads the package, then installs it tagged with source board. A failure reason from
        // either step is passed on unchanged.
        when (val pkg = ThemeLibrary.readPackage(r.body.inputStream())) {
            is PackageRead.Fail -> BoardResult.Fail(pkg.reason)
            is PackageRead.Ok -> when (val ins = ThemeLibrary.install(pkg, source = "board")) {
                is InstallResult.Fail -> BoardResult.Fail(ins.reason)
                is InstallResult.Ok -> BoardResult.Ok(ins.spec)
            }
        }
    }

    /** Dados de revisão de um tema (moderação): pacote lido sem instalar, ou o motivo da recusa. */
    fun review(ctx: Context, t: BoardTheme): BoardResult<ReviewData> {
        val path = t.packagePath ?: return BoardResult.Fail("Este tema ainda não tem pacote.")
        val r = request(ctx, "GET", path) ?: return BoardResult.Fail(OFFLINE)
        if (!r.ok) return BoardResult.Fail(error(r))
        // Reads the package without installing it. Unlike download, it does not reject a hash
        // mismatch; the final ReviewData flag records whether the board's sha256 equals the
        // package's own.
        return when (val pkg = ThemeLibrary.readPackage(r.body.inputStream())) {
            is PackageRead.Fail -> BoardResult.Fail(pkg.reason)
            is PackageRead.Ok -> BoardResult.Ok(ReviewData(pkg.spec, pkg.preview, pkg.spec.image?.let { pkg.assets[it.asset] },
                pkg.warnings, t.sha256 == pkg.sha256))
        }
    }

    // ── denúncias ────────────────────────────────────────────────────────
    /** @return o id da denúncia registrada, ou null. */
    suspend fun report(ctx: Context, id: String, reason: String, cat: ReportCategory): String? =
        withContext(Dispatchers.IO) { (fileReport(ctx, id, cat, reason) as? BoardResult.Ok)?.value }

    /**
     * Drops the report id that fileReport returns and keeps only success or the failure.
     */
    fun report(ctx: Context, theme: BoardTheme, cat: ReportCategory, reason: String): BoardResult<Unit> =
        when (val r = fileReport(ctx, theme.id, cat, reason)) {
            is BoardResult.Ok -> BoardResult.Ok(Unit)
            is BoardResult.Fail -> r
        }

    fun fileReport(ctx: Context, id: String, cat: ReportCategory, reason: String): BoardResult<String> {
        // The theme id is URL-encoded into the path, and the reason is trimmed and cut to 500
        // characters.
        val r = request(ctx, "POST", "/themes/${enc(id)}/report", form("category" to cat.key, "reason" to reason.trim().take(500)))
            ?: return BoardResult.Fail(OFFLINE)
        // The id is an empty string if the server's reply omits it.
        return if (r.ok) BoardResult.Ok(r.json().optString("id")) else BoardResult.Fail(error(r))
    }

    // ── moderação ────────────────────────────────────────────────────────
    /** Temas aguardando revisão e denúncias abertas. */
    fun moderation(ctx: Context): BoardResult<Pair<List<BoardTheme>, List<BoardReport>>> {
        // Pending themes go through theme, and reports are built with getJSONObject and getString.
        // A non-object entry or a missing id or theme_id throws rather than being skipped.
        val r = request(ctx, "GET", "/moderation") ?: return BoardResult.Fail(OFFLINE)
        if (!r.ok) return BoardResult.Fail(error(r))
        val o = r.json()
        val pend = o.optJSONArray("pending") ?: JSONArray()
        val reps = o.optJSONArray("reports") ?: JSONArray()
        return BoardResult.Ok(
            (0 until pend.length()).map { theme(pend.getJSONObject(it)) } to
                (0 until reps.length()).map {
                    val x = reps.getJSONObject(it)
                    BoardReport(x.getString("id"), x.getString("theme_id"), x.optString("theme_title"),
                        x.optString("theme_status"), x.optString("category"), x.optString("reason"))
                }
        )
    }

    /** action: approve, reject ou hide (tema); dismiss (denúncia). */
    fun moderate(ctx: Context, kind: String, id: String, action: String): Boolean =
        request(ctx, "POST", "/moderation/$kind/${enc(id)}", form("action" to action))?.ok == true

    // ── publicação ───────────────────────────────────────────────────────
    /** Publica (ou atualiza) um tema da biblioteca com a descrição da vitrine. */
    suspend fun publish(ctx: Context, id: String, desc: String): PublishResult = withContext(Dispatchers.IO) {
        // Login, theme lookup and export are checked before the upload flag is taken, so these
        // early returns never touch it.
        if (!signedIn(ctx)) return@withContext PublishResult.NeedLogin
        val spec = ThemeLibrary.get(id) ?: return@withContext PublishResult.Failed
        val pkg = ThemeLibrary.export(id, null, desc) as? PackageBuild.Ok ?: return@withContext PublishResult.Failed
        // A second call made while an upload runs returns Busy at once. The finally block releases
        // the flag even if upload throws.
        if (!uploading.compareAndSet(false, true)) return@withContext PublishResult.Busy
        val r = try { upload(ctx, spec.copy(description = desc), pkg, ThemeLibrary.previewFile(id)?.readBytes()) }
                finally { uploading.set(false) }
        when {
            r == null -> PublishResult.Failed
            r.ok -> {
                markPublished(ctx, id)
                // The id is marked published for both outcomes; a result of updated in the reply
                // picks Updated over Ok.
                if (r.json().optString("result") == "updated") PublishResult.Updated else PublishResult.Ok(id)
            }
            r.code == 401 -> PublishResult.NeedLogin
            // The need_telegram case must stay ahead of the generic 403 branch, or it would come
            // back as NotOwner.
            r.code == 403 && r.json().optString("error") == "need_telegram" -> PublishResult.NeedTelegram
            r.code == 403 -> PublishResult.NotOwner
            r.code == 409 -> PublishResult.Duplicate
            r.code == 429 -> PublishResult.Busy
            else -> PublishResult.Failed
        }
    }

    /** Publica o pacote já montado ([asset]) com a capa. */
    fun publish(ctx: Context, spec: ThemeSpec, asset: PackageBuild.Ok, cover: ByteArray?): BoardResult<Unit> {
        // This path does not take the uploading flag. On success it marks spec.id as published,
        // not a library id passed in separately.
        if (!signedIn(ctx)) return BoardResult.Fail("NEED_LOGIN")
        val r = upload(ctx, spec, asset, cover) ?: return BoardResult.Fail(OFFLINE)
        if (!r.ok) return BoardResult.Fail(error(r))
        markPublished(ctx, spec.id)
        return BoardResult.Ok(Unit)
    }

    /** multipart: os campos da vitrine, o pacote .mkt e a miniatura. */
    private fun upload(ctx: Context, spec: ThemeSpec, pkg: PackageBuild.Ok, cover: ByteArray?): Reply? {
        // The boundary comes from System.nanoTime, so each upload uses its own separator.
        val b = "----keyscafe" + System.nanoTime()
        val out = ByteArrayOutputStream()
        // Writes one part: a header, then filename and Content-Type only when a file name is
        // given, a blank line, the data and a CRLF.
        fun part(name: String, file: String?, type: String?, data: ByteArray) {
            out.write("--$b\r\nContent-Disposition: form-data; name=\"$name\"".toByteArray())
            if (file != null) out.write("; filename=\"$file\"\r\nContent-Type: $type".toByteArray())
            out.write("\r\n\r\n".toByteArray()); out.write(data); out.write("\r\n".toByteArray())
        }
        part("id", null, null, spec.id.toByteArray())
        part("title", null, null, spec.name.toByteArray())
        // The showcase description is cut to 300 characters before upload.
        part("description", null, null, spec.description.take(300).toByteArray())
        part("author", null, null, spec.author.toByteArray())
        part("tags", null, null, spec.tags.joinToString(",").toByteArray())
        part("min_app_version", null, null, spec.minAppVersion.toString().toByteArray())
        part("sha256", null, null, pkg.sha256.toByteArray())
        // The package part is named from the theme id with ThemePackage.EXTENSION appended.
        part("package", "${spec.id}.${ThemePackage.EXTENSION}", "application/octet-stream", pkg.bytes)
        if (cover != null) part("preview", "preview.webp", "image/webp", cover)
        // The closing boundary, with its trailing dashes, ends the multipart body.
        out.write("--$b--\r\n".toByteArray())
        return request(ctx, "POST", "/themes", out.toByteArray(), "multipart/form-data; boundary=$b")
    }

    // ── HTTP ─────────────────────────────────────────────────────────────
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Each key and value is URL-encoded, and the pairs are joined with &. For example, "reason" to
     * "a b" becomes reason=a+b.
     */
    private fun form(vararg kv: Pair<String, String>): ByteArray =
        kv.joinToString("&") { enc(it.first) + "=" + enc(it.second) }.toByteArray()

    /** 401 vira NEED_LOGIN (o diálogo mostra o convite para entrar); senão a mensagem do servidor. */
    private fun error(r: Reply): String =
        if (r.code == 401) "NEED_LOGIN" else r.json().optString("message").ifEmpty { OFFLINE }

    private fun request(
        ctx: Context?, method: String, path: String, body: ByteArray? = null,
        type: String = "application/x-www-form-urlencoded", max: Int = ThemePackage.MAX_PACKAGE_BYTES,
    ): Reply? = try {
        // The path is appended straight to baseUrl, so both fixed routes and board-supplied
        // preview or package paths must start with a slash.
        val conn = URL(BoardConfig.baseUrl + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            // Waits up to 15 s to connect and 30 s per read; a timeout surfaces as an IOException,
            // so the call returns null.
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            // The token is sent only when a context is given and a token is stored.
            ctx?.let(::token)?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", type)
                // Fixed-length mode sends Content-Length from body.size, so the length must match
                // the bytes written next.
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
            }
            val code = conn.responseCode
            // Status 400 and above reads errorStream, which can be null; either stream goes
            // through readLimited with the same cap.
            val bytes = (if (code >= 400) conn.errorStream else conn.inputStream)?.use { readLimited(it, max) }
            // A success whose body exceeds max gives null, which callers treat as offline. A
            // failed reply with no stream or an oversized body becomes a Reply with an empty body,
            // so error falls back to OFFLINE.
            if (bytes == null && code < 400) null else Reply(code, bytes ?: ByteArray(0))
        } finally {
            // Runs even after an exception, so the connection is released before the IOException
            // turns into null.
            conn.disconnect()
        }
    } catch (_: IOException) { null }

    /** Lê até [max] bytes; null se o corpo for maior. */
    private fun readLimited(input: InputStream, max: Int): ByteArray? {
        val buf = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        while (true) {
            val n = input.read(chunk)
            if (n < 0) break
            // The check runs before writing, so a body of exactly max bytes passes. For example,
            // with max 524288, a buffer at 524000 plus a chunk of 8192 reaches 532192, which is
            // over the cap, so the read returns null.
            if (buf.size() + n > max) return null
            buf.write(chunk, 0, n)
        }
        return buf.toByteArray()
    }
}
