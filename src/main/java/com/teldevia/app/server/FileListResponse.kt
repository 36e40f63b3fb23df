package com.teldevia.app.server

import kotlinx.serialization.Serializable

/**
 * Received files, newest first, as listed by GET /api/v1/files.
 */
@Serializable
data class FileListResponse(val files: List<FileBrief>) {
    @Serializable
    data class FileBrief(
        val fileId: String,
        val name: String,
        val size: Long,
        val category: String,
        val receivedAt: Long,
        val mime: String
    )
}
