/*
 * Collects the settings screen's button-label lambdas in one internal object, each typed as
 * row-scoped composable content so it can fill a row slot such as a button body. Each field is set
 * once, when the object initializes, from a top-level value, so every read returns the same lambda
 * instance.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSettingsScreen {
    internal val saveLabel: @Composable RowScope.() -> Unit = SettingsSaveLabel

    internal val cancelLabel: @Composable RowScope.() -> Unit = SettingsCancelLabel

    internal val editLabel: @Composable RowScope.() -> Unit = SettingsEditButtonLabel

    internal val confirmDefaultLabel: @Composable RowScope.() -> Unit = SettingsConfirmDefaultLabel

    internal val autoAcceptAllLabel: @Composable RowScope.() -> Unit = SettingsAutoAcceptAllLabel

    internal val confirmLabel: @Composable RowScope.() -> Unit = SettingsConfirmLabel

    internal val autoAcceptRiskLabel: @Composable RowScope.() -> Unit = SettingsAutoAcceptRiskLabel

    internal val clearLabel: @Composable RowScope.() -> Unit = SettingsClearLabel

    internal val diagnoseLabel: @Composable RowScope.() -> Unit = SettingsDiagnoseLabel

    internal val backLabel: @Composable RowScope.() -> Unit = SettingsBackLabel
}
