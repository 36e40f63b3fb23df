package com.teldevia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.teldevia.app.server.ReceiverCoordinator

// Starts receiving and records the failure message, or clears it on success.
suspend fun startReceiving(receiver: ReceiverCoordinator, startError: MutableState<String?>) {
    val result = receiver.startReceiving()
    // A failure with no message falls back to a generic "start failed" text.
    result.exceptionOrNull()?.let { e -> writeStartError(startError, e.message ?: "启动失败") }
    // The message is cleared only on success, so a failure message stays until a later start
    // succeeds.
    if (result.isSuccess) writeStartError(startError, null)
}
