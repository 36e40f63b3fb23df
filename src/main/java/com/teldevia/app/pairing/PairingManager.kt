/*
 * Issues and checks pairing credentials for phone senders and tracks the resulting sessions,
 * keeping at most one approved session active. A rotating QR token and a six-digit code are
 * renewed lazily by refreshPairingSecrets, which start() also runs every five seconds along with
 * session expiry. requestPair accepts either credential, then approves at once in auto-accept mode
 * or queues a pending session in pendingConfirms. The TV side calls approve or reject, and the
 * phone gets the outcome and its token through pollPairStatus. Later requests present that token
 * to authenticate, which finds the session by SHA-256 hash through tokenIndex.
 */
package com.teldevia.app.pairing

import com.teldevia.app.data.DeviceConfigStore
import com.teldevia.app.data.ReceiveMode
import com.teldevia.app.util.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * 配对授权管理器：二维码临时配对、安全令牌生成、会话校验与失效。
 *
 * 安全策略：
 * - 6 位配对码每 2 分钟更新，过期后旧码不可用。
 * - 二维码安全令牌每 10 分钟切换一次。
 * - 配对码为 6 位动态口令。
 * - 会话 Token 仅保存哈希，校验时比对哈希，限时精确失效。
 * - 配对失败 5 次后对同一 IP 限流 60 秒。
 */
class PairingManager(private val config: DeviceConfigStore, private val scope: CoroutineScope) {

    /**
     * Times are in milliseconds: the code lives 2 minutes, the QR token 10 and a session 15;
     * authenticate pushes the deadline to at least 14 minutes ahead, and 5 failures block an IP
     * for 60 seconds.
     */
    companion object {
        const val MAX_FAIL_ATTEMPTS = 5
        const val PAIRING_CODE_TTL_MS = 120_000L
        const val PAIR_TOKEN_TTL_MS = 600_000L
        const val RATE_LIMIT_MS = 60_000L
        const val SESSION_ACTIVITY_RENEW_MS = 840_000L
        const val SESSION_TTL_MS = 900_000L
    }

    /**
     * Status and timestamps are volatile vars because the refresh loop, approve/reject and request
     * handlers all change the same instance. Only the hash of the session token is stored here.
     */
    data class Session(
        val sessionId: String,
        val tokenHash: String,
        val senderName: String,
        val senderIp: String,
        @Volatile var status: SessionStatus,
        val createdAt: Long,
        @Volatile var lastActiveAt: Long,
        @Volatile var expiresAt: Long
    )

    enum class SessionStatus { PENDING, APPROVED, REJECTED, EXPIRED }

    /**
     * Error codes: E-PAIR-001 is a wrong or expired credential, E-PAIR-002 a TV rejection,
     * E-PAIR-003 a rate-limited IP, and E-PAIR-004 an unknown, consumed or expired reference.
     */
    sealed class PairResult {
        data class Pending(val sessionRef: String) : PairResult()
        data class Approved(val sessionToken: String) : PairResult()
        data class Rejected(val errorCode: String) : PairResult()
        data class Failed(val errorCode: String) : PairResult()
    }

    private val TAG = "PairingManager"
    private val random = SecureRandom()
    private var refreshJob: Job? = null

    /**
     * Both deadlines start at 0, so the first refreshPairingSecrets call replaces these initial
     * values and sets real deadlines.
     */
    @Volatile
    private var pairToken: String = newToken()

    @Volatile
    private var pairingCode: String = newCode()

    @Volatile
    private var pairTokenExpiresAt: Long = 0L

    @Volatile
    private var pairingCodeExpiresAt: Long = 0L

    /**
     * sessions is the main store keyed by sessionId. Entries in tokenIndex and pendingByRef must
     * be removed together with their session, as evictActiveSession and expireSessions do.
     */
    private val sessions = ConcurrentHashMap<String, Session>()
    // tokenHash -> sessionId
    private val tokenIndex = ConcurrentHashMap<String, String>()
    // pending sessionRef -> session
    private val pendingByRef = ConcurrentHashMap<String, Session>()
    // IP 限流: ip -> {count, lastAt, blockedUntil}
    private val failAttempts = ConcurrentHashMap<String, AttemptRecord>()

    // 等待电视端确认的配对请求队列。
    private val _pendingConfirms = MutableStateFlow<List<Session>>(emptyList())
    val pendingConfirms: StateFlow<List<Session>> = _pendingConfirms

