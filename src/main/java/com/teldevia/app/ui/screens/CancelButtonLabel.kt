/*
 * Renders the 取消 label at 17 sp as a RowScope member extension, so it can only be drawn where a
 * Row scope is the receiver, such as button content.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Label of the "取消" button.
 */
internal object CancelButtonLabel {
    @Composable
    internal operator fun RowScope.invoke() {
        Text(text = "取消", fontSize = 17.sp)
    }
}
