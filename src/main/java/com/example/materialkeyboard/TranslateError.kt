package com.example.materialkeyboard

/** A failure from the translator. */
class TranslateError(msg: String) : Exception(msg)
