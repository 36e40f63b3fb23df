package com.teldevia.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 文件库索引：一条记录 = 一个成功接收并落盘的文件
 */
@Entity(tableName = "received_files")
data class ReceivedFileEntity(
    @PrimaryKey val fileId: String,
    val taskId: String?,                    // → transfer_tasks.taskId
    val displayName: String,                // 用户可改名
    val path: String,
    val size: Long,
    val mime: String,
    val category: String,
    val senderName: String?,
    val senderIp: String?,
    val receivedAt: Long,
    val sha256: String?,
    val openCount: Int = 0
)
