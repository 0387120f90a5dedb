package com.example.materialkeyboard.compose

/** M3E motion speed tokens. */
enum class MkSpeed { Fast, Default, Slow }
