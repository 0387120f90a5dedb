package com.example.materialkeyboard.compose

import com.example.materialkeyboard.updates.AppUpdate

/** Состояние проверки обновлений. */
private interface UpState {
    /**
     * The object states are singletons. Available and Failed are plain classes compared by
     * identity.
     */
    object Loading : UpState
    class Available(val u: AppUpdate) : UpState
    object UpToDate : UpState
    class Failed(val msg: String) : UpState
    object NotConfigured : UpState
}
