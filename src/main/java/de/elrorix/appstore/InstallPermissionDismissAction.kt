/*
 * Callback object that tells the view model to dismiss the install permission when invoked.
 */
package de.elrorix.appstore

internal class InstallPermissionDismissAction(private val model: StoreViewModel) : () -> Unit {
    override fun invoke() {
        model.dismissInstallPermission()
    }
}
