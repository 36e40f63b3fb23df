/*
 * Renders the default connection-mode option, asking the TV to confirm each connection, at 15 sp
 * with no explicit color.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal val SettingsConfirmDefaultLabel: @Composable RowScope.() -> Unit = {
    Text(text = "每次连接需电视确认（默认）", fontSize = 15.sp)
}
