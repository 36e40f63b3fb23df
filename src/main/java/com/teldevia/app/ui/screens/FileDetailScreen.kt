/*
 * Shows one received file's details on a TV screen and offers actions that depend on its category.
 * The entity is loaded from the received-file DAO by fileId, and the same snapshot drives the info
 * card, the action buttons and the delete dialog. Open actions go through the engine's open
 * counter and the file opener, and their outcomes come back as a short-lived toast string.
 * Deletion is a two-step flow: a button raises a flag, and the confirm dialog removes the stored
 * file and then the database row before navigating back.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import androidx.tv.material3.Text

import com.teldevia.app.data.db.ReceivedFileEntity
import com.teldevia.app.di.ServiceLocator
import com.teldevia.app.files.FileInspector
import com.teldevia.app.files.FileOpener
import com.teldevia.app.ui.components.InitialFocus
import com.teldevia.app.ui.components.KeyValueRow
import com.teldevia.app.ui.components.ScreenHeader
import com.teldevia.app.ui.components.TvConfirmDialog
import com.teldevia.app.ui.theme.TvColors
import com.teldevia.app.util.AppLog
import com.teldevia.app.util.Formatters

import java.io.File

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 文件详情页：基础信息、按类型的可操作入口。 */
@Composable
fun FileDetailScreen(fileId: String, onOpenPreview: (String) -> Unit, onOpenInstall: (String) -> Unit, onBack: () -> Unit) {
    // These come from the global ServiceLocator and are read again on each recomposition; they are
    // not remembered.
    val dao = ServiceLocator.db.receivedFileDao()
    val opener = ServiceLocator.fileOpener
    val engine = ServiceLocator.engine
    val scope = rememberCoroutineScope()

    // The value is null until the query returns, and it stays null if no row matches. So the
    // not-found text also shows briefly while loading. A new fileId restarts the load.
    val file by produceState<ReceivedFileEntity?>(initialValue = null, fileId) { value = dao.getById(fileId) }
    var showDelete by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<String?>(null) }
    // Keyed on the toast text, so each new message restarts the 3.5-second timer. Clearing it to
    // null relaunches the effect, which then does nothing.
    LaunchedEffect(toast) { if (toast != null) { delay(3500); toast = null } }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("文件详情")
        val f = file
        if (f == null) {
            Text("文件不存在", Modifier.padding(32.dp), color = MaterialTheme.colorScheme.error)
        } else {
            Column(
                Modifier.weight(1f).padding(horizontal = 32.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // The toast only renders inside the loaded-file branch, so messages are invisible
                // while the file is null.
                toast?.let {
                    Surface(shape = RoundedCornerShape(8.dp), colors = SurfaceDefaults.colors(containerColor = MaterialTheme.colorScheme.secondary.copy(alpha = 0.18f))) {
                        Text(it, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.secondary, fontSize = 15.sp)
                    }
                }
                androidx.tv.material3.Surface(
                    shape = RoundedCornerShape(12.dp),
                    colors = SurfaceDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
                ) {
                    Column(Modifier.padding(20.dp)) {
                        Text(f.displayName, color = MaterialTheme.colorScheme.onSurface, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        KeyValueRow("类型", "${categoryLabel(f.category)}（${f.mime}）")
                        KeyValueRow("大小", Formatters.formatSize(f.size))
                        KeyValueRow("接收时间", Formatters.formatTime(f.receivedAt))
                        KeyValueRow("发送端", "${f.senderName ?: "未知"}（${f.senderIp ?: "-"}）")
                        // Only the first 16 characters of the digest are shown, followed by an
                        // ellipsis. A missing hash shows a dash.
                        KeyValueRow("SHA-256", f.sha256?.let { "${it.take(16)}…" } ?: "—")
                        // Existence is checked on disk twice per recomposition, once for the text
                        // and once for the colour. It reflects the path in the row, not the
                        // database state.
                        KeyValueRow(
                            "物理存在",
                            if (File(f.path).exists()) "是" else "否（文件可能已被移动或删除）",
                            if (File(f.path).exists()) TvColors.success else MaterialTheme.colorScheme.error,
                        )
                        KeyValueRow("打开次数", f.openCount.toString())
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Exactly one primary button is emitted per category, and each one carries
                    // InitialFocus so it receives focus first. APK goes to the install screen,
                    // previewable media and text go to the in-app preview, and everything else is
                    // handed to the system.
                    when (f.category) {
                        "APK" -> Button(onClick = { onOpenInstall(f.fileId) }, modifier = Modifier.then(InitialFocus()), content = ComposableSingletonsFileDetailScreen.installLabel)
                        in listOf("IMAGE", "VIDEO", "AUDIO", "TEXT") -> Button(
                            onClick = { scope.launch { engine.incrementOpenCount(f.fileId); onOpenPreview(f.fileId) } },
                            modifier = Modifier.then(InitialFocus()),
                        ) { Text(when (f.category) { "IMAGE" -> "查看图片"; "VIDEO" -> "播放视频"; "AUDIO" -> "播放音频"; else -> "查看文本" }, fontSize = 18.sp) }
                        else -> Button(
                            onClick = {
                                scope.launch {
                                    // The count is incremented before the open attempt, so it
                                    // rises even when the result is NoApp or Error.
                                    engine.incrementOpenCount(f.fileId)
                                    // The MIME type is resolved from the display name and the
                                    // stored mime before the file is handed to the opener.
                                    val r = opener.open(File(f.path), FileInspector.mimeOf(f.displayName, f.mime))
                                    toast = when (r) {
                                        is FileOpener.OpenResult.Started -> "已调用系统应用打开"
                                        is FileOpener.OpenResult.NoApp -> "电视未安装可打开此格式的应用，文件已保留（E-OPEN-001）"
                                        is FileOpener.OpenResult.Error -> "打开失败：${r.message}"
                                    }
                                }
                            },
                            modifier = Modifier.then(InitialFocus()),
                            content = ComposableSingletonsFileDetailScreen.openLabel,
                        )
                    }
                    // Runs directly in the click handler rather than in the coroutine scope. Only
                    // the NoApp result produces a toast; Started and Error are silent here.
                    OutlinedButton(
                        onClick = {
                            val r = opener.openWithChooser(File(f.path), FileInspector.mimeOf(f.displayName, f.mime))
                            if (r is FileOpener.OpenResult.NoApp) toast = "未找到可处理该格式的应用"
                        },
                        content = ComposableSingletonsFileDetailScreen.openWithLabel,
                    )
                    // Only raises the flag; the dialog itself is rendered after the layout Column.
                    OutlinedButton(onClick = { showDelete = true }, content = ComposableSingletonsFileDetailScreen.deleteLabel)
                }
            }
        }
        // Sits outside the weighted scroll area, so Back stays pinned below the content and is
        // present even when the file is null.
        Row(Modifier.padding(32.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = onBack, content = ComposableSingletonsFileDetailScreen.backLabel)
        }
    }

    // Needs both the flag and a loaded entity; with a null file the flag has no visible effect.
    if (showDelete) file?.let { f ->
        TvConfirmDialog(
            title = "删除文件？",
            message = "将删除“${f.displayName}”，删除后无法恢复。",
            confirmText = "删除",
            isDanger = true,
            onConfirm = {
                showDelete = false
                scope.launch {
                    // The stored file is removed first and the row second. The row is deleted even
                    // if removal returns false, and the log records that flag.
                    val removed = ServiceLocator.storage.deleteReceived(f.path)
                    dao.delete(f.fileId)
                    AppLog.i("FileDetail", "文件已删除: ${f.displayName} (物理删除=$removed)")
                    onBack()
                }
            },
            onDismiss = { showDelete = false },
        )
    }
}

/**
 * Maps the stored category code to the label shown in the type row. Codes outside the listed
 * eight, including case variants, fall back to the generic "other" label.
 */
internal fun categoryLabel(c: String) = when (c) {
    "APK" -> "安装包"
    "ARCHIVE" -> "压缩包"
    "DOC" -> "Office 文档"
    "PDF" -> "PDF 文档"
    "TEXT" -> "文本"
    "AUDIO" -> "音频"
    "IMAGE" -> "图片"
    "VIDEO" -> "视频"
    else -> "其他"
}
