/*
 * Callback object that calls the view model's refresh when invoked.
 */
package de.elrorix.appstore

internal class RefreshAction(private val model: StoreViewModel) : () -> Unit {
    override fun invoke() {
        model.refresh()
    }
}