    /**
     * Calling start again cancels the previous loop first, so one loop runs per manager; it ends
     * only when the job or scope is cancelled.
     */
    fun start() {
        refreshJob?.cancel()
        refreshJob = scope.launch {
            while (true) {
                refreshPairingSecrets()
                // 清理已超时的会话。
                expireSessions()
                delay(5000L)
            }
        }
    }

    /**
     * Besides ending the loop, this drops every session and zeroes both secret deadlines, so the
     * next secret request generates fresh values.
     */
    fun stop() {
        refreshJob?.cancel()
        invalidateAll()
    }

    /**
     * force rotates both secrets; otherwise each rotates on its own deadline. For example, 125 s
     * after a forced refresh only the code is replaced, and the token lasts until 600 s.
     */
    fun refreshPairingSecrets(force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (force || now >= pairTokenExpiresAt) {
            pairToken = newToken()
            pairTokenExpiresAt = now + PAIR_TOKEN_TTL_MS
            AppLog.i(TAG, "二维码令牌已刷新")
        }
        if (force || now >= pairingCodeExpiresAt) {
            pairingCode = newCode()
            pairingCodeExpiresAt = now + PAIRING_CODE_TTL_MS
        }
    }

    /**
     * The getters refresh first, so the returned value is current as of this call.
     */
    fun currentPairToken(): String {
        refreshPairingSecrets()
        return pairToken
    }

    fun currentPairingCode(): String {
        refreshPairingSecrets()
        return pairingCode
    }

    /**
     * The URL carries only the QR token, not the six-digit code.
     */
    fun pairingUrl(ip: String, port: Int): String =
        "http://$ip:$port/?token=${currentPairToken()}"

    /**
     * 手机端发起配对请求。返回 PairResult.Pending 时，调用方应轮询确认状态。
     */
    fun requestPair(credential: String, senderName: String, senderIp: String): PairResult {
        if (isRateLimited(senderIp)) {
            return PairResult.Failed("E-PAIR-003")
        }
        val now = System.currentTimeMillis()
        // The stored secrets are compared without refreshing, so a credential works until its own
        // deadline, and either the QR token or the code is enough.
        val tokenOk = credential == pairToken && now < pairTokenExpiresAt
        val codeOk = credential.length == 6 && credential.all { it.isDigit() } &&
            credential == pairingCode && now < pairingCodeExpiresAt
        if (!tokenOk && !codeOk) {
            // Every bad credential counts toward the IP's limit, while a valid one removes the
            // IP's record entirely.
            recordFailure(senderIp)
            return PairResult.Failed("E-PAIR-001")
        }
        clearFailures(senderIp)

        // The raw token is returned only in the auto-accept branch. A pending session's hash is
        // never put in tokenIndex, so the phone gets a separate usable token from pollPairStatus.
        val sessionToken = newToken()
        val sessionId = newToken(16)
        val session = Session(
            sessionId = sessionId,
            tokenHash = sha256(sessionToken),
            senderName = senderName.ifBlank { "未知设备" },
            senderIp = senderIp,
            status = SessionStatus.PENDING,
            createdAt = now,
            lastActiveAt = now,
            expiresAt = now + SESSION_TTL_MS
        )

        // 自动接收模式：跳过电视端确认，直接批准
        if (config.receiveMode.value == ReceiveMode.AUTO_ACCEPT_ALL) {
            // The previous active phone is evicted before this session is stored and marked
            // active.
            evictActiveSession(sessionId)
            session.status = SessionStatus.APPROVED
            activeSessionId = sessionId
            sessions[sessionId] = session
            tokenIndex[session.tokenHash] = sessionId
            AppLog.i(TAG, "自动接收模式：${session.senderName}(${senderIp}) 配对成功")
            return PairResult.Approved(sessionToken)
        }

        // The same id keys both maps, so sessionId is both the ref the phone polls with and the id
        // the TV passes to approve or reject.
        sessions[sessionId] = session
        pendingByRef[sessionId] = session

        // 加入确认队列，通知电视端有请求待确认
        _pendingConfirms.update { it + session }
        AppLog.i(TAG, "等待电视确认: ${session.senderName}(${senderIp})，队列 ${_pendingConfirms.value.size}")
        return PairResult.Pending(sessionId)
    }

