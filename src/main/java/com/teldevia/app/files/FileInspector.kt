package com.teldevia.app.files

import android.webkit.MimeTypeMap

/**
 * 按扩展名与 MIME 判断文件类别。
 */
object FileInspector {

    private val archiveExt = setOf("zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "xz")
    private val docExt = setOf("doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf")
    private val textExt = setOf("txt", "md", "log", "csv", "json", "xml", "srt", "ass", "ini", "conf")

    fun categoryOf(fileName: String, mime: String?): String {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        val m = mimeOf(fileName, mime)
        return when {
            ext == "apk" || m == "application/vnd.android.package-archive" -> "APK"
            ext in archiveExt -> "ARCHIVE"
            ext in docExt -> "DOC"
            ext == "pdf" || m == "application/pdf" -> "PDF"
            ext in textExt || m.startsWith("text/") -> "TEXT"
            m.startsWith("audio/") -> "AUDIO"
            m.startsWith("image/") -> "IMAGE"
            m.startsWith("video/") -> "VIDEO"
            else -> "OTHER"
        }
    }

    /** 发送端给出的 MIME 缺失或过于笼统时，按扩展名推断。 */
    fun mimeOf(name: String, mime: String?): String {
        if (!mime.isNullOrBlank() && mime != "application/octet-stream") return mime
        val ext = name.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: if (ext == "apk") "application/vnd.android.package-archive" else "application/octet-stream"
    }
}
