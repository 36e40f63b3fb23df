/*
 * Holds the icon, title and body text for one onboarding page.
 */
package com.teldevia.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class OnboardingPage(val icon: ImageVector, val title: String, val body: String)
