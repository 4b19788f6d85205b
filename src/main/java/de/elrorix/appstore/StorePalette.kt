/*
 * Fixed colors for the store's dark green theme, plus a backdrop gradient built from the three
 * background shades.
 */
package de.elrorix.appstore

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object StorePalette {
    val backgroundTop = Color(0xFF16301F)
    val background = Color(0xFF0E1C16)
    val backgroundBottom = Color(0xFF102027)
    val card = Color(0xFF172B21)
    val cardRaised = Color(0xFF20392C)
    val textPrimary = Color(0xFFF2F4F2)
    val textSecondary = Color(0xFFB3C6B6)
    val accent = Color(0xFFB8D99E)
    val divider = Color(0xFF2E4A3A)
    val ok = Color(0xFF8CC35A)
    val brandGreen = Color(0xFF5E8C38)
    val warn = Color(0xFFE6A94F)
    val error = Color(0xFFEF7D64)
    val beta = Color(0xFF7FA8D8)

    /**
     * The gradient runs from the top shade through the main background at 45 percent to the bottom
     * shade.
     */
    val backdrop = Brush.verticalGradient(
        0.0f to backgroundTop,
        0.45f to background,
        1.0f to backgroundBottom,
    )
}
