package com.teldevia.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 已信任的发送端设备。
 */
@Entity(tableName = "trusted_senders")
data class TrustedSenderEntity(
    @PrimaryKey val senderId: String,
    val name: String
)
