/*
 * Renders a TV diagnostics screen showing device, network and receiver state, plus the tail of the
 * in-memory log, and lets the user export or clear that log. Receiver status, LAN IP and free
 * space come from state flows on the receiver. Permission checks and the log snapshot are read
 * directly on each composition. Export launches a coroutine that moves to the IO dispatcher,
 * writes the log to a file, and hands it to the system share chooser through a FileProvider URI.
 */
package com.teldevia.app.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import androidx.tv.material3.Text
import com.teldevia.app.di.ServiceLocator
import com.teldevia.app.ui.components.KeyValueRow
import com.teldevia.app.ui.components.ScreenHeader
import com.teldevia.app.ui.theme.TvColors
import com.teldevia.app.util.AppLog
import com.teldevia.app.util.Formatters
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DiagnoseScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // collectAsState subscribes to the flow, so a change in receiving status, IP or free space
    // triggers a recomposition of this screen.
    val isReceiving by ServiceLocator.receiver.isReceiving.collectAsState()
    val lanIp by ServiceLocator.receiver.lanIp.collectAsState()
    val freeSpace by ServiceLocator.receiver.freeSpaceBytes.collectAsState()
    // This is a plain read rather than collected state, so the list shows the log as it was at the
    // last recomposition.
    val entries = AppLog.snapshot()
    val scope = rememberCoroutineScope()

    // The lambda is keyed on scope and context, so it is rebuilt only when either changes. The
    // trailing Unit turns the Job returned by launch into a () -> Unit that onClick accepts.
    val export = remember(scope, context) {
        {
            scope.launch {
                // The file write and startActivity both run here, off the main thread, as the doc
                // on exportAndShare expects.
                withContext(Dispatchers.IO) {
                    exportAndShare(context)
                }
            }
            Unit
        }
    }
    // The explicit Unit makes the type () -> Unit whatever clear returns.
    val clear = remember { { AppLog.clear(); Unit } }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("诊断", "现场排障信息与日志导出（日志已脱敏：IP 末段与令牌）")

        // weight(1f) gives the scrolling area only the height left over, so the back-button row
        // below it stays on screen.
        Column(
            Modifier
                .weight(1f)
                .padding(horizontal = 32.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Surface(
                colors = SurfaceDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
                shape = RoundedCornerShape(12.dp),
            ) {
                Column(Modifier.padding(20.dp)) {
                    KeyValueRow("应用版本", "1.3.0")
                    KeyValueRow("系统版本", "Android ${Build.VERSION.RELEASE}（API ${Build.VERSION.SDK_INT}）")
                    KeyValueRow("设备型号", Build.MODEL)
                    KeyValueRow("局域网 IP", lanIp ?: "未获取")
                    // boundPort is read only while receiving; when stopped, the row shows a fixed
                    // text instead.
                    KeyValueRow("服务端口", if (isReceiving) ServiceLocator.httpServer.boundPort.toString() else "未启动")
                    KeyValueRow("接收状态", if (isReceiving) "运行中" else "已停止")
                    KeyValueRow("存储余量", Formatters.formatSize(freeSpace))
                    KeyValueRow("未知来源安装授权", if (ServiceLocator.apkInstaller.canRequestPackageInstalls()) "已授权" else "未授权")
                    KeyValueRow(
                        "通知权限",
                        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) "已授权" else "未授权（不影响前台传输）",
                    )
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = export) { Text("导出日志并分享") }
                OutlinedButton(onClick = clear) { Text("清空内存日志") }
            }

            Surface(
                colors = SurfaceDefaults.colors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.6f)),
                shape = RoundedCornerShape(12.dp),
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text(
                        "最近日志（${entries.size} 条，最新在最下）",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Column(Modifier.padding(top = 8.dp)) {
                        // Only the last 120 entries are rendered, while the heading still counts
                        // all of them. With 300 entries, the heading says 300 and entries 181–300
                        // are drawn, the newest at the bottom.
                        entries.takeLast(120).forEach { e ->
                            Text(
                                "${e.time} ${e.level}/${e.tag}: ${e.message}",
                                modifier = Modifier.padding(vertical = 2.dp),
                                color = when (e.level) {
                                    "ERROR" -> MaterialTheme.colorScheme.error
                                    "WARN" -> TvColors.warning
                                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                                },
                                fontSize = 12.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                    }
                }
            }
        }

        Row(Modifier.padding(32.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = onBack) { Text("返回") }
        }
    }
}

/** 将内存日志写入应用文件目录并通过系统「分享」输出；调用方在 IO 线程执行（Dispatchers.IO）。 */
private fun exportAndShare(context: Context) {
    // mkdirs leaves an existing directory alone, and its result is not checked.
    val dir = File(context.filesDir, "logs").apply { mkdirs() }
    // The millisecond timestamp gives each export its own file name, so earlier exports stay in
    // the directory.
    val file = File(dir, "tvdrop-diagnose-${System.currentTimeMillis()}.log")
    file.writeText(AppLog.export())
    // The authority must equal the FileProvider authority the app registers, here the package name
    // plus ".fileprovider".
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the chosen app read the content URI without holding storage permission.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // If no activity can take the chooser or launching fails, the error is logged as a warning and
    // the coroutine ends normally.
    runCatching {
        // The chooser intent is the one actually started, so it needs NEW_TASK too for starting
        // from a context that may not be an Activity.
        context.startActivity(
            Intent.createChooser(intent, "分享诊断日志").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.onFailure { e -> AppLog.w("Diagnose", "无法分享日志: ${e.message}") }
}
