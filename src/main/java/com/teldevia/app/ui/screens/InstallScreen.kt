/*
 * Shows details for one received APK and walks the user through installing it on a TV screen. Two
 * `produceState` loaders run independently: one reads the database row, and the other also runs
 * the inspector with a 10 s limit. The inspector's result is turned into an `InspectUi`, and the
 * screen shows only a loading line until both have arrived. After that, a chain of checks picks
 * the action area: a split package, then a compatibility blocker, then the shared
 * `InstallResultReceiver.state`. Idle installs either hand the file to an external `ACTION_VIEW`
 * handler or call the built-in `installFileOnIo`, marking the receiver as submitting first.
 */
package com.teldevia.app.ui.screens

import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import androidx.tv.material3.Text
import com.teldevia.app.data.db.ReceivedFileEntity
import com.teldevia.app.di.ServiceLocator
import com.teldevia.app.files.ApkInspector
import com.teldevia.app.install.InstallResultReceiver
import com.teldevia.app.ui.components.InitialFocus
import com.teldevia.app.ui.components.KeyValueRow
import com.teldevia.app.ui.components.ScreenHeader
import com.teldevia.app.ui.theme.TvColors
import com.teldevia.app.util.ErrorCodes
import com.teldevia.app.util.Formatters
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** 安装确认页：展示安装包信息。
 *  − 包不可安装或存在兼容性阻断 → 只展示原因并提供「返回」；
 *  − 否则按当前安装状态提供安装、重试、打开应用或前往授权等操作。 */
