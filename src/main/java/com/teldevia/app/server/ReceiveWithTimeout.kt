/*
 * Waits at most 1000 ms for the next channel message, returning null if none arrives in time.
 */
package com.teldevia.app.server

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

suspend fun receiveWithTimeout(ch: Channel<String>): String? {
    return withTimeoutOrNull(1000) { ch.receive() }
}
