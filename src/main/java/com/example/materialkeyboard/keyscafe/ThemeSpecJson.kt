/*
 * Reads keyboard theme specs from JSON and writes them back. parse checks the input size, then
 * read walks each section in a fixed order. Every clamped or truncated value adds a note to one
 * warning list that the reader functions share, and that list is returned with the result.
 * Defaults come from default-constructed Spec objects, and any SpecError or JSONException becomes
 * a SpecParse.Fail message. toJson goes the other way: it leaves out empty optional fields and
 * writes colors as hex, so read can load its output again.
 */
package com.example.materialkeyboard.keyscafe

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Leitura tolerante: qualquer opção ausente cai no padrão. Campo fora da
 * faixa é ajustado ao limite (com aviso); texto é limpo e cortado; cor ganha
 * alpha opaco quando a opção não o usa. Erros de verdade abortam (JSON ruim,
 * tipo errado, id inválido, paleta incompleta, versão nova demais).
 */
object ThemeSpecJson {

    /**
     * Only a single file name directly under assets/ is allowed, with 1 to 64 letters, digits,
     * dots, underscores or hyphens and no slash. "assets/bg.webp" passes; "assets/a/b.png" fails.
     */
    private val ASSET_PATH = Regex("^assets/[A-Za-z0-9._-]{1,64}$")

    /**
     * appVersion defaults to Int.MAX_VALUE, so the min_app_version check can only reject when the
     * caller passes a real version. The size limit counts characters and is checked before any
     * JSON parsing.
     */
    fun parse(text: String, appVersion: Int = Int.MAX_VALUE): SpecParse {
        if (text.length > 65536) {
            return SpecParse.Fail("O arquivo do tema é grande demais.")
        }
        return try {
            // read and every reader primitive add to this one warning list. It is returned only
            // inside Ok; on Fail it is dropped.
            val w = mutableListOf<String>()
            // JSONObject(text) throws JSONException for malformed text and also when the top-level
            // value is not an object.
            SpecParse.Ok(read(JSONObject(text), w, appVersion), w)
        } catch (e: SpecError) {
            SpecParse.Fail(e.message ?: "Tema inválido.")
        } catch (e: JSONException) {
            SpecParse.Fail("O arquivo do tema não é um JSON válido.")
        }
    }

