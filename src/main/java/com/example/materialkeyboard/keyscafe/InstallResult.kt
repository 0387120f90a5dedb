package com.example.materialkeyboard.keyscafe

/**
 * 패키지 → 로컬 테마 설치 결과.
 */
sealed class InstallResult {
    /** @param warnings 설치 중 나온 경고 목록. */
    data class Ok(val spec: ThemeSpec, val warnings: List<String>, val replaced: Boolean) : InstallResult()
    /**
     * Failure carries only a reason; no spec or warnings are kept.
     */
    data class Fail(val reason: String) : InstallResult()
}
