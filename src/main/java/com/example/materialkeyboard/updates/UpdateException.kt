package com.example.materialkeyboard.updates

/** Erro amigável das atualizações. */
class UpdateException(msg: String) : Exception(msg)
