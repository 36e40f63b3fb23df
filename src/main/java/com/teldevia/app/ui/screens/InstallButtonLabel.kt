/*
 * Renders the 安装 label at 19 sp, two sizes above the 17 sp used by the other button labels here,
 * inside a Row-scoped content block.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Label of the "安装" button.
 */
internal object InstallButtonLabel {
    @Composable
    internal operator fun RowScope.invoke() {
        Text(text = "安装", fontSize = 19.sp)
    }
}
