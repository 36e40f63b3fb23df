package com.teldevia.app

import com.teldevia.app.data.db.AppDatabase
import com.teldevia.app.di.ServiceLocator
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL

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

    fun http(method: String, path: String, body: ByteArray? = null, token: String? = null): Response {
        val conn = URL("http://127.0.0.1:${ServiceLocator.httpServer.boundPort}$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 5_000
        conn.readTimeout = 15_000
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            conn.doOutput = true
            conn.setFixedLengthStreamingMode(body.size)
            conn.outputStream.use { it.write(body) }
        }
        val code = conn.responseCode
        val stream = if (code >= 400) conn.errorStream else conn.inputStream
        val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
        return Response(code, text, conn.contentType).also { conn.disconnect() }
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
