package de.elrorix.appstore

/**
 * The default autoCheck of true matches the StorePreferences default.
 */
data class StoreUiState(
    val user: String? = null,
    val entries: List<AppEntry> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val authFailed: Boolean = false,
    val progress: Map<String, Float> = emptyMap(),
    val message: String? = null,
    val focus: String? = null,
    val pendingSetup: Credentials? = null,
    val needsInstallPermission: Boolean = false,
    val autoCheck: Boolean = true,
)
