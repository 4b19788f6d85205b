/*
 * Drives MainActivity through Robolectric and Compose test APIs against StandInStore, checking
 * what the screen shows across catalog, setup, install and settings flows. Each test starts from
 * startAppProcess, a running store and install permission off; launch records every scenario so
 * closeActivities closes them all, and waitForText polls the semantics tree for up to 15 seconds
 * while loads go on in the background.
 */
package de.elrorix.appstore

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.Manifest
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class StoreAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun startStore() {
        startAppProcess()
        StandInStore.start()
        // Robolectric keeps this host setting across tests; a new device has it off.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
    }

    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    @After fun closeActivities() = launched.forEach { it.close() }

    /**
     * With a link the intent becomes ACTION_VIEW on that URI, as when the system opens a setup or
     * app link.
     */
    private fun launch(link: String? = null): ActivityScenario<MainActivity> = ActivityScenario.launch<MainActivity>(
        Intent(context, MainActivity::class.java).apply {
            if (link != null) { action = Intent.ACTION_VIEW; data = Uri.parse(link) }
        },
    ).also(launched::add)

    private fun vm(activity: MainActivity) = ViewModelProvider(activity)[StoreViewModel::class.java]

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** The README's start: the app against the stand-in store, printing what the screen shows. */
    @Test fun startShowsPublicCatalog() {
        launch()
        waitForText("2 Apps ohne gültige Nordwind-Freigabe werden nicht angezeigt.")
        compose.onNodeWithText("ElroRix Appstore").assertExists()
        // Prints the unmerged semantics tree, so the output shows the whole start screen.
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }

    @Test fun notificationPermissionIsAskedOnce() {
        val first = launch()
        compose.waitForIdle()
        // The first launch asks for POST_NOTIFICATIONS; the second, after the first is closed,
        // asks nothing, so the decision outlives the activity.
        first.onActivity {
            assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions)
        }.close()
        val second = launch()
        compose.waitForIdle()
        second.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
    }

    @Test fun unreachableStoreIsShown() {
        // The finally restarts the single store process that every later test relies on.
        StandInStore.stop()
        try {
            launch()
            waitForText("Appstore nicht erreichbar: ", substring = true)
        } finally {
            StandInStore.start()
        }
    }

    @Test fun pullToRefreshReloadsTheCatalog() {
        launch()
        waitForText("2 Apps ohne", substring = true)
        // folder is shared by all tests in the run, so the catalog is restored in finally; the
        // replacement's one empty entry counts as an app this version can't show.
        File(StandInStore.folder, "api/public/catalog.json").apply {
            val original = readText()
            writeText("""{"schema":1,"user":"public","apps":[{}]}""")
            try {
                compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
                waitForText("1 App kann diese Store-Version nicht anzeigen.")
            } finally {
                writeText(original)
            }
        }
    }

    @Test fun setupCodeSetsUpTheDeviceAndSignOutClearsIt() {
        val scenario = launch()
        waitForText("2 Apps ohne", substring = true)
        // Without a token fromSetupCode gives null and the button stays disabled; appending the
        // token enables it.
        compose.onNodeWithText("Einrichtungscode").performTextInput("elrorix-appstore://setup?user=werkstatt")
        compose.onNodeWithText("Einrichten").assertIsNotEnabled()
        compose.onNodeWithText("Einrichtungscode").performTextInput("&token=${StandInStore.TOKEN}")
        compose.onNodeWithText("Einrichten").performClick()
        waitForText("Gerät „werkstatt“ eingerichtet.")
        // The hidden count moving from 2 to 3 shows the catalog was reloaded with the new
        // credentials.
        waitForText("3 Apps ohne", substring = true)
        val stored = Credentials("werkstatt", StandInStore.TOKEN)
        assertEquals(stored, CredentialStore(context).load())

        // A token the store refuses shows an error and leaves the saved credentials as they were.
        scenario.onActivity { vm(it).setup(Credentials("werkstatt", "ersetzt")) }
        waitForText("Einrichtungscode ungültig oder bereits ersetzt.")
        assertEquals(stored, CredentialStore(context).load())

        // Abmelden sits in the settings card at the end of the list, so it is scrolled into view
        // first.
        compose.onNodeWithText("Abmelden").performScrollTo().performClick()
        waitForText("2 Apps ohne", substring = true)
        assertNull(CredentialStore(context).load())
    }

    @Test fun setupLinkAsksBeforeSettingUp() {
        val link = "elrorix-appstore://setup?user=werkstatt&token=${StandInStore.TOKEN}"
        launch(link).use {
            compose.onNodeWithText("Abbrechen").performClick()
            compose.onNodeWithText("Gerät einrichten?").assertDoesNotExist()
            assertNull(CredentialStore(context).load())
        }
        launch(link)
        // With no user the access card also shows an Einrichten button, so the dialog's button is
        // picked by its dialog ancestor.
        compose.onNode(hasText("Einrichten") and hasAnyAncestor(isDialog())).performClick()
        waitForText("Gerät „werkstatt“ eingerichtet.")
    }

    @Test fun appLinkFocusesThatCard() {
        // Focus comes from the view model after the link; six entries and no hint put App 5 at
        // list item 6, and assertIsDisplayed proves the list scrolled there.
        launch("elrorix-appstore://app/de.elrorix.app5").onActivity { activity ->
            val state = StoreUiState(apps = entries(6), focus = vm(activity).state.value.focus)
            activity.setContent { StoreTheme { CatalogScreen(state, vm(activity)) } }
        }
        compose.onNodeWithText("App 5").assertIsDisplayed()
    }

    @Test fun installPermissionDialogLeadsToTheSystemSetting() {
        launch().onActivity { vm(it).install(TestData.weather) }
        compose.onNodeWithText("Zu den Einstellungen").performClick()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(context).nextStartedActivity.action)
    }

    /**
     * A 2000 dp tall screen lets the lazy list compose all five cards without scrolling.
     */
    @Config(qualifiers = "h2000dp")
    @Test fun cardsOfferTheActionTheStatusNeeds() {
        val scenario = launch()
        scenario.onActivity { activity ->
            val state = StoreUiState(apps = entries(5), progress = mapOf("de.elrorix.app4" to -1f, "de.elrorix.app3" to 0.5f))
            activity.setContent { StoreTheme { CatalogScreen(state, vm(activity)) } }
        }
        compose.onAllNodesWithText("Installieren").assertCountEquals(1)
        compose.onAllNodesWithText("Aktualisieren").assertCountEquals(1)
        compose.onNodeWithText("Aktuell").assertExists()
        compose.onNodeWithText("Neuere Version installiert (13)").assertExists()

        compose.onNodeWithText("Installieren").performClick()
        scenario.onActivity { assertTrue(vm(it).state.value.installPermission) }
    }

    @Test fun autoCheckSwitchCancelsAndSchedulesTheCheck() {
        launch()
        fun states() = WorkManager.getInstance(context).getWorkInfosForUniqueWork(UpdateCheck.WORK_NAME).get().map { it.state }
        // Launch leaves one check enqueued; the switch cancels it, and turning it back on enqueues
        // again, read from the last work info listed.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), states())
        compose.onNode(isToggleable()).performScrollTo().performClick()
        assertEquals(listOf(WorkInfo.State.CANCELLED), states())
        compose.onNode(isToggleable()).performClick()
        assertEquals(WorkInfo.State.ENQUEUED, states().last())
    }

    /** Apps 0 to n-1, with each status in turn (installed 11, 12, 13 against catalog version 12). */
    private fun entries(n: Int) = (0 until n).map { i ->
        val status = AppStatus.entries[i % 4]
        // Pairs with AppStatus.entries by the same index i % 4; the status is set, not computed,
        // so it matches the installed value only while the enum keeps that order.
        val installed = listOf(null, 11L, 12L, 13L)[i % 4]
        AppEntry(TestData.weather.copy(packageName = "de.elrorix.app$i", name = "App $i"), installed, status)
    }
}
