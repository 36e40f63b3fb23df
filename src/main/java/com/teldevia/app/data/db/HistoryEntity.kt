package com.teldevia.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 传输结果的轻量历史记录。
 */
@Entity(tableName = "history")
data class HistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val fileName: String,
    val size: Long,
    val result: String,
    val errorCode: String?,
    val senderName: String?,
    val time: Long
)
