/*
 * Computes the SHA-256 hex digest of the task's partial file.
 */
package com.teldevia.app.transfer

private suspend fun TransferEngine.actualSha(taskId: String): String =
    sha256OfFile(storage.partialFile(taskId))
