/*
 * Carries a snapshot of one transfer task's progress, serializable with kotlinx.serialization.
 */
package com.teldevia.app.server

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, so renaming one changes the wire format.
 */
@Serializable
data class TransferStatusResponse(
    val taskId: String,
    val fileName: String,
    val size: Long,
    val receivedBytes: Long,
    val status: String,
    val errorCode: String?,
    val speedBps: Long,
    val chunkSize: Long,
    val uploadedChunks: List<Int>
)
