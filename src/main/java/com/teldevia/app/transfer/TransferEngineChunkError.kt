/*
 * Writes one incoming chunk from a stream into the task's partial file at its offset. It then
 * returns "E-TR-006" on a length mismatch, or null on success.
 */
package com.teldevia.app.transfer

import com.teldevia.app.util.AppLog
import java.io.InputStream
import java.io.RandomAccessFile

internal fun TransferEngine.chunkError(
    idx: Int,
    total: Int,
    entry: TransferEngine.TaskEntry,
    taskId: String,
    declaredLen: Long?,
    input: InputStream,
): String? {
    // Only the last chunk may be shorter than chunkSize
    val expectedLen = if (idx == total - 1) {
        // Example: size 10 and chunkSize 4 give a tail of 2 for the last chunk; a zero tail means
        // the full chunkSize.
        val tail = entry.state.size % entry.state.chunkSize
        if (tail != 0L) tail else entry.state.chunkSize
    } else {
        entry.state.chunkSize
    }
    var written = 0L
    val buf = ByteArray(64 * 1024)
    RandomAccessFile(storage.partialFile(taskId), "rw").use { raf ->
        raf.seek(idx * entry.state.chunkSize)
        while (written < expectedLen) {
            val want = minOf(buf.size.toLong(), expectedLen - written).toInt()
            val n = input.read(buf, 0, want)
            // Early end of stream just stops; the shortfall is reported below.
            if (n < 0) break
            raf.write(buf, 0, n)
            written += n
        }
    }
    return when {
        // The bytes are already written even when the declared length mismatches.
        declaredLen != null && declaredLen != expectedLen -> {
            AppLog.w(
                "TransferEngine",
                "分块长度不匹配 idx=$idx expected=$expectedLen declared=$declaredLen",
            )
            "E-TR-006"
        }
        written != expectedLen -> {
            AppLog.w(
                "TransferEngine",
                "分块不完整 idx=$idx written=$written expected=$expectedLen",
            )
            "E-TR-006"
        }
        else -> null
    }
}
