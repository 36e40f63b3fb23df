/*
 * Turns byte counts, rates, epoch milliseconds and second counts into short display strings. Sizes
 * and speeds share one scaling routine, and the numeric formats pin Locale.US so the decimal
 * separator stays a dot whatever the device language.
 */
package com.teldevia.app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Formatters {

    /** 字节数转为 B / KB / MB / GB / TB；null 显示为 "-"。 */
    fun formatSize(bytes: Long?): String {
        if (bytes == null || bytes < 0) return "-"
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var i = 0
        // Divides by 1024 until the value is under 1024 or TB is reached. For example, 1572864
        // bytes is 1536.0 KB, then 1.5 MB. Past TB the number keeps growing, such as 2048.0 TB.
        while (value >= 1024 && i < units.lastIndex) {
            value /= 1024
            i++
        }
        return String.format(Locale.US, "%.1f %s", value, units[i])
    }

    /**
     * Negative rates are clamped to 0, so they print as "0 B/s" rather than the "-" that
     * formatSize gives.
     */
    fun formatSpeed(bytesPerSecond: Long): String = "${formatSize(bytesPerSecond.coerceAtLeast(0))}/s"

    /**
     * Builds a new SimpleDateFormat on each call, using the device locale and default time zone.
     */
    fun formatTime(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))

    /** 秒数转为 时:分:秒 / 分:秒；负数（-1）表示未知。 */
    fun formatDuration(seconds: Long): String {
        if (seconds < 0) return "未知"
        // Hours are not capped: 90061 s gives 25:01:01, and under an hour 125 s gives 02:05.
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%02d:%02d", m, s)
    }
}
