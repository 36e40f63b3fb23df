/*
 * Draws the hint shown after the system installer is launched, telling the viewer to pick 「安装」
 * with the remote to confirm. The text uses the theme's soft success colour and must be drawn with
 * a BoxScope receiver.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.teldevia.app.ui.theme.TvColors

/**
 * Hint shown once the system installer has been launched.
 */
internal object AuthorizedHintText {
    @Composable
    internal operator fun BoxScope.invoke() {
        // The 12 dp padding and a 22 sp line height over 15 sp text space out the long sentence
        // when it wraps.
        Text(
            text = "已调起系统安装器：请在电视弹出的安装界面中，用遥控器选择「安装」完成确认。",
            modifier = Modifier.padding(12.dp),
            color = TvColors.successSoft,
            fontSize = 15.sp,
            lineHeight = 22.sp,
        )
    }
}
