package com.example.materialkeyboard.keyscafe

object BoardConfig {
    /** Servidor do ThemeBoard (galeria de temas da comunidade). */
    const val BASE_URL: String = "https://board.keyscafe.example"

    /** 20 temas por página. */
    const val PAGE_SIZE: Int = 20

    /** Miniatura: até 512 KiB, como no pacote. */
    const val MAX_PREVIEW_BYTES: Int = 512 * 1024

    /** -Dkeyscafe.board.url aponta para outro servidor (testes); senão BASE_URL. */
    val baseUrl: String
        get() = System.getProperty("keyscafe.board.url") ?: BASE_URL
}
