package com.example.materialkeyboard

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.example.materialkeyboard.keyscafe.ThemeLibrary

/** Settings store (SharedPreferences). View-time prefs are loaded into cached fields for the hot
 *  path. */
class Prefs private constructor(ctx: Context) {
    /**
     * The application context is used because this singleton outlives any Activity or service that
     * first asks for it.
     */
    private val sp = ctx.applicationContext
        .getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // ---- cached view-time preferences ----
    @Volatile var vibrate = true
    @Volatile var vibrateStrength = 50
    @Volatile var vibrateOnSpace = true
    @Volatile var sound = false
    @Volatile var soundVolume = 50
    @Volatile var soundType = 0
    @Volatile var theme = THEME_SYSTEM          // 0 sistema · 1 claro · 2 escuro (default System)
    @Volatile var useCustomColor = true
    @Volatile var customColor = 0xFF22C55E.toInt() // green accent (default)
    @Volatile var keyRadius = 12
    @Volatile var boardRadius = 26
    @Volatile var keyHeight = 58
    @Volatile var textScale = 108
    @Volatile var autoCorrect = false
    @Volatile var suggestions = true
    @Volatile var nextWord = true
    @Volatile var autoCaps = true
    @Volatile var numberRow = false
    @Volatile var language = "id"
    @Volatile var langList = "en,pt"          // languages for the language key (comma-separated codes)
    @Volatile var clipboardEnabled = true
    @Volatile var keyboardScale = 100
    @Volatile var fluid = true
    @Volatile var themeImage = false    // a picked photo/video is the keyboard background
    @Volatile var themeImageRev = 0     // bumped on every background change
    @Volatile var imageDim = 25
    @Volatile var imagePos = 50
    @Volatile var keyAlpha = 60
    @Volatile var smartTouch = true
    @Volatile var fontColorOn = false   // override the letter color
    @Volatile var fontColor = 0xFFFFFFFF.toInt()
    @Volatile var animSpeed = 100    // % (50..200 used)
    @Volatile var animBounce = 50    // 0..100
    @Volatile var altSpeed = 100     // % (50..200 used)
    @Volatile var longPressMs = 500  // ms a key must be held (150..1000 used)
    @Volatile var repeatSpeed = 100  // % auto-repeat rate (50..300 used)
    @Volatile var preciseCorrect = false
    @Volatile var soundPitch = 100
    @Volatile var soundHumanize = true
    @Volatile var keySounds = IntArray(11) { -1 }   // per-key sound override (-1 = none)
    @Volatile var keyStyle = 0
    @Volatile var spaceSlide = SPACE_SLIDE_CURSOR // SPACE_SLIDE_GBOARD or SPACE_SLIDE_CURSOR
    @Volatile var keyLeft = ","
    @Volatile var keyRight = "."
    @Volatile var blurAmount = 85
    @Volatile var expressive = true
    @Volatile var keyShape = 0
    @Volatile var accentShape = 0
    @Volatile var keyGap = 3
    @Volatile var fontStyle = 0
    @Volatile var pressGlow = true
    @Volatile var scene = 0
    @Volatile var patch = ""         // active patch id · "" = none
    val petOn = BooleanArray(3)
    val petBody = IntArray(3) { PET_BODY[it] }
    val petDetail = IntArray(3) { PET_DETAIL[it] }
    val petName = Array(3) { PET_NAMES[it] }
    @Volatile var petSize = 34
    @Volatile var petsTouch = true
    @Volatile var patchFavs = ""     // favourite patch ids, comma separated
    @Volatile var preset = 0
    @Volatile var keyPreview = true
    @Volatile var previewSize = 100
    @Volatile var previewShape = 0
    @Volatile var previewColor = 0
    @Volatile var previewHue = 260
    @Volatile var previewAnim = true
    @Volatile var barSide = 0
    @Volatile var barItems = DEFAULT_BAR // which tiles show + their order — comma list
    @Volatile var showDemo = false
    @Volatile var langKey = LANG_KEY_LANG // what the bottom slot opens: 0 language · 1 emoji · 2 nothing
    @Volatile var micShape = 0
    @Volatile var toolShape = 0
    @Volatile var keyBorder = 0
    @Volatile var keyDepth = 0
    @Volatile var barStyle = 0
    @Volatile var bgOpacity = 100    // keyboard background opacity %
    @Volatile var bgBlur = 0
    @Volatile var videoBg = false    // background is a video clip
    @Volatile var videoBlur = 0
    @Volatile var animeSel = -1      // picked anime background index (-1 = none)