    private fun read(root: JSONObject, w: MutableList<String>, appVersion: Int): ThemeSpec {
        // A missing spec_version counts as 1, and 0 or a negative number is clamped up to 1 with a
        // warning. A fraction is truncated first, so 2.7 becomes 2 and is then rejected by the
        // check below.
        val ver = int(root, "spec_version", 1..Int.MAX_VALUE, 1, "", w)
        // Este app só entende a versão 1 do formato.
        if (ver > 1) {
            throw SpecError("Este tema usa um formato mais novo (v$ver). Atualize o app para usá-lo.")
        }
        val minApp = int(root, "min_app_version", 0..Int.MAX_VALUE, 0, "", w)
        if (minApp > appVersion) {
            throw SpecError("Este tema precisa de uma versão mais nova do app.")
        }

        // str cuts the id to 40 characters, with a warning, before the regex runs, so an over-long
        // id is checked in its cut form.
        val id = str(root, "id", 40, "", w, required = true)
        if (!SpecLimits.ID_REGEX.matches(id)) {
            throw SpecError("id inválido: use 3 a 40 caracteres entre a-z, 0-9, _ e -.")
        }
        val name = str(root, "name", 40, "", w, required = true)
        val author = str(root, "author", 40, "", w)
        val description = str(root, "description", 300, "", w)
        val inspiredBy = str(root, "inspired_by", 80, "", w)
        val tags = readTags(root, w)

        val po = root.optJSONObject("palette")
            ?: throw SpecError("palette é obrigatório.")
        // Both checks are needed: getBoolean alone would also accept the string "true", but here
        // only a real JSON boolean passes.
        if (!po.has("dark") || po.opt("dark") !is Boolean) {
            throw SpecError("palette.dark deve ser true ou false.")
        }
        // All seven palette colors are required, and color() forces them to full alpha, so any
        // alpha given here is dropped.
        val palette = SpecPalette(
            dark = po.getBoolean("dark"),
            surface = color(po, "surface", "palette."),
            normal = color(po, "normal", "palette."),
            special = color(po, "special", "palette."),
            accent = color(po, "accent", "palette."),
            onNormal = color(po, "on_normal", "palette."),
            onSpecial = color(po, "on_special", "palette."),
            onAccent = color(po, "on_accent", "palette."),
        )

        val gradients = readGradients(root, w)

        // d only supplies defaults. If "keys" is absent, an empty object stands in, so every field
        // falls back to its default without a warning.
        val d = SpecKeys()
        val k = root.optJSONObject("keys") ?: JSONObject()
        val keys = SpecKeys(
            keyStyle = int(k, "key_style", SpecLimits.KEY_STYLE, d.keyStyle, "keys.", w),
            keyShape = int(k, "key_shape", SpecLimits.KEY_SHAPE, d.keyShape, "keys.", w),
            accentShape = int(k, "accent_shape", SpecLimits.ACCENT_SHAPE, d.accentShape, "keys.", w),
            keyRadius = int(k, "key_radius", SpecLimits.KEY_RADIUS, d.keyRadius, "keys.", w),
            boardRadius = int(k, "board_radius", SpecLimits.BOARD_RADIUS, d.boardRadius, "keys.", w),
            keyGap = int(k, "key_gap", SpecLimits.KEY_GAP, d.keyGap, "keys.", w),
            keyAlpha = int(k, "key_alpha", SpecLimits.KEY_ALPHA, d.keyAlpha, "keys.", w),
            blurAmount = int(k, "blur", SpecLimits.BLUR, d.blurAmount, "keys.", w),
            pressGlow = bool(k, "press_glow", d.pressGlow, "keys."),
            keyBorder = int(k, "key_border", SpecLimits.KEY_BORDER, d.keyBorder, "keys.", w),
            keyDepth = int(k, "key_depth", SpecLimits.KEY_DEPTH, d.keyDepth, "keys.", w),
            expressive = bool(k, "expressive", d.expressive, "keys."),
        )

        // Same pattern as keys: an empty object stands in for a missing section, and the default
        // instance gives each fallback.
        val dt = SpecText()
        val t = root.optJSONObject("text") ?: JSONObject()
        val text = SpecText(
            fontStyle = int(t, "font_style", SpecLimits.FONT_STYLE, dt.fontStyle, "text.", w),
            textScale = int(t, "text_scale", SpecLimits.TEXT_SCALE, dt.textScale, "text.", w),
            // null quando font_color falta ou é null.
            fontColor = if (t.has("font_color") && !t.isNull("font_color"))
                color(t, "font_color", "text.") else null,
        )

        // Bubble fields follow the same default-or-clamp rule.
        val db = SpecBubble()
        val b = root.optJSONObject("bubble") ?: JSONObject()
        val bubble = SpecBubble(
            shape = int(b, "shape", SpecLimits.BUBBLE_SHAPE, db.shape, "bubble.", w),
            size = int(b, "size", SpecLimits.BUBBLE_SIZE, db.size, "bubble.", w),
            color = int(b, "color", SpecLimits.BUBBLE_COLOR, db.color, "bubble.", w),
            hue = int(b, "hue", SpecLimits.BUBBLE_HUE, db.hue, "bubble.", w),
            anim = bool(b, "anim", db.anim, "bubble."),
        )

        // Animation fields follow the same default-or-clamp rule.
        val da = SpecAnimation()
        val a = root.optJSONObject("animation") ?: JSONObject()
        val animation = SpecAnimation(
            speed = int(a, "speed", SpecLimits.ANIM_SPEED, da.speed, "animation.", w),
            bounce = int(a, "bounce", SpecLimits.ANIM_BOUNCE, da.bounce, "animation.", w),
            scene = int(a, "scene", SpecLimits.SCENE, da.scene, "animation.", w),
        )

        // mic_shape and tool_shape share one range.
        val dbar = SpecBar()
        val br = root.optJSONObject("bar") ?: JSONObject()
        val bar = SpecBar(
            micShape = int(br, "mic_shape", SpecLimits.BAR_BUTTON_SHAPE, dbar.micShape, "bar.", w),
            toolShape = int(br, "tool_shape", SpecLimits.BAR_BUTTON_SHAPE, dbar.toolShape, "bar.", w),
            barStyle = int(br, "bar_style", SpecLimits.BAR_STYLE, dbar.barStyle, "bar.", w),
        )

        // The image section is optional and gives null when absent. Inside it, asset is required,
        // is cut to 80 characters, and must then match ASSET_PATH. di exists only to supply the
        // dim and pos defaults.
        val img = root.optJSONObject("image")?.let { io ->
            val asset = str(io, "asset", 80, "image.", w, required = true)
            if (!ASSET_PATH.matches(asset)) throw SpecError("image.asset inválido.")
            val di = SpecImage(asset)
            SpecImage(
                asset = asset,
                dim = int(io, "dim", SpecLimits.IMAGE_DIM, di.dim, "image.", w),
                pos = int(io, "pos", SpecLimits.IMAGE_POS, di.pos, "image.", w),
            )
        }

        return ThemeSpec(
            specVersion = ver, minAppVersion = minApp, id = id, name = name,
            author = author, description = description, inspiredBy = inspiredBy,
            tags = tags, palette = palette, gradients = gradients, keys = keys,
            text = text, bubble = bubble, animation = animation, bar = bar, image = img,
        )
    }

