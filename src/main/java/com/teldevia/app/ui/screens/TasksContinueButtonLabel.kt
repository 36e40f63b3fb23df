/*
 * Renders the continue button text for the tasks screen at 15 sp, with the color left to the
 * enclosing content.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal val TasksContinueButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "继续", fontSize = 15.sp)
}