    /**
     * Booleans are carried as 0/1 here. Keys listed in patchBools are converted back to booleans
     * when written.
     */
    companion object {
        /** Extra keys that setPatch applies, with their defaults. */
        val EXTRA_KEYS: Map<String, Int> = linkedMapOf(
            "boardRadius" to 26, "accentShape" to 0, "textScale" to 108,
            "fontColorOn" to 0, "fontColor" to 0xFFFFFFFF.toInt(),
            // key preview popup
            "previewShape" to 0, "previewSize" to 100, "previewColor" to 0,
            "previewHue" to 260, "previewAnim" to 1,
            // animation + scenes
            "animSpeed" to 100, "animBounce" to 50, "scene" to 0, "expressive" to 1,
            // mic key
            "micShape" to 0,
            // bar tiles
            "toolShape" to 0,
            // themed board — border / depth / bar
            "keyBorder" to 0, "keyDepth" to 0, "barStyle" to 0,
        )
        const val FILE = "keyboard_prefs"
        val PET_BODY = intArrayOf(-3766718, -874918, -724500)
        val PET_DETAIL = intArrayOf(-10864098, -19528, -18751)
        val PET_NAMES = arrayOf("Rex", "Mia", "Fofo")
        const val LANG_KEY_LANG = 0
        const val LANG_KEY_EMOJI = 1
        const val LANG_KEY_NONE = 2
        // space-bar slide behavior (`spaceSlide`)
        const val SPACE_SLIDE_GBOARD = 0
        const val SPACE_SLIDE_CURSOR = 1
        // theme mode (`theme`)
        const val THEME_SYSTEM = 0
        const val THEME_LIGHT = 1
        const val THEME_DARK = 2
        // language codes (`language` / `langList`)
        const val LANG_EN = "en"
        const val LANG_PT = "pt"
        const val LANG_ES = "es"
        const val LANG_FR = "fr"
        const val LANG_RU = "ru"
        const val LANG_TR = "tr"
        const val LANG_AR = "ar"
        const val LANG_VI = "vi"
        // the bar tile ids in their default order
        const val DEFAULT_BAR = "emoji,clip,lang,translate,settings,position"

        @Volatile private var inst: Prefs? = null
        /**
         * Double-checked locking: the volatile read skips the lock once built, and the second
         * check inside the lock stops two threads from creating separate instances.
         */
        fun get(ctx: Context): Prefs =
            inst ?: synchronized(this) { inst ?: Prefs(ctx).also { inst = it } }
    }

