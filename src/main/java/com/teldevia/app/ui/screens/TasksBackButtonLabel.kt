/*
 * Renders the back button's text at 17 sp, which is larger than the 15 sp task action labels.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal val TasksBackButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "返回", fontSize = 17.sp)
}
