package com.teldevia.app

import com.teldevia.app.TestSupport.Response
import com.teldevia.app.data.ReceiveMode
import com.teldevia.app.data.db.TransferTaskEntity
import com.teldevia.app.di.ServiceLocator
import com.teldevia.app.service.TransferForegroundService
import com.teldevia.app.transfer.TransferStatus
import android.app.Application
import android.app.Notification
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.Socket
import java.security.MessageDigest

/** Pairing with the 6-digit code and receiving files over HTTP on 127.0.0.1, as ServiceLocator builds the app. */
@RunWith(RobolectricTestRunner::class)
class PairingTransferTest {
    /**
     * Chunk size sent with every create, 256 KiB. Chunk i covers bytes i*chunk up to (i+1)*chunk,
     * with the last one shorter.
     */
    private val chunk = 262_144

    @Before fun start() { TestSupport.awaitReceiving() }

    @After fun tearDown() = TestSupport.reset()

    /**
     * length defaults to the body size. Passing a larger value announces more bytes than are sent,
     * as the cut-short chunk case does.
     */
    private fun http(method: String, path: String, body: ByteArray? = null, token: String? = null, length: Int = body?.size ?: 0) =
        TestSupport.http(method, path, body, token, length)
    private fun json(method: String, path: String, body: String, token: String? = null) =
        http(method, path, body.toByteArray(), token)
    private fun obj(r: Response): JsonObject = Json.parseToJsonElement(r.body).jsonObject
    private fun field(r: Response, key: String) = obj(r)[key]?.jsonPrimitive?.contentOrNull
    /**
     * Transfer errors carry their code nested under error, while pairing replies are read from a
     * top-level errorCode field. A missing key throws and fails the test.
     */
    private fun errorCode(r: Response) = obj(r)["error"]!!.jsonObject["code"]!!.jsonPrimitive.content
    /**
     * Reads the code the TV currently shows, so no test hard-codes it.
     */
    private fun code() = ServiceLocator.pairing.currentPairingCode()
    private fun pair(code: String = code()) = json("POST", "/api/v1/pair", """{"code":"$code"}""")
    private fun poll(ref: String) = http("GET", "/api/v1/pair/status?ref=$ref")
    private fun files(token: String) = http("GET", "/api/v1/files", token = token)
    private fun mode(m: ReceiveMode) = ServiceLocator.config.setReceiveMode(m)
    /**
     * Auto-accept makes pairing approve at once and return the session token in the same reply.
     */
    private fun autoPair(): String { mode(ReceiveMode.AUTO_ACCEPT_ALL); return field(pair(), "sessionToken")!! }
    /**
     * A fill that depends on each byte's position, so a chunk written at the wrong offset changes
     * the checksum.
     */
    private fun bytes(n: Int) = ByteArray(n) { (it * 31 + it / 7).toByte() }
    /**
     * SHA-256 as lowercase hex, the form the complete call sends.
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    /**
     * Fails with the reply body as message unless the server answers 201.
     */
    private fun create(token: String, name: String, size: Int): String {
        val r = json("POST", "/api/v1/transfers", """{"fileName":"$name","size":$size,"chunkSize":$chunk}""", token)
        assertEquals(r.body, 201, r.code)
        return field(r, "taskId")!!
    }
    private fun put(token: String?, id: String, i: Int, b: ByteArray) = http("PUT", "/api/v1/transfers/$id/chunks/$i", b, token)
    private fun complete(token: String, id: String, size: Int, sha: String) =
        json("POST", "/api/v1/transfers/$id/complete", """{"size":$size,"sha256":"$sha"}""", token)
    private fun status(token: String, id: String) = http("GET", "/api/v1/transfers/$id", token = token)

