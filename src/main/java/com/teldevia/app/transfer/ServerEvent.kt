package com.teldevia.app.transfer

/**
 * 传输引擎对外发布的事件（界面横幅与 SSE 推送共用）。
 */
sealed class ServerEvent {
    data class TaskUpdated(
        val sessionId: String,
        val taskId: String,
        val status: String,
        val receivedBytes: Long,
        val size: Long,
        val speedBps: Long,
    ) : ServerEvent()

    data class FileReceived(
        val sessionId: String,
        val fileId: String,
        val fileName: String,
        val size: Long,
        val category: String,
        val mime: String,
    ) : ServerEvent()

    data class TaskEnded(
        val sessionId: String,
        val taskId: String,
        val status: String,
        val errorCode: String?,
    ) : ServerEvent()

    data object ServerStopped : ServerEvent()

    data class PairResolved(val approved: Boolean) : ServerEvent()
}
