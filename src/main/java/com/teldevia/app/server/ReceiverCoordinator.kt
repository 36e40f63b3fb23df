/*
 * Runs the receiving side. Start and stop are serialised: start brings up the HTTP server first,
 * then the pairing channel, and publishes all state through StateFlows that a UI can collect. A
 * network callback registered at construction is debounced to one event per two seconds. It
 * refreshes the LAN IP, and if the IP changes while receiving it invalidates every pairing
 * session. While receiving, a loop runs every three seconds to retry a missing IP, pick up a
 * rotated pairing code and refresh free space. refreshQr derives the shown code and QR URL from
 * the IP and the receiving flag, so it is called after either one changes.
 */
package com.teldevia.app.server

import android.content.Context
import android.os.Build
import com.teldevia.app.data.DeviceConfigStore
import com.teldevia.app.pairing.PairingManager
import com.teldevia.app.service.TransferForegroundService
import com.teldevia.app.storage.StorageRepository
import com.teldevia.app.transfer.TransferEngine
import com.teldevia.app.util.AppLog
import com.teldevia.app.util.NetworkUtils
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 接收端编排器：启停 HTTP 服务、轮换配对码、刷新 IP/二维码、审批待确认会话。
 */
class ReceiverCoordinator(
    private val context: Context,
    private val config: DeviceConfigStore,
    val pairing: PairingManager,
    val engine: TransferEngine,
    val httpServer: HttpServerManager,
    val storage: StorageRepository,
    private val scope: CoroutineScope,
) {

    /**
     * Set true only after the server and pairing have started. refreshQr and the polling loop both
     * read it to decide what to publish and whether to keep running.
     */
    private val _isReceiving = MutableStateFlow(false)
    val isReceiving: StateFlow<Boolean> = _isReceiving

    /**
     * Seeded once at construction. null means no LAN address, and that keeps the QR URL null.
     */
    private val _lanIp = MutableStateFlow<String?>(NetworkUtils.getLanIpAddress(context))
    val lanIp: StateFlow<String?> = _lanIp

    private val _networkAvailable = MutableStateFlow(NetworkUtils.isNetworkAvailable(context))
    val networkAvailable: StateFlow<Boolean> = _networkAvailable

    private val _qrUrl = MutableStateFlow<String?>(null)
    val qrUrl: StateFlow<String?> = _qrUrl

    /**
     * "--" is the placeholder while not receiving; refreshQr restores it after a stop.
     */
    private val _pairingCode = MutableStateFlow("--")
    val pairingCode: StateFlow<String> = _pairingCode

    /**
     * Stays 0 until the first refreshStorage call at start, then is updated on every poll.
     */
    private val _freeSpaceBytes = MutableStateFlow(0L)
    val freeSpaceBytes: StateFlow<Long> = _freeSpaceBytes

    /**
     * One shared user-facing message, where null means nothing to show. Start, self-check, IP
     * retry and the polling loop all write it, and the last writer wins.
     */
    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage

    /**
     * Kept so that startPolling and stopReceiving can cancel the previous loop and never leave two
     * running.
     */
    private var pollJob: Job? = null
    /**
     * Makes maybeAutoStart fire at most once per instance, even after a later stop.
     */
    @Volatile private var autoStarted = false
    /**
     * Held by both startReceiving and stopReceiving, so the server is never started and stopped at
     * the same time.
     */
    private val startStopMutex = Mutex()
    // 网络事件防抖：2 秒内只处理一次
    private val debounceLock = Any()
    @Volatile private var lastNetworkEventAt = 0L

    init {
        // 感知网络切换：刷新局域网 IP 与网络状态；接收中 IP 变化则令现有会话失效。
        NetworkUtils.registerNetworkCallback(context) {
            // 防抖：2 秒内只处理一次
            val now = System.currentTimeMillis()
            // Reading and storing the timestamp under the lock stops two simultaneous events from
            // both passing. Example: events at 1000, 2500 and 3100 ms give 1000 kept, 2500 dropped
            // (1500 < 2000), and 3100 kept (2100 since the last kept event).
            synchronized(debounceLock) {
                if (now - lastNetworkEventAt < 2000) return@registerNetworkCallback
                lastNetworkEventAt = now
            }
            scope.launch {
                val newIp = NetworkUtils.getLanIpAddress(context)
                val oldIp = _lanIp.value
                // A change to or from null also counts, so losing Wi-Fi while receiving
                // invalidates the sessions too.
                val ipChanged = newIp != oldIp
                // 直接更新到最新 IP（null = 暂无可用局域网）
                _lanIp.value = newIp
                _networkAvailable.value = NetworkUtils.isNetworkAvailable(context)
                if (ipChanged && _isReceiving.value) {
                    // IP 变化 → 令现有会话失效
                    AppLog.w("Receiver", "局域网 IP 变化: $oldIp -> $newIp，会话已失效")
                    pairing.invalidateAll()
                }
                // The message is cleared only when a new usable address appears; losing the
                // address leaves the current message in place.
                if (ipChanged && newIp != null) _statusMessage.value = null
                refreshQr()
            }
        }
        // 由引擎按传输状态启停前台服务
        engine.setForegroundController { start ->
            if (start) TransferForegroundService.start(context) else TransferForegroundService.stop(context)
        }
    }

    /** 启动接收服务与配对通道（先起服务确保端口可用，再刷新二维码）。 */
    suspend fun startReceiving(): Result<Int> = startStopMutex.withLock {
        // Idempotent: a repeated call returns the port already bound and does not restart
        // anything.
        if (_isReceiving.value) return@withLock Result.success(httpServer.boundPort)
        // 开始启动时提示用户等待
        _statusMessage.value = "正在启动接收服务…"
        // Any exception, including the timeout below, becomes Result.failure and goes to
        // onFailure. withLock releases the mutex either way.
        runCatching {
            // 硬超时保护：启动最多等待 30 秒
            val port = withTimeoutOrNull(30_000L) {
                httpServer.start()
            } ?: throw IllegalStateException("服务启动超时（30 秒），请重试；若持续失败请查看诊断页日志")
            // 先确保端口可用，再生成配对码/二维码。
            pairing.start()
            // Must be set before refreshQr and startPolling. Otherwise refreshQr would publish
            // "--" with no URL, and the polling loop would exit at once.
            _isReceiving.value = true
            _lanIp.value = NetworkUtils.getLanIpAddress(context)
            refreshQr()
            refreshStorage()
            startPolling()
            // 启动后自检：127.0.0.1 探测 /health，失败给明确提示
            scope.launch { selfCheck(port) }
            if (_lanIp.value == null) {
                _statusMessage.value = "服务已启动（端口 $port），正在获取局域网地址…"
                AppLog.w("Receiver", "服务已启动，等待获取局域网 IP…")
            } else {
                _statusMessage.value = null
            }
            port
        }.onFailure {
            _isReceiving.value = false
            val base = "启动失败：${it.message ?: "未知错误"}（可在诊断页查看日志）"
            // On SDK 37 or later, a hint to allow the local network permission is added to the
            // failure text.
            _statusMessage.value = if (Build.VERSION.SDK_INT >= 37) {
                "$base。新系统请到「设置 → 应用 → TV 无线快传 → 权限」中允许“本地网络”后重试"
            } else base
            AppLog.e("Receiver", "接收服务启动失败", it)
        }
    }

    /**
     * 服务自检：连本机 127.0.0.1:port 请求 /api/v1/health，失败时给出明确提示。
     */
    private suspend fun selfCheck(port: Int) {
        val ok = runCatching {
            withContext(Dispatchers.IO) {
                // A raw socket on the IO dispatcher; connect and read are each limited to 4000 ms.
                Socket().use { s ->
                    s.connect(InetSocketAddress("127.0.0.1", port), 4000)
                    s.soTimeout = 4000
                    s.getOutputStream().write(
                        "GET /api/v1/health HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n"
                            .toByteArray(Charsets.UTF_8)
                    )
                    s.getOutputStream().flush()
                    // Only one read of up to 32 bytes is made. In an HTTP/1.1 status line such as
                    // "HTTP/1.1 200 OK", the status code ends within the first 12 bytes, so those
                    // are checked for "200".
                    val buf = ByteArray(32)
                    val n = s.getInputStream().read(buf)
                    n > 12 && String(buf, 0, minOf(n, 12), Charsets.UTF_8).contains("200")
                }
            }
        }
        // When the probe ran but gave no 200, a failure message is written. A thrown error such as
        // a refused connection or a timeout is handled by the branch below instead.
        if (ok.isSuccess) {
            if (ok.getOrThrow()) {
                AppLog.i("Receiver", "服务自检通过: 127.0.0.1:$port/api/v1/health")
                // 自检通过：仅清除仍停留的“正在启动”提示
                if (_statusMessage.value?.contains("正在启动") == true) _statusMessage.value = null
            } else {
                _statusMessage.value = "服务自检失败（端口 $port 无响应），请到诊断页导出日志反馈"
                AppLog.e("Receiver", "服务自检失败: HTTP 状态非 200")
            }
        }
        ok.exceptionOrNull()?.let { e ->
            _statusMessage.value = "服务自检失败：${e.message}（请到诊断页导出日志反馈）"
            // Throwables that are not Exceptions are logged without their cause, because the cast
            // yields null.
            AppLog.e("Receiver", "服务自检异常", e as? Exception)
        }
    }

    /** 停止接收服务，清理会话。 */
    suspend fun stopReceiving() = startStopMutex.withLock {
        if (!_isReceiving.value) return@withLock
        // Cancels polling first. The loop would also stop by itself once the flag is false.
        pollJob?.cancel()
        pairing.stop()
        httpServer.stop()
        _isReceiving.value = false
        _qrUrl.value = null
        _statusMessage.value = null
        AppLog.i("Receiver", "接收已停止")
    }

    /** 自动启动一次，之后不再自动重启。 */
    fun maybeAutoStart() {
        // The flag is set before launching, so a second call right after this one cannot launch a
        // second start.
        if (autoStarted || _isReceiving.value) return
        autoStarted = true
        scope.launch { startReceiving() }
    }

    /** 手动刷新二维码/配对码（重新生成协议配对码）。 */
    fun refreshPairing() {
        // New secrets are published immediately instead of waiting for the next poll to notice the
        // changed code.
        pairing.refreshPairingSecrets(force = true)
        refreshQr()
    }

    /**
     * 立即重试获取 IP：重新调用 getLanIpAddress，成功后刷新二维码并清除提示。
     */
    fun retryIpNow() {
        // Runs even when not receiving. In that case refreshQr still yields no URL and "--".
        scope.launch {
            _statusMessage.value = "正在重新获取局域网地址…"
            val ip = NetworkUtils.getLanIpAddress(context)
            if (ip != null) {
                _lanIp.value = ip
                _statusMessage.value = null
                refreshQr()
                AppLog.i("Receiver", "手动重试获取 IP 成功: $ip")
            } else {
                _statusMessage.value = "仍未获取到局域网地址。请检查电视网络连接（Wi-Fi/网线），联网后会自动重试"
            }
        }
    }

    /** 审批待确认的会话。 */
    fun approvePending(sessionId: String) {
        pairing.approve(sessionId)
    }

    fun rejectPending(sessionId: String) {
        pairing.reject(sessionId)
    }

    private fun refreshQr() {
        val ip = _lanIp.value
        // Example: while receiving with an IP, the pairing code is shown and the URL is built from
        // that IP and the bound port; once stopped, the result is "--" and a null URL.
        _pairingCode.value = if (_isReceiving.value) pairing.currentPairingCode() else "--"
        _qrUrl.value = if (_isReceiving.value && ip != null) {
            pairing.pairingUrl(ip, httpServer.boundPort)
        } else null
    }

    private fun refreshStorage() {
        _freeSpaceBytes.value = storage.usableSpaceBytes()
    }

    private fun startPolling() {
        pollJob?.cancel()
        pollJob = scope.launch {
            // The flag is checked on every pass, so after a stop the loop ends within one 3000 ms
            // delay even without cancellation.
            while (_isReceiving.value) {
                // 启动后 Wi-Fi 可能尚未就绪：若 IP 仍为空，主动重试获取，避免服务跑着却无二维码
                if (_lanIp.value == null) {
                    val ip = NetworkUtils.getLanIpAddress(context)
                    if (ip != null) {
                        _lanIp.value = ip
                        _statusMessage.value = null
                        refreshQr()
                        AppLog.i("Receiver", "已获取局域网 IP: $ip")
                    }
                }
                val code = pairing.currentPairingCode()
                // The code is republished only when it differs, so a rotation done inside pairing
                // shows up within about three seconds.
                if (code != _pairingCode.value) {
                    _pairingCode.value = code
                    refreshQr()
                }
                refreshStorage()
                delay(3000)
            }
        }
    }
}
