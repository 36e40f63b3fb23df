/*
 * Supplies a back-button label as a RowScope extension lambda for a button's content slot, with a
 * leading ‹ mark and a compact 14sp size.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Button label used by FilesScreen.kt.
object ComposableSingletonsFilesScreen {
    internal var backLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "‹ 返回",
                fontSize = 14.sp,
            )
        }
}
