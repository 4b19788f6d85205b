/*
 * Draws the store's Compose screens from StoreViewModel's state. StoreApp collects that state and
 * frames it: a snackbar per message, a one-time notification permission request, a top bar with a
 * refresh action, pull-to-refresh around CatalogScreen, and dialogs for pending setup credentials
 * and for the install permission. CatalogScreen puts a hint, the access card, one AppCard per
 * entry and the settings card into one lazy list and scrolls to a focused app. User actions go
 * back through StoreViewModel's methods; the composables keep only the snackbar host, the scroll
 * position and the typed setup code themselves.
 */
package de.elrorix.appstore

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Maps StorePalette onto a dark Material scheme and paints StorePalette.backdrop behind
 * everything; that backdrop only shows because StoreApp's Scaffold and TopAppBar use transparent
 * containers.
 */
@Composable
fun StoreTheme(content: @Composable () -> Unit) {
    val colors = darkColorScheme(
        primary = StorePalette.accent,
        onPrimary = StorePalette.background,
        secondary = StorePalette.brandGreen,
        background = StorePalette.background,
        onBackground = StorePalette.textPrimary,
        surface = StorePalette.card,
        onSurface = StorePalette.textPrimary,
        surfaceVariant = StorePalette.cardRaised,
        onSurfaceVariant = StorePalette.textSecondary,
        outline = StorePalette.divider,
        error = StorePalette.error,
    )
    MaterialTheme(colorScheme = colors) {
        Box(Modifier.fillMaxSize().background(StorePalette.backdrop)) { content() }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoreApp(vm: StoreViewModel) {
    // Read as a State inside composition, so each new StoreUiState from the flow recomposes
    // StoreApp.
    val state = vm.state.collectAsState()
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    val message = state.value.message
    // Keyed on the message text: showSnackbar suspends until the snackbar is dismissed or times
    // out, and only then is consumeMessage called. A different message arriving first cancels this
    // run, which dismisses the shown snackbar and skips consumeMessage for it.
    LaunchedEffect(message) {
        if (message != null) {
            snackbar.showSnackbar(message)
            vm.consumeMessage()
        }
    }
    // The callback is empty because the answer changes nothing here; UpdateCheck.canNotify reads
    // the permission when a notification is due.
    val askNotifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // The Unit key runs this once per entry into composition; shouldAskForNotifications decides
    // whether the request is made at all.
    LaunchedEffect(Unit) {
        if (vm.shouldAskForNotifications()) askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    Scaffold(
        containerColor = Color.Transparent,
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(painterResource(R.drawable.ic_brand), contentDescription = null, Modifier.size(32.dp))
                        Spacer(Modifier.width(StoreDimens.itemGap))
                        Text(stringResource(R.string.app_name))
                    }
                },
                actions = { with(RefreshButtonContent(vm, state)) { Content() } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.value.loading,
            onRefresh = RefreshAction(vm),
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            with(PullToRefreshContent(vm, state)) { Content() }
        }
    }

    // Shown whenever pendingCredentials is set; confirming calls setup with that candidate, while
    // Abbrechen and a tap outside both go through StoreSetupDismissAction.
    state.value.pendingCredentials?.let { candidate ->
        AlertDialog(
            onDismissRequest = StoreSetupDismissAction(vm),
            title = { Text("Gerät einrichten?") },
            text = { Text("Dieses Gerät wird für „${candidate.user}“ eingerichtet.") },
            confirmButton = { TextButton(onClick = { vm.setup(candidate) }) { Text("Einrichten") } },
            dismissButton = { TextButton(onClick = StoreSetupDismissAction(vm)) { Text("Abbrechen") } },
        )
    }
    if (state.value.installPermission) {
        // The confirm button calls dismissInstallPermission before starting the intent from
        // installPermissionIntent, so the flag is dismissed before the user leaves for the system
        // setting.
        AlertDialog(
            onDismissRequest = InstallPermissionDismissAction(vm),
            title = { Text("Installation erlauben") },
            text = { Text("Damit der Store Apps installieren kann, bitte „Unbekannte Apps installieren“ erlauben.") },
            confirmButton = {
                TextButton(onClick = {
                    vm.dismissInstallPermission()
                    context.startActivity(vm.installPermissionIntent())
                }) { Text("Zu den Einstellungen") }
            },
            dismissButton = { TextButton(onClick = InstallPermissionDismissAction(vm)) { Text("Abbrechen") } },
        )
    }
}

/**
 * Items in order: the optional hint, the access card, one card per app, then the settings card, so
 * each app's list position is its index plus one or two.
 */
@Composable
fun CatalogScreen(state: StoreUiState, vm: StoreViewModel, modifier: Modifier = Modifier) {
    val apps = state.apps
    val listState = rememberLazyListState()
    // Keyed on focus and apps, so the scroll runs again once the catalog arrives. indexOfFirst
    // gives -1 when focus is null or names no listed app, and nothing scrolls. Example: focus on
    // index 5 with no hint scrolls to list item 6; with a hint, to item 7.
    LaunchedEffect(state.focus, apps) {
        val index = apps.indexOfFirst { it.app.packageName == state.focus }
        // The hint and the access card stand before the apps.
        if (index >= 0) listState.animateScrollToItem(index + 1 + (if (state.hint != null) 1 else 0))
    }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(StoreDimens.screen),
        verticalArrangement = Arrangement.spacedBy(StoreDimens.section),
    ) {
        state.hint?.let { hint -> item { Text(hint, color = StorePalette.warn) } }
        item { with(CatalogAccessCardItem(state, vm)) { Content() } }
        // The key lambda reads each entry's package name; Compose rejects duplicate keys in a lazy
        // list, so package names must be distinct.
        items(
            count = apps.size,
            key = CatalogItemKey({ it.app.packageName }, apps),
            contentType = CatalogItemContentType(CatalogItemsNull, apps),
        ) { index -> with(CatalogItemContent(apps, state, vm)) { Content(index) } }
        item { with(CatalogSettingsCardItem(state, vm)) { Content() } }
    }
}

