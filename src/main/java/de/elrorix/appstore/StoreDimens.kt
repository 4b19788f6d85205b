/*
 * Shared spacing values for the store screens.
 */
package de.elrorix.appstore

import androidx.compose.ui.unit.dp

object StoreDimens {
    val screen = 16.dp
    val section = 14.dp
    val cardPadding = 16.dp
    val itemGap = 8.dp
}
