/*
 * Draws a single status row inside a box: a colored dot, a receiving label with an address line
 * under it, and free-space text at the far end. All three state inputs are read through the read
 * helpers during composition, and the address line adds the port taken from the shared HTTP
 * server.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.teldevia.app.di.ServiceLocator
import com.teldevia.app.ui.components.StatusDot
import com.teldevia.app.ui.theme.TvColors
import com.teldevia.app.util.Formatters

@Composable
fun BoxScope.HomeScreenSurfaceContent(
    isReceiving: State<Boolean>,
    lanIp: State<String?>,
    freeSpace: State<Long?>,
) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Dot color, label text and label color all branch on the same receiving flag, so they
        // switch together.
        StatusDot(
            color = if (readReceiving(isReceiving)) TvColors.success else MaterialTheme.colorScheme.error,
            modifier = Modifier.size(11.dp),
        )
        // Weight 1 lets the label column take the leftover width, which pushes the free-space text
        // to the row's end.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            Text(
                if (readReceiving(isReceiving)) "正在接收" else "接收未启动",
                color = if (readReceiving(isReceiving)) TvColors.successSoft else MaterialTheme.colorScheme.error,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            // The address line appears only while receiving and with a known LAN IP; otherwise the
            // column holds just the status label.
            if (readReceiving(isReceiving) && readLanIp(lanIp) != null) {
                Text(
                    "${readLanIp(lanIp)}:${ServiceLocator.httpServer.boundPort}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
        Text(
            Formatters.formatSize(readFreeSpace(freeSpace)),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}
