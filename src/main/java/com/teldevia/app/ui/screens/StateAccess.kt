package com.teldevia.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Small readers and writers of screen state that the split-out pieces call.
internal fun readReceiving(state: State<Boolean>): Boolean = state.value

internal fun readLanIp(state: State<String?>): String? = state.value

internal fun readFreeSpace(state: State<Long?>): Long? = state.value

/**
 * The value is replaced outright, and null clears the banner.
 */
internal fun writeReceiveBanner(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun writeStartError(state: MutableState<String?>, value: String?) {
    state.value = value
}