    @Test
    fun pairsWithCodeOnceTheTvApproves() {
        // In confirm mode the pair call returns 200 with status pending and a sessionRef to poll,
        // and no token yet.
        mode(ReceiveMode.CONFIRM_EACH)
        val p = pair()
        assertEquals(200, p.code)
        assertEquals("pending", field(p, "status"))
        val ref = field(p, "sessionRef")!!
        assertEquals("pending", field(poll(ref), "status"))
        // The waiting request is listed for the TV under the same id the phone polls with.
        assertEquals(listOf(ref), ServiceLocator.pairing.pendingConfirms.value.map { it.sessionId })

        // Approval on the TV side turns the next poll into approved with a sessionToken, and that
        // token then works on /device.
        ServiceLocator.receiver.approvePending(ref)
        val ok = poll(ref)
        assertEquals("approved", field(ok, "status"))
        assertEquals(200, http("GET", "/api/v1/device", token = field(ok, "sessionToken")).code)
        assertTrue(ServiceLocator.pairing.pendingConfirms.value.isEmpty())
    }

    @Test
    fun pairingRejectionAutoAcceptEvictionAndRateLimit() {
        mode(ReceiveMode.CONFIRM_EACH)
        val ref = field(pair(), "sessionRef")!!
        // A rejected ref polls as 403 with status rejected.
        ServiceLocator.receiver.rejectPending(ref)
        val rejected = poll(ref)
        assertEquals(403, rejected.code)
        assertEquals("rejected", field(rejected, "status"))

        mode(ReceiveMode.AUTO_ACCEPT_ALL)
        val first = pair()
        assertEquals("approved", field(first, "status"))
        val firstToken = field(first, "sessionToken")!!
        assertEquals(200, files(firstToken).code)
        // A second pairing in auto mode invalidates the first token: the old one now gets 401
        // while the new one works.
        val secondToken = field(pair(), "sessionToken")!!
        assertEquals(401, files(firstToken).code)
        assertEquals(200, files(secondToken).code)

        repeat(5) {
            // Adds one to the current code, wrapping 999999 to 000000 and padding to six digits.
            // The result is always wrong but well formed; for example, 000123 becomes 000124.
            val wrong = pair(((code().toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
            assertEquals(401, wrong.code)
            assertEquals("E-PAIR-001", field(wrong, "errorCode"))
        }
        // After five wrong codes the next attempt, even a malformed one, gets 429 with E-PAIR-003.
        val limited = pair("123abc")
        assertEquals(429, limited.code)
        assertEquals("E-PAIR-003", field(limited, "errorCode"))
        assertEquals(429, pair().code) // the right code is refused too while the IP is blocked
    }

    @Test
    fun receivesAFileSentInChunks() {
        val token = autoPair()
        // Two and a half chunks, 655360 bytes: chunks 0 and 1 in full and chunk 2 of 131072 bytes.
        val data = bytes(chunk * 5 / 2)
        val id = create(token, "notes.txt", data.size)
        for (i in 0 until 3) {
            // minOf trims the last slice at the end of the data.
            val part = data.copyOfRange(i * chunk, minOf((i + 1) * chunk, data.size))
            assertEquals(200, put(token, id, i, part).code)
        }
        val done = complete(token, id, data.size, sha(data))
        assertEquals(done.body, 200, done.code)
        assertEquals("COMPLETED", field(status(token, id), "status"))

        // Exactly one received-file row must exist; single throws otherwise.
        val row = runBlocking { ServiceLocator.db.receivedFileDao().observeAll().first() }.single()
        assertEquals(sha(data), row.sha256)
        // The name passes through FileNameSanitizer, whose hidden patterns decide it; the file lands
        // under completedDir with the row's display name.
        assertTrue(row.path.startsWith(ServiceLocator.storage.completedDir.absolutePath + "/"))
        assertEquals(File(row.path).name, row.displayName)
        assertArrayEquals(data, File(row.path).readBytes())
        // Exactly one history entry, with result SUCCESS and the same display name.
        val history = runBlocking { ServiceLocator.db.historyDao().observeRecent().first() }.single()
        assertEquals("SUCCESS" to row.displayName, history.result to history.fileName)
        val listed = files(token)
        assertTrue(listed.body, listed.body.contains(row.fileId))
    }

    @Test
    fun refusesBadChunksAndAWrongChecksum() {
        val token = autoPair()
        // One chunk plus 1000 bytes. Chunk 0 is 262144 bytes and chunk 1 is 1000, so the only
        // valid indices are 0 and 1.
        val data = bytes(chunk + 1000)
        val id = create(token, "a.bin", data.size)
        // Without a token the chunk is refused with 401.
        assertEquals(401, put(null, id, 1, data.copyOfRange(chunk, data.size)).code)
        // Index 2 is past the last chunk and -1 is negative; both get 400 with E-TR-006.
        for (i in listOf(2, -1)) {
            val r = put(token, id, i, ByteArray(10))
            assertEquals(400, r.code)
            assertEquals("E-TR-006", errorCode(r))
        }

        // Chunk 0 announced in full but cut short: refused and not counted.
        val cut = http("PUT", "/api/v1/transfers/$id/chunks/0", data.copyOf(1000), token, length = chunk)
        assertEquals("E-TR-006", errorCode(cut))
        // field reads primitive content as text, so the number compares as "0". Still 0 shows the
        // short chunk was not counted.
        assertEquals("0", field(status(token, id), "receivedBytes"))
        assertEquals(200, put(token, id, 1, data.copyOfRange(chunk, data.size)).code)
        // Only chunk 1 counts, so 1000 bytes.
        assertEquals("1000", field(status(token, id), "receivedBytes"))
        val missing = complete(token, id, data.size, sha(data))
        // Completing while chunk 0 is missing gives 409 with E-TR-001.
        assertEquals(409, missing.code)
        assertEquals("E-TR-001", errorCode(missing))

        val small = bytes(100)
        val other = create(token, "b.bin", small.size)
        assertEquals(200, put(token, other, 0, small).code)
        // The size is right but the checksum is of 101 bytes. That gives 422 with E-TR-002, the
        // task becomes FAILED, and no received-file row appears.
        val wrongSha = complete(token, other, small.size, sha(bytes(101)))
        assertEquals(422, wrongSha.code)
        assertEquals("E-TR-002", errorCode(wrongSha))
        assertEquals("FAILED", field(status(token, other), "status"))
        assertTrue(runBlocking { ServiceLocator.db.receivedFileDao().observeAll().first() }.isEmpty())
    }

    /** An event stream of the session, as the page opens it; returns once the server has registered it. */
    private fun events(token: String) = Socket("127.0.0.1", ServiceLocator.httpServer.boundPort).let { s ->
        s.soTimeout = 10_000
        // The request is written by hand so the socket stays open to read the stream.
        s.getOutputStream().write("GET /api/v1/events HTTP/1.1\r\nAuthorization: Bearer $token\r\n\r\n".toByteArray())
        val lines = s.getInputStream().bufferedReader()
        // Reads lines until the retry: field, which the test treats as the server having
        // registered the stream. The 10 s socket timeout bounds this wait.
        generateSequence(lines::readLine).first { it.startsWith("retry:") }
        // Returns the socket together with its reader, so the caller keeps consuming the same
        // buffered stream.
        s to lines
    }

    @Test
    fun eventStreamOfAReloadedPageKeepsReceivingAfterTheOldOneEnds() {
        val token = autoPair()
        // The task exists before either stream opens, so the later chunk produces a task_updated
        // event for it.
        val id = create(token, "e.bin", chunk)
        val (old, _) = events(token)
        val (new, lines) = events(token)
        // The old page is gone: its stream ends at the server's next ping.
        val oldThread = "tvdrop-http-${old.localPort}"
        // Linger 0 makes close send a reset instead of a normal close, so the server's next write
        // on that connection fails.
        old.setSoLinger(true, 0)
        old.close()
        // Polls up to 30 s for that thread to exit, which shows the server has dropped the old
        // stream.
        TestSupport.waitFor("the old stream to end", 30_000) { Thread.getAllStackTraces().keys.none { it.name == oldThread } }
        new.use {
            assertEquals(200, put(token, id, 0, bytes(chunk)).code)
            // The first task_updated line on the surviving stream must name the task.
            assertTrue(generateSequence(lines::readLine).first { "task_updated" in it }.contains(id))
        }
    }

    @Test
    fun pauseResumeAndCancelOverHttpAndFromTheTasksScreen() {
        val token = autoPair()
        val engine = ServiceLocator.engine
        val viaHttp = create(token, "h.bin", chunk * 2)
        // Over HTTP, pause gives PAUSED, resume gives UPLOADING, and DELETE removes the task so
        // its status becomes 404.
        assertEquals(200, http("POST", "/api/v1/transfers/$viaHttp/pause", token = token).code)
        assertEquals("PAUSED", field(status(token, viaHttp), "status"))
        assertEquals(200, http("POST", "/api/v1/transfers/$viaHttp/resume", token = token).code)
        assertEquals("UPLOADING", field(status(token, viaHttp), "status"))
        assertEquals(200, http("DELETE", "/api/v1/transfers/$viaHttp", token = token).code)
        assertEquals(404, status(token, viaHttp).code)
        // After cancel the task stays in engine.states as CANCELED, its row reads canceled and its
        // partial file is gone.
        assertEquals(TransferStatus.CANCELED, engine.states.value.single { it.taskId == viaHttp }.status)
        assertEquals("canceled", runBlocking { ServiceLocator.db.transferTaskDao().getById(viaHttp) }!!.status)
        assertTrue(!ServiceLocator.storage.partialFile(viaHttp).exists())

        val viaTv = create(token, "t.bin", chunk * 2)
        // The same transitions through the engine directly; its calls are suspending, hence
        // runBlocking.
        runBlocking { engine.pauseTask(viaTv) }
        assertEquals(TransferStatus.PAUSED, engine.getTask(viaTv)?.status)
        runBlocking { engine.resumeTask(viaTv) }
        assertEquals(TransferStatus.UPLOADING, engine.getTask(viaTv)?.status)
        runBlocking { engine.cancelTask(null, viaTv) }
        // A canceled task is gone from getTask but still listed in states, and further chunks for
        // it get 404.
        assertNull(engine.getTask(viaTv))
        assertEquals(TransferStatus.CANCELED, engine.states.value.single { it.taskId == viaTv }.status)
        assertEquals(404, put(token, viaTv, 0, bytes(chunk)).code)
    }

    @Test
    fun recoverFailsOnlyUnfinishedTasks() {
        val dao = ServiceLocator.db.transferTaskDao()
        val now = System.currentTimeMillis()
        // Rows differ only in id and status; the remaining positional arguments follow
        // TransferTaskEntity's constructor order.
        fun task(id: String, status: String) = TransferTaskEntity(id, "s", "phone", "$id.bin", "/tmp/$id.part", 10,
            null, chunk.toLong(), ByteArray(0), null, null, status, null, 0, now, now)
        // A partial file for busy, dated one minute back, which recover is expected to delete.
        val stale = ServiceLocator.storage.partialFile("busy").apply { writeText("x"); setLastModified(now - 60_000) }
        runBlocking {
            dao.upsert(task("done", "completed"))
            dao.upsert(task("busy", "uploading"))
            // recover must leave completed rows alone and mark rows still uploading as failed.
            ServiceLocator.engine.recover()
            assertEquals("completed", dao.getById("done")!!.status)
            assertEquals("failed", dao.getById("busy")!!.status)
        }
        assertFalse(stale.exists())
    }

    @Test
    fun foregroundServiceRunsWhileATransferIsActive() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val token = autoPair()
        val id = create(token, "f.bin", chunk)
        // Creating a task starts the foreground service; nextStartedService takes that start
        // intent from Robolectric's record.
        val started = shadowOf(app).nextStartedService
        assertEquals(TransferForegroundService::class.java.name, started.component!!.className)
        // Built from that intent and taken through create and startCommand, so its foreground
        // notification can be read.
        val service = Robolectric.buildService(TransferForegroundService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("正在接收文件…", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(200, http("DELETE", "/api/v1/transfers/$id", token = token).code)
        // Deleting the only active task stops the service.
        assertEquals(TransferForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun networkChangeRefreshesTheNetworkState() {
        val cm = ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java)!!
        // Exactly one network callback must be registered; single fails otherwise.
        val callback = shadowOf(cm).networkCallbacks.single()
        // Expected false before any network change.
        assertFalse(ServiceLocator.receiver.networkAvailable.value)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Wi-Fi transport alone is enough for NetworkUtils.isNetworkAvailable to return true. The
        // callback is then fired by hand.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        callback.onAvailable(cm.activeNetwork!!)
        // The flag is polled rather than checked once, since the refresh is not expected to be
        // synchronous.
        TestSupport.waitFor("network state") { ServiceLocator.receiver.networkAvailable.value }
    }
}
