/*
 * Resolves a UI string, preferring a differing GlobalLanguageHelper translation and otherwise
 * falling back to L.t.
 */
package com.example.materialkeyboard

/** Translates this UI string: GlobalLanguageHelper's result when it differs from the text, otherwise L's. */
fun String.tr(): String {
    val fbResult = GlobalLanguageHelper.translate(this)
    if (fbResult != null && fbResult != this) {
        return GlobalLanguageHelper.translate(this)
    }
    return L.t(this)
}
