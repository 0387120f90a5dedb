/*
 * Holds a board call's outcome: a success value, or a failure reason usable for any T.
 */
package com.example.materialkeyboard.keyscafe

/** 보드 호출 결과. */
sealed class BoardResult<out T> {
    data class Ok<T>(val value: T) : BoardResult<T>()
    data class Fail(val reason: String) : BoardResult<Nothing>()
}
