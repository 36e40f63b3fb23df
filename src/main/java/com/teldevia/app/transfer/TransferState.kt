/*
 * Holds an immutable snapshot of one transfer, plus derived chunk count, progress and
 * remaining-time values.
 */
package com.teldevia.app.transfer

data class TransferState(
    val taskId: String,
    val sessionId: String,
    val senderName: String?,
    val fileName: String,
    val size: Long,
    val mime: String?,
    val chunkSize: Long,
    val status: TransferStatus,
    val errorCode: String?,
    val receivedBytes: Long,
    val speedBps: Long,
    val createdAt: Long,
    val updatedAt: Long,
) {
    /**
     * Ceiling division: size 10 and chunkSize 4 give (10 + 3) / 4 = 3 chunks.
     */
    val totalChunks: Int
        get() =
            if (size <= 0L) {
                0
            } else {
                ((size + chunkSize - 1) / chunkSize).toInt()
            }

    /**
     * An empty file reads as 100; otherwise the value is clamped to 0..100.
     */
    val progressPercent: Int
        get() = if (size > 0L) {
            (receivedBytes * 100 / size).toInt().coerceIn(0, 100)
        } else {
            100
        }

    /**
     * Returns -1 without a known speed; for example, 1000 bytes left at 300 Bps gives 3 seconds.
     */
    val etaSeconds: Long
        get() =
            if (speedBps <= 0L) {
                -1L
            } else {
                (size - receivedBytes) / speedBps
            }
}
