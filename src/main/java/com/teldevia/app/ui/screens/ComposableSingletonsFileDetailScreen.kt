/*
 * Holds this screen's button labels as composable RowScope extension lambdas, so each drops into a
 * button's content slot; the install and open labels use 18sp, the other three 17sp, and only the
 * delete label sets a color.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

// Button labels used by FileDetailScreen.kt.
object ComposableSingletonsFileDetailScreen {
    /**
     * 18sp here and on openLabel sets these two labels one step above the 17sp labels that follow.
     */
    internal var installLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "安装",
                fontSize = 18.sp,
            )
        }
    internal var openLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "打开",
                fontSize = 18.sp,
            )
        }
    internal var openWithLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "打开方式…",
                fontSize = 17.sp,
            )
        }
    /**
     * The color is read from MaterialTheme.colorScheme.error during composition, so this label
     * follows the active theme's error color rather than a fixed value.
     */
    internal var deleteLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "删除",
                fontSize = 17.sp,
                color = MaterialTheme.colorScheme.error,
            )
        }
    internal var backLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "返回",
                fontSize = 17.sp,
            )
        }
}
