/*
 * Renders a TV settings screen where the user edits the device name, changes the receive mode,
 * views recent transfer history and opens diagnostics. The device name and receive mode come from
 * config flows collected as Compose state, and history comes from a Room-style DAO flow limited to
 * 100 rows. Local flags decide which editing row or confirmation dialog is shown. The
 * auto-accept-all mode and the history wipe are both applied only from their dialogs' confirm
 * actions. The dialogs are composed after the main column so they draw on top of it.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import androidx.tv.material3.Text
import com.teldevia.app.data.ReceiveMode
import com.teldevia.app.di.ServiceLocator
import com.teldevia.app.ui.components.InitialFocus
import com.teldevia.app.ui.components.ScreenHeader
import com.teldevia.app.ui.components.TvConfirmDialog
import com.teldevia.app.util.Formatters
import kotlinx.coroutines.launch

/**
 * Takes no state of its own from callers; navigation happens only through the two callbacks, which
 * the diagnostics and back buttons invoke directly.
 */
@Composable
fun SettingsScreen(onOpenDiagnose: () -> Unit, onBack: () -> Unit) {
    val config = ServiceLocator.config
    val filesDao = ServiceLocator.db.receivedFileDao()
    val historyDao = ServiceLocator.db.historyDao()
    val scope = rememberCoroutineScope()
    val deviceName = config.deviceName.collectAsState()
    val receiveMode = config.receiveMode.collectAsState()
    // The initial empty list means the first frames show the empty-history placeholder until the
    // DAO emits its first result.
    val history = historyDao.observeRecent(100).collectAsState(initial = emptyList())

    var editingName by remember { mutableStateOf(false) }
    // Keyed on the stored name, so the draft resets whenever that name changes, for example right
    // after a save. A change arriving while editing would also overwrite the typed draft.
    var nameDraft by remember(deviceName.value) { mutableStateOf(deviceName.value) }
    // Kept as a MutableState object rather than a delegated var because it is handed to
    // SettingsAutoConfirmContent, which sets it. The dialog block at the end of this function
    // reads it.
    val showAutoConfirm = remember { mutableStateOf(false) }
    var showClearHistory by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("设置")
        Column(
            Modifier.weight(1f).padding(horizontal = 32.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Device name
            Surface(
                shape = RoundedCornerShape(12.dp),
                colors = SurfaceDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Column(Modifier.fillMaxWidth().padding(20.dp)) {
                    Text("设备名称", color = MaterialTheme.colorScheme.onSurface, fontSize = 19.sp, fontWeight = FontWeight.Medium)
                    Text("发送端网页中将显示该名称", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                    Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        if (editingName) {
                            // Created inside the editing branch, so each edit session gets a fresh
                            // requester, and it is discarded when the branch leaves composition.
                            val focusRequester = remember { FocusRequester() }
                            val keyboard = LocalSoftwareKeyboardController.current
                            // Runs when the editing branch enters composition and is cancelled
                            // when it leaves. It focuses the field first and then asks for the
                            // soft keyboard; the keyboard controller can be null, in which case
                            // only focus is requested.
                            LaunchedEffect(editingName) {
                                if (editingName) {
                                    focusRequester.requestFocus()
                                    keyboard?.show()
                                }
                            }
                            // Input is capped at 40 UTF-16 chars, so pasting 50 characters keeps
                            // the first 40. Padding is applied before background, so the tinted
                            // rounded box is drawn inside the 10dp inset.
                            BasicTextField(
                                value = nameDraft,
                                onValueChange = { nameDraft = it.take(40) },
                                modifier = Modifier.weight(1f).then(InitialFocus()).focusRequester(focusRequester).padding(10.dp)
                                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), RoundedCornerShape(8.dp)),
                                textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp),
                                singleLine = true,
                            )
                            // Writes the draft exactly as typed, with no trimming or emptiness
                            // check, and then leaves edit mode. The new stored value then re-keys
                            // nameDraft through the remember on deviceName.value.
                            Button(onClick = { config.setDeviceName(nameDraft); editingName = false }) { Text("保存") }
                            // Restores the draft to the stored name, so reopening the editor
                            // starts from the saved value rather than the abandoned text.
                            OutlinedButton(onClick = { editingName = false; nameDraft = deviceName.value }) { Text("取消") }
                        } else {
                            Text(deviceName.value, Modifier.weight(1f), color = MaterialTheme.colorScheme.primary, fontSize = 22.sp)
                            OutlinedButton(onClick = { editingName = true }) { Text("修改") }
                        }
                    }
                }
            }

            // Receive mode
            Surface(
                shape = RoundedCornerShape(12.dp),
                colors = SurfaceDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                // Switching to auto-accept-all only opens the confirmation dialog; the mode is
                // stored from that dialog's confirm action.
                SettingsAutoConfirmContent(config, receiveMode, showAutoConfirm)
            }

            // Transfer history
            Surface(
                shape = RoundedCornerShape(12.dp),
                colors = SurfaceDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Column(Modifier.fillMaxWidth().padding(20.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        // The heading matches the limit passed to observeRecent, but only the
                        // first 15 rows are rendered below.
                        Text("传输历史（保留最近 100 条）", color = MaterialTheme.colorScheme.onSurface, fontSize = 19.sp, fontWeight = FontWeight.Medium)
                        OutlinedButton(onClick = { showClearHistory = true }) { Text("清空") }
                    }
                    // Also true before the first emission, because of the empty initial value.
                    if (history.value.isEmpty()) {
                        Text("暂无记录", Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
                    } else {
                        history.value.take(15).forEach { h ->
                            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                // Only the exact strings "SUCCESS" and "CANCELED" get their own
                                // marks; any other result, including an unknown one, falls to the
                                // cross.
                                val prefix = if (h.result == "SUCCESS") "✓" else if (h.result == "CANCELED") "—" else "✕"
                                // Only SUCCESS uses the normal text color, so a CANCELED row shows
                                // a dash but is still colored as an error.
                                val resultColor = if (h.result == "SUCCESS") MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error
                                // weight with fill = false lets a long file name shrink and
                                // ellipsize on one line, so the size and time text on the right
                                // stays visible.
                                Text("$prefix ${h.fileName}", Modifier.weight(1f, fill = false), color = resultColor, fontSize = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                Text(
                                    "${Formatters.formatSize(h.size)} · ${Formatters.formatTime(h.time)}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 13.sp,
                                )
                            }
                        }
                    }
                }
            }

            // Diagnostic info
            OutlinedButton(onClick = onOpenDiagnose) { Text("诊断信息") }
        }
        // Placed outside the scrolling column, so the back button stays pinned below the
        // scrollable content.
        Row(Modifier.padding(32.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = onBack) { Text("返回") }
        }
    }

    // onConfirm is the only place in this screen that stores AUTO_ACCEPT_ALL. Dismissing leaves
    // the stored mode unchanged.
    if (showAutoConfirm.value) {
        TvConfirmDialog(
            title = "开启“全部自动接收”？",
            message = "这是高风险选项：同一局域网内任何获得二维码或配对码的设备都可以不经电视确认直接发送文件。",
            confirmText = "仍然开启",
            isDanger = true,
            onConfirm = { config.setReceiveMode(ReceiveMode.AUTO_ACCEPT_ALL); showAutoConfirm.value = false },
            onDismiss = { showAutoConfirm.value = false },
        )
    }
    // The dialog closes immediately, without waiting for the launched clear to finish. The scope
    // belongs to this composition, so leaving the screen cancels a clear still in progress. The
    // screen never reloads history itself; the list changes only through the observeRecent flow.
    if (showClearHistory) {
        TvConfirmDialog(
            title = "清空传输历史？",
            message = "仅清空历史记录，不会删除已接收的文件。",
            confirmText = "清空",
            isDanger = true,
            onConfirm = { scope.launch { historyDao.clear() }; showClearHistory = false },
            onDismiss = { showClearHistory = false },
        )
    }
}
