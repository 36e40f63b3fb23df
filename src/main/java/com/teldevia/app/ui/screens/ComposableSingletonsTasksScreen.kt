package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas shared by the tasks screen.
object ComposableSingletonsTasksScreen {
    /**
     * Created once per process, so each recomposition reuses the same lambda instance. The integer
     * is the group key Compose uses to match this lambda's slot across recompositions, so changing
     * it resets its remembered state.
     */
    internal var backLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1999832514, false, ::tasksBackLabel) as Function3<RowScope, Composer, Int, Unit>

    internal var continueLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1574130689, false, ::tasksContinueLabel) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The false argument marks the lambda as not tracked, so it never captures changing state to
     * observe.
     */
    internal var pauseLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1592923256, false, ::tasksPauseLabel) as Function3<RowScope, Composer, Int, Unit>

    internal var cancelLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(970231268, false, ::tasksCancelLabel) as Function3<RowScope, Composer, Int, Unit>
}
