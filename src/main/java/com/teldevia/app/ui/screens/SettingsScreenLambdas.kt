/*
 * Holds four composable lambdas with fixed text for the content slot of a row-scoped button. Each
 * one draws a single Text at a set font size, and as top-level values each is one shared instance.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Settings labels that ComposableSingletonsSettingsScreen refers to: save, back, cancel and diagnose.
internal val SettingsSaveLabel: @Composable RowScope.() -> Unit = {
    Text(text = "保存", fontSize = 15.sp)
}

/**
 * The back label is the only one at 17.sp; the other three use 15.sp.
 */
internal val SettingsBackLabel: @Composable RowScope.() -> Unit = {
    Text(text = "返回", fontSize = 17.sp)
}

internal val SettingsCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "取消", fontSize = 15.sp)
}

internal val SettingsDiagnoseLabel: @Composable RowScope.() -> Unit = {
    Text(text = "诊断信息", fontSize = 15.sp)
}
