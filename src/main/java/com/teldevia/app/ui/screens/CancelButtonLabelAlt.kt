/*
 * Renders the same 取消 text at the same 17 sp size as CancelButtonLabel. The two are separate, so
 * changing one leaves the other as it is.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Second "取消" button label, same as [CancelButtonLabel].
 */
internal object CancelButtonLabelAlt {
    @Composable
    internal operator fun RowScope.invoke() {
        Text(text = "取消", fontSize = 17.sp)
    }
}
