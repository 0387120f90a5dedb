package com.example.materialkeyboard

import android.content.Context
import org.json.JSONArray

/** Recently picked emojis, newest first, kept in SharedPreferences once [init] gave a Context. */
object EmojiRecents {
    private const val MAX = 32
    private var ctx: Context? = null
    private val list = ArrayList<String>()

    @Synchronized
    fun init(context: Context) {
        if (ctx != null) return
        ctx = context.applicationContext
        try {
            val arr = JSONArray(prefs()?.getString("list", "[]") ?: "[]")
            for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotEmpty() }?.let { list.add(it) }
        } catch (_: Exception) {}
    }

    @Synchronized
    fun all(): List<String> = list.toList()

    /** Moves [e] to the front; the oldest fall off past [MAX]. */
    @Synchronized
    fun add(e: String) {
        list.remove(e)
        list.add(0, e)
        while (list.size > MAX) list.removeAt(list.size - 1)
        prefs()?.edit()?.putString("list", JSONArray(list).toString())?.apply()
    }

    private fun prefs() = ctx?.getSharedPreferences("emoji_recents", Context.MODE_PRIVATE)
}
