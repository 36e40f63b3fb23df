package com.teldevia.app.storage

import android.content.Context
import com.teldevia.app.util.FileNameSanitizer
import java.io.File

/**
 * 接收文件的存储布局：partial/ 放未完成的临时文件，received/ 放已完成文件。
 */
class StorageRepository(context: Context) {

    private val root: File = context.getExternalFilesDir(null) ?: context.filesDir
    private val partialDir = File(root, "partial")
    val completedDir: File = File(root, "received")

    /** 空间检查时保留的余量，避免把存储写满。 */
    private val reserveBytes = 64L * 1024 * 1024
    private val startedAt = System.currentTimeMillis()

    init {
        partialDir.mkdirs()
        completedDir.mkdirs()
    }

    fun partialFile(taskId: String): File = File(partialDir, "$taskId.part")

    /** 目录内不重名的目标文件；其所在目录一并建好，可直接写入或改名到此。 */
    fun allocateUnique(dir: File, name: String): File =
        FileNameSanitizer.resolveUnique(dir, name).also { it.parentFile?.mkdirs() }

    fun hasSpaceFor(size: Long): Boolean = usableSpaceBytes() - reserveBytes >= size

    fun usableSpaceBytes(): Long = root.usableSpace

    fun totalSpaceBytes(): Long = root.totalSpace

    fun deletePartial(taskId: String): Boolean = partialFile(taskId).delete()

    /** 删除本进程启动前遗留的临时文件（其任务已不在内存中，无法续传）。 */
    fun deleteStalePartials() {
        partialDir.listFiles()?.filter { it.lastModified() < startedAt }?.forEach { it.delete() }
    }

    fun cleanAllPartials() {
        partialDir.listFiles()?.forEach { it.delete() }
    }

    /** 把临时文件移入完成目录，重名时自动加序号。 */
    fun promoteToFinal(taskId: String, name: String): File {
        val target = allocateUnique(completedDir, name)
        val partial = partialFile(taskId)
        if (!partial.renameTo(target)) {
            partial.copyTo(target, overwrite = true)
            partial.delete()
        }
        return target
    }

    fun deleteReceived(path: String): Boolean = File(path).delete()
}
