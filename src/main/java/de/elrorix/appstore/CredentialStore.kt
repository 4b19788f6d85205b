package de.elrorix.appstore

import android.content.Context

/** Keeps the credentials in the app's private preferences file `credentials`, which stays out of backups. */
class CredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    fun load(): Credentials? {
        val user = prefs.getString("user", null) ?: return null
        val token = prefs.getString("token", null) ?: return null
        return Credentials(user, token)
    }

    fun save(credentials: Credentials) {
        prefs.edit().putString("user", credentials.user).putString("token", credentials.token).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
