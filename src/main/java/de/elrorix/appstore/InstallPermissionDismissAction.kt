package de.elrorix.appstore

/**
 * Each invocation calls dismissInstallPermission and keeps no state of its own.
 */
private class InstallPermissionDismissAction(private val model: StoreViewModel) : () -> Unit {
    override fun invoke() {
        model.dismissInstallPermission()
    }
}
