package com.teldevia.app

import com.teldevia.app.data.db.AppDatabase
import com.teldevia.app.di.ServiceLocator
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import java.net.Socket

/** Shared by the tests: waits for the app's own start, talks HTTP to it on 127.0.0.1, and resets it. */
object TestSupport {

    /** Waits until the app has started receiving, as TvDropApplication starts it; returns the port. */
    fun awaitReceiving(): Int {
        waitFor("receiving") { ServiceLocator.receiver.isReceiving.value }
        return ServiceLocator.httpServer.boundPort
    }

    fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    class Response(val code: Int, val body: String, val contentType: String?)

    /**
     * One request per connection (Connection: close) over a raw socket to 127.0.0.1, so no kept-alive
     * connection outlives a test. [length] may exceed the body to send a request cut short.
     */
    fun http(method: String, path: String, body: ByteArray? = null, token: String? = null, length: Int = body?.size ?: 0): Response =
        Socket("127.0.0.1", ServiceLocator.httpServer.boundPort).use { s ->
            s.soTimeout = 15_000
            val head = "$method $path HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n" +
                (token?.let { "Authorization: Bearer $it\r\n" } ?: "") + "Content-Length: $length\r\n\r\n"
            s.getOutputStream().run { write(head.toByteArray()); body?.let { write(it) }; flush() }
            s.shutdownOutput()
            val text = String(s.getInputStream().readBytes(), Charsets.UTF_8)
            val headers = text.substringBefore("\r\n\r\n")
            Response(
                headers.substringAfter(' ').take(3).toInt(),
                text.substringAfter("\r\n\r\n"),
                Regex("(?im)^Content-Type: (.*)$").find(headers)?.groupValues?.get(1)?.trim(),
            )
        }

    fun json(method: String, path: String, json: String, token: String? = null) =
        http(method, path, json.toByteArray(), token)

    /** Robolectric keeps one class loader across tests: undo the app's process-wide state. */
    fun reset() {
        runCatching { runBlocking { ServiceLocator.receiver.stopReceiving() } }
        runCatching { ServiceLocator.httpServer.stop() }
        ServiceLocator.appScope.coroutineContext.cancelChildren()
        runCatching { ServiceLocator.db.close() }
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ServiceLocator::class.java.getDeclaredField("initialized").apply { isAccessible = true }.set(ServiceLocator, false)
    }
}
