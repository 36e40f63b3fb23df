/*
 * Draws the TV receiving home screen: a left column with the brand header, receive status card,
 * error text, navigation menu and up to two active transfers, and a right column with the QR code
 * and desktop address or a focusable placeholder. All displayed data comes from flows on objects
 * fetched through ServiceLocator and collected as Compose state, so the screen recomposes whenever
 * the receiver, config, pairing, transfer engine or database emits. User actions go straight back
 * to the receiver, either directly or through coroutines launched in the screen's scope. A
 * one-time startup effect asks the receiver to auto-start and requests runtime permissions. A
 * completion banner, a pairing confirmation dialog and a stop confirmation dialog are drawn over
 * the two columns.
 */
package com.teldevia.app.ui.screens

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import androidx.tv.material3.Text
import com.teldevia.app.di.ServiceLocator
import com.teldevia.app.transfer.TransferStatus
import com.teldevia.app.ui.components.InitialFocus
import com.teldevia.app.ui.components.TvConfirmDialog
import com.teldevia.app.ui.components.TvMenuRow
import com.teldevia.app.ui.components.TvProgressBar
import com.teldevia.app.ui.theme.TvColors
import com.teldevia.app.util.Formatters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The four callbacks are only passed to the menu rows below; the screen does no navigation itself,
 * so the caller decides what each entry opens.
 */
