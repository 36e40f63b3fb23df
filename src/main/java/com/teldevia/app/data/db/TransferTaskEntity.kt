/*
 * Holds one receive task's state, including a byte bitmap of received chunks, and overrides
 * equality because arrays otherwise compare by reference.
 */
package com.teldevia.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 传输任务：接收方断点续传的核心表
 */
@Entity(tableName = "transfer_tasks")
data class TransferTaskEntity(
    @PrimaryKey val taskId: String,
    val sessionId: String,
    val senderName: String?,
    val fileName: String,
    val tempPath: String,                   // 临时文件路径
    val size: Long,
    val mime: String?,
    val chunkSize: Long,
    val chunkBitmap: ByteArray,             // 已收 chunk 的位图
    val sha256: String?,
    val actualSha256: String?,
    val status: String,
    val errorCode: String?,
    val receivedBytes: Long,
    val createdAt: Long,
    val updatedAt: Long
) {
    // 包含 ByteArray，按内容比较位图，只用 taskId 与 updatedAt 参与 equals/hashCode
    override fun equals(other: Any?): Boolean {
        if (other !is TransferTaskEntity) return false
        // Tasks are equal when taskId, bitmap bytes and updatedAt all match; every other field is
        // ignored.
        return taskId == other.taskId && chunkBitmap.contentEquals(other.chunkBitmap) &&
            updatedAt == other.updatedAt
    }
    /**
     * Uses only taskId and updatedAt, so equal tasks always share a hash code.
     */
    override fun hashCode(): Int = taskId.hashCode() * 31 + updatedAt.hashCode()
}
