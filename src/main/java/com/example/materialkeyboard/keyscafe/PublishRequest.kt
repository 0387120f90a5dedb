package com.example.materialkeyboard.keyscafe

/** Pedido de publicação: tema da biblioteca, descrição da vitrine e o spec enviado. */
data class PublishRequest(val id: String, val description: String, val spec: ThemeSpec)