    private val listeners = mutableListOf<() -> Unit>()
    // Coalesce the change callbacks so a burst of `apply()` edits doesn't
    // re-render the keyboard repeatedly — collapse them into a single deferred notify.
    private val main = Handler(Looper.getMainLooper())
    /**
     * Iterates over a copy, so a listener may add or remove listeners during the callback without
     * a ConcurrentModificationException.
     */
    private val notifyRun = Runnable { listeners.toList().forEach { it() } }
    private val bgListeners = mutableListOf<() -> Unit>()
    private val bgRun = Runnable { bgListeners.toList().forEach { it() } }
    /**
     * Every stored change reloads all cached fields, then posts one deferred callback. Removing
     * the pending runnable before posting means a burst of edits ends in a single notify on the
     * main looper.
     */
    private val spListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        load()
        when (key) {
            // background-only changes → just the background listeners, NOT the board-rebuilding notify
            "bgOpacity" -> { main.removeCallbacks(bgRun); main.post(bgRun) }
            "bgBlur" -> { main.removeCallbacks(bgRun); main.post(bgRun) }
            "videoBlur" -> { main.removeCallbacks(bgRun); main.post(bgRun) }
            else -> { main.removeCallbacks(notifyRun); main.post(notifyRun) }
        }
    }

    init {
        ThemeLibrary.attach(ctx)
        // one-time cleanup of prefs from removed features
        if (sp.contains("aiKey") || sp.contains("aiModel"))
            sp.edit().remove("aiKey").remove("aiModel").apply()
        // one-time reset of the key-geometry defaults for layout versions below 41
        if (sp.getInt("layoutVer", 0) < 41) {
            sp.edit().putInt("keyHeight", 58).putInt("keyRadius", 12)
                .putInt("keyGap", 3).putInt("textScale", 108)
                .putInt("layoutVer", 41).apply()
        }
        // apply() updates the in-memory map at once, so load() already sees the cleanup and reset
        // edits above. The listener is registered after them, so those edits fire no notify.
        load()
        sp.registerOnSharedPreferenceChangeListener(spListener)
    }

    // keys stored as booleans although patches carry them as 0/1 ints
    private val patchBools = setOf("pressGlow", "useCustomColor", "fontColorOn", "previewAnim", "expressive")

    private fun load() {
        vibrate = sp.getBoolean("vibrate", true)
        vibrateStrength = sp.getInt("vibrateStrength", 50)
        vibrateOnSpace = sp.getBoolean("vibrateOnSpace", true)
        sound = sp.getBoolean("sound", false)
        soundVolume = sp.getInt("soundVolume", 50)
        soundType = sp.getInt("soundType", 0)
        theme = sp.getInt("theme", THEME_SYSTEM)
        useCustomColor = sp.getBoolean("useCustomColor", true)
        customColor = sp.getInt("customColor", 0xFF22C55E.toInt())
        keyRadius = sp.getInt("keyRadius", 12)
        boardRadius = sp.getInt("boardRadius", 26)
        keyHeight = sp.getInt("keyHeight", 58)
        textScale = sp.getInt("textScale", 108)
        autoCorrect = sp.getBoolean("autoCorrectV2", false)
        suggestions = sp.getBoolean("suggestions", true)
        nextWord = sp.getBoolean("nextWord", true)
        autoCaps = sp.getBoolean("autoCaps", true)
        numberRow = sp.getBoolean("numberRow", false)
        var lang = sp.getString("language", "en") ?: "en"
        // A saved "ja" is read back as "pt", and language code L.code is set from that.
        if (lang == "ja") lang = "pt" // a saved "ja" falls back to "pt"
        language = lang
        L.code = language
        // Without a saved list, the list is derived with duplicates removed: language "es" gives
        // "en,pt,es", and "en" gives "en,pt".
        langList = sp.getString("langList", null)
            ?: listOf("en", "pt", language).distinct().joinToString(",")
        clipboardEnabled = sp.getBoolean("clipboardEnabled", true)
        keyboardScale = sp.getInt("keyboardScale", 100)
        fluid = sp.getBoolean("fluid", true)
        themeImage = sp.getBoolean("themeImage", false)
        themeImageRev = sp.getInt("themeImageRev", 0)
        imageDim = sp.getInt("imageDim", 25)
        imagePos = sp.getInt("imagePos", 50)
        keyAlpha = sp.getInt("keyAlpha", 60)
        smartTouch = sp.getBoolean("smartTouch", true)
        preset = sp.getInt("preset", 0)
        patch = sp.getString("patch", "") ?: ""
        scene = sp.getInt("scene", 0)
        patchFavs = sp.getString("patchFavs", "") ?: ""
        // All pet arrays are indexed by petOn.indices, so they must keep the same length as
        // PET_BODY, PET_DETAIL and PET_NAMES.
        petOn.indices.forEach { i ->
            petOn[i] = sp.getBoolean("petOn$i", false)
            petBody[i] = sp.getInt("petBody$i", PET_BODY[i])
            petDetail[i] = sp.getInt("petDetail$i", PET_DETAIL[i])
            // A missing, null or blank name falls back to that slot's default name.
            petName[i] = sp.getString("petName$i", PET_NAMES[i])
                ?.takeIf { it.isNotBlank() } ?: PET_NAMES[i]
        }
        petSize = sp.getInt("petSize", 34)
        petsTouch = sp.getBoolean("petsTouch", true)
        fontColorOn = sp.getBoolean("fontColorOn", false)
        fontColor = sp.getInt("fontColor", 0xFFFFFFFF.toInt())
        preciseCorrect = sp.getBoolean("preciseCorrect", false)
        animSpeed = sp.getInt("animSpeed", 100)
        animBounce = sp.getInt("animBounce", 50)
        altSpeed = sp.getInt("altSpeed", 100)
        longPressMs = sp.getInt("longPressMs", 500)
        repeatSpeed = sp.getInt("repeatSpeed", 100)
        soundPitch = sp.getInt("soundPitch", 100)
        soundHumanize = sp.getBoolean("soundHumanize", true)
        // A fresh array is built on each load, so a reader holding the previous array never sees
        // it half-updated. Its 11 slots match the field's initial size.
        keySounds = IntArray(11) { sp.getInt("keySound$it", -1) }
        keyStyle = sp.getInt("keyStyle", 0)
        pressGlow = sp.getBoolean("pressGlow", true)
        expressive = sp.getBoolean("expressive", true)
        keyShape = sp.getInt("keyShape", 0)
        accentShape = sp.getInt("accentShape", 0)
        keyGap = sp.getInt("keyGap", 3)
        fontStyle = sp.getInt("fontStyle", 0)
        // Any stored value outside 0..1 is pinned to the nearest slide mode.
        spaceSlide = sp.getInt("spaceSlide", SPACE_SLIDE_CURSOR).coerceIn(0, 1)
        keyLeft = sp.getString("keyLeft", ",") ?: ","
        keyRight = sp.getString("keyRight", ".") ?: "."
        blurAmount = sp.getInt("blurAmount", 85)
        keyPreview = sp.getBoolean("keyPreview", true)
        previewSize = sp.getInt("previewSize", 100)
        previewShape = sp.getInt("previewShape", 0)
        previewColor = sp.getInt("previewColor", 0)
        previewHue = sp.getInt("previewHue", 260)
        previewAnim = sp.getBoolean("previewAnim", true)
        barSide = sp.getInt("barSide", 0)
        barItems = sp.getString("barItems", DEFAULT_BAR) ?: DEFAULT_BAR
        langKey = sp.getInt("langKey", LANG_KEY_LANG)
        showDemo = sp.getBoolean("showDemo", false)
        micShape = sp.getInt("micShape", 0)
        toolShape = sp.getInt("toolShape", 0)
        bgOpacity = sp.getInt("bgOpacity", 100)
        bgBlur = sp.getInt("bgBlur", 0)
        videoBg = sp.getBoolean("videoBg", false)
        videoBlur = sp.getInt("videoBlur", 0)
        animeSel = sp.getInt("animeSel", -1)
        keyBorder = sp.getInt("keyBorder", 0)
        keyDepth = sp.getInt("keyDepth", 0)
        barStyle = sp.getInt("barStyle", 0)
        // the slider is 50..200 = speed ×0.5..×2.0 (100 = normal); guard out-of-range saves
        AnimCfg.speed = (animSpeed.coerceIn(50, 200)) / 100f
        AnimCfg.bounce = animBounce.coerceIn(0, 100)
        AnimCfg.altSpeed = (altSpeed.coerceIn(50, 200)) / 100f
        // Stored milliseconds are clamped to 150..1000, e.g. a saved 2000 becomes 1000.
        AnimCfg.longPressMs = longPressMs.coerceIn(150, 1000).toLong()
        // repeatSpeed allows up to 300, so the rate can reach 3.0, while the animation speeds stop
        // at 2.0.
        AnimCfg.repeatSpeed = (repeatSpeed.coerceIn(50, 300)) / 100f
    }

    /**
     * Read and written directly rather than cached, so it is not part of load().
     */
    var onboarded: Boolean
        get() = sp.getBoolean("onboarded", false)
        set(v) { sp.edit().putBoolean("onboarded", v).apply() }

    /**
     * The revision is bumped from the cached value. Picking a new file with the same flags still
     * changes a stored key, which fires the listener and makes views reload the background.
     */
    fun putImage() { sp.edit().putBoolean("themeImage", true).putBoolean("videoBg", false).putInt("animeSel", -1)
        .putInt("themeImageRev", themeImageRev + 1).apply() }

    fun putVideo() { sp.edit().putBoolean("themeImage", true).putBoolean("videoBg", true)
        .putInt("animeSel", -1)                              // a plain video is no anime pick
        .putInt("themeImageRev", themeImageRev + 1).apply() }

    /**
     * An anime pick is stored as a video background that carries its index. putVideo and putImage
     * reset the index to -1.
     */
    fun putAnime(i: Int) { sp.edit().putBoolean("themeImage", true).putBoolean("videoBg", true)
        .putInt("animeSel", i).putInt("themeImageRev", themeImageRev + 1).apply() }

    fun clearImage() { sp.edit().putBoolean("themeImage", false).putBoolean("videoBg", false).putInt("animeSel", -1)
        .putInt("themeImageRev", themeImageRev + 1).apply() }

    /** Every keypress sound in use: the main sound type plus the per-key overrides. */
    fun usedSoundTypes(): Set<Int> = keySounds.filter { it >= 0 }.plus(soundType).toSet()

    fun putBool(k: String, v: Boolean) { sp.edit().putBoolean(k, v).apply() }
    fun putInt(k: String, v: Int) {
        val e = sp.edit().putInt(k, v)
        // a manual preset/theme change drops the active patch
        if (k == "preset" || k == "theme") e.putString("patch", "").putString("patchPrev", "")
        e.apply()
    }
    fun putString(k: String, v: String) { sp.edit().putString(k, v).apply() }

    /** The saved rows for `layoutId` ("" = none saved). */
    fun keyRows(layoutId: String): String = sp.getString("rows_$layoutId", "") ?: ""
    /** Drop all saved row layouts. */
    fun clearKeyRows() {
        // Only these layout ids are removed. Rows saved under any other id stay.
        sp.edit().remove("rows_qwerty").remove("rows_abnt")
            .remove("rows_ru").remove("rows_es").remove("rows_ar").apply()
    }

    /** Setting a font color also enables the override. */
    fun putFontColor(c: Int) { sp.edit().putInt("fontColor", c).putBoolean("fontColorOn", true).apply() }

    /** Sets a custom accent color and drops any preset or patch. */
    fun putCustomColor(c: Int) {
        // Drops the preset, patch and snapshot in one edit, so the listener sees a single
        // consistent change.
        sp.edit().putInt("customColor", c).putBoolean("useCustomColor", true)
            .putInt("preset", 0).putString("patch", "").putString("patchPrev", "").apply()
    }

    /** Snapshot of the look a patch overrides, booleans as 0/1. */
    private fun patchState(): Map<String, Int> = linkedMapOf(
        "preset" to preset, "customColor" to customColor, "keyStyle" to keyStyle,
        "keyShape" to keyShape, "keyAlpha" to keyAlpha, "keyRadius" to keyRadius,
        "keyGap" to keyGap, "fontStyle" to fontStyle, "blurAmount" to blurAmount,
        "pressGlow" to (if (pressGlow) 1 else 0), "useCustomColor" to (if (useCustomColor) 1 else 0),
    ) + extraState()

    /** Current values of the EXTRA_KEYS fields, booleans as 0/1. */
    private fun extraState(): Map<String, Int> = linkedMapOf(
        "boardRadius" to boardRadius, "accentShape" to accentShape,
        "textScale" to textScale, "fontColorOn" to (if (fontColorOn) 1 else 0),
        "fontColor" to fontColor,
        "previewShape" to previewShape, "previewSize" to previewSize,
        "previewColor" to previewColor, "previewHue" to previewHue,
        "previewAnim" to (if (previewAnim) 1 else 0),
        "animSpeed" to animSpeed, "animBounce" to animBounce,
        "scene" to scene, "expressive" to (if (expressive) 1 else 0),
        "micShape" to micShape, "toolShape" to toolShape,
        "keyBorder" to keyBorder, "keyDepth" to keyDepth, "barStyle" to barStyle,
    )

    /** Apply patch `id`. The first patch over the user's own look records that look in
     *  "patchPrev" so removePatch can restore it; later patches keep that snapshot. */
    fun setPatch(id: String, ints: Map<String, Int>, bools: Map<String, Boolean>, extras: Map<String, Int> = emptyMap()) {
        // Only the first patch over the user's own look snapshots it. When a patch is already
        // active, the existing "patchPrev" is carried forward, so stacking patches never records a
        // patched look as the user's.
        val wasSaved = (sp.getString("patch", "") ?: "").isNotEmpty()
        // Produces e.g. "preset=0,customColor=-14498210,keyStyle=0,...", which parseSaved reads
        // back.
        val prev = if (!wasSaved) patchState().entries.joinToString(",") { "${it.key}=${it.value}" }
        else sp.getString("patchPrev", "") ?: ""
        sp.edit().apply {
            putString("patch", id)
            putString("patchPrev", prev)
            ints.forEach { (k, v) -> putInt(k, v) }
            bools.forEach { (k, v) -> putBoolean(k, v) }
            // per-id extras → else the recorded snapshot → else the default
            val saved = parseSaved(prev)
            // Runs after ints and bools, so an EXTRA_KEYS entry given there is overwritten by
            // extras, then the snapshot, then the default.
            EXTRA_KEYS.forEach { (k, d) ->
                val v = extras[k] ?: saved[k] ?: d
                // These keys must stay stored as booleans because load() reads them with
                // getBoolean. An int stored under such a key would make that read throw
                // ClassCastException.
                if (k in patchBools) putBoolean(k, v != 0) else putInt(k, v)
            }
            apply()
        }
    }

    /** Restore the look recorded before the first patch (defaults where nothing was recorded). */
    fun removePatch() {
        // An empty or missing snapshot parses to an empty map, so every key falls back to its
        // default below.
        val saved = parseSaved(sp.getString("patchPrev", "") ?: "")
        val def = mapOf("preset" to 0, "customColor" to 0xFF22C55E.toInt(),
            "keyStyle" to 0, "keyShape" to 0, "keyAlpha" to 60,
            "keyRadius" to 12, "keyGap" to 3, "fontStyle" to 0,
            "blurAmount" to 85, "pressGlow" to 1, "useCustomColor" to 1)
        sp.edit().apply {
            (def + EXTRA_KEYS).forEach { (k, d) ->
                val v = saved[k] ?: d
                if (k in patchBools) putBoolean(k, v != 0) else putInt(k, v)
            }
            putString("patch", "")
            putString("patchPrev", "")
            apply()
        }
    }

    /** Parses "key=value,key=value", skipping malformed entries. */
    private fun parseSaved(s: String): Map<String, Int> =
        s.split(",").mapNotNull { val kv = it.split("="); if (kv.size == 2) kv[1].toIntOrNull()?.let { v -> kv[0] to v } else null }.toMap()

    fun toggleFav(id: String) {
        // Splitting "" gives [""], and the filter removes it, so an empty favourites string
        // becomes an empty list.
        val l = (sp.getString("patchFavs", "") ?: "").split(",").filter { it.isNotEmpty() }.toMutableList()
        // remove() returns false when the id is absent, so the id is added instead. This makes the
        // call a toggle.
        if (!l.remove(id)) l.add(id)
        sp.edit().putString("patchFavs", l.joinToString(",")).apply()
    }

    /** Resets the *whole* keyboard back to defaults. Only the first-run intro
     *  (onboarded) is kept. */
    fun resetAll() {
        val ob = sp.getBoolean("onboarded", false)
        // clear() is applied before the put regardless of call order, so "onboarded" survives.
        // commit() writes synchronously before the reload.
        sp.edit().clear().putBoolean("onboarded", ob).commit()
        load()
        // Notifies directly instead of through the coalesced post, so views rebuild before this
        // returns.
        listeners.toList().forEach { it() }
    }

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    /** Fired when `bgOpacity`, `bgBlur` or `videoBlur` change — lets the keyboard update the
     *  background without rebuilding the key grid. */
    fun addBgListener(l: () -> Unit) { bgListeners.add(l) }
    fun removeBgListener(l: () -> Unit) { bgListeners.remove(l) }
}
