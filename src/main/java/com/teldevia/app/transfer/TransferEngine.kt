/*
 * Receives files from a paired sender in chunks and records them once complete. createTask
 * registers a task or resumes a matching one. writeChunkStream writes each chunk into a partial
 * file pre-sized to the full length, at offset index × chunkSize, and sets that index in a BitSet.
 * completeTask checks the bitmap and the file length, hashes the file, moves it to its final place
 * and inserts file and history rows. Each task lives in an in-memory map with its own Mutex, and
 * every state change goes to Room through persist and out through states and events.
 */
package com.teldevia.app.transfer

import android.content.Context
import com.teldevia.app.data.DeviceConfigStore
import com.teldevia.app.data.db.AppDatabase
import com.teldevia.app.data.db.HistoryEntity
import com.teldevia.app.data.db.ReceivedFileEntity
import com.teldevia.app.data.db.TransferTaskEntity
import com.teldevia.app.files.FileInspector
import com.teldevia.app.pairing.PairingManager
import com.teldevia.app.storage.StorageRepository
import com.teldevia.app.util.AppLog
import com.teldevia.app.util.FileNameSanitizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.BitSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 传输引擎。负责：任务创建、分块落盘、续传位图、完整性校验、完结入库。
 *
 * 设计要点：
 * - 每个任务一把 Mutex，分块写入串行；不同任务互不阻塞。
 * - 分块位图为内存 BitSet，每次写入后持久化到 Room。
 * - 对外状态以 StateFlow 发布，事件以 SharedFlow 发布。
 */
