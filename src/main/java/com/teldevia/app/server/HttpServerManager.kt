/*
 * Runs a small HTTP/1.1 server on a raw ServerSocket. It serves the bundled web page and a JSON
 * API for pairing, chunked file transfers, the received-file list and a server-sent event stream.
 * start binds the first free port from a fixed candidate list, launches a daemon accept thread and
 * bridges engine events into per-session SSE channels; stop clears the shared volatile state and
 * tears that down. Each accepted socket gets its own daemon thread that loops parseRequest, route
 * and drainBody, so one keep-alive connection can carry many requests. Responses are framed by
 * hand with an explicit Content-Length, so any body a route leaves unread must be skipped before
 * the next request line is parsed.
 */
package com.teldevia.app.server

import android.content.Context
import com.teldevia.app.data.DeviceConfigStore
import com.teldevia.app.data.db.AppDatabase
import com.teldevia.app.pairing.PairingManager
import com.teldevia.app.storage.StorageRepository
import com.teldevia.app.transfer.ServerEvent
import com.teldevia.app.transfer.TransferEngine
import com.teldevia.app.util.AppLog
import com.teldevia.app.util.ErrorCodes
import com.teldevia.app.util.FileNameSanitizer
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

// ═══════════════════════════════════════════════════════════════════════════
// HTTP 服务器 —— 基于原生 ServerSocket 手动解析 HTTP/1.1。
// ═══════════════════════════════════════════════════════════════════════════
//
// 设计要点：
//  1. 原生 ServerSocket，每个连接一个守护线程，手动解析 HTTP/1.1 协议。
//  2. 支持 keep-alive，单连接可处理多个请求（适合分块上传场景）。
//  3. 端口绑定失败时按预设候选列表自动回退，对外公布成功绑定的端口。
//
// 路由：
//  GET  /                     前端页面
//  GET  /app.js               前端脚本
//  GET  /style.css            前端样式
//  GET  /favicon.ico          favicon（204 空响应）
//  GET  /api/v1/health        健康检查（无鉴权）
//  GET  /api/v1/device        设备信息（需令牌）
//  POST /api/v1/pair          发起配对（6 位码）
//  GET  /api/v1/pair/status   客户端轮询配对结果（?ref=sessionRef）
//  POST /api/v1/transfers     创建传输任务
//  GET  /api/v1/transfers/:id 查询任务状态
//  PUT  /api/v1/transfers/:id/chunks/:index   分块上传
//  POST /api/v1/transfers/:id/complete        完成任务
//  POST /api/v1/transfers/:id/pause           暂停
//  POST /api/v1/transfers/:id/resume          恢复
//  DELETE /api/v1/transfers/:id               取消
//  GET  /api/v1/files         已接收文件列表
//  GET  /api/v1/events        SSE 事件流

