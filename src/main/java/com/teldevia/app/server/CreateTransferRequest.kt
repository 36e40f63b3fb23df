/*
 * Serializable record of a file's name and size, with optional type, timestamp, hash and chunk
 * size.
 */
package com.teldevia.app.server

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their defaults: null for the optionals, false for resume.
 */
@Serializable
data class CreateTransferRequest(
    val fileName: String,
    val size: Long,
    val mimeType: String? = null,
    val lastModified: Long? = null,
    val sha256: String? = null,
    val chunkSize: Long? = null,
    val resume: Boolean = false
)
