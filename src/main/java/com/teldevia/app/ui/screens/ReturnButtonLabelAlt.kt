/*
 * Renders the same 返回 text at the same 17 sp size as ReturnButtonLabel. The two are separate, so
 * changing one leaves the other as it is.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Second "返回" button label, same as [ReturnButtonLabel].
 */
internal object ReturnButtonLabelAlt {
    @Composable
    internal operator fun RowScope.invoke() {
        Text(text = "返回", fontSize = 17.sp)
    }
}
