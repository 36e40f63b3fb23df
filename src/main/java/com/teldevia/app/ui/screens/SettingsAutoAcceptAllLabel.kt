/*
 * Renders the label 全部自动接收 at 15 sp in the theme's error color, setting it apart from the
 * uncolored option labels.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

internal val SettingsAutoAcceptAllLabel: @Composable RowScope.() -> Unit = {
    Text(text = "全部自动接收", color = MaterialTheme.colorScheme.error, fontSize = 15.sp)
}
