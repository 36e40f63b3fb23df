/*
 * Lists every transfer task held by the shared engine as scrolling cards with pause, resume and
 * cancel controls, plus a back button. TasksScreen collects the engine's state list, so each new
 * emission recomposes the cards. Each card's button callbacks launch the matching engine call on a
 * coroutine scope tied to this screen. TaskCard uses a task's status to decide which progress,
 * error and button rows to draw, and StatusChip maps that status to a label and color.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import androidx.tv.material3.Text
import com.teldevia.app.di.ServiceLocator
import com.teldevia.app.transfer.TransferState
import com.teldevia.app.transfer.TransferStatus
import com.teldevia.app.ui.components.EmptyHint
import com.teldevia.app.ui.components.InfoChip
import com.teldevia.app.ui.components.ScreenHeader
import com.teldevia.app.ui.components.TvProgressBar
import com.teldevia.app.ui.theme.TvColors
import com.teldevia.app.util.ErrorCodes
import com.teldevia.app.util.Formatters
import kotlinx.coroutines.launch

@Composable
fun TasksScreen(onBack: () -> Unit) {
    val engine = ServiceLocator.engine
    // collectAsState with no initial value reads the flow's current value, so the first frame
    // already shows the list, and every later emission triggers recomposition.
    val states by engine.states.collectAsState()
    // This scope is cancelled when the screen leaves composition, so an engine call launched from
    // a button is cancelled with it if it is still running at that point.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("传输任务", "传输页面离开后任务仍会继续")
        // Both branches take weight(1f), so the hint or the list fills the middle and the back
        // button row stays at the bottom.
        if (states.isEmpty()) {
            EmptyHint("暂无传输任务\n用手机扫码发送文件后，任务会显示在这里", Modifier.weight(1f))
        } else {
            LazyColumn(
                Modifier.weight(1f).padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keying by taskId keeps each card bound to its task when the list changes order;
                // Compose requires these keys to be unique, so two states sharing a taskId would
                // fail here.
                items(states, key = { it.taskId }) { t ->
                    TaskCard(
                        t,
                        onPause = { scope.launch { engine.pauseTask(t.taskId) } },
                        onResume = { scope.launch { engine.resumeTask(t.taskId) } },
                        onCancel = { scope.launch { engine.cancelTask(null, t.taskId) } }
                    )
                }
            }
        }
        // The back button sits outside the LazyColumn, so it stays visible however long the list
        // grows.
        Row(Modifier.padding(32.dp)) { OutlinedButton(onBack, content = TasksBackButtonLabel) }
    }
}

@Composable
private fun TaskCard(
    t: TransferState,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onCancel: () -> Unit
) {
    Surface(shape = RoundedCornerShape(12.dp), colors = SurfaceDefaults.colors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.fillMaxWidth().padding(18.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // weight with fill = false lets a long name shrink and end in an ellipsis so the
                // chip keeps its room, while a short name takes only its own width.
                Text(t.fileName, Modifier.weight(1f, fill = false), color = MaterialTheme.colorScheme.onSurface, fontSize = 19.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                StatusChip(t.status)
            }
            // Shows received and total size, the sender or a fixed fallback label when senderName
            // is null, and the creation time.
            Text(
                "${Formatters.formatSize(t.receivedBytes)} / ${Formatters.formatSize(t.size)} · 来自 ${t.senderName ?: "未知设备"} · ${Formatters.formatTime(t.createdAt)}",
                Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp
            )
            // VERIFYING keeps the progress bar and speed line, but it gets no buttons in the check
            // further down.
            if (t.status in listOf(TransferStatus.UPLOADING, TransferStatus.PAUSED, TransferStatus.CREATED, TransferStatus.VERIFYING)) {
                // The percentage is scaled to a fraction for the bar, so 45 becomes 0.45.
                TvProgressBar(t.progressPercent / 100f, Modifier.padding(top = 10.dp))
                Text("速度 ${Formatters.formatSpeed(t.speedBps)} · 剩余 ${Formatters.formatDuration(t.etaSeconds)}",
                    Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            }
            // The error line depends only on errorCode being non-null, not on status, so it can
            // appear on any card.
            t.errorCode?.let {
                Text(ErrorCodes.message(it), Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            }
            // Only these three statuses get controls; verifying and every finished or failed state
            // show none.
            if (t.status in listOf(TransferStatus.UPLOADING, TransferStatus.CREATED, TransferStatus.PAUSED)) {
                Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // A paused task swaps Pause for Continue, and Cancel is always shown beside
                    // it.
                    if (t.status == TransferStatus.PAUSED) {
                        OutlinedButton(onResume, content = TasksContinueButtonLabel)
                    } else {
                        OutlinedButton(onPause, content = TasksPauseButtonLabel)
                    }
                    OutlinedButton(onCancel, content = TasksCancelButtonLabel)
                }
            }
        }
    }
}

@Composable
private fun StatusChip(status: TransferStatus) {
    // With no else branch, this when must cover every status, so a new status value needs a label
    // and color here before this code compiles.
    val (label, color) = when (status) {
        TransferStatus.CREATED -> "排队中" to MaterialTheme.colorScheme.onSurfaceVariant
        TransferStatus.WAITING_APPROVAL -> "等待确认" to MaterialTheme.colorScheme.secondary
        TransferStatus.UPLOADING -> "传输中" to MaterialTheme.colorScheme.primary
        TransferStatus.PAUSED -> "已暂停" to MaterialTheme.colorScheme.secondary
        TransferStatus.VERIFYING -> "校验中" to MaterialTheme.colorScheme.secondary
        TransferStatus.COMPLETED -> "已完成" to TvColors.success
        TransferStatus.INSTALLING -> "安装中" to MaterialTheme.colorScheme.secondary
        TransferStatus.INSTALLED -> "已安装" to TvColors.success
        TransferStatus.INSTALL_FAILED -> "安装失败" to MaterialTheme.colorScheme.error
        TransferStatus.FAILED -> "失败" to MaterialTheme.colorScheme.error
        TransferStatus.CANCELED -> "已取消" to MaterialTheme.colorScheme.onSurfaceVariant
    }
    InfoChip(label, color = color)
}
