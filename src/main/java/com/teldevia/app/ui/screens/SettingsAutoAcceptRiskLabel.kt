/*
 * Shows the high-risk auto-accept-all option at 15 sp; the warning comes from the text itself, not
 * from a color.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal val SettingsAutoAcceptRiskLabel: @Composable RowScope.() -> Unit = {
    Text(text = "⚠ 全部自动接收（高风险）", fontSize = 15.sp)
}
