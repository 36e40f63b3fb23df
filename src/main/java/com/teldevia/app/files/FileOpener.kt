package com.teldevia.app.files

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.teldevia.app.util.AppLog
import java.io.File

/**
 * 通过 FileProvider 把已接收文件交给系统应用打开。
 */
class FileOpener(private val context: Context) {

    sealed class OpenResult {
        data object Started : OpenResult()
        data object NoApp : OpenResult()
        data class Error(val message: String) : OpenResult()
    }

    fun open(file: File, mime: String): OpenResult = start(file, mime, chooser = false)

    fun openWithChooser(file: File, mime: String): OpenResult = start(file, mime, chooser = true)

    private fun start(file: File, mime: String, chooser: Boolean): OpenResult = try {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (context.packageManager.queryIntentActivities(view, 0).isEmpty()) {
            OpenResult.NoApp
        } else {
            val intent = if (chooser) {
                Intent.createChooser(view, "打开方式").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } else view
            context.startActivity(intent)
            OpenResult.Started
        }
    } catch (e: ActivityNotFoundException) {
        OpenResult.NoApp
    } catch (e: Exception) {
        AppLog.w("FileOpener", "打开失败: ${e.message}")
        OpenResult.Error(e.message ?: e.javaClass.simpleName)
    }
}
