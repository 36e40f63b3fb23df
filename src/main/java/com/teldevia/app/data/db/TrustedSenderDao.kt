/*
 * Stores trusted senders keyed by senderId, with upsert, lookup, listing and removal.
 */
package com.teldevia.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TrustedSenderDao {
    /**
     * REPLACE makes a repeated upsert of the same senderId overwrite the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(sender: TrustedSenderEntity)

    /**
     * Returns null when no sender has that id.
     */
    @Query("SELECT * FROM trusted_senders WHERE senderId = :id")
    suspend fun getById(id: String): TrustedSenderEntity?

    @Query("SELECT * FROM trusted_senders")
    suspend fun getAll(): List<TrustedSenderEntity>

    @Query("DELETE FROM trusted_senders WHERE senderId = :id")
    suspend fun delete(id: String)
}
