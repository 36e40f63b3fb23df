/*
 * Provides plain functions that run a row-scoped composable label when given a RowScope, a
 * Composer and a changed mask directly, for callers that hold those values rather than a
 * composable context. Each one goes through label, which retypes the lambda and invokes it, so the
 * call must happen inside an active composition with that Composer.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

// Bodies of the cached tasks-screen lambdas: back, continue, pause and cancel labels.
@Suppress("UNCHECKED_CAST")
private fun label(content: @Composable RowScope.() -> Unit) = content as Function3<RowScope, Composer, Int, Unit>

/**
 * Passes scope, composer and changed through unchanged, and keeps no state between calls.
 */
internal fun tasksBackLabel(scope: RowScope, composer: Composer, changed: Int) =
    label(TasksBackButtonLabel)(scope, composer, changed)

internal fun tasksContinueLabel(scope: RowScope, composer: Composer, changed: Int) =
    label(TasksContinueButtonLabel)(scope, composer, changed)

internal fun tasksPauseLabel(scope: RowScope, composer: Composer, changed: Int) =
    label(TasksPauseButtonLabel)(scope, composer, changed)

internal fun tasksCancelLabel(scope: RowScope, composer: Composer, changed: Int) =
    label(TasksCancelButtonLabel)(scope, composer, changed)
