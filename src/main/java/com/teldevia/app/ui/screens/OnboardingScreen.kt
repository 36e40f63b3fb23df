/*
 * Shows a three-page onboarding walkthrough on a TV screen, one page at a time, driven by a single
 * remembered page index. That index picks which entry of the pages list is drawn, which dot in the
 * indicator row is highlighted, and which buttons appear. The primary button advances the index
 * until the last page, where it calls onFinish instead. The back button lowers the index and
 * appears only after the first page, so the index stays within 0..pages.lastIndex.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

import com.teldevia.app.ui.components.InitialFocus

@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    // An index into pages; remember keeps it across recompositions, and only the two button click
    // handlers change it.
    var page by remember { mutableStateOf(0) }
    // The list is rebuilt on every recomposition; its order defines the page order, and its size
    // sets lastIndex (2 with three entries).
    val pages = listOf(
        OnboardingPage(
            Icons.Filled.Info,
            "手机 / 电脑发送，无需安装任何应用",
            "电视与发送端需连接同一路由器（Wi-Fi 或网线均可）。打开接收后，用手机扫码即可在浏览器中选择文件发送。",
        ),
        OnboardingPage(
            Icons.Filled.Lock,
            "文件只在你家的局域网内传输",
            "本应用无账号、无云端、不上传文件内容。二维码地址与 6 位配对码请勿透露给不信任的人；首次连接需要你在电视上确认。",
        ),
        OnboardingPage(
            Icons.Filled.Warning,
            "APK 安装由你最终确认",
            "收到 APK 后电视会展示应用名称、包名与版本等信息；点击安装将进入系统安装器，安装与否始终由你决定。应用无法静默安装。",
        ),
    )

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(64.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Indexing stays in range because the buttons below never move page outside
            // 0..pages.lastIndex.
            val current = pages[page]
            Icon(
                imageVector = current.icon,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.height(72.dp).width(72.dp),
            )
            Spacer(modifier = Modifier.height(28.dp))
            Text(
                text = current.title,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = current.body,
                fontSize = 20.sp,
                lineHeight = 30.sp,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth(0.62f),
            )
            Spacer(modifier = Modifier.height(36.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // One indicator per page: the current page gets a 26×10 dp bar in the primary
                // color, and every other page gets an 8×8 dp dot in surfaceVariant.
                pages.indices.forEach { i ->
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 6.dp)
                            .height(if (i == page) 10.dp else 8.dp)
                            .width(if (i == page) 26.dp else 8.dp)
                            .background(
                                if (i == page) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.surfaceVariant,
                                RoundedCornerShape(4.dp),
                            ),
                    )
                }
            }
            Spacer(modifier = Modifier.height(28.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The back button is omitted on page 0, which is what keeps page from going below
                // 0.
                if (page > 0) {
                    OutlinedButton(onClick = { page -= 1 }) { Text("上一步") }
                }
                // On the last page the click calls onFinish and does not increment, so page never
                // passes lastIndex; for example, page 1 moves to 2, and page 2 finishes.
                // InitialFocus() is attached only on the first and last pages; on the middle page
                // an empty Modifier is chained instead.
                Button(
                    onClick = { if (page == pages.lastIndex) onFinish() else page += 1 },
                    modifier = Modifier.then(if (page == pages.lastIndex || page == 0) InitialFocus() else Modifier),
                ) {
                    // The label switches to the finishing wording only on the last page, matching
                    // the branch in onClick.
                    Text(if (page == pages.lastIndex) "开始使用" else "下一步", fontSize = 18.sp)
                }
            }
        }
    }
}
