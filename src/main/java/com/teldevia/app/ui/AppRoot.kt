/*
 * Builds the app's single navigation graph. One remembered nav controller drives a NavHost whose
 * first screen depends on whether onboarding should show. Each screen gets lambdas that navigate
 * forward or pop back instead of holding the controller itself. The file screens (detail, preview
 * and install) read a fileId argument that Routes builds into their paths.
 */
package com.teldevia.app.ui

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.teldevia.app.ui.screens.DiagnoseScreen
import com.teldevia.app.ui.screens.FileDetailScreen
import com.teldevia.app.ui.screens.FilesScreen
import com.teldevia.app.ui.screens.HomeScreen
import com.teldevia.app.ui.screens.InstallScreen
import com.teldevia.app.ui.screens.OnboardingScreen
import com.teldevia.app.ui.screens.PreviewScreen
import com.teldevia.app.ui.screens.SettingsScreen
import com.teldevia.app.ui.screens.TasksScreen

@Composable
fun AppRoot(
    showOnboarding: Boolean,
    onOnboardingDone: () -> Unit
) {
    // The controller is remembered across recompositions, so every lambda below acts on the same
    // back stack.
    val nav = rememberNavController()
    val startDestination = if (showOnboarding) Routes.ONBOARDING else Routes.HOME

    // Every route change fades the old screen out and the new one in.
    NavHost(
        navController = nav,
        startDestination = startDestination,
        modifier = Modifier,
        enterTransition = { fadeIn() },
        exitTransition = { fadeOut() }
    ) {
        composable(Routes.ONBOARDING) {
            // The host callback runs first; then home is pushed while the stack is popped up to
            // and including onboarding, so Back from home cannot return to it.
            OnboardingScreen(
                onFinish = {
                    onOnboardingDone()
                    nav.navigate(Routes.HOME) { popUpTo(Routes.ONBOARDING) { inclusive = true } }
                }
            )
        }
        // Home is the hub, and each of its four actions pushes a new route, so Back from those
        // screens lands on home again.
        composable(Routes.HOME) {
            HomeScreen(
                onOpenTasks = { nav.navigate(Routes.TASKS) },
                onOpenFiles = { nav.navigate(Routes.FILES) },
                onOpenSettings = { nav.navigate(Routes.SETTINGS) },
                onOpenDiagnose = { nav.navigate(Routes.DIAGNOSE) }
            )
        }
        composable(Routes.TASKS) {
            TasksScreen(onBack = { nav.popBackStack() })
        }
        composable(Routes.FILES) {
            FilesScreen(
                onFileClick = { fileId -> nav.navigate(Routes.fileDetail(fileId)) },
                onBack = { nav.popBackStack() }
            )
        }
        // A missing fileId argument becomes an empty string instead of null, so the screen always
        // receives a non-null id.
        composable(Routes.FILE_DETAIL) { backStackEntry ->
            val fileId = backStackEntry.arguments?.getString("fileId") ?: ""
            FileDetailScreen(
                fileId = fileId,
                onOpenPreview = { id -> nav.navigate(Routes.preview(id)) },
                onOpenInstall = { id -> nav.navigate(Routes.install(id)) },
                onBack = { nav.popBackStack() }
            )
        }
        composable(Routes.PREVIEW) { backStackEntry ->
            val fileId = backStackEntry.arguments?.getString("fileId") ?: ""
            PreviewScreen(fileId = fileId, onBack = { nav.popBackStack() })
        }
        composable(Routes.INSTALL) { backStackEntry ->
            val fileId = backStackEntry.arguments?.getString("fileId") ?: ""
            InstallScreen(fileId = fileId, onBack = { nav.popBackStack() })
        }
        composable(Routes.SETTINGS) {
            SettingsScreen(
                onOpenDiagnose = { nav.navigate(Routes.DIAGNOSE) },
                onBack = { nav.popBackStack() }
            )
        }
        // Diagnose is pushed from both home and settings, and popping returns to whichever screen
        // opened it.
        composable(Routes.DIAGNOSE) {
            DiagnoseScreen(onBack = { nav.popBackStack() })
        }
    }
}
