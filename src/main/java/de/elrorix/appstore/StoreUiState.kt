/*
 * Immutable snapshot of the store screen, built entirely from defaults when nothing is set. The
 * progress map holds a fraction for each string key.
 */
package de.elrorix.appstore

data class StoreUiState(
    val user: String? = null,
    val apps: List<AppEntry> = emptyList(),
    val loading: Boolean = false,
    val hint: String? = null,
    val needsAuthentication: Boolean = false,
    val progress: Map<String, Float> = emptyMap(),
    val message: String? = null,
    val focus: String? = null,
    val pendingCredentials: Credentials? = null,
    val installPermission: Boolean = false,
    val autoCheck: Boolean = true,
)
