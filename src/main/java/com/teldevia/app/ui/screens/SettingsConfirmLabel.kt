/*
 * Shows the same TV-confirmation text as the default-mode label but without the default marker, at
 * 15 sp.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal val SettingsConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(text = "每次连接需电视确认", fontSize = 15.sp)
}