    /**
     * If "tags" is missing or is not an array, the result is an empty list with no warning. Any
     * element that is not a string fails the whole parse.
     */
    private fun readTags(root: JSONObject, w: MutableList<String>): List<String> {
        val arr = root.optJSONArray("tags") ?: return emptyList()
        // A LinkedHashSet removes duplicates while keeping first-seen order. Duplicates are
        // checked after cleaning, lowercasing and cutting to 24 characters, so "Dark" and "dark "
        // count as one tag.
        val out = LinkedHashSet<String>()
        for (i in 0 until arr.length()) {
            val v = arr.opt(i) as? String ?: throw SpecError("tags deve ser uma lista de textos.")
            v.clean().lowercase().take(24).takeIf { it.isNotEmpty() }?.let(out::add)
        }
        // The warning appears only when more than 10 distinct, non-empty tags remain, and take(10)
        // then keeps the first ten in input order.
        if (out.size > 10) w.add("tags: só as 10 primeiras foram mantidas")
        return out.take(10)
    }

    /**
     * At most four gradients are read, and entries after the fourth are skipped without any
     * validation. Each gradient needs a valid target and a colors array whose length is in
     * GRADIENT_COLORS. The angle is clamped, not wrapped, so 400 becomes 359. Gradient colors are
     * parsed with opaque=false, so any alpha they carry is kept.
     */
    private fun readGradients(root: JSONObject, w: MutableList<String>): List<SpecGradient> {
        val arr = root.optJSONArray("gradients") ?: return emptyList()
        if (arr.length() > 4) {
            w.add("gradients: só os 4 primeiros foram mantidos")
        }
        return (0 until minOf(arr.length(), 4)).map { i ->
            val o = arr.optJSONObject(i) ?: throw SpecError("gradients[$i] inválido.")
            val path = "gradients[$i]."
            val target = o.opt("target") as? String ?: throw SpecError("${path}target é obrigatório.")
            if (target !in SpecGradient.TARGETS) throw SpecError("${path}target deve ser surface, key ou accent.")
            val angle = int(o, "angle", 0..359, 0, path, w)
            val ca = o.optJSONArray("colors") ?: throw SpecError("${path}colors é obrigatório.")
            if (ca.length() !in SpecLimits.GRADIENT_COLORS) throw SpecError("${path}colors deve ter de 2 a 4 cores.")
            SpecGradient(
                target = target,
                angle = angle,
                colors = (0 until ca.length()).map { k ->
                    parseColor(ca.opt(k) as? String ?: throw SpecError("${path}colors[$k] deve ser #RRGGBB."), "${path}colors[$k]", false)
                },
            )
        }
    }

