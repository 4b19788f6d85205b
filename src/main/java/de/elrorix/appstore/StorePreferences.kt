/*
 * Stores store settings in the private "store" SharedPreferences file, and each property reads or
 * writes its own key directly. Automatic checks default to on, the notification question defaults
 * to not asked, and the notified set defaults to empty.
 */
package de.elrorix.appstore

import android.content.Context

class StorePreferences(context: Context) {
    private val prefs = context.getSharedPreferences("store", Context.MODE_PRIVATE)

    var autoCheck: Boolean
        get() = prefs.getBoolean("autoCheck", true)
        set(value) { prefs.edit().putBoolean("autoCheck", value).apply() }

    var notificationAsked: Boolean
        get() = prefs.getBoolean("notificationAsked", false)
        set(value) { prefs.edit().putBoolean("notificationAsked", value).apply() }

    /**
     * Setters save asynchronously through apply.
     */
    var notified: Set<String>
        get() = prefs.getStringSet("notified", emptySet()).orEmpty()
        set(value) { prefs.edit().putStringSet("notified", value).apply() }
}
