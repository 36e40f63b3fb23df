/*
 * Renders the receive-strategy part of settings: a header, a row of two mode buttons and, in
 * auto-accept mode only, a warning. The filled Button marks the current ReceiveMode read from
 * receiveMode, and the outlined one offers the other mode. Going back to per-transfer confirmation
 * writes to DeviceConfigStore at once. Choosing auto-accept only sets showAutoConfirm, and this
 * section never sets AUTO_ACCEPT_ALL itself.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text
import com.teldevia.app.data.DeviceConfigStore
import com.teldevia.app.data.ReceiveMode

@Composable
internal fun BoxScope.SettingsAutoConfirmContent(
    config: DeviceConfigStore,
    receiveMode: State<ReceiveMode>,
    showAutoConfirm: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "接收策略",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 19.sp,
            fontWeight = FontWeight.Medium
        )
        Row(
            modifier = Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Every mode other than CONFIRM_EACH takes the else branch and shows auto-accept as
            // the current choice.
            if (receiveMode.value == ReceiveMode.CONFIRM_EACH) {
                // The filled button marks the active mode, and its empty onClick makes clicking it
                // do nothing.
                Button(onClick = {}) { Text("每次确认") }
                // This only raises the showAutoConfirm flag and leaves the stored mode unchanged.
                OutlinedButton(onClick = { showAutoConfirm.value = true }) { Text("全自动接收…") }
            } else {
                // Returning to per-transfer confirmation needs no prompt, so it is stored right
                // away.
                OutlinedButton(onClick = { config.setReceiveMode(ReceiveMode.CONFIRM_EACH) }) {
                    Text("每次确认")
                }
                Button(onClick = {}) { Text("全自动接收") }
            }
        }
        // This compares against AUTO_ACCEPT_ALL exactly, so any other value that reaches the else
        // branch above shows no warning.
        if (receiveMode.value == ReceiveMode.AUTO_ACCEPT_ALL) {
            Text(
                "⚠ 任何持有有效令牌的设备都可直接发送文件，无需电视确认。仅在你完全信任当前局域网时开启。",
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.error,
                fontSize = 14.sp
            )
        }
    }
}
