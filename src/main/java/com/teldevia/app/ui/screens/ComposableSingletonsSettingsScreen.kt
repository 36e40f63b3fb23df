package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Holds shared row-scoped label lambdas so they are created once rather than rebuilt on every
 * recomposition.
 */
internal object ComposableSingletonsSettingsScreen {
    /**
     * The lambda index does not follow the referenced name's suffix: lambda_2 points to Lambda3,
     * lambda_9 to Lambda10, and lambda_10 to Lambda2. Look up the target before swapping entries.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = SettingsScreenLambda1

    internal val lambda_2: @Composable RowScope.() -> Unit = SettingsScreenLambda3

    internal val lambda_3: @Composable RowScope.() -> Unit = SettingsEditButtonLabel

    internal val lambda_4: @Composable RowScope.() -> Unit = SettingsConfirmDefaultLabel

    internal val lambda_5: @Composable RowScope.() -> Unit = SettingsAutoAcceptAllLabel

    internal val lambda_6: @Composable RowScope.() -> Unit = SettingsConfirmLabel

    internal val lambda_7: @Composable RowScope.() -> Unit = SettingsAutoAcceptRiskLabel

    internal val lambda_8: @Composable RowScope.() -> Unit = SettingsClearLabel

    internal val lambda_9: @Composable RowScope.() -> Unit = SettingsScreenLambda10

    internal val lambda_10: @Composable RowScope.() -> Unit = SettingsScreenLambda2
}
