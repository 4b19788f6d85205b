/*
 * Keeps the app store screen's state: it loads saved credentials when created, fetches the catalog
 * on the IO dispatcher, and publishes everything through one read-only StateFlow of StoreUiState.
 * The credentials and catalog fields are shared by every method. Refresh and setup replace the
 * catalog, install reads the credentials, and refreshInstalled and nameOf read the catalog, so
 * they do nothing or fall back until a fetch has succeeded. An install runs through download,
 * verification and hand-off to ApkInstaller. Its outcome arrives later through
 * ApkInstaller.results, which init collects to clear the progress entry.
 */
package de.elrorix.appstore

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class StoreViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This is a getter rather than a stored value, so the properties below can use it while the
     * object is still being constructed.
     */
    private val context get() = getApplication<Application>()
    private val credentialStore = CredentialStore(context)
    private val preferences = StorePreferences(context)
    private val client = StoreClient()
    /**
     * Read synchronously at construction. It is null when no device is set up, and fetches then
     * run with null credentials.
     */
    private var credentials: Credentials? = credentialStore.load()
    /**
     * Null until refresh or setup succeeds, and reset to null by logout.
     */
    private var catalog: Catalog? = null

    private val _state = MutableStateFlow(StoreUiState(
        user = credentials?.user,
        autoCheck = preferences.autoCheck,
    ))
    val state: StateFlow<StoreUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Runs for the whole ViewModel lifetime. Each result removes its package from
            // progress, which lets install start that package again. On success the message uses
            // the display name; on failure it uses the installer's own text.
            ApkInstaller.results.collect { result ->
                _state.update {
                    it.copy(
                        progress = it.progress - result.packageName,
                        message = if (result.success) "${nameOf(result.packageName)} installiert." else result.message,
                    )
                }
                refreshInstalled()
            }
        }
        UpdateCheck.schedule(context)
        // The first catalog load uses the stored credentials, if there are any.
        refresh()
    }

    fun refresh() {
        // The credentials are captured before launching, so a setup or logout that happens during
        // the fetch does not change which credentials this request uses.
        val currentCredentials = credentials
        viewModelScope.launch {
            _state.update { it.copy(loading = true, hint = null) }
            try {
                // The catalog field is assigned before the state update below, which reads it with
                // !!.
                catalog = withContext(Dispatchers.IO) { client.fetchCatalog(currentCredentials) }
                _state.update {
                    it.copy(
                        loading = false,
                        hint = rejectedHint(catalog!!),
                        needsAuthentication = false,
                    )
                }
                refreshInstalled()
                // Overwrites the stored notified set with one key per available update, written as
                // package:versionCode, for example com.a.b:42.
                preferences.notified = UpdateCheck.updatesFor(context, catalog!!)
                    .map { app -> "${app.packageName}:${app.versionCode}" }
                    .toSet()
            } catch (_: AuthenticationException) {
                // The hint stays cleared, since it was reset at the start of refresh.
                _state.update { it.copy(loading = false, needsAuthentication = true) }
            } catch (exception: Exception) {
                _state.update {
                    it.copy(
                        loading = false,
                        hint = "Appstore nicht erreichbar: ${exception.message ?: "unbekannter Fehler"}",
                    )
                }
            }
        }
    }

    fun offerSetup(candidate: Credentials) {
        // This only stages the candidate for confirmation; nothing is stored until setup runs.
        _state.update { it.copy(pendingCredentials = candidate) }
    }

    fun dismissSetup() {
        _state.update { it.copy(pendingCredentials = null) }
    }

    /**
     * Checks the candidate by fetching a catalog with it. The credentials are saved and adopted
     * only after that fetch succeeds, so an invalid code never replaces stored credentials.
     */
    fun setup(candidate: Credentials) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, hint = null, pendingCredentials = null) }
            try {
                val fetched = withContext(Dispatchers.IO) { client.fetchCatalog(candidate) }
                credentialStore.save(candidate)
                credentials = candidate
                catalog = fetched
                _state.update {
                    it.copy(
                        loading = false,
                        user = candidate.user,
                        hint = rejectedHint(fetched),
                        needsAuthentication = false,
                        message = "Gerät „${candidate.user}“ eingerichtet.",
                    )
                }
                refreshInstalled()
                // Reschedules the background check now that the credentials have changed.
                UpdateCheck.schedule(context)
            } catch (_: AuthenticationException) {
                // Unlike refresh, a rejected candidate here shows a hint instead of setting
                // needsAuthentication, and the existing credentials stay as they were.
                _state.update { it.copy(loading = false, hint = "Einrichtungscode ungültig oder bereits ersetzt.") }
            } catch (exception: Exception) {
                _state.update { it.copy(loading = false, hint = "Appstore nicht erreichbar: ${exception.message ?: "unbekannter Fehler"}") }
            }
        }
    }

    fun logout() {
        credentialStore.clear()
        credentials = null
        catalog = null
        UpdateCheck.schedule(context)
        // A fresh state drops the user, apps, progress and messages and keeps only the autoCheck
        // preference. The refresh after it fetches with null credentials.
        _state.update { StoreUiState(autoCheck = it.autoCheck) }
        refresh()
    }

    fun setAutoCheck(enabled: Boolean) {
        // The preference is stored before rescheduling.
        preferences.autoCheck = enabled
        UpdateCheck.schedule(context)
        _state.update { it.copy(autoCheck = enabled) }
    }

    fun focus(packageName: String) {
        _state.update { it.copy(focus = packageName) }
    }

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    fun dismissInstallPermission() {
        _state.update { it.copy(installPermission = false) }
    }

    fun install(app: CatalogApp) {
        // The store's own package is not installed through ApkInstaller; its download is opened in
        // a browser instead. NEW_TASK is required because the activity is started from the
        // application context.
        if (app.packageName == context.packageName) {
            val openStoreDownload = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://appstore.example/appstore/api/public/Store.apk"),
            ).addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(openStoreDownload)
            } catch (_: ActivityNotFoundException) {
                _state.update {
                    it.copy(
                        message = "Kein Browser verfügbar. " +
                            "Der Download ist auf appstore.example verfügbar.",
                    )
                }
            }
            return
        }

        val currentCredentials = credentials
        // Without the unknown-sources permission, the flag asks the UI to prompt, presumably
        // through installPermissionIntent, and no download begins.
        if (!context.packageManager.canRequestPackageInstalls()) {
            _state.update { it.copy(installPermission = true) }
            return
        }
        // A package is present in progress from start until its installer result arrives, so this
        // rejects a second concurrent install of the same app.
        if (app.packageName in _state.value.progress) return

        viewModelScope.launch {
            _state.update {
                it.copy(
                    progress = it.progress + (app.packageName to 0f),
                )
            }
            try {
                val directory = File(context.cacheDir, "apk").apply { mkdirs() }
                // The version code in the file name, as in com.a.b-42.apk, keeps different
                // versions from sharing one cached file.
                val file = directory.resolve("${app.packageName}-${app.versionCode}.apk")
                withContext(Dispatchers.IO) {
                    // The callback runs on the IO thread. MutableStateFlow.update retries its
                    // compare-and-set, so concurrent progress writes are not lost.
                    client.download(app, currentCredentials, file) { done ->
                        _state.update {
                            it.copy(
                                progress = it.progress + (app.packageName to done),
                            )
                        }
                    }
                    // If verification throws, install is never called; the generic catch removes
                    // the progress entry and shows the exception message.
                    ApkVerifier.verify(context, file, app)
                    ApkInstaller.install(context, file, app.packageName)
                }
                // A value of -1f marks the app as handed to the installer. The entry stays in
                // place, and keeps blocking repeats, until the init collector removes it.
                _state.update {
                    it.copy(
                        progress = it.progress + (app.packageName to -1f),
                    )
                }
            } catch (_: AuthenticationException) {
                _state.update {
                    it.copy(
                        progress = it.progress - app.packageName,
                        needsAuthentication = true,
                    )
                }
            } catch (exception: Exception) {
                _state.update {
                    it.copy(
                        progress = it.progress - app.packageName,
                        message = exception.message ?: "Download fehlgeschlagen.",
                    )
                }
            }
        }
    }

    fun installPermissionIntent(): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        )

    fun refreshInstalled() {
        // Does nothing without a catalog. Otherwise it rebuilds every entry by querying the
        // installed version on the calling thread.
        val apps = catalog?.apps ?: return
        _state.update {
            it.copy(apps = apps.map { app ->
                val installed = installedVersion(context, app.packageName)
                AppEntry(app, installed, statusOf(installed, app))
            })
        }
    }

    /**
     * Joins up to two count sentences. For example, rejected = 2 and invalid = 0 gives only the
     * plural first sentence. When both counts are 0 the joined string is empty and becomes null,
     * so no hint is shown.
     */
    private fun rejectedHint(catalog: Catalog): String? = listOf(
        when (catalog.rejected) {
            0 -> null
            1 -> "1 App ohne gültige Nordwind-Freigabe wird nicht angezeigt."
            else -> "${catalog.rejected} Apps ohne gültige Nordwind-Freigabe werden nicht angezeigt."
        },
        when (catalog.invalid) {
            0 -> null
            1 -> "1 App kann diese Store-Version nicht anzeigen."
            else -> "${catalog.invalid} Apps kann diese Store-Version nicht anzeigen."
        },
    ).filterNotNull().joinToString(" ").takeIf(String::isNotEmpty)

    /**
     * Falls back to the raw package name when there is no catalog or the package is not in it.
     */
    private fun nameOf(packageName: String): String =
        catalog?.apps?.firstOrNull { it.packageName == packageName }?.name ?: packageName

    /** Ask for the notification permission once — only when background checks
     *  are on and we aren't allowed to post. */
    fun shouldAskForNotifications(): Boolean {
        // Below API 33 there is no runtime notification permission to request, so this returns
        // false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        if (UpdateCheck.canNotify(context) || preferences.notificationAsked || !preferences.autoCheck) return false
        // The flag is stored before returning true, so this method returns true at most once.
        preferences.notificationAsked = true
        return true
    }
}