    // ── primitivas de leitura ─────────────────────────────────────────────
    private fun number(o: JSONObject, key: String, path: String): Double? {
        // Both a missing key and an explicit JSON null return null, so the caller uses its
        // default.
        if (!o.has(key) || o.isNull(key)) return null
        // Only JSON numbers are accepted; the string "5" fails instead of being converted.
        val v = o.get(key) as? Number ?: throw SpecError("$path$key deve ser um número.")
        val d = v.toDouble()
        if (d.isNaN() || d.isInfinite()) throw SpecError("$path$key é inválido.")
        return d
    }

    private fun int(o: JSONObject, key: String, range: IntRange, default: Int, path: String, w: MutableList<String>): Int {
        val n = number(o, key, path) ?: return default
        // toLong truncates toward zero (3.9 becomes 3, -3.9 becomes -3) and saturates for huge
        // doubles. The Int clamp then keeps 1e12 from wrapping around before the range check.
        val v = n.toLong().coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
        // An out-of-range value is moved to the nearest limit and noted: with range 0..359, -20
        // gives 0 and one warning.
        return if (v in range) v else {
            w.add("$path$key fora da faixa (${range.first} a ${range.last}); ajustado")
            v.coerceIn(range)
        }
    }

    /**
     * Unlike int, this never warns: a missing or null value gives the default, and any other
     * non-boolean fails the parse.
     */
    private fun bool(o: JSONObject, key: String, default: Boolean, path: String): Boolean {
        if (!o.has(key) || o.isNull(key)) return default
        return o.get(key) as? Boolean ?: throw SpecError("$path$key deve ser true ou false.")
    }

    /**
     * The text is cleaned before its length is checked, so removed characters do not count toward
     * max. When required is true, a string that is empty after cleaning also fails.
     */
    private fun str(o: JSONObject, key: String, max: Int, path: String, w: MutableList<String>, required: Boolean = false): String {
        if (!o.has(key) || o.isNull(key)) {
            if (required) throw SpecError("$path$key é obrigatório.")
            return ""
        }
        val s = (o.get(key) as? String ?: throw SpecError("$path$key deve ser um texto.")).clean()
        if (required && s.isEmpty()) throw SpecError("$path$key não pode ficar vazio.")
        if (s.length > max) {
            w.add("$path$key cortado em $max caracteres")
            return s.take(max)
        }
        return s
    }

    /** Limpa texto visível: sem controle/invisível/bidi, aparado. */
    private fun String.clean(): String =
        filter { !it.isISOControl() && it !in '\u202A'..'\u202E' && it !in '\u2066'..'\u2069' }.trim()

    /**
     * A missing key, JSON null or a non-string value all fail here, because every caller treats
     * these colors as required. opaque=true forces full alpha.
     */
    private fun color(o: JSONObject, key: String, path: String): Long =
        parseColor(o.opt(key) as? String ?: throw SpecError("$path$key deve ser uma cor #RRGGBB."), "$path$key", true)

    /** #RRGGBB ou #AARRGGBB. Sem alpha, ou com `opaque`, a cor fica com alpha ff. */
    private fun parseColor(s: String, path: String, opaque: Boolean): Long {
        // Surrounding whitespace is allowed. After the '#', exactly 6 or 8 hex digits are
        // required, in either case.
        val t = s.trim()
        if (!t.startsWith("#") || (t.length != 7 && t.length != 9) ||
            !t.substring(1).all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
            throw SpecError("$path: cor inválida.")
        }
        // At most 8 hex digits, so the value is always a non-negative Long no larger than
        // 0xFFFFFFFF.
        var c = t.substring(1).toLong(16)
        // "#112233" gives 0xFF112233. "#80112233" stays 0x80112233 when opaque is false and
        // becomes 0xFF112233 when opaque is true.
        if (t.length == 7 || opaque) c = c or 0xFF000000L
        return c
    }

