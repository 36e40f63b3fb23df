/*
 * Streams a file through SHA-256 in 64 KB reads and returns the digest as lowercase hex, two
 * characters per byte.
 */
package com.teldevia.app.transfer

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

private suspend fun TransferEngine.sha256OfFile(file: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { fis ->
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = fis.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
    }
    // "%02x" keeps leading zeros, giving 64 hex characters in total.
    return md.digest().joinToString("") { "%02x".format(it) }
}