class TransferEngine(
    private val context: Context,
    private val db: AppDatabase,
    private val config: DeviceConfigStore,
    internal val storage: StorageRepository,
    private val inspector: FileInspector,
    private val pairing: PairingManager,
    private val scope: CoroutineScope,
) {
    /**
     * DEFAULT_CHUNK_SIZE is 8 MiB (8,388,608 bytes) and applies only when the client sends no
     * chunk size.
     */
    companion object {
        const val DEFAULT_CHUNK_SIZE = 8L * 1024 * 1024
        private const val TAG = "TransferEngine"
    }

    /**
     * Per-task runtime record. state is replaced as a whole through copy() rather than mutated.
     * The bitmap is set only inside the task's Mutex in writeChunkStream. The speed fields are
     * kept outside state and merged into the published snapshot by publish.
     */
    internal class TaskEntry(
        @Volatile var state: TransferState,
        val bitmap: BitSet,
        @Volatile var lastSpeedSampleAt: Long,
        @Volatile var lastSpeedSampleBytes: Long,
        @Volatile var speedBps: Long,
    )

    /** 任务表；key = taskId */
    private val tasks = ConcurrentHashMap<String, TaskEntry>()
    /** taskId → Mutex（保证分块写入串行） */
    private val taskLocks = ConcurrentHashMap<String, Mutex>()
    /** 创建任务串行锁（避免空间检查并发竞争） */
    private val creationMutex = Mutex()

    /**
     * Holds the sorted snapshot rebuilt by publish; a list is swapped in on each publish, so
     * collectors always see a full list.
     */
    internal val _states = MutableStateFlow<List<TransferState>>(emptyList())
    val states: StateFlow<List<TransferState>> = _states

    /**
     * There is no replay, so events emitted before a collector subscribes are not delivered. The
     * 256-slot buffer lets tryEmit return without suspending; tryEmit returns false and the event
     * is lost if slow subscribers fill the buffer.
     */
    private val _events = MutableSharedFlow<ServerEvent>(replay = 0, extraBufferCapacity = 256)
    val events: SharedFlow<ServerEvent> = _events

    /** 前台服务回调：参数为是否有活动任务 */
    private var fgServiceController: ((Boolean) -> Unit)? = null
    /**
     * Receives true while any task counts as active in notifyForeground and false otherwise; until
     * it is set, notifyForeground does nothing.
     */
    fun setForegroundController(controller: (Boolean) -> Unit) {
        fgServiceController = controller
    }

    // 每秒推送上传中任务的速度快照
    init {
        // Runs for the lifetime of scope. It re-sends the latest progress and speed of uploading
        // tasks each second, even when no chunk arrived, so listeners see the speed as it is
        // sampled.
        scope.launch {
            while (true) {
                delay(1000)
                tasks.values.filter { it.state.status == TransferStatus.UPLOADING }.forEach {
                    emitUpdate(it)
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // 任务创建
    // ═══════════════════════════════════════════════════════════════

    sealed class CreateResult {
        /**
         * uploadedChunkIndexes lists chunks already on disk; it is empty for a new task and lets a
         * resuming client skip them.
         */
        data class Ok(val taskId: String, val chunkSize: Long, val uploadedChunkIndexes: List<Int>) :
            CreateResult()

        /**
         * code is the app error code and httpStatus is the status to answer with; both are passed
         * through unchanged.
         */
        data class Err(val code: String, val httpStatus: Int) : CreateResult()
    }

    suspend fun createTask(
        session: PairingManager.Session,
        rawFileName: String,
        size: Long,
        mime: String?,
        sha256: String?,
        clientChunkSize: Long?,
    ): CreateResult = creationMutex.withLock {
        // 单文件大小限制
        val maxSize = config.maxFileSize
        // A maxFileSize of 0 or below disables the limit. With maxSize = 100 and size = 150, 100
        // lies in 1..<150, so the request is rejected with 413.
        if (maxSize in 1..<size) return CreateResult.Err("E-TR-003", 413)
        // This check runs after the size limit, so a negative size with a positive limit reaches
        // here and gets 400.
        if (size < 0) return CreateResult.Err("E-FILE-001", 400)

        // 并发上限
        val activeCount = tasks.values.count {
            // PAUSED and WAITING_APPROVAL tasks do not count toward the concurrency cap.
            it.state.status in listOf(
                TransferStatus.CREATED, TransferStatus.UPLOADING, TransferStatus.VERIFYING,
            )
        }
        // The cap is maxConcurrent plus 4 active tasks; at or above it, creation returns 429.
        if (activeCount >= config.maxConcurrent + 4) {
            return CreateResult.Err("E-TR-005", 429)
        }

        // 文件名安全化
        val safeName = FileNameSanitizer.sanitize(rawFileName)

        // Clamps to 256 KiB..32 MiB. For example, null gives 8 MiB, 100 KiB becomes 256 KiB and 64
        // MiB becomes 32 MiB. A resumed task keeps its original chunk size, returned below, not
        // this value.
        val chunkSize = (clientChunkSize ?: DEFAULT_CHUNK_SIZE).coerceIn(256L * 1024, 32L * 1024 * 1024)

        // 断点检查（同会话有匹配未完成任务可复用）
        val resumeTask = tasks.values.firstOrNull {
            // A resume match needs the same session, the sanitized name, the same size and a
            // non-terminal status. A different session never reuses another session's partial
            // data.
            it.state.sessionId == session.sessionId &&
                it.state.fileName == safeName &&
                it.state.size == size &&
                it.state.status in listOf(
                    TransferStatus.CREATED, TransferStatus.UPLOADING,
                    TransferStatus.PAUSED, TransferStatus.WAITING_APPROVAL,
                )
        }
        if (resumeTask != null) {
            // BitSet.length() is the highest set index plus one, so this lists exactly the set
            // bits. For example, bits {0,2} give length 3 and the list [0,2].
            val set = (0 until resumeTask.bitmap.length()).filter { resumeTask.bitmap.get(it) }
            AppLog.i(TAG, "断点复用任务 ${resumeTask.state.taskId} (${set.size} 块)")
            return CreateResult.Ok(
                resumeTask.state.taskId,
                resumeTask.state.chunkSize,
                set,
            )
        }

        // This check runs only for new tasks, after the resume lookup, because a resumed task
        // already owns its partial file.
        if (!storage.hasSpaceFor(size)) {
            AppLog.w(TAG, "空间不足: 需要 $size, 可用 ${storage.usableSpaceBytes()}")
            return CreateResult.Err("E-STO-001", 507)
        }

        // The ID is the first 20 hex characters of a random UUID with dashes removed.
        val taskId = UUID.randomUUID().toString().replace("-", "").take(20)
        val now = System.currentTimeMillis()
        val state = TransferState(
            taskId = taskId,
            sessionId = session.sessionId,
            senderName = session.senderName,
            fileName = safeName,
            size = size,
            mime = mime ?: "application/octet-stream",
            chunkSize = chunkSize,
            status = TransferStatus.CREATED,
            errorCode = null, receivedBytes = 0, speedBps = 0,
            createdAt = now, updatedAt = now,
        )
        // lastSpeedSampleAt starts at creation time, so the first speed sample in updateProgress
        // waits at least 2 s from creation.
        val entry = TaskEntry(
            state = state,
            bitmap = BitSet(),
            lastSpeedSampleAt = now, lastSpeedSampleBytes = 0, speedBps = 0,
        )
        // Both maps are filled before the partial file and Room row exist; writeChunkStream needs
        // both entries and returns 404 if either is missing.
        tasks[taskId] = entry
        taskLocks[taskId] = Mutex()

        // 预先创建 0 字节的临时文件占位
        val partial = storage.partialFile(taskId)
        // Creates the zero-byte placeholder. writeChunkStream later extends it to the full size
        // before writing at an offset.
        partial.parentFile?.mkdirs()
        partial.createNewFile()

        // 持久化 Room
        persist(entry)

        // A new CREATED task counts as active, so the foreground callback is refreshed after
        // publishing.
        publish()
        notifyForeground()
        return CreateResult.Ok(taskId, chunkSize, emptyList())
    }

    // ═══════════════════════════════════════════════════════════════
    // 分块写入
    // ═══════════════════════════════════════════════════════════════

    /**
     * 流式写入一个分块。[source] 是请求体输入流，直接写入文件，不经字节数组再拷贝。
     * @param declaredLength Content-Length（可空）；用于长度预检。
     * @return null=成功；非null=业务错误码
     */
    suspend fun writeChunkStream(
        session: PairingManager.Session,
        taskId: String,
        index: Int,
        source: InputStream,
        declaredLength: Long?,
    ): CreateResult.Err? {
        // Tasks removed by cancel or by pruning in publish are reported as not found.
        val entry = tasks[taskId] ?: return CreateResult.Err("E-TR-004", 404)
        val lock = taskLocks[taskId] ?: return CreateResult.Err("E-TR-004", 404)
        // Terminal tasks reject further chunks with 409, while PAUSED tasks still accept writes
        // and switch back to uploading below.
        if (entry.state.status in listOf(
                TransferStatus.COMPLETED, TransferStatus.CANCELED, TransferStatus.FAILED,
            )
        ) {
            return CreateResult.Err("E-TR-005", 409)
        }
        val totalChunks = entry.state.totalChunks
        // The upper bound applies only when totalChunks is positive; otherwise any non-negative
        // index passes this check.
        if (index < 0 || (totalChunks > 0 && index >= totalChunks)) {
            return CreateResult.Err("E-TR-006", 400)
        }
        // Chunk writes for one task are serialized, so bitmap updates, progress and persist never
        // interleave; other tasks have their own locks and proceed in parallel.
        lock.withLock {
            val errCode = withContext(Dispatchers.IO) {
                // Worked example: with size 20 MiB, chunkSize 8 MiB and totalChunks 3, index 2
                // starts at offset 16 MiB and its expected length is 20 − 16 = 4 MiB.
                val offset = index.toLong() * entry.state.chunkSize
                val partial = storage.partialFile(taskId)
                // 期望长度：最后一块允许不足
                val expectedLen = if (index == totalChunks - 1) (entry.state.size - offset)
                else entry.state.chunkSize
                // A missing Content-Length skips this pre-check; a mismatch is rejected before any
                // byte is written.
                if (declaredLength != null && declaredLength != expectedLen) {
                    AppLog.w(TAG, "分块长度不符 task=$taskId index=$index expected=$expectedLen actual=$declaredLength")
                    return@withContext "E-TR-001"
                }
                // Extends the partial file to the full size once, so chunks may arrive in any
                // order and verify's length check can pass. The length check keeps later chunks
                // from resizing it again.
                RandomAccessFile(partial, "rw").use { raf ->
                    if (raf.length() != entry.state.size) raf.setLength(entry.state.size)
                }
                // 按 64KB 块流式写入，不累积整块；未收满一块则报错，不置位
                chunkError(index, totalChunks, entry, taskId, declaredLength, source)
            }
            // Every error code from the IO block is answered with 400, and the bitmap is left
            // unchanged.
            if (errCode != null) return CreateResult.Err(errCode, 400)

            // 置位位图
            entry.bitmap.set(index)
            updateProgress(entry)
            // The first accepted chunk moves CREATED or PAUSED to UPLOADING, so resumeTask is not
            // needed to continue after a pause.
            if (entry.state.status == TransferStatus.CREATED || entry.state.status == TransferStatus.PAUSED) {
                entry.state = entry.state.copy(
                    status = TransferStatus.UPLOADING, updatedAt = System.currentTimeMillis(),
                )
            }
            // persist stores the updated bitmap so completed chunks survive in Room, then publish
            // refreshes states and emitUpdate sends progress at once.
            persist(entry)
            publish()
            emitUpdate(entry)
        }
        // The session is touched only after a chunk succeeds and the task lock is released.
        pairing.touch(session)
        return null
    }

    // ═══════════════════════════════════════════════════════════════
    // 分块完成的统一提交（complete）
    // ═══════════════════════════════════════════════════════════════

    suspend fun completeTask(
        session: PairingManager.Session,
        taskId: String,
        clientSha256: String?,
    ): CreateResult.Err? {
        // A task already removed by cancel or pruning yields 404 here, even if its file was
        // finished earlier.
        val entry = tasks[taskId] ?: return CreateResult.Err("E-TR-004", 404)
        val lock = taskLocks[taskId] ?: return CreateResult.Err("E-TR-004", 404)
        lock.withLock {
            // A repeated complete on a finished task returns success without rehashing or
            // inserting duplicate rows.
            if (entry.state.status == TransferStatus.COMPLETED) return null
            // VERIFYING is published before hashing, which can take long on large files, so
            // observers see the phase change.
            entry.state = entry.state.copy(status = TransferStatus.VERIFYING, updatedAt = System.currentTimeMillis())
            publish()

            // verify marks the task FAILED itself before returning an error, so this only forwards
            // the error.
            val errCode = withContext(Dispatchers.IO) { verify(entry) }
            if (errCode != null) return errCode

            // SHA-256 校验
            val actualSha256 = withContext(Dispatchers.IO) {
                sha256OfFile(storage.partialFile(taskId))
            }
            // A null or blank client hash skips the comparison, and case is ignored, so uppercase
            // hex from the client also matches.
            if (!clientSha256.isNullOrBlank() && !clientSha256.equals(actualSha256, ignoreCase = true)) {
                AppLog.w(TAG, "SHA-256 不一致 taskId=$taskId")
                markFailed(taskId, "E-TR-002")
                return CreateResult.Err("E-TR-002", 422)
            }

            // 分类并移入完成目录
            val category = inspector.categoryOf(entry.state.fileName, entry.state.mime)
            // The name is sanitized again before promoteToFinal, which moves the partial file and
            // returns the final File; name, path and size below come from that File.
            val targetFile = withContext(Dispatchers.IO) {
                val safeName = FileNameSanitizer.sanitize(entry.state.fileName)
                storage.promoteToFinal(taskId, safeName)
            }
            val now = System.currentTimeMillis()
            val fileEntity = ReceivedFileEntity(
                fileId = UUID.randomUUID().toString(),
                taskId = taskId,
                displayName = targetFile.name,
                path = targetFile.absolutePath,
                size = targetFile.length(),
                mime = entry.state.mime ?: "application/octet-stream",
                category = category,
                senderName = entry.state.senderName,
                senderIp = session.senderIp,
                receivedAt = now,
                sha256 = actualSha256,
            )
            // The file row and a SUCCESS history row are written before the task is marked
            // COMPLETED in memory.
            db.receivedFileDao().insert(fileEntity)
            db.historyDao().insert(
                HistoryEntity(
                    fileName = targetFile.name,
                    size = targetFile.length(),
                    result = "SUCCESS",
                    errorCode = null,
                    senderName = entry.state.senderName,
                    time = now,
                ),
            )
            // receivedBytes is set to the full size and speed to 0 so the final snapshot shows
            // 100%.
            entry.state = entry.state.copy(
                status = TransferStatus.COMPLETED,
                errorCode = null,
                receivedBytes = entry.state.size,
                speedBps = 0,
                updatedAt = now,
            )
            persist(entry)
            publish()

            // FileReceived is emitted before TaskEnded, so listeners get the file details before
            // the end notice.
            _events.tryEmit(
                ServerEvent.FileReceived(
                    sessionId = session.sessionId, fileId = fileEntity.fileId,
                    fileName = targetFile.name, size = targetFile.length(),
                    category = category, mime = fileEntity.mime,
                ),
            )
            _events.tryEmit(ServerEvent.TaskEnded(session.sessionId, taskId, "COMPLETED", null))
            AppLog.i(TAG, "文件接收完成: ${targetFile.name} (${targetFile.length()} B)")
        }
        // This runs after the lock is released and only on success; the early error returns inside
        // the lock skip it.
        notifyForeground()
        return null
    }

    /**
     * verify checks two things and marks the task FAILED on the first failure it finds. A missing
     * chunk gives E-TR-001 with 409, and a wrong file length gives E-TR-002 with 422.
     */
    internal suspend fun verify(entry: TaskEntry): CreateResult.Err? {
        val st = entry.state
        // 位图完整性
        if (st.size > 0) {
            // An empty file skips the bitmap scan, so a zero-size task can complete without any
            // chunk written.
            for (i in 0 until st.totalChunks) {
                if (!entry.bitmap.get(i)) {
                    AppLog.w(TAG, "任务 ${st.taskId} 缺少分块 $i")
                    markFailed(st.taskId, "E-TR-001")
                    return CreateResult.Err("E-TR-001", 409)
                }
            }
        }
        // 长度一致
        val actualLen = storage.partialFile(st.taskId).length()
        // This compares the on-disk length with the declared size; writeChunkStream pre-sizes the
        // file to that value.
        if (actualLen != st.size) {
            AppLog.w(TAG, "长度不符 taskId=${st.taskId} expected=${st.size} actual=$actualLen")
            markFailed(st.taskId, "E-TR-002")
            return CreateResult.Err("E-TR-002", 422)
        }
        return null
    }

    /**
     * The file is read in 64 KiB buffers, so memory stays flat for large files. The result is 64
     * lowercase hex characters, two per digest byte.
     */
    internal suspend fun sha256OfFile(file: File): String = withContext(Dispatchers.IO) {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buf)
                if (read <= 0) break
                digest.update(buf, 0, read)
            }
        }
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    // ═══════════════════════════════════════════════════════════════
    // 任务控制
    // ═══════════════════════════════════════════════════════════════

    fun getTask(taskId: String): TransferState? = tasks[taskId]?.state

    /**
     * Despite its name, this returns every in-memory task of the session in any status, including
     * terminal ones not yet pruned.
     */
    fun activeTasksForSession(sessionId: String): List<TransferState> =
        tasks.values.map { it.state }.filter { it.sessionId == sessionId }

    suspend fun pauseTask(taskId: String) {
        val entry = tasks[taskId] ?: return
        val lock = taskLocks[taskId] ?: return
        lock.withLock {
            // Only UPLOADING or CREATED tasks can be paused; calls in any other status do nothing.
            if (entry.state.status != TransferStatus.UPLOADING && entry.state.status != TransferStatus.CREATED) return
            entry.state = entry.state.copy(
                status = TransferStatus.PAUSED, speedBps = 0, updatedAt = System.currentTimeMillis(),
            )
            persist(entry)
            publish()
            // Listeners get a TaskEnded event with status PAUSED. PAUSED still counts as active in
            // notifyForeground, so no foreground refresh is made.
            _events.tryEmit(ServerEvent.TaskEnded(entry.state.sessionId, taskId, "PAUSED", null))
        }
    }

    suspend fun resumeTask(taskId: String) {
        val entry = tasks[taskId] ?: return
        val lock = taskLocks[taskId] ?: return
        lock.withLock {
            // Only PAUSED tasks change; no event is sent here, and the next tick or chunk carries
            // the new status.
            if (entry.state.status == TransferStatus.PAUSED) {
                entry.state = entry.state.copy(status = TransferStatus.UPLOADING, updatedAt = System.currentTimeMillis())
                persist(entry)
                publish()
            }
        }
    }

    /**
     * A null sessionId falls back to the task's own session for the event.
     */
    suspend fun cancelTask(sessionId: String?, taskId: String) {
        val entry = tasks[taskId] ?: return
        // 锁缺失时仅刷新前台状态并返回
        val lock = taskLocks[taskId] ?: run {
            notifyForeground()
            return
        }
        lock.withLock {
            // Completed tasks are never canceled, so their final file and rows stay intact.
            if (entry.state.status == TransferStatus.COMPLETED) return
            entry.state = entry.state.copy(
                status = TransferStatus.CANCELED, speedBps = 0, updatedAt = System.currentTimeMillis(),
            )
            persist(entry)
            // The partial data is deleted under the lock, so no chunk write for this task can be
            // in progress at that moment.
            storage.deletePartial(taskId)
            db.historyDao().insert(
                HistoryEntity(
                    fileName = entry.state.fileName, size = entry.state.size,
                    result = "CANCELED", errorCode = "E-TR-001",
                    senderName = entry.state.senderName, time = System.currentTimeMillis(),
                ),
            )
            publish()
            _events.tryEmit(ServerEvent.TaskEnded(sessionId ?: entry.state.sessionId, taskId, "CANCELED", null))
            // Removal happens last, after the event. A later create with the same name then starts
            // a fresh task, and later calls for this ID return 404.
            tasks.remove(taskId)
            taskLocks.remove(taskId)
        }
        notifyForeground()
    }

    /**
     * 取消某会话下所有进行中的任务（例如会话被替代时）。
     * 已完成/已失败/已取消的任务不受影响。
     */
    suspend fun cancelTasksOfSession(sessionId: String) {
        // The IDs are collected first because cancelTask removes entries from tasks while the loop
        // runs.
        val targets = tasks.values
            .filter { it.state.sessionId == sessionId }
            .filter { it.state.status in listOf(
                TransferStatus.CREATED, TransferStatus.WAITING_APPROVAL,
                TransferStatus.UPLOADING, TransferStatus.PAUSED, TransferStatus.VERIFYING,
            )}
            .map { it.state.taskId }
        // Tasks are canceled one after another, each waiting for its own lock, so an in-flight
        // chunk finishes before its task is canceled.
        for (taskId in targets) {
            cancelTask(sessionId, taskId)
        }
        if (targets.isNotEmpty()) {
            AppLog.i(TAG, "会话被替代：已取消 ${targets.size} 个进行中任务")
        }
    }

    /**
     * markFailed takes no task lock; completeTask and verify call it while already holding it. The
     * entry stays in memory as FAILED until publish prunes it.
     */
    suspend fun markFailed(taskId: String, errorCode: String) {
        val entry = tasks[taskId] ?: return
        entry.state = entry.state.copy(
            status = TransferStatus.FAILED, errorCode = errorCode, speedBps = 0,
            updatedAt = System.currentTimeMillis(),
        )
        persist(entry)
        db.historyDao().insert(
            HistoryEntity(
                fileName = entry.state.fileName, size = entry.state.size,
                result = "FAILED", errorCode = errorCode,
                senderName = entry.state.senderName, time = System.currentTimeMillis(),
            ),
        )
        publish()
        _events.tryEmit(ServerEvent.TaskEnded(entry.state.sessionId, taskId, "FAILED", errorCode))
        notifyForeground()
    }

    // ═══════════════════════════════════════════════════════════════
    // 恢复与重启
    // ═══════════════════════════════════════════════════════════════

    /** 进程重启后：把未完成任务标记为失败，并清理过期记录 */
    suspend fun recover() {
        // This works only on Room rows, since the in-memory map is empty after a restart.
        val active = db.transferTaskDao().getActive()
        for (dbTask in active) {
            // The status string is lowercase, matching the format persist writes from the enum
            // name.
            db.transferTaskDao().upsert(dbTask.copy(status = "failed", errorCode = "E-TR-001", updatedAt = System.currentTimeMillis()))
            db.historyDao().insert(
                HistoryEntity(
                    fileName = dbTask.fileName, size = dbTask.size,
                    result = "FAILED", errorCode = "E-TR-001",
                    senderName = dbTask.senderName, time = System.currentTimeMillis(),
                ),
            )
        }
        // Stale partial files are cleaned only when at least one active row was found.
        if (active.isNotEmpty()) {
            AppLog.w(TAG, "进程重启：${active.size} 个未完成任务已标记失败（可重试）")
            withContext(Dispatchers.IO) {
                storage.deleteStalePartials()
            }
        }
        // 清理 30 天前的记录
        runCatching {
            // 30 days is 2,592,000,000 ms. Errors in either cleanup are swallowed by runCatching.
            db.transferTaskDao().cleanFinished(System.currentTimeMillis() - 30L * 24 * 3600 * 1000)
            db.historyDao().deleteOlderThan(System.currentTimeMillis() - 30L * 24 * 3600 * 1000)
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // 辅助
    // ═══════════════════════════════════════════════════════════════

    private fun updateProgress(entry: TaskEntry) {
        // receivedBytes is computed from the bitmap, not from bytes streamed, so rewriting a chunk
        // does not count twice.
        val now = System.currentTimeMillis()
        // Every set bit is counted as a full chunk, and the last chunk's shortfall is corrected
        // below.
        var receivedBytes = entry.state.chunkSize * entry.bitmap.cardinality()
        // 最后一块可能不足
        if (entry.state.totalChunks > 0 && entry.bitmap.get(entry.state.totalChunks - 1)) {
            // Worked example: with 3 chunks of 8 MiB and a 20 MiB file, 24 − 20 = 4 MiB is
            // subtracted once the last chunk is present.
            receivedBytes -= entry.state.chunkSize * entry.state.totalChunks - entry.state.size
        }
        receivedBytes = receivedBytes.coerceAtMost(entry.state.size)
        entry.state = entry.state.copy(receivedBytes = receivedBytes, updatedAt = now)

        // 速度采样
        if (entry.lastSpeedSampleAt == 0L) {
            entry.lastSpeedSampleAt = now
            entry.lastSpeedSampleBytes = 0
        } else if (now - entry.lastSpeedSampleAt >= 2000) {
            val dt = now - entry.lastSpeedSampleAt
            val deltaBytes = receivedBytes - entry.lastSpeedSampleBytes
            entry.speedBps = if (dt > 0) deltaBytes * 1000 / dt else 0
            entry.lastSpeedSampleAt = now
            entry.lastSpeedSampleBytes = receivedBytes
        }
    }

    private fun publish() {
        // The state snapshot does not carry live speed, so it is copied from the entry. The list
        // is sorted newest-first.
        _states.value = tasks.values.map { it.state.copy(speedBps = it.speedBps) }
            .sortedByDescending { it.createdAt }
        // 终态任务超过 100 个时，清理最旧的内存项
        val finished = _states.value.filter { it.status in listOf(
            TransferStatus.COMPLETED, TransferStatus.FAILED, TransferStatus.CANCELED,
        )}
        // Because the list is newest-first, dropping the first 100 terminal tasks leaves the
        // oldest beyond 100 to be removed. This takes effect on the next publish.
        if (finished.size > 100) {
            finished.drop(100).forEach {
                tasks.remove(it.taskId)
                taskLocks.remove(it.taskId)
            }
        }
    }

    private fun emitUpdate(entry: TaskEntry) {
        _events.tryEmit(
            ServerEvent.TaskUpdated(
                sessionId = entry.state.sessionId,
                taskId = entry.state.taskId,
                status = entry.state.status.name,
                receivedBytes = entry.state.receivedBytes,
                size = entry.state.size,
                speedBps = entry.speedBps,
            ),
        )
    }

    /**
     * Failures are logged and swallowed, so the in-memory state can be ahead of Room. The bitmap
     * is stored with BitSet.toByteArray and the hash columns are left null.
     */
    private suspend fun persist(entry: TaskEntry) {
        runCatching {
            db.transferTaskDao().upsert(
                TransferTaskEntity(
                    taskId = entry.state.taskId,
                    sessionId = entry.state.sessionId,
                    senderName = entry.state.senderName,
                    fileName = entry.state.fileName,
                    tempPath = storage.partialFile(entry.state.taskId).absolutePath,
                    size = entry.state.size,
                    mime = entry.state.mime,
                    chunkSize = entry.state.chunkSize,
                    chunkBitmap = entry.bitmap.toByteArray(),
                    sha256 = null, actualSha256 = null,
                    receivedBytes = entry.state.receivedBytes,
                    status = entry.state.status.name.lowercase(),
                    errorCode = entry.state.errorCode,
                    createdAt = entry.state.createdAt, updatedAt = entry.state.updatedAt,
                ),
            )
        }.onFailure { AppLog.w(TAG, "任务持久化失败: ${it.message}") }
    }

    /**
     * WAITING_APPROVAL does not count as active here, while PAUSED and VERIFYING do.
     */
    private fun notifyForeground() {
        val active = tasks.values.any {
            it.state.status in listOf(TransferStatus.CREATED, TransferStatus.UPLOADING, TransferStatus.PAUSED, TransferStatus.VERIFYING)
        }
        fgServiceController?.invoke(active)
    }

    suspend fun incrementOpenCount(fileId: String) {
        // Nothing happens when the fileId has no row.
        val current = db.receivedFileDao().getById(fileId) ?: return
        db.receivedFileDao().insert(current.copy(openCount = current.openCount + 1))
    }
}
