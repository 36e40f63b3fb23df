/*
 * Declares the Room database over four entity tables and hands out one process-wide instance, from
 * which callers reach the DAOs.
 */
package com.teldevia.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        ReceivedFileEntity::class,
        TransferTaskEntity::class,
        TrustedSenderEntity::class,
        HistoryEntity::class
    ],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun receivedFileDao(): ReceivedFileDao
    abstract fun transferTaskDao(): TransferTaskDao
    abstract fun trustedSenderDao(): TrustedSenderDao
    abstract fun historyDao(): HistoryDao

    companion object {
        @Volatile private var instance: AppDatabase? = null
        fun get(context: Context): AppDatabase {
            // The second null check under the lock stops two racing threads from both building a
            // database, and the volatile field publishes the finished instance to readers that
            // skip the lock.
            return instance ?: synchronized(this) {
                // Using the application context avoids holding an Activity, and a schema version
                // change with no migration drops and recreates every table.
                instance ?: Room.databaseBuilder(
                    context.applicationContext, AppDatabase::class.java, "tvdrop.db"
                ).fallbackToDestructiveMigration().build().also { instance = it }
            }
        }
    }
}
