package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.teldevia.app.util.ErrorCodes

/**
 * Message for error E-APK-002, followed by a hint to return to this
 * page after granting the permission.
 */
internal object ErrorMessageText {
    /**
     * Requires a BoxScope receiver, so it must be placed inside a Box.
     */
    @Composable
    internal operator fun BoxScope.invoke() {
        // The message text comes from ErrorCodes under the key "E-APK-002", so this hint stays in
        // step with that code's shared message.
        val msg = ErrorCodes.message("E-APK-002")
        // The newline puts the return hint on its own line below the error message.
        val text = "$msg\n授权后返回本页继续安装。"
        Text(
            text = text,
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            lineHeight = 24.sp,
        )
    }
}