class HttpServerManager(
    private val context: Context,
    private val config: DeviceConfigStore,
    private val pairing: PairingManager,
    private val engine: TransferEngine,
    private val storage: StorageRepository,
    private val db: AppDatabase,
    private val scope: CoroutineScope,
    private val currentLanIp: () -> String
) {
    /**
     * Ports are tried in array order, so DEFAULT_PORT wins whenever it can bind and the later
     * entries are used only as fallbacks.
     */
    companion object {
        const val DEFAULT_PORT = 52_100
        private val CANDIDATE_PORTS = intArrayOf(DEFAULT_PORT, 52_101, 52_102, 58_080, 59_123)
        private const val TAG = "HttpServer"
    }

    @Volatile
    private var serverSocket: ServerSocket? = null

    @Volatile
    private var acceptThread: Thread? = null

    /**
     * Shared stop flag: the accept loop, every keep-alive loop and every SSE loop test it on each
     * pass, so clearing it in stop ends them at their next check.
     */
    @Volatile
    private var running = false

    /**
     * Holds the port that actually bound, which may differ from DEFAULT_PORT after fallback;
     * /api/v1/device reports it and stop resets it to 0.
     */
    @Volatile
    var boundPort: Int = 0
        private set

    /**
     * Lenient decoding lets clients send extra fields, and encodeDefaults = false leaves fields
     * still at their default values out of encoded responses.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    // SSE 客户端注册表：sessionId -> 待推送事件通道
    private val sseClients = ConcurrentHashMap<String, Channel<String>>()
    /**
     * Collector that forwards engine events to SSE clients; it is replaced on each
     * startEventBridge and cancelled in stop.
     */
    private var bridgeJob: Job? = null

    /**
     * Reads false between a failed bind attempt and the next one, because serverSocket is null
     * then, and false after stop even if a thread is still winding down.
     */
    val isRunning: Boolean get() = running && serverSocket != null && serverSocket?.isClosed == false

    /**
     * Returns the bound port, and a call while already running returns the current port without
     * rebinding. Candidates are tried in order and the first successful bind wins: if 52100 is
     * busy and 52101 binds, 52101 is stored in boundPort and returned. If every candidate fails,
     * an IllegalStateException carrying the last bind error is thrown and running stays false.
     */
    suspend fun start(): Int {
        if (running) return boundPort
        return withContext(Dispatchers.IO) {
            var lastError: Throwable? = null
            for (port in CANDIDATE_PORTS) {
                val socket = ServerSocket()
                try {
                    // reuseAddress only takes effect when set before bind; it lets a restart
                    // rebind a port whose previous socket is still in TIME_WAIT.
                    socket.reuseAddress = true
                    socket.bind(InetSocketAddress("0.0.0.0", port), 64)
                    serverSocket = socket
                    boundPort = port
                    // State is published before the accept thread starts, so the thread's while
                    // (running) check passes on its first pass.
                    running = true
                    acceptThread = thread(name = "tvdrop-accept", isDaemon = true) {
                        acceptLoop(socket)
                    }
                    startEventBridge()
                    AppLog.i(TAG, "HTTP 服务已启动（原生监听）: 0.0.0.0:$port")
                    return@withContext port
                } catch (e: Exception) {
                    lastError = e
                    AppLog.w(TAG, "端口 $port 绑定失败: ${e.message}")
                    // The failed socket is closed before the next candidate is tried so its
                    // descriptor is released.
                    runCatching { socket.close() }
                    serverSocket = null
                }
            }
            throw IllegalStateException("所有候选端口绑定失败: ${lastError?.message}")
        }
    }

    /**
     * Order matters. running is cleared first, so the loops treat the exceptions caused by the
     * closes below as shutdown and do not log them as errors. Closing the server socket unblocks
     * accept. Closing each SSE channel makes a pending receive throw, which ends those streaming
     * loops. Client sockets are not closed here; their loops exit after the current request or
     * when a read times out.
     */
    fun stop() {
        running = false
        bridgeJob?.cancel()
        runCatching { serverSocket?.close() }
        serverSocket = null
        acceptThread = null
        boundPort = 0
        for (ch in sseClients.values) runCatching { ch.close() }
        sseClients.clear()
        AppLog.i(TAG, "HTTP 服务已停止，端口已释放")
    }

    // ====================== accept 循环 ======================
    private fun acceptLoop(ss: ServerSocket) {
        // The accept thread only hands sockets off; each client runs on its own daemon thread
        // named after the client's remote port. Failures in that thread are logged at debug level
        // only.
        while (running) {
            try {
                val client = ss.accept()
                thread(name = "tvdrop-http-${client.port}", isDaemon = true) {
                    runCatching { handleConnection(client) }
                        .onFailure { AppLog.d(TAG, "连接处理结束: ${it.message}") }
                }
            } catch (e: Exception) {
                // Closing the socket in stop makes accept throw; running is already false then, so
                // nothing is logged. Any accept exception ends the loop.
                if (running) AppLog.w(TAG, "accept 异常: ${e.message}")
                break
            }
        }
    }

    // ====================== 连接级 keep-alive 循环 ======================
    private fun handleConnection(socket: Socket) {
        // A blocked read that waits 30 s throws SocketTimeoutException, which leaves the loop and
        // closes the socket in finally. TCP_NODELAY sends the small header writes without Nagle
        // delay.
        socket.soTimeout = 30_000
        socket.tcpNoDelay = true
        // The same buffered input is shared by the parser and by the routes that read bodies, so
        // bytes buffered ahead during header parsing stay available to them.
        val input = BufferedInputStream(socket.getInputStream(), 32768)
        val output = BufferedOutputStream(socket.getOutputStream(), 32768)

        try {
            var keepAlive = true
            val clientIp = socket.inetAddress?.hostAddress ?: "unknown"
            // A null from parseRequest (end of stream, a malformed request line or too many blank
            // lines) ends the connection.
            while (running && keepAlive) {
                val req = parseRequest(input, clientIp) ?: break
                // Any value other than close, including a missing header, keeps the connection
                // open; "Close" also closes, because the value is lowercased first.
                keepAlive = req.header("connection")?.lowercase() != "close"
                route(req, output, keepAlive)
                // 读取完该请求所有 body 后，连接可继续用于下一个请求
                drainBody(req)
            }
        } finally {
            runCatching { socket.close() }
        }
    }

    // ====================== HTTP 请求解析 ======================
    private class Request(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val input: BufferedInputStream,
        val clientIp: String,
        var remainingBody: Long = 0
    ) {
        /**
         * Header names are lowercased during parsing, so lowercasing the requested name here makes
         * lookups case-insensitive.
         */
        fun header(name: String): String? = headers[name.lowercase()]
    }

    /**
     * Returns null rather than throwing on end of stream, on a request line with fewer than two
     * space-separated parts, or when more than four blank lines come before the request line. Each
     * line is capped at 16384 bytes by readLine. The query is split off before routing, so
     * /api/v1/pair/status?ref=abc routes on /api/v1/pair/status with query {ref=abc}. The path
     * itself is not URL-decoded.
     */
    private fun parseRequest(input: BufferedInputStream, clientIp: String): Request? {
        // 读取请求行
        var line = readLine(input, 16_384) ?: return null
        // 跳过空行（keep-alive 分隔）
        var skip = 0
        // Four empty lines are tolerated, such as a stray CRLF after the previous body; a fifth
        // consecutive blank line drops the connection.
        while (line.isBlank()) {
            if (++skip > 4) return null
            line = readLine(input, 16_384) ?: return null
        }
        // The split is on single spaces; anything past the second part, such as the HTTP version,
        // is ignored.
        val parts = line.split(" ")
        if (parts.size < 2) return null
        val method = parts[0].uppercase()
        val rawPath = parts[1]
        val q = rawPath.indexOf('?')
        val path = if (q >= 0) rawPath.substring(0, q) else rawPath
        val query = if (q >= 0) parseQuery(rawPath.substring(q + 1)) else emptyMap()

        // 读取请求头
        val headers = mutableMapOf<String, String>()
        // Headers run until the first empty line. Lines with no colon, or with a colon in the
        // first position, are skipped, and a repeated header keeps only its last value.
        while (true) {
            val l = readLine(input, 16_384) ?: return null
            if (l.isEmpty()) break
            val colon = l.indexOf(':')
            if (colon > 0) {
                val name = l.substring(0, colon).trim().lowercase()
                val value = l.substring(colon + 1).trim()
                headers[name] = value
            }
        }
        return Request(method, path, query, headers, input, clientIp).apply {
            // remainingBody starts at the declared Content-Length (0 if missing or non-numeric).
            // Body readers lower it, and drainBody discards whatever is left after routing.
            remainingBody = headers["content-length"]?.toLongOrNull() ?: 0L
        }
    }

    /** 从流中读取一行（以 \r\n 结尾），最大长度保护 */
    private fun readLine(input: InputStream, maxLen: Int): String? {
        // Each byte becomes one char, as in ISO-8859-1, so multi-byte UTF-8 in headers is not
        // decoded. A line ends only at CRLF, and the CR already appended is removed when the LF
        // arrives; a bare LF stays inside the line. At end of stream a partial line is returned,
        // or null if nothing was read. Reaching maxLen returns the text so far and leaves the rest
        // of the line in the stream.
        val sb = StringBuilder(maxLen)
        var prevCR = false
        while (sb.length < maxLen) {
            val b = input.read()
            if (b < 0) return if (sb.isNotEmpty()) sb.toString() else null
            if (prevCR && b == '\n'.code) {
                return sb.deleteCharAt(sb.length - 1).toString()
            }
            prevCR = b == '\r'.code
            sb.append(b.toChar())
        }
        return sb.toString()
    }

    /**
     * Empty pairs from "&&" are skipped, and a key without "=" gets an empty value. A pair whose
     * percent-encoding fails to decode is dropped by runCatching, and a later duplicate key
     * overwrites an earlier one. URLDecoder also turns "+" into a space: a=b+c yields {a=b c}.
     */
    private fun parseQuery(qs: String): Map<String, String> {
        val map = mutableMapOf<String, String>()
        for (pair in qs.split('&')) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            val k = if (eq >= 0) pair.substring(0, eq) else pair
            val v = if (eq >= 0) pair.substring(eq + 1) else ""
            runCatching {
                val dk = java.net.URLDecoder.decode(k, "UTF-8")
                val dv = java.net.URLDecoder.decode(v, "UTF-8")
                map[dk] = dv
            }
        }
        return map
    }

    // ====================== HTTP 响应写出 ======================
    private val reasons = mapOf(
        200 to "OK", 201 to "Created",
        400 to "Bad Request", 401 to "Unauthorized", 403 to "Forbidden",
        404 to "Not Found", 409 to "Conflict",
        413 to "Payload Too Large", 422 to "Unprocessable Entity",
        429 to "Too Many Requests",
        507 to "Insufficient Storage"
    )

    /**
     * The header block is encoded as ISO-8859-1 and written before the body, then both are flushed
     * so the client sees a complete response before this thread blocks on the next read.
     * Content-Length is the byte count of body, which is why callers pass already-encoded bytes.
     * no-store is sent on every response, static assets included.
     */
    private fun writeResponse(
        output: BufferedOutputStream,
        status: Int,
        reason: String,
        contentType: String,
        body: ByteArray,
        keepAlive: Boolean
    ) {
        val header = buildString {
            append("HTTP/1.1 $status $reason\r\n")
            append("Content-Type: $contentType\r\n")
            append("Content-Length: ${body.size}\r\n")
            append("Cache-Control: no-store\r\n")
            append("Connection: ${if (keepAlive) "keep-alive" else "close"}\r\n")
            append("\r\n")
        }
        output.write(header.toByteArray(Charsets.ISO_8859_1))
        output.write(body)
        output.flush()
    }

    /**
     * The reason phrase is looked up in reasons, with OK as the fallback.
     */
    private fun writeJson(
        output: BufferedOutputStream,
        status: Int,
        body: String,
        keepAlive: Boolean
    ) = writeResponse(output, status, reasons[status] ?: "OK", "application/json; charset=utf-8", body.toByteArray(Charsets.UTF_8), keepAlive)

    /**
     * The HTTP status is chosen from the fixed table below. The message is
     * ErrorCodes.message(code) with any detail appended after a full-width colon: E-TR-003 with
     * detail "x" gives status 413 and that code's text followed by "：x". Unlisted codes such as
     * E-FILE-001 and E-TR-006 become 400.
     */
    private fun writeError(
        output: BufferedOutputStream,
        code: String,
        message: String?,
        keepAlive: Boolean
    ) {
        // 错误码到 HTTP 状态码的映射，未列出的按 400 处理
        val status = when (code) {
            "E-TR-001", "E-TR-005" -> 409
            "E-TR-002" -> 422
            "E-TR-003" -> 413
            "E-TR-004" -> 404
            "E-PAIR-001", "E-PAIR-004" -> 401
            "E-PAIR-002" -> 403
            "E-PAIR-003" -> 429
            "E-STO-001" -> 507
            else -> 400
        }
        val errBody = ErrorResponse(ErrorResponse.ErrorBody(code, ErrorCodes.message(code) + (if (message == null) "" else "：$message")))
        writeJson(output, status, json.encodeToString(ErrorResponse.serializer(), errBody), keepAlive)
    }

    // ====================== 路由分发 ======================
    private fun route(req: Request, output: BufferedOutputStream, keepAlive: Boolean) {
        // Routes are tested top to bottom; the first match writes exactly one response and
        // returns. Order matters because later checks use loose prefix and suffix tests: a POST
        // ending in /complete is taken by the suffix check whatever comes before it.
        val method = req.method
        val path = req.path

        try {
            // ---------- 静态前端资源 ----------
            when {
                // serveAsset always returns true, so every static route returns here; a missing
                // asset yields a 404 instead of falling through to the API routes.
                method == "GET" && (path == "/" || path == "/index.html") ->
                    if (serveAsset("web/index.html", output, keepAlive)) return
                method == "GET" && path == "/app.js" ->
                    if (serveAsset("web/app.js", output, keepAlive)) return
                method == "GET" && path == "/style.css" ->
                    if (serveAsset("web/style.css", output, keepAlive)) return
                // The prefix test also catches longer paths such as /favicon.ico.png. The
                // browser's automatic favicon request gets an empty 204 instead of the JSON 404.
                method == "GET" && path.startsWith("/favicon.ico") -> {
                    writeResponse(output, 204, "No Content", "image/png", ByteArray(0), keepAlive)
                    return
                }
            }

            // ---------- REST API ----------
            if (method == "GET" && path == "/api/v1/health") {
                // Needs no token, so a client can probe reachability before pairing. It reports a
                // fixed status and app name, a version string, the current epoch milliseconds and
                // the configured device name.
                val body = HealthResponse(
                    "ok",
                    "TVDrop",
                    "1.3.0",
                    System.currentTimeMillis(),
                    config.deviceName.value
                )
                writeJson(output, 200, json.encodeToString(HealthResponse.serializer(), body), keepAlive)
                return
            }

            // hasAnyToken also accepts the current pair token, so a client holding only that token
            // can read device info before it has a session.
            if (method == "GET" && path == "/api/v1/device") {
                // 设备信息需鉴权（Bearer 或查询参数均可）
                if (!hasAnyToken(req)) { writeError(output, "E-PAIR-004", null, keepAlive); return }
                // Storage space is read fresh on each request, and boundPort is the port that
                // actually bound after fallback.
                val body = DeviceResponse(
                    config.deviceName.value,
                    currentLanIp(),
                    boundPort,
                    storage.usableSpaceBytes(),
                    storage.totalSpaceBytes(),
                    config.maxFileSize,
                    config.maxConcurrent,
                    config.receiveMode.value.name,
                    "1.3.0"
                )
                writeJson(output, 200, json.encodeToString(DeviceResponse.serializer(), body), keepAlive)
                return
            }

            // A missing or malformed body decodes to a default PairRequest, so it ends at the
            // E-PAIR-001 check rather than in a parse error. token takes precedence over code when
            // both are sent.
            if (method == "POST" && path == "/api/v1/pair") {
                val rawBody = readBodyText(req)
                val parsed = runCatching {
                    json.decodeFromString(PairRequest.serializer(), rawBody)
                }.getOrElse { PairRequest() }
                val tokenOrCode = parsed.token ?: parsed.code
                if (tokenOrCode.isNullOrBlank()) {
                    writeError(output, "E-PAIR-001", "缺少配对令牌或配对码", keepAlive)
                    return
                }
                // Without a senderName, a coarse label is derived from the User-Agent. The IP is
                // the socket peer address, never a header value.
                val senderName = parsed.senderName ?: detectSenderName(req)
                val senderIp = socketRemoteIp(req)
                val result = pairing.requestPair(tokenOrCode, senderName, senderIp)
                // Pending returns a sessionRef for polling /api/v1/pair/status and Approved
                // returns the sessionToken, both with 200; Rejected returns 403.
                when (result) {
                    is PairingManager.PairResult.Pending ->
                        writeJson(output, 200, json.encodeToString(PairResponse.serializer(),
                            PairResponse(status = "pending", sessionRef = result.sessionRef)), keepAlive)
                    is PairingManager.PairResult.Approved ->
                        writeJson(output, 200, json.encodeToString(PairResponse.serializer(),
                            PairResponse(status = "approved", sessionToken = result.sessionToken)), keepAlive)
                    is PairingManager.PairResult.Rejected ->
                        writeJson(output, 403, json.encodeToString(PairResponse.serializer(),
                            PairResponse(status = "rejected", errorCode = result.errorCode)), keepAlive)
                    is PairingManager.PairResult.Failed -> {
                        // Failures are answered with a PairResponse body, not the generic error
                        // shape: E-PAIR-003 maps to 429 and every other failure code to 401.
                        val status = if (result.errorCode == "E-PAIR-003") 429 else 401
                        writeJson(output, status, json.encodeToString(PairResponse.serializer(),
                            PairResponse(status = "error", errorCode = result.errorCode,
                                message = ErrorCodes.message(result.errorCode))), keepAlive)
                    }
                }
                return
            }

            // 配对状态轮询
            if (method == "GET" && path == "/api/v1/pair/status") {
                // ref is the sessionRef from a pending POST /api/v1/pair; a blank or missing ref
                // is answered as E-PAIR-004 (401).
                val ref = req.query["ref"]
                if (ref.isNullOrBlank()) {
                    writeError(output, "E-PAIR-004", null, keepAlive)
                    return
                }
                val result = pairing.pollPairStatus(ref)
                // Pending echoes the same ref back. Unlike the POST route, Failed here goes
                // through writeError, so its status comes from that table: E-PAIR-003 gives 429
                // and E-PAIR-002 gives 403.
                when (result) {
                    is PairingManager.PairResult.Pending ->
                        writeJson(output, 200, json.encodeToString(PairResponse.serializer(),
                            PairResponse(status = "pending", sessionRef = ref)), keepAlive)
                    is PairingManager.PairResult.Approved ->
                        writeJson(output, 200, json.encodeToString(PairResponse.serializer(),
                            PairResponse(status = "approved", sessionToken = result.sessionToken)), keepAlive)
                    is PairingManager.PairResult.Rejected ->
                        writeJson(output, 403, json.encodeToString(PairResponse.serializer(),
                            PairResponse(status = "rejected", errorCode = result.errorCode)), keepAlive)
                    is PairingManager.PairResult.Failed ->
                        writeError(output, result.errorCode, null, keepAlive)
                }
                return
            }

            // 创建传输任务（需要会话令牌）
            if (method == "POST" && path == "/api/v1/transfers") {
                // The session check runs before the body is read; if it fails, the unread body is
                // skipped later by drainBody.
                val session = requireSession(req)
                if (session == null) { writeError(output, "E-PAIR-004", null, keepAlive); return }
                // Reading and decoding share one runCatching, so a short body, bad JSON or a
                // missing required field all end as E-FILE-001 (400).
                val parsed = runCatching {
                    val bodyText = readBodyText(req)
                    json.decodeFromString(CreateTransferRequest.serializer(), bodyText)
                }.getOrNull()
                if (parsed == null) {
                    writeError(output, "E-FILE-001", "请求格式错误", keepAlive)
                    return
                }
                // runBlocking lets this blocking connection thread call the suspend engine API;
                // only this connection waits on it.
                val res = kotlinx.coroutines.runBlocking {
                    engine.createTask(session, parsed.fileName, parsed.size, parsed.mimeType, parsed.sha256, parsed.chunkSize)
                }
                // The 201 body carries the task id, the chunk size from the engine and the chunk
                // indexes the engine reports as already uploaded. It echoes the sanitized file
                // name, not the raw one.
                when (res) {
                    is TransferEngine.CreateResult.Ok ->
                        writeJson(output, 201, json.encodeToString(CreateTransferResponse.serializer(),
                            CreateTransferResponse(res.taskId, res.chunkSize, res.uploadedChunkIndexes,
                                FileNameSanitizer.sanitize(parsed.fileName))), keepAlive)
                    is TransferEngine.CreateResult.Err ->
                        writeError(output, res.code, null, keepAlive)
                }
                return
            }

            // 上传分块（需要会话令牌）。流式写入：直接把请求流交给传输引擎，不全量载入内存。
            if (method == "PUT" && path.startsWith("/api/v1/transfers/") && path.contains("/chunks/")) {
                // /api/v1/transfers/abc/chunks/7 splits into [abc, chunks, 7], giving taskId abc
                // and chunkIndex 7. Any other shape, such as an extra trailing segment, falls to
                // the E-TR-004 branch below.
                val segs = path.removePrefix("/api/v1/transfers/").split("/")
                // segs: [taskId, "chunks", "{chunkIndex}"]
                if (segs.size == 3 && segs[1] == "chunks") {
                    val session = requireSession(req)
                    if (session == null) { writeError(output, "E-PAIR-004", null, keepAlive); return }
                    val taskId = segs[0]
                    // A non-numeric index gives E-TR-006, which writeError maps to 400.
                    val chunkIndex = segs[2].toIntOrNull()
                    if (chunkIndex == null) { writeError(output, "E-TR-006", null, keepAlive); return }
                    // 客户端声明的分块长度
                    val contentLength = req.header("content-length")?.toLongOrNull()
                    val res = kotlinx.coroutines.runBlocking {
                        engine.writeChunkStream(session, taskId, chunkIndex, req.input, contentLength)
                    }
                    if (res is TransferEngine.CreateResult.Err) {
                        // Engine errors are answered with Connection: close in the response
                        // header, whatever the client asked for.
                        writeError(output, res.code, null, false)
                        return
                    }
                    // 本路由已消费 body，避免外层 drainBody 再次读取
                    req.remainingBody = 0L
                    writeJson(output, 200, "{\"ok\":true}", keepAlive)
                    return
                }
                // 路径格式不符
                AppLog.w(TAG, "分块路径格式非法: $path")
                // Paths that contain /chunks/ but do not split into exactly three segments end
                // here, so they never reach the GET or DELETE transfer routes below.
                writeError(output, "E-TR-004", null, keepAlive)
                return
            }

            // 查询任务状态（需要会话令牌）
            if (method == "GET" && path.startsWith("/api/v1/transfers/")) {
                // Matches any GET under the prefix. The task id is the first segment after it, so
                // /api/v1/transfers/abc/extra still queries abc.
                val session = requireSession(req)
                if (session == null) { writeError(output, "E-PAIR-004", null, keepAlive); return }
                val taskId = path.removePrefix("/api/v1/transfers/").substringBefore('/')
                val task = engine.getTask(taskId)
                if (task == null) { writeError(output, "E-TR-004", null, keepAlive); return }
                // The last field is always an empty list here; uploaded chunk indexes are returned
                // only by the create route.
                val body = TransferStatusResponse(
                    task.taskId,
                    task.fileName,
                    task.size,
                    task.receivedBytes,
                    task.status.name,
                    task.errorCode,
                    task.speedBps,
                    task.chunkSize,
                    emptyList()
                )
                writeJson(output, 200, json.encodeToString(TransferStatusResponse.serializer(), body), keepAlive)
                return
            }

            // 完成任务
            if (method == "POST" && path.endsWith("/complete")) {
                // Matched by suffix alone: /api/v1/transfers/abc/complete yields taskId abc. A
                // missing or undecodable body falls back to CompleteRequest(0L, null), so
                // completion is attempted with a null sha256 instead of failing.
                val session = requireSession(req)
                if (session == null) { writeError(output, "E-PAIR-004", null, keepAlive); return }
                val taskId = path.removePrefix("/api/v1/transfers/").removeSuffix("/complete")
                val parsed = runCatching {
                    val body = readBodyText(req)
                    json.decodeFromString(CompleteRequest.serializer(), body)
                }.getOrElse { CompleteRequest(0L, null) }
                val res = kotlinx.coroutines.runBlocking { engine.completeTask(session, taskId, parsed.sha256) }
                if (res is TransferEngine.CreateResult.Err) {
                    writeError(output, res.code, null, keepAlive)
                    return
                }
                writeJson(output, 200, "{\"ok\":true}", keepAlive)
                return
            }

            // 暂停/恢复/取消
            if (method == "POST" && path.endsWith("/pause")) {
                // Pause, resume and cancel answer {"ok":true} once the engine call returns. The
                // task id is whatever lies between the prefix and the suffix.
                if (requireSession(req) == null) { writeError(output, "E-PAIR-004", null, keepAlive); return }
                val taskId = path.removePrefix("/api/v1/transfers/").removeSuffix("/pause")
                kotlinx.coroutines.runBlocking { engine.pauseTask(taskId) }
                writeJson(output, 200, "{\"ok\":true}", keepAlive)
                return
            }
            // Same shape as pause: /api/v1/transfers/abc/resume gives taskId abc.
            if (method == "POST" && path.endsWith("/resume")) {
                if (requireSession(req) == null) { writeError(output, "E-PAIR-004", null, keepAlive); return }
                val taskId = path.removePrefix("/api/v1/transfers/").removeSuffix("/resume")
                kotlinx.coroutines.runBlocking { engine.resumeTask(taskId) }
                writeJson(output, 200, "{\"ok\":true}", keepAlive)
                return
            }
            // Unlike pause and resume, cancel passes the caller's sessionId to the engine together
            // with the task id, which is the first segment after the prefix.
            if (method == "DELETE" && path.startsWith("/api/v1/transfers/")) {
                val session = requireSession(req)
                if (session == null) { writeError(output, "E-PAIR-004", null, keepAlive); return }
                val taskId = path.removePrefix("/api/v1/transfers/").substringBefore('/')
                kotlinx.coroutines.runBlocking { engine.cancelTask(session.sessionId, taskId) }
                writeJson(output, 200, "{\"ok\":true}", keepAlive)
                return
            }

            // 已接收文件列表
            if (method == "GET" && path == "/api/v1/files") {
                if (requireSession(req) == null) { writeError(output, "E-PAIR-004", null, keepAlive); return }
                val files = kotlinx.coroutines.runBlocking {
                    // first() takes a single snapshot of the DAO flow instead of observing it.
                    db.receivedFileDao().observeAll().first()
                }
                // At most the first 50 entries, in the order the DAO emits them, are returned.
                val resp = FileListResponse(
                    files = files.take(50).map { f ->
                        FileListResponse.FileBrief(f.fileId, f.displayName, f.size, f.category, f.receivedAt, f.mime)
                    }
                )
                writeJson(output, 200, json.encodeToString(FileListResponse.serializer(), resp), keepAlive)
                return
            }

            // SSE 事件流
            if (method == "GET" && path == "/api/v1/events") {
                val session = requireSession(req)
                if (session == null) { writeError(output, "E-PAIR-004", null, keepAlive); return }
                // serveSse blocks this connection's thread for the whole life of the stream.
                serveSse(session.sessionId, output)
                return
            }

            // 404 兜底（记录完整请求行便于排查路由问题）
            AppLog.w(TAG, "未匹配路由: $method $path (query=${req.query.keys})")
            // The 404 body is a fixed JSON literal written through writeResponse, so unlike
            // writeJson its content type has no charset parameter.
            val notFound = "{\"error\":{\"code\":\"NOT_FOUND\",\"message\":\"接口不存在\"}}".toByteArray()
            writeResponse(output, 404, "Not Found", "application/json", notFound, keepAlive)
        } catch (e: Exception) {
            // Exceptions from any route, including failed body reads and engine calls, are logged
            // with method and path and answered with a 500 marked Connection: close. A failure
            // while writing that response is ignored.
            AppLog.e(TAG, "处理请求异常 ${req.method} ${req.path}: ${e.message}", e)
            runCatching {
                val errBody = "{\"error\":{\"code\":\"INTERNAL\",\"message\":\"服务器内部错误\"}}".toByteArray()
                writeResponse(output, 500, "Internal Error", "application/json", errBody, false)
            }
        }
    }

    // ====================== 工具方法 ======================
    private fun readBodyText(req: Request): String {
        // Reads at most 1 MiB of the declared length and records the rest in remainingBody for
        // drainBody: a Content-Length of 1_500_000 reads 1_048_576 bytes and leaves 451_424 to
        // skip. A short read at end of stream returns what arrived. The bytes are decoded as UTF-8
        // only after the loop, so a multi-byte character split across reads still decodes whole.
        val len = req.header("content-length")?.toLongOrNull() ?: 0L
        if (len <= 0) return ""
        val safeLen = len.coerceAtMost(1_048_576L).toInt() // 单请求体最大 1 MiB
        val buf = ByteArray(safeLen)
        var read = 0
        while (read < safeLen) {
            val n = req.input.read(buf, read, safeLen - read)
            if (n < 0) break
            read += n
        }
        req.remainingBody = (len - read).coerceAtLeast(0)
        return String(buf, 0, read, Charsets.UTF_8)
    }

    /** 跳过未读取的请求体，以支持 keep-alive 复用 */
    private fun drainBody(req: Request) {
        // Skips the rest in 8 KiB steps. Any read error, including the socket timeout, is
        // swallowed, and the remainder is zeroed either way.
        if (req.remainingBody <= 0) return
        val buf = ByteArray(8192)
        try {
            while (req.remainingBody > 0) {
                val n = req.input.read(buf, 0, minOf(req.remainingBody.toInt(), buf.size))
                if (n < 0) break
                req.remainingBody -= n
            }
        } catch (_: Throwable) { /* 客户端断开，不影响已发送的响应 */ }
        req.remainingBody = 0
    }

    /**
     * The MIME type comes from the asset's extension. The whole asset is read into memory first so
     * Content-Length is known. Both branches return true: a missing asset or a read failure writes
     * a plain-text 404.
     */
    private fun serveAsset(assetPath: String, output: BufferedOutputStream, keepAlive: Boolean): Boolean {
        val mime = when (assetPath.substringAfterLast('.')) {
            "html" -> "text/html; charset=utf-8"
            "js" -> "application/javascript; charset=utf-8"
            "css" -> "text/css; charset=utf-8"
            "png" -> "image/png"
            else -> "application/octet-stream"
        }
        return try {
            context.assets.open(assetPath).use { ins ->
                val bytes = ins.readBytes()
                writeResponse(output, 200, "OK", mime, bytes, keepAlive)
            }
            true
        } catch (_: Exception) {
            val notFound = "Not Found".toByteArray()
            writeResponse(output, 404, "Not Found", "text/plain", notFound, keepAlive)
            true
        }
    }

    /**
     * True for a token that authenticates to a session or one equal to the pairing manager's
     * current pair token; false when no token was sent.
     */
    private fun hasAnyToken(req: Request): Boolean {
        val tok = tokenOf(req) ?: return false
        return pairing.authenticate(tok) != null || tok == pairing.currentPairToken()
    }

    /**
     * The extracted token goes straight to authenticate, even when it is null.
     */
    private fun requireSession(req: Request): PairingManager.Session? =
        pairing.authenticate(tokenOf(req))

    /**
     * The Bearer prefix is matched case-insensitively, and substring(7) drops the seven characters
     * of "Bearer ". An Authorization header with another scheme falls through to the query
     * parameters, where token wins over session.
     */
    private fun tokenOf(req: Request): String? {
        // Authorization: Bearer xxx
        val auth = req.header("authorization")
        if (auth != null && auth.startsWith("Bearer ", true)) {
            return auth.substring(7).trim()
        }
        // 兼容查询参数 token= / session=
        return req.query["token"] ?: req.query["session"]
    }

    /**
     * Returns the peer address recorded when the connection was accepted, or "unknown".
     */
    private fun socketRemoteIp(req: Request): String = req.clientIp

    /**
     * Order matters: Android user agents usually also contain Linux, so Android is tested before
     * Linux. An empty or missing header falls to the generic browser label.
     */
    private fun detectSenderName(req: Request): String {
        val ua = req.header("user-agent") ?: ""
        return when {
            ua.contains("iPhone", true) || ua.contains("iPad", true) -> "iPhone / iPad"
            ua.contains("Macintosh", true) -> "Mac"
            ua.contains("Windows", true) -> "Windows 电脑"
            ua.contains("Android", true) -> "Android 设备"
            ua.contains("Linux", true) -> "Linux 电脑"
            else -> "浏览器设备"
        }
    }

    // ====================== SSE ======================
    private fun serveSse(sessionId: String, output: BufferedOutputStream) {
        // Each stream gets a 64-slot buffered channel registered under its session id. A second
        // stream for the same session replaces the first in the map, and remove(key, value) in
        // finally unregisters only the channel this call owns, so the newer stream stays
        // registered.
        val ch = Channel<String>(64)
        sseClients[sessionId] = ch
        try {
            // No Content-Length is sent, because the body is an open-ended event stream. retry:
            // 3000 tells an EventSource client to wait 3 s before reconnecting.
            val header = buildString {
                append("HTTP/1.1 200 OK\r\n")
                append("Content-Type: text/event-stream\r\n")
                append("Cache-Control: no-cache\r\n")
                append("Connection: close\r\n")
                append("\r\n")
            }
            output.write(header.toByteArray(Charsets.ISO_8859_1))
            output.write("retry: 3000\n\n".toByteArray(Charsets.UTF_8))
            output.flush()

            var lastPingAt = System.currentTimeMillis()
            // 简单长轮询：有事件则写出，否则定时心跳
            while (running) {
                val msg = kotlinx.coroutines.runBlocking {
                    withTimeoutOrNull(1_000L) { ch.receive() }
                }
                if (msg != null) {
                    output.write(msg.toByteArray(Charsets.UTF_8))
                    output.flush()
                }
                if (System.currentTimeMillis() - lastPingAt > 15_000) {
                    output.write(": ping\n\n".toByteArray())
                    output.flush()
                    lastPingAt = System.currentTimeMillis()
                }
            }
        } catch (e: Exception) {
            AppLog.d(TAG, "SSE 连接结束: ${e.message}")
        } finally {
            sseClients.remove(sessionId, ch)
            // Once closed, further trySend calls from the bridge or eviction notices fail without
            // throwing.
            ch.close()
        }
    }

    private fun startEventBridge() {
        bridgeJob?.cancel()
        bridgeJob = engine.events.onEach { e ->
            val json = when (e) {
                is ServerEvent.TaskUpdated -> """{"type":"task_updated","taskId":"${e.taskId}","status":"${e.status}","received":${e.receivedBytes},"size":${e.size},"speed":${e.speedBps}}"""
                is ServerEvent.FileReceived -> """{"type":"file_received","fileId":"${e.fileId}","fileName":${this@HttpServerManager.json.encodeToString(String.serializer(), e.fileName)},"size":${e.size},"category":"${e.category}"}"""
                is ServerEvent.TaskEnded -> """{"type":"task_ended","taskId":"${e.taskId}","status":"${e.status}","errorCode":${e.errorCode?.let { "\"${it}\"" } ?: "null"}}"""
                is ServerEvent.ServerStopped -> """{"type":"server_stopped"}"""
                is ServerEvent.PairResolved -> """{"type":"pair_resolved","approved":${e.approved}}"""
            }
            // Each event is framed as one SSE data line followed by a blank line.
            broadcastSse("data: $json\n\n")
        }.launchIn(scope)
    }

    /**
     * trySend never suspends: when a client's 64-slot buffer is full or its channel is closed,
     * that event is dropped for that client only.
     */
    private fun broadcastSse(data: String) {
        for ((_, ch) in sseClients) runCatching { ch.trySend(data) }
    }

    /** 配对被新设备顶替时，通知旧设备页面 */
    fun notifySessionEvicted(sessionId: String) {
        // Goes only to the stream registered for that session. With no open stream the notice is
        // dropped, and a full buffer drops it too.
        val ch = sseClients[sessionId] ?: return
        runCatching { ch.trySend("data: {\"type\":\"session_evicted\",\"reason\":\"new_device\"}\n\n") }
    }
}
