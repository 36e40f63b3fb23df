/*
 * Holds extra fixed colors with no slot in the Material color scheme, read directly as TvColors
 * fields.
 */
package com.teldevia.app.ui.theme

import androidx.compose.ui.graphics.Color

object TvColors {
    val success = Color(0xFF4ADE80)
    val onSuccess = Color(0xFF0A2E1A)
    val successSoft = Color(0xFFBBF7D0)
    val warning = Color(0xFFFBBF24)
    val warningSoft = Color(0xFFFDE68A)
    val primarySoft = Color(0xFFB3D4FF)
    val qrCardBorder = Color(0xFFE8EDF6)
}
