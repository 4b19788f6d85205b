/*
 * Callback object that asks the view model to dismiss the setup when invoked.
 */
package de.elrorix.appstore

internal class StoreSetupDismissAction(private val model: StoreViewModel) : () -> Unit {
    override fun invoke() {
        model.dismissSetup()
    }
}
