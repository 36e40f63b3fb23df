package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Button labels used by DiagnoseScreen.kt.
object ComposableSingletonsDiagnoseScreen {
    /**
     * Label for exporting the diagnostic log. Each lambda is a RowScope extension, so it drops
     * into a button's content slot; the 16sp size matches clearLogLabel, keeping the two actions
     * even.
     */
    internal var exportLogLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "导出诊断日志",
                fontSize = 16.sp,
            )
        }
    internal var clearLogLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "清空日志",
                fontSize = 16.sp,
            )
        }
    /**
     * Back uses 17sp, a step larger than the actions above.
     */
    internal var backLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "返回",
                fontSize = 17.sp,
            )
        }
}
