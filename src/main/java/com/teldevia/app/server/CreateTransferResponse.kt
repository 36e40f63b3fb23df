/*
 * Serializable reply describing a created transfer task and its chunking.
 */
package com.teldevia.app.server

import kotlinx.serialization.Serializable

/**
 * Absent uploadedChunks decodes as an empty list.
 */
@Serializable
data class CreateTransferResponse(
    val taskId: String,
    val chunkSize: Long,
    val uploadedChunks: List<Int> = emptyList(),
    val sanitizedFileName: String
)
