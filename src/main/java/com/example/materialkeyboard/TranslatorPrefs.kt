package com.example.materialkeyboard

import android.content.Context

/**
 * Settings of the live translator, in the same "translator_prefs" file the settings pages
 * (ExpressiveMergedPages' translator screen and the Compose translator page) write.
 */
class TranslatorPrefs private constructor(ctx: Context) {
    private val sp = ctx.applicationContext.getSharedPreferences("translator_prefs", Context.MODE_PRIVATE)

    var source: String
        get() = sp.getString("source", "auto") ?: "auto"
        set(v) { sp.edit().putString("source", v).apply() }

    var target: String
        get() = sp.getString("target", "en") ?: "en"
        set(v) { sp.edit().putString("target", v).apply() }

    /** Pause after the last keystroke before the text is translated. */
    var delayMs: Int
        get() = sp.getInt("delayMs", 450)
        set(v) { sp.edit().putInt("delayMs", v).apply() }

    var wifiOnly: Boolean
        get() = sp.getBoolean("wifiOnly", false)
        set(v) { sp.edit().putBoolean("wifiOnly", v).apply() }

    companion object {
        @Volatile private var inst: TranslatorPrefs? = null
        fun get(ctx: Context): TranslatorPrefs =
            inst ?: synchronized(this) { inst ?: TranslatorPrefs(ctx).also { inst = it } }
    }
}
