/*
 * Three outcomes: success with a possibly null AppUpdate, failure with a reason, or not
 * configured.
 */
package com.example.materialkeyboard.updates

sealed class UpdateResult {
    data class Ok(val update: AppUpdate?) : UpdateResult()
    data class Fail(val reason: String) : UpdateResult()
    object NotConfigured : UpdateResult()
}
