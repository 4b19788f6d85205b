/*
 * Content for a pull-to-refresh box. It reads the current state value during composition and
 * renders the catalog screen with that value and the view model.
 */
package de.elrorix.appstore

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

internal class PullToRefreshContent(
    private val model: StoreViewModel,
    private val state: State<StoreUiState>,
) {
    @Composable
    fun BoxScope.Content() {
        CatalogScreen(state.value, model, Modifier)
    }
}
