/*
 * Holds one device's reported details as a single record that kotlinx.serialization can encode and
 * decode.
 */
package com.teldevia.app.server

import kotlinx.serialization.Serializable

/**
 * Only ip may be null; every other field must have a value.
 */
@Serializable
data class DeviceResponse(
    val deviceName: String,
    val ip: String?,
    val port: Int,
    val freeSpaceBytes: Long,
    val totalSpaceBytes: Long,
    val maxFileSize: Long,
    val maxConcurrent: Int,
    val receiveMode: String,
    val appVersion: String
)
