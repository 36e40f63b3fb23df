/*
 * Installs a local APK through a PackageInstaller session. The caller first checks or requests the
 * unknown-sources permission, and then submitInstall streams the file into a new full-install
 * session. It commits that session with a broadcast PendingIntent aimed at InstallResultReceiver.
 * The session tag travels as an extra in that intent and also sets the write name and the request
 * code, so the receiver can report which submission a result belongs to. A true return only means
 * the commit was handed to the system; the outcome arrives later as a broadcast.
 */
package com.teldevia.app.install

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import com.teldevia.app.util.AppLog
import java.io.File
import java.io.FileInputStream

/**
 * APK 安装器
 *
 * 通过 PackageInstaller 会话安装 APK，安装结果由 InstallResultReceiver 接收。
 */
class ApkInstaller(private val context: Context) {

    /** 判断是否已允许安装未知来源应用 */
    fun canRequestPackageInstalls(): Boolean {
        val pm = context.packageManager
        // Reports whether the user has granted this package permission to install unknown apps;
        // check it before calling requestInstallPermission.
        return pm.canRequestPackageInstalls()
    }

    /** 请求安装未知来源应用权限（跳转系统设置） */
    fun requestInstallPermission(): Boolean {
        return try {
            val intent = Intent(
                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).apply {
                // NEW_TASK is needed when the context is not an Activity, such as the application
                // context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            // true only means the settings screen was launched, not that the permission was
            // granted, so callers must re-check canRequestPackageInstalls afterwards.
            true
        } catch (t: Throwable) {
            AppLog.w("ApkInstaller", "无法跳转未知来源授权页: ${t.message}")
            false
        }
    }

    /**
     * 提交 APK 到安装会话
     * @param file 下载到本地的 APK 文件
     * @param sessionIdTag 会话标签
     * @return true=已提交（等待用户确认或静默完成），false=提交失败
     */
    fun submitInstall(file: File, sessionIdTag: String): Boolean {
        var session: PackageInstaller.Session? = null
        return try {
            val packageInstaller = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            val sessionId = packageInstaller.createSession(params)
            session = packageInstaller.openSession(sessionId)
            // The file length is passed as the size hint, and fsync runs before the stream closes
            // so the written bytes are persisted before commit.
            session.openWrite("tvdrop-$sessionIdTag", 0, file.length()).use { outStream ->
                FileInputStream(file).use { inStream ->
                    inStream.copyTo(outStream)
                }
                session.fsync(outStream)
            }
            // The tag's hashCode becomes the request code, so a second submission with an equal
            // tag reuses and updates the same PendingIntent because of FLAG_UPDATE_CURRENT.
            val intent = Intent(context, InstallResultReceiver::class.java).apply {
                action = InstallResultReceiver.ACTION_INSTALL_RESULT
                putExtra(InstallResultReceiver.EXTRA_SESSION_TAG, sessionIdTag)
            }
            // 系统需要向回调 Intent 填入安装状态，故使用可变 PendingIntent
            val pending = PendingIntent.getBroadcast(
                context, sessionIdTag.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            session.commit(pending.intentSender)
            // Closing after commit only releases this process's handle; the committed install
            // continues in the system.
            session.close()
            AppLog.i("ApkInstaller", "安装会话已提交: $sessionIdTag (${file.name})")
            true
        } catch (t: Throwable) {
            // Any failure, including a failed copy, returns false; a session already opened is
            // abandoned and closed.
            AppLog.e("ApkInstaller", "提交安装失败", t)
            runCatching { session?.use { it.abandon() } }
            false
        }
    }
}
