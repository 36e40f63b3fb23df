/*
 * Persists transfer tasks keyed by taskId: tasks are upserted or updated as they progress, read
 * singly, as an active list or in full, and finished ones are purged by creation time.
 */
package com.teldevia.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface TransferTaskDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(task: TransferTaskEntity)

    /**
     * Only changes a row whose taskId already exists, unlike upsert, which inserts or replaces.
     */
    @Update
    suspend fun update(task: TransferTaskEntity)

    @Query("SELECT * FROM transfer_tasks WHERE taskId = :id")
    suspend fun getById(id: String): TransferTaskEntity?

    @Query("DELETE FROM transfer_tasks WHERE taskId = :id")
    suspend fun delete(id: String)

    /**
     * Active means any status outside the four terminal ones, newest first.
     */
    @Query("SELECT * FROM transfer_tasks WHERE status NOT IN ('completed','failed','rejected','canceled') ORDER BY createdAt DESC")
    suspend fun getActive(): List<TransferTaskEntity>

    @Query("SELECT * FROM transfer_tasks ORDER BY createdAt DESC")
    suspend fun getAll(): List<TransferTaskEntity>

    /** 清理早于指定时间的已完成/失败/拒绝/取消任务。 */
    @Query("DELETE FROM transfer_tasks WHERE status IN ('completed','failed','rejected','canceled') AND createdAt < :before")
    suspend fun cleanFinished(before: Long)
}
