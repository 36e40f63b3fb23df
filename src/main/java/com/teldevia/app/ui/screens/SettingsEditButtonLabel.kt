/*
 * Renders the edit button's text at 15 sp with no explicit color, so it follows the enclosing
 * content color.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal val SettingsEditButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "修改", fontSize = 15.sp)
}