@Composable
fun InstallScreen(fileId: String, onBack: () -> Unit) {
    val apkInspector = ServiceLocator.apkInspector
    val apkInstaller = ServiceLocator.apkInstaller
    // Starts as null and is keyed on `fileId`, so a new id restarts the lookup. It stays null if
    // no row matches.
    val file by produceState<ReceivedFileEntity?>(null, fileId) {
        value = ServiceLocator.db.receivedFileDao().getById(fileId)
    }
    // Runs separately from the `file` loader and reads the row again. If the row is missing, it
    // returns early, `value` stays null, and the screen keeps showing the parsing text.
    val info by produceState<InspectUi?>(null, fileId) {
        val entity = ServiceLocator.db.receivedFileDao().getById(fileId) ?: return@produceState
        // 预解析可能长时间阻塞，限时 10 秒；超时后仍允许安装，由系统安装器最终判断。
        val resolved = withTimeoutOrNull(10_000L) { apkInspector.inspect(File(entity.path)) }
        // Only a `SplitPackage` result sets `brokenReason`, and only an `Ok` result can set
        // `blocker`. Timeout and `Broken` both fill placeholders ("-", zeros, the entity's own
        // name and size) and set `degraded`, which leaves the install actions reachable. For
        // example, a timeout yields versionCode 0 and relation "-", with a non-null `degraded`
        // hint.
        value = when (resolved) {
            null -> InspectUi(entity.displayName, "-", "-", 0, 0, 0, entity.size, null, "-", null, null, null,
                degraded = "包信息预解析超时。仍可尝试安装，由系统安装器最终判断。")
            is ApkInspector.InspectResult.Ok -> InspectUi(
                resolved.info.appName, resolved.info.packageName, resolved.info.versionName,
                resolved.info.versionCode, resolved.info.minSdk, resolved.info.targetSdk, resolved.info.sizeBytes,
                resolved.info.signerDigest, resolved.info.versionRelation, resolved.info.icon,
                apkInspector.compatibilityBlocker(resolved.info), null)
            is ApkInspector.InspectResult.Broken -> InspectUi(entity.displayName, "-", "-", 0, 0, 0, entity.size,
                null, "-", null, null, brokenReason = null,
                degraded = "包信息预解析失败（${resolved.reason}）。仍可尝试安装，由系统安装器最终判断；若系统提示解析错误，请核对文件 SHA-256 或确认 APK 签名方案（Android 11+ 要求 v2 及以上签名）。")
            is ApkInspector.InspectResult.SplitPackage -> InspectUi(entity.displayName, "-", "-", 0, 0, 0, entity.size,
                null, "-", null, null, brokenReason = resolved.reason)
        }
    }
    var lastTrigger by remember { mutableStateOf(false) }
    // Read again on every resume, so a permission granted in Settings shows once the user is back.
    var canInstall by remember { mutableStateOf(apkInstaller.canRequestPackageInstalls()) }
    // Keyed on `Unit`, so the effect stays for the screen's lifetime, and the body runs on every
    // `ON_RESUME`. The API requires `onPauseOrDispose`; there is nothing to undo here, so it is
    // empty.
    LifecycleResumeEffect(Unit) {
        canInstall = apkInstaller.canRequestPackageInstalls()
        onPauseOrDispose { }
    }
    // This is a single state on `InstallResultReceiver`. The branch below reads it without
    // comparing it to this `fileId`; only `setSubmitting` receives the id.
    val state by InstallResultReceiver.state.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // These copy the delegated states into locals so the null check below smart-casts them.
    // Delegated `by` properties can't be smart-cast.
    val entity = file
    val ui = info
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScreenHeader(title = "安装应用")
        // `weight(1f)` gives this column the height left under the header, which bounds it so
        // `verticalScroll` can scroll the content.
        Column(
            Modifier.weight(1f).padding(horizontal = 32.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
        // `return@Column` ends only this innermost `Column` lambda, so the header still draws
        // while either loader is pending.
        if (entity == null || ui == null) {
            Text("正在解析安装包…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            return@Column
        }
        Surface(shape = RoundedCornerShape(12.dp), colors = SurfaceDefaults.colors(containerColor = MaterialTheme.colorScheme.surface)) {
            Column(Modifier.padding(22.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                    // 图标转为 Bitmap 后显示；转换失败时显示占位块。
                    val iconBitmap = remember(ui) { ui.icon?.toBitmapOrNull(144) }
                    if (iconBitmap != null) {
                        Image(iconBitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.size(96.dp))
                    } else {
                        Surface(
                            modifier = Modifier.size(96.dp),
                            shape = RoundedCornerShape(18.dp),
                            colors = SurfaceDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                        ) {}
                    }
                    Column {
                        Text(ui.appName, fontSize = 28.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                        Text(ui.packageName, fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // In the fallback cases this reads "版本 -（0）· -", because `versionName` and
                        // `relation` are "-" there.
                        Text("版本 ${ui.versionName}（${ui.versionCode}）· ${ui.relation}", color = MaterialTheme.colorScheme.secondary, fontSize = 15.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                }
                Spacer(Modifier.height(10.dp))
                KeyValueRow("文件大小", Formatters.formatSize(ui.size))
                KeyValueRow("最低系统", "Android ${ui.minSdk}（API ${ui.minSdk}）")
                KeyValueRow("目标系统", "Android ${ui.targetSdk}（API ${ui.targetSdk}）")
                // Only an `Ok` result supplies a digest; every other case shows the "未获取" text.
                KeyValueRow("签名摘要", ui.signerDigest ?: "未获取")
                // Sender name and IP fall back separately, so a known IP can still appear next to
                // the default device name.
                KeyValueRow("来源", "${entity.senderName ?: "未知设备"}（${entity.senderIp ?: "-"}）")
            }
        }
        Surface(shape = RoundedCornerShape(10.dp), colors = SurfaceDefaults.colors(containerColor = MaterialTheme.colorScheme.error.copy(alpha = 0.12f))) {}
        if (ui.degraded != null)  // 预解析降级提示（安装不阻断）
            Surface(shape = RoundedCornerShape(10.dp), colors = SurfaceDefaults.colors(containerColor = TvColors.warning.copy(alpha = 0.13f))) {
                Text("ℹ ${ui.degraded}", color = TvColors.warningSoft, fontSize = 14.sp, lineHeight = 21.sp, modifier = Modifier.padding(14.dp))
            }
        when {
            // This is checked before `blocker`, but the mapping above never sets both, so at most
            // one of these two branches matches.
            ui.brokenReason != null -> {  // 拆分包 → 不可安装
                Surface(shape = RoundedCornerShape(10.dp), colors = SurfaceDefaults.colors(containerColor = MaterialTheme.colorScheme.error.copy(alpha = 0.12f))) {
                    // The reason from the inspector is followed on a new line by the fixed message
                    // for code "E-APK-001".
                    Text("无法安装：${ui.brokenReason}\n${ErrorCodes.message("E-APK-001")}", color = MaterialTheme.colorScheme.error, fontSize = 16.sp, modifier = Modifier.padding(16.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // `Back` is the only button here, and `InitialFocus` places D-pad focus on it.
                    OutlinedButton(onClick = onBack, modifier = InitialFocus()) { Text("返回") }
                }
            }
            ui.blocker != null -> {
                Surface(shape = RoundedCornerShape(10.dp), colors = SurfaceDefaults.colors(containerColor = MaterialTheme.colorScheme.error.copy(alpha = 0.12f))) {
                    Text(ui.blocker, color = MaterialTheme.colorScheme.error, fontSize = 16.sp, modifier = Modifier.padding(16.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    OutlinedButton(onClick = onBack, modifier = InitialFocus()) { Text("返回") }
                }
            }
            else -> when (val s = state) {
                is InstallResultReceiver.Companion.InstallState.Success -> {
                    // After a success, the screen offers launching the installed package and a way
                    // out.
                    Surface(shape = RoundedCornerShape(10.dp), colors = SurfaceDefaults.colors(containerColor = TvColors.success.copy(alpha = 0.15f))) {
                        Text("已安装成功。", color = Color(0xFF81C784), fontSize = 16.sp, modifier = Modifier.padding(16.dp))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        Button(onClick = {
                            // 按包名启动刚安装的应用；失败时忽略。
                            runCatching {
                                // A null launch intent (for example, no launcher activity, or a
                                // `packageName` of "-") makes `return@Button` leave the click
                                // handler without doing anything.
                                val launch = ctx.packageManager.getLaunchIntentForPackage(ui.packageName)
                                    ?: return@Button
                                // `FLAG_ACTIVITY_NEW_TASK` lets the start work even when `ctx` is
                                // not an Activity context. Any exception is dropped by
                                // `runCatching`.
                                ctx.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                        }, modifier = InitialFocus()) { Text("打开应用") }
                        OutlinedButton(onClick = onBack) { Text("完成") }
                    }
                }
                is InstallResultReceiver.Companion.InstallState.Failed -> {
                    Surface(shape = RoundedCornerShape(10.dp), colors = SurfaceDefaults.colors(containerColor = MaterialTheme.colorScheme.error.copy(alpha = 0.12f))) {
                        Text("安装失败：${s.message}", color = MaterialTheme.colorScheme.error, fontSize = 16.sp, modifier = Modifier.padding(16.dp))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        // Calling `setSubmitting` before launching the coroutine moves the state
                        // to `Submitting` at once. That replaces these buttons with the waiting
                        // text, so a second press can't start another install.
                        Button(onClick = { lastTrigger = true; InstallResultReceiver.setSubmitting(entity.fileId); scope.launch { installFileOnIo(apkInstaller, entity) } }, modifier = InitialFocus()) { Text("重试") }
                        OutlinedButton(onClick = onBack) { Text("返回") }
                    }
                }
                is InstallResultReceiver.Companion.InstallState.Canceled -> {
                    Text("已取消安装（不视为失败）", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        // This is the same submit sequence as the retry path above. A cancel is
                        // shown as neutral text rather than as an error.
                        Button(onClick = { lastTrigger = true; InstallResultReceiver.setSubmitting(entity.fileId); scope.launch { installFileOnIo(apkInstaller, entity) } }, modifier = InitialFocus()) { Text("再次安装") }
                        OutlinedButton(onClick = onBack) { Text("返回") }
                    }
                }
                is InstallResultReceiver.Companion.InstallState.Submitting -> {
                    // There are no buttons in this branch; the view changes only when the receiver
                    // publishes the next state.
                    Text("已提交系统安装器，等待确认…", color = MaterialTheme.colorScheme.secondary, fontSize = 16.sp, modifier = Modifier.padding(vertical = 8.dp))
                }
                is InstallResultReceiver.Companion.InstallState.PendingUserAction -> {
                    // This state sits between submission and the final result while the system
                    // installer waits for the user.
                    Text("请在系统安装器界面完成确认…", color = MaterialTheme.colorScheme.secondary, fontSize = 16.sp, modifier = Modifier.padding(vertical = 8.dp))
                }
                else -> {
                    // After granting the permission in Settings, the user returns to this page to act,
                    // as the message text says; the resume reads the permission again.
                    if (!canInstall) {
                        // This is shown while the app can't request package installs. `canInstall`
                        // is refreshed on resume, so coming back from Settings switches this
                        // branch to the install buttons.
                        Surface(shape = RoundedCornerShape(10.dp), colors = SurfaceDefaults.colors(containerColor = MaterialTheme.colorScheme.secondary.copy(alpha = 0.15f))) {
                            Text("安装器尚未获「允许安装未知应用」授权。\n在方案 1 下，你需到 设置 → 应用管理 → TV Drop → 安装未知应用，开启「允许安装」（或档 1 由 root 授予 appops REQUEST_INSTALL_PACKAGES allow，如已设定则无需手动开关）。授权完成后再回本页面操作即可。",
                                color = MaterialTheme.colorScheme.error,
                                fontSize = 16.sp,
                                modifier = Modifier.padding(16.dp))
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            // The permission screen is outside this app; the result is picked up
                            // only through the resume effect above, not through a callback.
                            Button(onClick = { apkInstaller.requestInstallPermission() }, modifier = InitialFocus()) { Text("前往授权") }
                            OutlinedButton(onClick = onBack) { Text("返回") }
                        }
                    } else {
                        // Because it is remembered inside this branch, the flag resets whenever
                        // the branch leaves composition, such as after a state change or a
                        // permission loss.
                        var installHint by remember { mutableStateOf(false) }   // 已转交外部安装器后显示提示
                        if (installHint) {
                            Surface(
                                modifier = Modifier.padding(bottom = 12.dp),
                                shape = RoundedCornerShape(10.dp),
                                colors = SurfaceDefaults.colors(containerColor = TvColors.success.copy(alpha = 0.15f))
                            ) {
                                Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.CenterVertically) {
                                    Text("▼", color = Color(0xFF81C784), fontSize = 30.sp)
                                    Text("已转交系统安装器接管（盒子可能在屏幕底部弹出「安装」条，请向下找并点击）。\n取消后将返回下一页；如系统未弹出安装条，可点上方「打开方式」改用其他安装器。", color = Color(0xFF81C784), fontSize = 14.sp, lineHeight = 21.sp)
                                }
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            // `getUriForFile` throws if no provider with this authority covers the
                            // file's path. A content URI is used because other apps can't read
                            // this app's private file path directly.
                            Button(
                                onClick = {
                                    val uri = FileProvider.getUriForFile(
                                        ctx, ctx.packageName + ".fileprovider", File(entity.path)
                                    )
                                    val intent = Intent(Intent.ACTION_VIEW).apply {
                                        // The APK MIME type is what lets installers match this
                                        // intent in `queryIntentActivities`.
                                        setDataAndType(uri, "application/vnd.android.package-archive")
                                        // Putting the URI in `clipData` as well as in the data
                                        // field makes the read grant below apply to it wherever
                                        // the receiver looks.
                                        clipData = ClipData.newRawUri("apk", uri)
                                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    }
                                    if (ctx.packageManager.queryIntentActivities(intent, 0).isNotEmpty()) {
                                        runCatching { ctx.startActivity(intent) }
                                        // This is set even when `startActivity` throws, because
                                        // `runCatching` swallows the failure.
                                        installHint = true
                                    } else {
                                        // 没有能处理 APK 的外部应用时改用内置安装流程
                                        lastTrigger = true
                                        InstallResultReceiver.setSubmitting(entity.fileId)
                                        scope.launch { installFileOnIo(apkInstaller, entity) }
                                    }
                                },
                                modifier = InitialFocus(),
                            ) { Text("安装") }
                            // Cancelling only navigates back and does not touch the receiver
                            // state.
                            OutlinedButton(onClick = onBack) { Text("取消") }
                        }
                        Text("说明：「安装」将立即调起系统安装界面；也可通过「打开方式…」选择安装器。",
                            modifier = Modifier.padding(top = 10.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    }
                }
            }
        }
        }
    }
}

// 把 Drawable 画到固定尺寸的 Bitmap 上；绘制抛出任何异常时返回 null（调用端显示占位块）。
private fun Drawable.toBitmapOrNull(sizePx: Int): Bitmap? = runCatching {
    // `ARGB_8888` keeps the alpha channel, so transparent icon corners stay transparent. The
    // bitmap is always square at `sizePx`.
    val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    // A `Drawable` draws only inside its bounds, which start empty. Setting them to the full
    // bitmap makes the icon fill it; this changes the bounds on the drawable instance itself.
    setBounds(0, 0, sizePx, sizePx)
    draw(canvas)
    // The bitmap is returned only if drawing finished. Any throw from `createBitmap` or `draw`
    // turns into null via `getOrNull`.
    out
}.getOrNull()