    // ── escrita ───────────────────────────────────────────────────────────
    fun toJson(s: ThemeSpec): String {
        // Builds the JSON shape that read expects, so parse(toJson(s)) gives back an equal spec
        // with no warnings, provided s already holds in-range values.
        val o = JSONObject()
        o.put("spec_version", s.specVersion)
        // 0 is read's default, so leaving the key out loses nothing.
        if (s.minAppVersion > 0) o.put("min_app_version", s.minAppVersion)
        o.put("id", s.id)
        o.put("name", s.name)
        // Empty optional strings are left out; read turns a missing key back into "".
        if (s.author.isNotEmpty()) o.put("author", s.author)
        if (s.description.isNotEmpty()) o.put("description", s.description)
        if (s.inspiredBy.isNotEmpty()) o.put("inspired_by", s.inspiredBy)
        if (s.tags.isNotEmpty()) o.put("tags", JSONArray(s.tags))
        // The palette is always written in full because read requires every entry.
        o.put("palette", JSONObject().apply {
            put("dark", s.palette.dark)
            put("surface", s.palette.surface.hex()); put("normal", s.palette.normal.hex())
            put("special", s.palette.special.hex()); put("accent", s.palette.accent.hex())
            put("on_normal", s.palette.onNormal.hex()); put("on_special", s.palette.onSpecial.hex())
            put("on_accent", s.palette.onAccent.hex())
        })
        if (s.gradients.isNotEmpty()) o.put("gradients", JSONArray().also { ga ->
            s.gradients.forEach { g ->
                ga.put(JSONObject().apply {
                    put("target", g.target); put("angle", g.angle)
                    put("colors", JSONArray(g.colors.map { it.hex() }))
                })
            }
        })
        // keys, text, bubble, animation and bar are written with every field, even when a value
        // equals its default.
        o.put("keys", JSONObject().apply {
            put("key_style", s.keys.keyStyle); put("key_shape", s.keys.keyShape)
            put("accent_shape", s.keys.accentShape); put("key_radius", s.keys.keyRadius)
            put("board_radius", s.keys.boardRadius); put("key_gap", s.keys.keyGap)
            put("key_alpha", s.keys.keyAlpha); put("blur", s.keys.blurAmount)
            put("press_glow", s.keys.pressGlow); put("key_border", s.keys.keyBorder)
            put("key_depth", s.keys.keyDepth); put("expressive", s.keys.expressive)
        })
        o.put("text", JSONObject().apply {
            put("font_style", s.text.fontStyle); put("text_scale", s.text.textScale)
            // A null fontColor leaves the key out, and read turns that back into null.
            s.text.fontColor?.let { put("font_color", it.hex()) }
        })
        o.put("bubble", JSONObject().apply {
            put("shape", s.bubble.shape); put("size", s.bubble.size)
            put("color", s.bubble.color); put("hue", s.bubble.hue); put("anim", s.bubble.anim)
        })
        o.put("animation", JSONObject().apply {
            put("speed", s.animation.speed); put("bounce", s.animation.bounce)
            put("scene", s.animation.scene)
        })
        o.put("bar", JSONObject().apply {
            put("mic_shape", s.bar.micShape); put("tool_shape", s.bar.toolShape)
            put("bar_style", s.bar.barStyle)
        })
        // The image object is written only when present, which matches read returning null when it
        // is absent.
        s.image?.let { i ->
            o.put("image", JSONObject().apply {
                put("asset", i.asset); put("dim", i.dim); put("pos", i.pos)
            })
        }
        // Pretty-printed with a two-space indent.
        return o.toString(2)
    }

    /**
     * When the alpha byte is FF, the color is written as six uppercase digits, otherwise as eight:
     * 0xFF112233 gives "#112233" and 0x80112233 gives "#80112233". parseColor adds the FF back for
     * six-digit colors.
     */
    private fun Long.hex(): String =
        if ((this shr 24) and 0xFF == 0xFFL) "#%06X".format(this and 0xFFFFFF) else "#%08X".format(this and 0xFFFFFFFFL)

    /** Erro interno de leitura (vira mensagem para o usuário). */
    private class SpecError(msg: String) : Exception(msg)
}
