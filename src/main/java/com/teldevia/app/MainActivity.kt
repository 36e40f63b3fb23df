/*
 * Initializes the service locator, lets content draw behind the system bars, then renders AppRoot
 * inside the theme with the onboarding flag and a callback that persists completion.
 */
package com.teldevia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import com.teldevia.app.di.ServiceLocator
import com.teldevia.app.ui.AppRoot
import com.teldevia.app.ui.theme.TvDropTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ServiceLocator.init(this)
        // Edge-to-edge：内容铺满系统状态栏 / 导航栏区域。
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {
            TvDropTheme {
                // onboardingDone is a plain getter over preferences rather than a StateFlow, so
                // calling setOnboardingDone does not by itself trigger recomposition.
                val showOnboarding = !ServiceLocator.config.onboardingDone
                AppRoot(
                    showOnboarding,
                    { ServiceLocator.config.setOnboardingDone() }
                )
            }
        }
    }

    override fun onStop() {
        super.onStop()
    }
}
