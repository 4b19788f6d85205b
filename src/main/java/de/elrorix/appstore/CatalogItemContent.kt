/*
 * Renders one catalog entry as an app card. It looks the entry up by index in the captured list
 * and passes the card that app's progress, whether it has focus, and an install action.
 */
package de.elrorix.appstore

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CatalogItemContent(
    private val items: List<AppEntry>,
    private val state: StoreUiState,
    private val vm: StoreViewModel,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val entry = items[index]
        AppCard(
            entry = entry,
            progress = state.progress[entry.app.packageName],
            isFocused = entry.app.packageName == state.focus,
            onAction = { vm.install(entry.app) },
        )
    }
}
