/*
 * Renders the access code card as a lazy list item and sends its setup callback to the view
 * model's setup.
 */
package de.elrorix.appstore

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CatalogAccessCardItem(
    private val state: StoreUiState,
    private val vm: StoreViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        AccessCodeCard(state = state, onSetup = vm::setup)
    }
}