    /**
     * 轮询配对确认状态。
     */
    fun pollPairStatus(ref: String): PairResult {
        // This also returns E-PAIR-004 once an earlier APPROVED, REJECTED or EXPIRED poll, expiry
        // cleanup or eviction has removed the ref.
        val session = pendingByRef[ref] ?: return PairResult.Failed("E-PAIR-004")
        return when (session.status) {
            SessionStatus.APPROVED -> {
                pendingByRef.remove(ref)
                removeFromConfirmQueue(ref)
                // APPROVED 时生成新的 sessionToken，替换 requestPair 中生成的那个
                val finalToken = newToken()
                // The replacement keeps id, name, IP and createdAt but gets a fresh token hash and
                // a 15-minute deadline. Because approve already set activeSessionId to this id,
                // authenticate accepts the returned token.
                val approvedSession = Session(session.sessionId, sha256(finalToken), session.senderName, session.senderIp, SessionStatus.APPROVED, session.createdAt, System.currentTimeMillis(), System.currentTimeMillis() + SESSION_TTL_MS)
                sessions[session.sessionId] = approvedSession
                tokenIndex[approvedSession.tokenHash] = session.sessionId
                PairResult.Approved(finalToken)
            }
            SessionStatus.REJECTED -> {
                pendingByRef.remove(ref)
                removeFromConfirmQueue(ref)
                PairResult.Rejected("E-PAIR-002")
            }
            SessionStatus.EXPIRED -> {
                pendingByRef.remove(ref)
                PairResult.Failed("E-PAIR-004")
            }
            else -> PairResult.Pending(ref)
        }
    }

    /**
     * 电视端确认连接请求。
     */
    fun approve(sessionId: String) {
        // Only a PENDING session is promoted; for a session in any other state, the call just
        // removes it from the confirmation queue.
        val session = sessions[sessionId] ?: return
        if (session.status == SessionStatus.PENDING) {
            evictActiveSession(sessionId)
            session.status = SessionStatus.APPROVED
            activeSessionId = sessionId
            session.lastActiveAt = System.currentTimeMillis()
            session.expiresAt = session.lastActiveAt + SESSION_TTL_MS
            AppLog.i(TAG, "已允许连接: ${session.senderName}(${session.senderIp})")
        }
        removeFromConfirmQueue(sessionId)
    }

    @Volatile
    private var activeSessionId: String? = null

    // 旧会话被新设备顶掉时触发的回调。
    @Volatile
    var evictionListener: ((Session) -> Unit)? = null

    /**
     * Returns null when no id is active or its session is no longer in sessions.
     */
    fun activeSession(): Session? = activeSessionId?.let { sessions[it] }

    // 同一时间只允许一个有效手机会话：新设备配对成功后顶掉旧会话。
    private fun evictActiveSession(exceptSessionId: String) {
        // Does nothing when no session is active or when the active session is the one being
        // approved.
        val oldId = activeSessionId ?: return
        if (oldId == exceptSessionId) return
        val old = sessions[oldId]
        // The id is cleared before the listener runs; the caller sets the new active id
        // afterwards.
        activeSessionId = null
        old?.let {
            it.status = SessionStatus.EXPIRED
            tokenIndex.remove(it.tokenHash)
            sessions.remove(oldId)
            pendingByRef.remove(oldId)
            AppLog.i(TAG, "旧会话被新设备替代: ${it.senderName}(${it.senderIp})")
            // 回调异常只记录日志，不影响新会话建立。
            runCatching { evictionListener?.invoke(it) }.onFailure {
                AppLog.w(TAG, "eviction 回调失败: ${it.message}")
            }
        }
    }

    /**
     * 电视端拒绝连接请求。
     */
    fun reject(sessionId: String) {
        // This only marks the session. It stays in sessions until expireSessions drops it after
        // its deadline; a poll removes only the pendingByRef entry.
        val session = sessions[sessionId] ?: return
        session.status = SessionStatus.REJECTED
        removeFromConfirmQueue(sessionId)
        AppLog.w(TAG, "已拒绝连接: ${session.senderName}(${session.senderIp})")
    }

    private fun removeFromConfirmQueue(sessionId: String) {
        _pendingConfirms.update { list -> list.filterNot { it.sessionId == sessionId } }
    }

