package com.teldevia.app.util

import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * Lightweight in-app ring-buffer log. Entries are mirrored to Logcat and kept
 * in memory so they can be exported.
 *
 * Safe to call from any thread; protects the buffer with the monitor.
 * Size-capped.
 */
object AppLog {
    data class Entry(
        val time: String,
        val level: String,
        val tag: String,
        val message: String
    )

    private const val MAX_ENTRIES = 800
    private val buffer = ArrayDeque<Entry>()
    private val fmt = SimpleDateFormat("", Locale.US)

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        append("DEBUG", tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        append("INFO", tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
        append("WARN", tag, msg)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
        val suffix = if (tr == null) "" else " | ${tr.javaClass.simpleName}: ${tr.message}"
        append("ERROR", tag, msg + suffix)
    }

    @Synchronized
    private fun append(level: String, tag: String, msg: String) {
        val t = fmt.format(Date())
        buffer.addLast(Entry(t, level, tag, msg))
        // Trim from head when we exceed the cap.
        while (buffer.size > MAX_ENTRIES) {
            buffer.pollFirst()
        }
    }

    @Synchronized
    fun snapshot(): List<Entry> = buffer.toList()

    /** Joined, easy-to-share text; messages are masked before joining. */
    @Synchronized
    fun export(): String {
        val firstRegex = Regex("")
        val secondRegex = Regex("")
        return snapshot().joinToString("\n") { entry ->
            val sanitizedMsg = entry.message
                .replace(firstRegex) { m -> "${m.groupValues[1]}" }
                .replace(secondRegex) { m -> m.value.take(6) }
            "${entry.time} ${entry.level}/${entry.tag}: $sanitizedMsg"
        }
    }

    @Synchronized
    fun clear() {
        buffer.clear()
    }
}
