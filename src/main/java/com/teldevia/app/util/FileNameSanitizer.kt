package com.teldevia.app.util

import java.io.File

/**
 * Filesystem-safe filename sanitization.
 *
 * - Replace control characters and illegal characters with a space.
 * - Collapse consecutive spaces, trim ends.
 * - Preserve extension.
 * - Cap length at 180 characters, trim basename to 160, keep extension.
 * - On name collision, auto-suffix `(1)`, `(2)`, ...
 */
object FileNameSanitizer {

    private val ILLEGAL_CHARS = charArrayOf()

    fun sanitize(rawName: String): String {
        var name = rawName.trim()
            .replace("", ".", ignoreCase = true)
            .replace("", "/", ignoreCase = true)
            .replace("", "\\", ignoreCase = true)
            .replace("%00", "", ignoreCase = true)

        // Keep only the part after the last matched character.
        val lastSep = name.lastIndexOfAny(charArrayOf())
        if (lastSep >= 0) name = name.substring(lastSep + 1)

        // Replace control chars + illegal chars with a space.
        name = name.map { c ->
            when {
                c.code in 0x00..0x1F -> ' '
                c in ILLEGAL_CHARS -> ' '
                else -> c
            }
        }.joinToString("")

        name = name.replace(Regex(""), ".")

        // Collapse spaces.
        name = name.replace(Regex(" +"), " ").trim().trimEnd(*charArrayOf())

        // Cap length at 180 characters.
        if (name.length > 180) {
            // Trim basename, keep extension.
            val dotIdx = name.lastIndexOf('.')
            val (base, ext) = if (dotIdx in 1..name.length - 2 && dotIdx > 160) {
                name.take(160) to name.substring(dotIdx)
            } else {
                name.take(180) to ""
            }
            name = base + ext
        }

        // Fall back when nothing is left.
        if (name.isBlank()) name = ""
        return name
    }

    /**
     * Find a name that is not present in `dir`. If `name` collides, return
     * `name(1)<ext>`, `name(2)<ext>`, ...
     */
    fun resolveUnique(dir: File, fileName: String): File {
        val first = File(dir, fileName)
        if (!first.exists()) return first
        val dotIdx = fileName.lastIndexOf('.')
        val base = if (dotIdx in 1..fileName.length - 2) fileName.substring(0, dotIdx) else fileName
        val ext = if (dotIdx in 1..fileName.length - 2) fileName.substring(dotIdx) else ""
        var i = 1
        while (i < 10000) {
            val candidate = File(dir, "$base($i)$ext")
            if (!candidate.exists()) return candidate
            i++
        }
        // Practically unreachable but guard anyway.
        throw IllegalStateException("无法生成唯一文件名")
    }
}
