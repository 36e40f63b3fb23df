package com.teldevia.app

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import com.teldevia.app.data.db.ReceivedFileEntity
import com.teldevia.app.data.db.AppDatabase
import com.teldevia.app.di.ServiceLocator
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.Socket

/** Shared by the tests: waits for the app's own start, talks HTTP to it on 127.0.0.1, and resets it. */
object TestSupport {

    /** Waits until the app has started receiving, as TvDropApplication starts it; returns the port. */
    fun awaitReceiving(): Int {
        waitFor("receiving") { ServiceLocator.receiver.isReceiving.value }
        return ServiceLocator.httpServer.boundPort
    }

    /**
     * Polls every 20 ms, idling the main looper each time. Throws IllegalStateException after
     * timeoutMs, 15 s by default.
     */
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
            /**
             * Content-Length comes from length, not the body. A larger value leaves the server
             * short of bytes.
             */
            val head = "$method $path HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n" +
                (token?.let { "Authorization: Bearer $it\r\n" } ?: "") + "Content-Length: $length\r\n\r\n"
            s.getOutputStream().run { write(head.toByteArray()); body?.let { write(it) }; flush() }
            /**
             * Half-close: the server sees end of stream. readBytes returns once the server closes,
             * as Connection: close asks.
             */
            s.shutdownOutput()
            val text = String(s.getInputStream().readBytes(), Charsets.UTF_8)
            val headers = text.substringBefore("\r\n\r\n")
            /**
             * The status is taken from the status line, e.g. "HTTP/1.1 201 Created" gives 201.
             * Content-Type is matched case-insensitively and is null when absent.
             */
            Response(
                headers.substringAfter(' ').take(3).toInt(),
                text.substringAfter("\r\n\r\n"),
                Regex("(?im)^Content-Type: (.*)$").find(headers)?.groupValues?.get(1)?.trim(),
            )
        }

    /**
     * Sends no Content-Type header.
     */
    fun json(method: String, path: String, json: String, token: String? = null) =
        http(method, path, json.toByteArray(), token)

    /** Robolectric keeps one class loader across tests: undo the app's process-wide state. */
    fun reset() {
        // Each step is wrapped in runCatching so one failure does not skip the rest. Receiving
        // stops before the server, and coroutines stop before the database closes.
        clearFileProviderCache()
        runCatching { runBlocking { ServiceLocator.receiver.stopReceiving() } }
        runCatching { ServiceLocator.httpServer.stop() }
        ServiceLocator.appScope.coroutineContext.cancelChildren()
        runCatching { ServiceLocator.db.close() }
        // Nulls the singleton so the next test opens a fresh database.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Lets ServiceLocator build everything again when the next app starts.
        ServiceLocator::class.java.getDeclaredField("initialized").apply { isAccessible = true }.set(ServiceLocator, false)
    }
}

// ---- Helpers of the UI tests ----

/** Puts a received file in place as TransferEngine does: the file in completedDir and its row. */
internal fun receiveFile(name: String, category: String, mime: String, bytes: ByteArray, at: Long, sha256: String? = null) =
    ReceivedFileEntity("id-$name", null, name, File(ServiceLocator.storage.completedDir, name).apply { writeBytes(bytes) }.absolutePath,
        bytes.size.toLong(), mime, category, "Phone", "192.168.1.20", at, sha256)
        .also { runBlocking { ServiceLocator.db.receivedFileDao().insert(it) } }

/** FileProvider caches its roots per authority for the process, i.e. an earlier test's temp dirs. */
internal fun clearFileProviderCache() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

internal fun ComposeTestRule.count(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().size

/**
 * Fails with a compose timeout after 10 s.
 */
internal fun ComposeTestRule.await(text: String, substring: Boolean = false) = waitUntil(10_000) { count(text, substring) > 0 }

/** Waits for the node first: a screen shows its row only once Room answers, on threads compose's idling does not see. */
internal fun ComposeTestRule.click(text: String) {
    await(text, substring = true)
    // Matches exactly when an exact node exists (e.g. "清空" beside "清空内存日志"), otherwise by
    // substring. Two exact matches make onNodeWithText fail.
    val node = onNodeWithText(text, substring = count(text) == 0)
    // Scrolling fails outside a scrollable container; that failure is ignored.
    runCatching { node.performScrollTo() }
    node.performClick(); waitForIdle()
}

/** Starts the app past onboarding and runs [block] on home. */
internal fun ComposeTestRule.onHome(block: (ActivityScenario<MainActivity>) -> Unit) {
    // Onboarding is marked done before launch so the app opens on home.
    ServiceLocator.config.setOnboardingDone()
    ActivityScenario.launch(MainActivity::class.java).use { await("文件中心"); block(it) }
}
