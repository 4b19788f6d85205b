package de.elrorix.appstore

import android.net.Uri

/** The device's access to the store, sent as Basic credentials. */
data class Credentials(val user: String, val token: String) {
    companion object {
        /**
         * Reads a setup code, the link `elrorix-appstore://setup?user=<user>&token=<token>`; any other
         * text, or an empty user or token, gives null.
         */
        fun fromSetupCode(code: String): Credentials? {
            val uri = Uri.parse(code.trim())
            if (uri.scheme != "elrorix-appstore" || uri.host != "setup") return null
            val user = uri.getQueryParameter("user")?.takeIf(String::isNotEmpty) ?: return null
            val token = uri.getQueryParameter("token")?.takeIf(String::isNotEmpty) ?: return null
            return Credentials(user, token)
        }
    }
}
