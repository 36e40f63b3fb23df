/*
 * Supplies the stop-receiving button's label as a RowScope extension lambda, so it fits a button's
 * content slot, at a compact 14sp size.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Button label used by HomeScreen.kt.
object ComposableSingletonsHomeScreen {
    internal var stopReceivingLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "停止接收",
                fontSize = 14.sp,
            )
        }
}
