/*
 * Renders the clear action's label 清空 at 14 sp, one size below the other settings labels, in the
 * theme's error color.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

internal val SettingsClearLabel: @Composable RowScope.() -> Unit = {
    Text(text = "清空", color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
}
