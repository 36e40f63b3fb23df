/*
 * Indexes files in received_files: callers insert one record per saved file, observe lists as
 * Flows that re-emit on change, and look up, rename, delete, search, count or prune records by
 * fileId or receive time.
 */
package com.teldevia.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ReceivedFileDao {
    /**
     * REPLACE means inserting an existing fileId overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(file: ReceivedFileEntity)

    @Query("SELECT * FROM received_files ORDER BY receivedAt DESC")
    fun observeAll(): Flow<List<ReceivedFileEntity>>

    @Query("SELECT * FROM received_files WHERE category = :category ORDER BY receivedAt DESC")
    fun observeByCategory(category: String): Flow<List<ReceivedFileEntity>>

    @Query("SELECT * FROM received_files WHERE fileId = :id")
    suspend fun getById(id: String): ReceivedFileEntity?

    @Query("DELETE FROM received_files WHERE fileId = :id")
    suspend fun delete(id: String)

    @Query("UPDATE received_files SET displayName = :newName WHERE fileId = :id")
    suspend fun rename(id: String, newName: String)

    /**
     * The query is wrapped in % wildcards, so "rep" matches "report.pdf"; a % or _ inside the
     * query still acts as a wildcard.
     */
    @Query("""
        SELECT * FROM received_files
        WHERE displayName LIKE '%' || :query || '%'
        ORDER BY receivedAt DESC
    """)
    fun search(query: String): Flow<List<ReceivedFileEntity>>

    @Query("SELECT COUNT(*) FROM received_files")
    suspend fun count(): Int

    /**
     * SUM over no rows gives NULL, hence null for an empty library.
     */
    @Query("SELECT SUM(size) FROM received_files")
    suspend fun totalSize(): Long?

    /** 删除早于指定时间接收的文件记录。 */
    @Query("DELETE FROM received_files WHERE receivedAt < :before")
    suspend fun deleteOlderThan(before: Long)
}