    /**
     * 校验会话 Token。校验成功后刷新活跃时间。
     */
    fun authenticate(sessionToken: String?): Session? {
        // Checks run in order: known hash, stored session, APPROVED status, still the active
        // session, and not past expiresAt. Any miss returns null.
        if (sessionToken.isNullOrBlank()) return null
        val hash = sha256(sessionToken)
        val sessionId = tokenIndex[hash] ?: return null
        val session = sessions[sessionId] ?: return null
        val now = System.currentTimeMillis()
        if (session.status != SessionStatus.APPROVED) return null
        if (session.sessionId != activeSessionId) return null
        if (now >= session.expiresAt) {
            session.status = SessionStatus.EXPIRED
            return null
        }
        session.lastActiveAt = now
        // Renewal only extends the deadline: with 10 minutes left it moves to now + 14 minutes,
        // but with 15 minutes left after touch it stays unchanged.
        session.expiresAt = maxOf(session.expiresAt, now + SESSION_ACTIVITY_RENEW_MS)
        return session
    }

    /**
     * 刷新会话活跃时间（续期精确失效时间）。
     */
    fun touch(session: Session) {
        // Unlike authenticate, this sets the deadline to exactly 15 minutes from now, which can
        // shorten it.
        session.lastActiveAt = System.currentTimeMillis()
        session.expiresAt = session.lastActiveAt + SESSION_TTL_MS
    }

    fun invalidateAll() {
        sessions.clear()
        tokenIndex.clear()
        pendingByRef.clear()
        activeSessionId = null
        _pendingConfirms.value = emptyList()
        // Zeroed deadlines make requestPair reject the old token and code at once, and make the
        // next refresh generate new ones.
        pairTokenExpiresAt = 0L
        pairingCodeExpiresAt = 0L
    }

    /**
     * Matches are collected before removal. Any session past its deadline, whether pending,
     * rejected or approved, leaves every map and the confirmation queue.
     */
    private fun expireSessions() {
        val now = System.currentTimeMillis()
        val expired = sessions.values.filter { now >= it.expiresAt }
        expired.forEach {
            if (it.sessionId == activeSessionId) activeSessionId = null
            it.status = SessionStatus.EXPIRED
            tokenIndex.remove(it.tokenHash)
            sessions.remove(it.sessionId)
            pendingByRef.remove(it.sessionId)
            removeFromConfirmQueue(it.sessionId)
        }
    }

    /**
     * One record per IP: count holds failures in the current window, lastAt the latest failure,
     * and blockedUntil the end of a block.
     */
    private data class AttemptRecord(var count: Int, var lastAt: Long, var blockedUntil: Long)

    private fun isRateLimited(ip: String): Boolean {
        val rec = failAttempts[ip] ?: return false
        return System.currentTimeMillis() < rec.blockedUntil
    }

    private fun recordFailure(ip: String) {
        val now = System.currentTimeMillis()
        val rec = failAttempts.getOrPut(ip) { AttemptRecord(0, now, 0L) }
        // A gap of more than 240 s since the last failure restarts counting; for example, failures
        // at 0 s and 250 s leave count at 1.
        if (now - rec.lastAt > 240_000L) rec.count = 0
        rec.count++
        rec.lastAt = now
        // The fifth failure in a window blocks the IP for 60 s and resets count, so five more
        // failures are needed to block it again.
        if (rec.count >= MAX_FAIL_ATTEMPTS) {
            rec.blockedUntil = now + RATE_LIMIT_MS
            rec.count = 0
            AppLog.w(TAG, "IP $ip 触发配对限流 60s")
        }
    }

    private fun clearFailures(ip: String) {
        failAttempts.remove(ip)
    }

    /**
     * 16 random bytes encode to 22 URL-safe Base64 characters without padding, which fit in the
     * query string of pairingUrl.
     */
    private fun newToken(bytes: Int = 16): String {
        val buf = ByteArray(bytes)
        random.nextBytes(buf)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buf)
    }

    /**
     * The code is zero-padded, so 4217 becomes 004217 and passes the six-digit check in
     * requestPair.
     */
    private fun newCode(): String = "%06d".format(random.nextInt(1_000_000))

    /**
     * Gives 64 lowercase hex characters. Storage and authenticate must use this same format for
     * tokenIndex keys to match.
     */
    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