/**
 * A focused card gets the raised colour and a 2 dp accent border, others the plain card colour and
 * no border; content goes into a padded full-width column.
 */
@Composable
private fun StoreCard(focused: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    Card(
        colors = CardDefaults.cardColors(containerColor = if (focused) StorePalette.cardRaised else StorePalette.card),
        border = if (focused) BorderStroke(2.dp, StorePalette.accent) else null,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(StoreDimens.cardPadding),
            verticalArrangement = Arrangement.spacedBy(StoreDimens.itemGap),
            content = content,
        )
    }
}

/**
 * Shows who the device is set up for, an authentication error when needsAuthentication is set, and
 * the code field whenever there is no user or needsAuthentication is set.
 */
@Composable
fun AccessCodeCard(state: StoreUiState, onSetup: (Credentials) -> Unit) {
    StoreCard {
        Text("Zugang", style = MaterialTheme.typography.titleMedium)
        if (state.user != null) {
            Text("Eingerichtet für „${state.user}“", color = StorePalette.textSecondary)
        }
        if (state.needsAuthentication) {
            // Reuses the message a new AuthenticationException carries; orEmpty turns a null
            // message into empty text.
            Text(AuthenticationException().message.orEmpty(), color = StorePalette.error)
        }
        if (state.user == null || state.needsAuthentication) {
            // rememberSaveable keeps the typed code across configuration changes; being inside the
            // if, it is forgotten once the field leaves composition.
            var code by rememberSaveable { mutableStateOf("") }
            // Parsed on every recomposition, and the button is enabled only while it parses.
            // Example: a code with a user but no token gives null and a disabled button; appending
            // the token enables it.
            val credentials = Credentials.fromSetupCode(code)
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                label = { Text("Einrichtungscode") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Button(onClick = { credentials?.let(onSetup) }, enabled = credentials != null) { Text("Einrichten") }
        }
    }
}

/**
 * One catalog entry: header, summary, change list, status line, then either a progress bar or the
 * button its status calls for, both buttons calling onAction.
 */
@Composable
fun AppCard(entry: AppEntry, progress: Float?, isFocused: Boolean, onAction: () -> Unit) {
    val app = entry.app
    StoreCard(focused = isFocused) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null icon name or one missing from CatalogApp.ICONS falls back to the brand icon.
            Image(
                painterResource(CatalogApp.ICONS[app.icon] ?: R.drawable.ic_brand),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
            )
            Spacer(Modifier.width(StoreDimens.itemGap))
            Column(Modifier.weight(1f)) {
                Text(app.name, style = MaterialTheme.typography.titleMedium)
                Row {
                    Text("Version ${app.versionName} · ", color = StorePalette.textSecondary)
                    Text(app.channel, color = if (app.channel == "beta") StorePalette.beta else StorePalette.textSecondary)
                }
            }
        }
        if (app.summary.isNotEmpty()) Text(app.summary)
        app.changes.forEach { Text("• $it", color = StorePalette.textSecondary) }
        when (entry.status) {
            AppStatus.NOT_INSTALLED -> Text("Nicht installiert", color = StorePalette.textSecondary)
            AppStatus.UPDATE_AVAILABLE -> Text("Update verfügbar (installiert: ${entry.installed})", color = StorePalette.warn)
            AppStatus.UP_TO_DATE -> Text("Aktuell", color = StorePalette.ok)
            AppStatus.NEWER_INSTALLED -> Text("Neuere Version installiert (${entry.installed})", color = StorePalette.ok)
        }
        when {
            // Progress wins over buttons: -1 draws an indeterminate bar, any other value a bar at
            // that fraction (0.5 fills half). Without progress only NOT_INSTALLED and
            // UPDATE_AVAILABLE get a button.
            progress == -1f -> LinearProgressIndicator(Modifier.fillMaxWidth())
            progress != null -> LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
            entry.status == AppStatus.NOT_INSTALLED -> Button(onClick = onAction) { Text("Installieren") }
            entry.status == AppStatus.UPDATE_AVAILABLE -> Button(onClick = onAction) { Text("Aktualisieren") }
        }
    }
}

/**
 * Switch changes go through SettingsAutoCheckSetter; Abmelden appears only while a user is set.
 */
@Composable
fun SettingsCard(state: StoreUiState, vm: StoreViewModel) {
    StoreCard {
        Text("Einstellungen", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Automatisch nach Updates suchen", Modifier.weight(1f))
            Switch(checked = state.autoCheck, onCheckedChange = SettingsAutoCheckSetter(vm))
        }
        if (state.user != null) OutlinedButton(onClick = vm::logout) { Text("Abmelden") }
    }
}
