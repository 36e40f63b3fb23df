/*
 * Turns PackageInstaller status broadcasts into a process-wide StateFlow of install states that UI
 * code can collect. The companion holds a single MutableStateFlow, exposed read-only as state.
 * Callers mark the start of an install with setSubmitting, and onReceive later replaces the value
 * with PendingUserAction, Success, Canceled or Failed for the tag carried in the broadcast. Only
 * the latest state is kept, so a new submission overwrites the status of the previous one.
 */
package com.teldevia.app.install

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.teldevia.app.util.AppLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 安装结果接收器
 *
 * 接收系统 PackageInstaller 的安装回调，更新安装状态流。
 */
class InstallResultReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_INSTALL_RESULT = "com.teldevia.app.INSTALL_RESULT"
        const val EXTRA_SESSION_TAG = "session_tag"

        /**
         * Every state except Idle carries the session tag given to submitInstall, so collectors
         * can ignore results that belong to other submissions.
         */
        sealed class InstallState {
            data object Idle : InstallState()
            data class Submitting(val tag: String) : InstallState()
            data class PendingUserAction(val tag: String) : InstallState()
            data class Success(val tag: String) : InstallState()
            data class Failed(val tag: String, val message: String) : InstallState()
            data class Canceled(val tag: String) : InstallState()
        }

        /**
         * The flow starts as Idle. StateFlow skips an assignment equal to the current value, so
         * two identical data-class states in a row are emitted only once.
         */
        private val _state = MutableStateFlow<InstallState>(InstallState.Idle)
        val state: StateFlow<InstallState> = _state

        fun setSubmitting(tag: String) {
            _state.value = InstallState.Submitting(tag)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_INSTALL_RESULT) return
        // A missing tag becomes "?" rather than null. A missing status defaults to STATUS_FAILURE,
        // which falls into the failure branch below.
        val tag = intent.getStringExtra(EXTRA_SESSION_TAG) ?: "?"
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        )
        when (status) {
            // The system sends this status when the user must confirm the install, with its own
            // confirmation activity intent in EXTRA_INTENT; the final status arrives in a later
            // broadcast to the same PendingIntent.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // If starting the confirmation screen throws, the install is reported as Failed.
                try {
                    confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // If the extra is absent, nothing is launched, yet the state still moves to
                    // PendingUserAction.
                    if (confirm != null) {
                        context.startActivity(confirm)
                    }
                    _state.value = InstallState.PendingUserAction(tag)
                    AppLog.i("InstallResult", "等待系统安装确认: $tag")
                } catch (t: Throwable) {
                    _state.value = InstallState.Failed(tag, t.message ?: "未知失败")
                    AppLog.w("InstallResult", "无法打开系统安装确认: $tag (${t.message})")
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                _state.value = InstallState.Success(tag)
                AppLog.i("InstallResult", "安装成功: $tag")
            }
            else -> {
                // For example, STATUS_FAILURE_ABORTED becomes Canceled whatever its message says,
                // while a different failure status whose message contains neither word becomes
                // Failed carrying that message.
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ?: "未知失败"
                // Cancellation is STATUS_FAILURE_ABORTED, or a status message with English "cancel"
                // or Chinese "取消"; anything else is Failed.
                if (status == PackageInstaller.STATUS_FAILURE_ABORTED ||
                    msg.contains("cancel", ignoreCase = true) || msg.contains("取消")) {
                    _state.value = InstallState.Canceled(tag)
                    AppLog.i("InstallResult", "用户取消安装: $tag")
                } else {
                    _state.value = InstallState.Failed(tag, msg)
                    AppLog.w("InstallResult", "安装失败: $tag ($msg)")
                }
            }
        }
    }
}
