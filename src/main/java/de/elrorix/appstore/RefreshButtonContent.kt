/*
 * Renders a refresh icon button inside a row, and a click calls the view model's refresh.
 */
package de.elrorix.appstore

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class RefreshButtonContent(
    private val model: StoreViewModel,
    private val state: State<StoreUiState>,
) {
    @Composable
    fun RowScope.Content() {
        IconButton(
            onClick = model::refresh,
            enabled = !state.value.loading,
        ) { Icon(Icons.Default.Refresh, contentDescription = null) }
    }
}
