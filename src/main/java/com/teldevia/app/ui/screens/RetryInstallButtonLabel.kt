/*
 * Renders the 重试安装 label at 17 sp as a RowScope member extension, so it must be drawn inside a
 * Row-scoped content block.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Label of the "重试安装" button.
 */
internal object RetryInstallButtonLabel {
    @Composable
    internal operator fun RowScope.invoke() {
        Text(text = "重试安装", fontSize = 17.sp)
    }
}
