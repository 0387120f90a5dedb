/*
 * Fixed GitHub owner and repository names with a byte cap and an interval, plus a check that both
 * names are non-blank.
 */
package com.example.materialkeyboard.updates

object UpdatesConfig {
    const val GITHUB_OWNER: String = "example-owner"
    const val GITHUB_REPO: String = "materialkeyboard"

    /**
     * 250 MiB, which is 262,144,000 bytes.
     */
    const val MAX_APK_BYTES: Long = 250L * 1024 * 1024

    /**
     * Six hours, which is 21,600,000 ms.
     */
    const val AUTO_CHECK_MS: Long = 6L * 60 * 60 * 1000

    val configured: Boolean
        get() = GITHUB_OWNER.isNotBlank() && GITHUB_REPO.isNotBlank()
}
