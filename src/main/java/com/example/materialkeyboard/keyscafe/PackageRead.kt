/*
 * Result of reading a theme package: Ok carries the parsed spec with its warnings, assets and
 * checksum, while Fail carries only a reason.
 */
package com.example.materialkeyboard.keyscafe

sealed class PackageRead {
    data class Ok(val spec: ThemeSpec, val warnings: List<String>, val assets: Map<String, ByteArray>, val preview: ByteArray?, val sha256: String) : PackageRead()
    data class Fail(val reason: String) : PackageRead()
}
