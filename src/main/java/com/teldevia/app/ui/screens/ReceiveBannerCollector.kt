/*
 * Maps server events onto one nullable banner string that the UI shows while it is non-null;
 * events other than FileReceived are ignored.
 */
package com.teldevia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.teldevia.app.transfer.ServerEvent
import com.teldevia.app.util.Formatters
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// Shows a banner for each received file and clears it after five seconds.
class ReceiveBannerCollector(
    private val receiveBanner: MutableState<String?>,
) : FlowCollector<ServerEvent> {
    override suspend fun emit(value: ServerEvent) {
        if (value is ServerEvent.FileReceived) {
            writeReceiveBanner(
                receiveBanner,
                "已接收：" + value.fileName + "（" + Formatters.formatSize(value.size) + "）",
            )
            // Suspending here holds this collector for five seconds, so the next event is handled
            // only after the banner clears.
            delay(5000)
            writeReceiveBanner(receiveBanner, null)
        }
    }
}
