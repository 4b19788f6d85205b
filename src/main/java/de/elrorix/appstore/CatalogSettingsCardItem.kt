/*
 * Renders the settings card as a lazy list item and hands it the current state and the view model.
 */
package de.elrorix.appstore

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CatalogSettingsCardItem(
    private val state: StoreUiState,
    private val vm: StoreViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsCard(state = state, vm = vm)
    }
}
