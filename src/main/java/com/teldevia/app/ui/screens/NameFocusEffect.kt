/*
 * When the name is being edited, moves focus to the name field and then shows the soft keyboard.
 */
package com.teldevia.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.requestNameFocus(
    keyboard: SoftwareKeyboardController?,
    editingName: MutableState<Boolean>,
    nameFocus: FocusRequester
) {
    if (editingName.value) {
        // runCatching swallows any exception from the focus request, so the keyboard is still
        // shown when focusing fails.
        runCatching { nameFocus.requestFocus() }
        keyboard?.show()
    }
}