@Composable
fun HomeScreen(
    onOpenTasks: () -> Unit,
    onOpenFiles: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenDiagnose: () -> Unit
) {
    // Fetched from ServiceLocator on every recomposition; collectAsState subscribes to whichever
    // flow instance each recomposition reads from these objects.
    val r = ServiceLocator.receiver
    val engine = ServiceLocator.engine
    val config = ServiceLocator.config
    val scope = rememberCoroutineScope()

    // Kept as a State object as well as a delegated value. The State is handed to
    // HomeScreenSurfaceContent, so that child reads the value itself, and running is used for
    // decisions on this screen.
    val receivingState = r.isReceiving.collectAsState()
    val running by receivingState
    // Same pattern as receivingState: ipState goes to the status card, and ip picks the
    // placeholder text when the QR code is not ready.
    val ipState = r.lanIp.collectAsState()
    val ip by ipState
    val qr by r.qrUrl.collectAsState()
    val pin by r.pairingCode.collectAsState()
    // Never unwrapped here; the State is only passed to the status card.
    val freeBytes = r.freeSpaceBytes.collectAsState()
    val deviceName by config.deviceName.collectAsState()
    val statusMsg by r.statusMessage.collectAsState()
    // A list of waiting pairing requests. The first entry drives the confirmation dialog and the
    // rest are only counted.
    val pendingConfirms by ServiceLocator.pairing.pendingConfirms.collectAsState()
    val transfers by engine.states.collectAsState()
    // Local UI flag that shows the stop confirmation dialog. It lives only while HomeScreen stays
    // in the composition.
    var stopConfirm by remember { mutableStateOf(false) }
    // Held as MutableState rather than a delegated var so startReceiving can write the outcome of
    // a start attempt into it. When non-null it takes precedence over the receiver's statusMessage
    // in the error card.
    val receiveError = remember { mutableStateOf<String?>(null) }

    // 未读接收文件
    val files by ServiceLocator.db.receivedFileDao().observeAll().collectAsState(initial = emptyList())
    // Read as a plain value, not collected, and used as a remember key. The count below is
    // recomputed only when files or this value differ between recompositions. Example: files
    // received at 100, 200 and 300 with lastViewedAt 150 give newCount 2.
    val lastViewedAt = config.lastFilesViewAt
    val newCount = remember(files, lastViewedAt) { files.count { it.receivedAt > lastViewedAt } }
    // 接收完成提示横幅
    val receiveBanner = remember { mutableStateOf<String?>(null) }
    // This collector lives as long as the screen. Each received file sets the banner for five
    // seconds.
    LaunchedEffect(Unit) { engine.events.collect(ReceiveBannerCollector(receiveBanner)) }

    // 首次进入：自动启动接收 + 申请通知权限（Android 13+）
    val context = LocalContext.current
    // Keyed on Unit, so it runs once each time HomeScreen enters the composition. The permission
    // checks start only after maybeAutoStart returns.
    LaunchedEffect(Unit) {
        r.maybeAutoStart()
        val needed = mutableListOf<String>()
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // never add it to the list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    context, android.Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) needed += android.Manifest.permission.POST_NOTIFICATIONS
        }
        // Android 17+：局域网访问权限
        if (Build.VERSION.SDK_INT >= 37 &&
            ContextCompat.checkSelfPermission(
                context, "android.permission.ACCESS_LOCAL_NETWORK"
            ) != PackageManager.PERMISSION_GRANTED
        ) needed += "android.permission.ACCESS_LOCAL_NETWORK"
        // When nothing is missing, no request is made and no dialog appears.
        if (needed.isNotEmpty()) {
            // If the composition's context is not an Activity, the cast yields null and the
            // request is skipped without any message.
            val act = context as? Activity
            // The screen does not wait for or react to the user's answer. The result goes to the
            // Activity's onRequestPermissionsResult under request code 1001.
            act?.requestPermissions(needed.toTypedArray(), 1001)
        }
    }

    // The root Box lets the banner align at TopCenter over the two-column Row. Because the banner
    // and dialogs come after the Row, they are drawn on top of it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // ---------- 左右分栏主体 ----------
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top
        ) {
            // ===== 左栏（功能 + 状态）=====
            Column(
                modifier = Modifier.width(320.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // ===== 品牌头 =====
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Brand icon: a rounded square with a diagonal gradient and a white glyph
                    // centred inside.
                    Box(
                        modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp))
                            .background(
                                Brush.linearGradient(
                                    listOf(Color(0xFF1D4ED8), Color(0xFF3B82F6))
                                )
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("⇪", color = Color.White, fontSize = 24.sp)
                    }
                    Column {
                        Text(
                            "TV 无线快传",
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            "局域网文件传输 · 无需云端",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                    }
                }

                // ===== 状态卡（接收状态 + 网络 + 剩余空间）=====
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    colors = SurfaceDefaults.colors(
                        containerColor =
                            if (running) TvColors.success.copy(alpha = 0.10f)
                            else MaterialTheme.colorScheme.error.copy(alpha = 0.10f)
                    )
                ) {
                    // Passing State objects rather than values means status updates can recompose
                    // the card content without going through this composable's values.
                    HomeScreenSurfaceContent(receivingState, ipState, freeBytes)
                }

                // 启动失败提示
                val errMsg = receiveError.value ?: statusMsg
                // The error card is hidden only when both the local start error and the receiver's
                // status message are null.
                if (errMsg != null) {
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        colors = SurfaceDefaults.colors(
                            containerColor = MaterialTheme.colorScheme.error.copy(alpha = 0.12f)
                        )
                    ) {
                        Text(
                            errMsg,
                            modifier = Modifier.padding(10.dp),
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 12.sp,
                            lineHeight = 18.sp
                        )
                    }
                }

                // ===== 功能菜单 =====
                Column(Modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The subtitle switches on newCount, and the same count feeds the badge.
                    // Example: newCount 3 gives "收到 3 个新文件", while 0 falls back to the plain
                    // description.
                    TvMenuRow(
                        "文件中心",
                        if (newCount > 0) "收到 $newCount 个新文件" else "查看已接收文件",
                        onOpenFiles, badge = true, newCount = newCount
                    )
                    // The remaining menu rows have fixed subtitles, no badge, and only invoke
                    // their navigation callback.
                    TvMenuRow("传输任务", "进行中与历史记录", onOpenTasks)
                    TvMenuRow("设置", "设备名 · 接收策略 · 历史", onOpenSettings)
                    TvMenuRow("诊断", "网络 · 权限 · 日志", onOpenDiagnose)
                }

                // 进行中任务：文件名 + 进度条 + 速度（最多两项）
                val activeTasks = transfers.filter {
                    // Only these four statuses count as in progress. Tasks in any other status are
                    // left out of the card.
                    it.status in listOf(TransferStatus.CREATED, TransferStatus.UPLOADING,
                        TransferStatus.PAUSED, TransferStatus.VERIFYING)
                }
                // The whole "正在接收" card is omitted when no task is active, so the left column
                // shrinks back.
                if (activeTasks.isNotEmpty()) {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        colors = SurfaceDefaults.colors(
                            containerColor = MaterialTheme.colorScheme.surface
                        )
                    ) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text(
                                "正在接收",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium
                            )
                            // At most the first two active tasks, in engine order, are drawn. Any
                            // others are neither shown nor counted.
                            activeTasks.take(2).forEach { task ->
                                Column {
                                    Text(
                                        task.fileName,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        fontSize = 13.sp,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1
                                    )
                                    // Converts the whole-number percent into the 0–1 fraction the
                                    // bar expects. For example, 42 becomes 0.42.
                                    TvProgressBar(
                                        progress = task.progressPercent / 100f,
                                        modifier = Modifier.padding(top = 4.dp)
                                    )
                                    // Pairs the formatted speed with the same percent the bar
                                    // shows, separated by a middle dot.
                                    Text(
                                        "${Formatters.formatSpeed(task.speedBps)} · ${task.progressPercent}%",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = 11.sp,
                                        modifier = Modifier.padding(top = 3.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // ===== 右栏（二维码 + 地址）=====
            Column(
                modifier = Modifier
                    .weight(1f).fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The QR layout appears only while receiving and once a QR URL exists. Every other
                // combination falls through to the placeholder card.
                if (running && qr != null) {
                    // 大二维码 + 桌面端传输地址（IP+PIN）
                    val bitmap by produceState<Bitmap?>(initialValue = null, qr) {
                        // produceState is keyed on qr, so a new URL cancels the previous
                        // generation and starts a new one on the IO dispatcher. The produced state
                        // itself is not reset, so the old bitmap stays until the new one is
                        // assigned.
                        value = withContext(Dispatchers.IO) { makeQrBitmap(qr!!) }
                    }
                    Surface(
                        modifier = Modifier.border(
                            3.dp,
                            Brush.linearGradient(
                                listOf(
                                    Color(0xFF3B82F6).copy(alpha = 0.55f),
                                    Color(0xFF86D9C3).copy(alpha = 0.55f)
                                )
                            ),
                            RoundedCornerShape(20.dp)
                        ),
                        shape = RoundedCornerShape(20.dp),
                        colors = SurfaceDefaults.colors(containerColor = Color.White)
                    ) {
                        // Until the first bitmap arrives, the white bordered Surface is drawn
                        // empty.
                        bitmap?.let {
                            Image(
                                bitmap = it.asImageBitmap(),
                                contentDescription = "扫码发送文件",
                                contentScale = ContentScale.Fit,
                                modifier = Modifier.size(300.dp).padding(16.dp)
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "手机扫码 · 直接发送",
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(Modifier.height(20.dp))
                    // 电脑发送地址区（IP + 配对码）
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        colors = SurfaceDefaults.colors(
                            containerColor = MaterialTheme.colorScheme.surface
                        ),
                        modifier = Modifier.width(520.dp)
                    ) {
                        Column(
                            Modifier.padding(18.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text("电脑发送", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                            Spacer(Modifier.height(6.dp))
                            // Built from the collected LAN IP and the port reported by the HTTP
                            // server, with the port read directly on each recomposition.
                            Text(
                                "http://$ip:${ServiceLocator.httpServer.boundPort}",
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                            Spacer(Modifier.height(10.dp))
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                Text("浏览器输入配对码", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                                // Splits the pairing code into groups of three for readability.
                                // For example, "123456" becomes "123 456" and "1234567" becomes
                                // "123 456 7".
                                Text(
                                    pin.chunked(3).joinToString(" "),
                                    color = TvColors.warningSoft,
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 2.sp
                                )
                            }
                            Text(
                                "连接后需在电视上确认",
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                                fontSize = 11.sp,
                                modifier = Modifier.padding(top = 6.dp)
                            )
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // 接收中提供停止按钮（二次确认）
                        if (!running) {
                            // 启动中：无停止按钮 + 「重试」
                            Button(
                                onClick = {
                                    // The result of the new start attempt replaces any previous
                                    // error message.
                                    scope.launch { startReceiving(r, receiveError) }
                                },
                                modifier = Modifier.then(InitialFocus())
                            ) { Text("重试") }
                        } else {
                            // Only raises the confirmation flag. The receiver is stopped from the
                            // dialog's onConfirm.
                            OutlinedButton(onClick = { stopConfirm = true }) { Text("停止接收") }
                            // Called directly on click. Any new code or QR reaches the screen only
                            // through the pin and qr flows collected above.
                            OutlinedButton(onClick = { r.refreshPairing() }) { Text("刷新配对码") }
                        }
                    }
                } else {
                    // 二维码未就绪时的占位卡：可获焦，确认键启动接收或重试获取地址
                    var qrFocused by remember { mutableStateOf(false) }
                    // Paired with indication = null on clickable, so the card shows no press
                    // ripple. Focus is made visible by the border driven by qrFocused instead.
                    val qrSource = remember { MutableInteractionSource() }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // onFocusChanged sits before border in the chain so the border reads the
                        // updated qrFocused. Either this node or a descendant holding focus counts
                        // as focused.
                        Box(
                            modifier = Modifier
                                .size(300.dp)
                                .onFocusChanged { qrFocused = it.isFocused || it.hasFocus }
                                .border(
                                    3.dp,
                                    if (qrFocused) MaterialTheme.colorScheme.primary else Color.Transparent,
                                    RoundedCornerShape(20.dp)
                                )
                                .background(
                                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
                                    RoundedCornerShape(20.dp)
                                )
                                .clickable(interactionSource = qrSource, indication = null) {
                                    // One action key does two jobs. When not receiving it starts
                                    // receiving in a coroutine that reports into receiveError.
                                    // When receiving but without a QR code it asks the receiver to
                                    // retry the IP lookup immediately.
                                    if (!running) scope.launch { startReceiving(r, receiveError) }
                                    else { r.retryIpNow() }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("⏳", fontSize = 40.sp)
                                Spacer(Modifier.height(10.dp))
                                // Three cases in order: receiving not started; receiving but no
                                // LAN IP yet; IP known but the QR URL still missing.
                                Text(
                                    if (!running) "正在启动接收服务…\n或按确认键手动开始"
                                    else if (ip == null) "正在获取局域网地址…\n按确认键立即重试"
                                    else "正在生成二维码…",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 16.sp,
                                    textAlign = TextAlign.Center,
                                    lineHeight = 24.sp
                                )
                            }
                        }
                    }
                }
            }
        }

        // 接收完成横幅：顶部居中
        val banner = receiveBanner.value
        // The banner stays up as long as receiveBanner is non-null; ReceiveBannerCollector is what
        // sets and clears it. It has no click handler, so the trailing text is only a hint.
        if (banner != null) {
            Surface(
                shape = RoundedCornerShape(12.dp),
                colors = SurfaceDefaults.colors(
                    containerColor = TvColors.success.copy(alpha = 0.16f)
                ),
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 16.dp)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Box(
                        Modifier.size(9.dp).background(TvColors.success, CircleShape)
                    )
                    Text(
                        banner,
                        color = TvColors.successSoft,
                        fontSize = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        "文件中心查看 ›",
                        color = TvColors.success,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }

        // 局域网配对确认弹窗：排队处理 + 换设备会顶掉已配对设备
        val pending = pendingConfirms.firstOrNull()
        // Requests are handled one at a time in list order. The dialog moves to the next request
        // when pendingConfirms emits a list with a different first entry.
        if (pending != null) {
            // activeSession() is a plain call made during composition, not a collected flow, so
            // its result is current only as of this recomposition.
            val activeSess = ServiceLocator.pairing.activeSession()
            // A warning is needed only when another session is already paired. Approving the same
            // session again does not count as a replacement.
            val willReplace = activeSess != null && activeSess.sessionId != pending.sessionId
            // Dismissing with Back or outside the dialog rejects the request, the same as the
            // reject button, so no request is left undecided by closing the dialog.
            Dialog(onDismissRequest = { ServiceLocator.receiver.rejectPending(pending.sessionId) }) {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    colors = SurfaceDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
                    modifier = Modifier.fillMaxWidth(0.6f)
                ) {
                    Column(Modifier.padding(32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text("允许此设备连接并发送文件？", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                        Text("设备：${pending.senderName}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp)
                        if (willReplace) {
                            Text(
                                "允许后将替代当前已配对的设备「${activeSess?.senderName ?: "未知"}」，原设备后续请求将被拒绝。",
                                fontSize = 14.sp, color = MaterialTheme.colorScheme.error
                            )
                        }
                        Text(
                            "确认后它可发送文件；可在「设置 → 已配对设备」撤销。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f), fontSize = 13.sp
                        )
                        // Counts the requests queued behind the one shown. For example, three
                        // pending requests give "还有 2 个设备等待中"; a single request shows no line.
                        val waiters = pendingConfirms.drop(1).size
                        if (waiters > 0) {
                            Text(
                                "还有 $waiters 个设备等待中",
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f), fontSize = 12.sp
                            )
                        }
                        // Approve and reject each act on the shown request's sessionId. The next
                        // request appears only once the pending list changes.
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            // InitialFocus puts the D-pad focus on "允许连接" when the dialog opens.
                            Button(onClick = { ServiceLocator.receiver.approvePending(pending.sessionId) }, modifier = Modifier.then(InitialFocus())) { Text("允许连接", fontSize = 16.sp) }
                            OutlinedButton(onClick = { ServiceLocator.receiver.rejectPending(pending.sessionId) }) { Text("拒绝", fontSize = 16.sp) }
                        }
                    }
                }
            }
        }

        // 停止接收二次确认
        if (stopConfirm) {
            // onConfirm hides the dialog before launching stopReceiving. The call runs in the
            // screen's coroutine scope, which Compose cancels when HomeScreen leaves the
            // composition.
            TvConfirmDialog(
                title = "停止接收？",
                message = "停止后将无法接收新文件；进行中的传输可能失败。二维码与配对码会立即失效。",
                confirmText = "停止接收",
                isDanger = true,
                onConfirm = {
                    stopConfirm = false
                    scope.launch { r.stopReceiving() }
                },
                onDismiss = { stopConfirm = false }
            )
        }
    }
}
