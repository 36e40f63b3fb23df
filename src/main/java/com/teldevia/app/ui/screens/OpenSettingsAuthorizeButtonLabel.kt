/*
 * Renders the 前往设置授权 label at 17 sp as a RowScope member extension, so it must be drawn inside a
 * Row-scoped content block such as button content.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Label of the "前往设置授权" button.
 */
internal object OpenSettingsAuthorizeButtonLabel {
    @Composable
    internal operator fun RowScope.invoke() {
        Text(text = "前往设置授权", fontSize = 17.sp)
    }
}
