/*
 * Setter callback that forwards a new auto-check flag to the view model.
 */
package de.elrorix.appstore

internal class SettingsAutoCheckSetter(private val model: StoreViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        model.setAutoCheck(value)
    }
}
