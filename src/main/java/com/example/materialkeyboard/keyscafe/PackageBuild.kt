/*
 * Holds either the built package bytes with their sha256 string, or a failure reason.
 */
package com.example.materialkeyboard.keyscafe

/** 테마 패키지 빌드 결과. */
sealed class PackageBuild {
    data class Ok(val bytes: ByteArray, val sha256: String) : PackageBuild()
    data class Fail(val reason: String) : PackageBuild()
}
