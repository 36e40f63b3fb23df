/*
 * Writes, streams and prunes rows of the history table, with no update path.
 */
package com.teldevia.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: HistoryEntity)

    /**
     * The Flow re-emits on every table change; with the default limit it yields at most 200 rows,
     * newest first.
     */
    @Query("SELECT * FROM history ORDER BY time DESC LIMIT :limit")
    fun observeRecent(limit: Int = 200): Flow<List<HistoryEntity>>

    @Query("DELETE FROM history WHERE time < :before")
    suspend fun deleteOlderThan(before: Long)

    @Query("DELETE FROM history")
    suspend fun clear()
}
