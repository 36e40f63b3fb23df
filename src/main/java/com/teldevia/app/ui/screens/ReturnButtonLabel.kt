/*
 * Renders the 返回 label at 17 sp as a RowScope member extension, so it must be drawn inside a
 * Row-scoped content block.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Label of the "返回" button.
 */
internal object ReturnButtonLabel {
    @Composable
    internal operator fun RowScope.invoke() {
        Text(text = "返回", fontSize = 17.sp)
    }
}
