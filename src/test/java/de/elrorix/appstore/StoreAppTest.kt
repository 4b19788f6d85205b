package de.elrorix.appstore

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StoreAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Before fun startStore() {
        initializeWorkManager()
        StandInStore.start()
    }

    private fun launch(link: String? = null): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(context, MainActivity::class.java).apply {
            if (link != null) { action = Intent.ACTION_VIEW; data = Uri.parse(link) }
        },
    )

    private fun vm(activity: MainActivity) = ViewModelProvider(activity)[StoreViewModel::class.java]

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** The README's start: the app against the stand-in store, printing what the screen shows. */
    @Test fun startShowsPublicCatalog() {
        launch()
        waitForText("2 Apps ohne gültige Nordwind-Freigabe werden nicht angezeigt.")
        compose.onNodeWithText("ElroRix Appstore").assertExists()
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }

    @Test fun unreachableStoreIsShown() {
        StandInStore.stop()
        try {
            launch()
            waitForText("Appstore nicht erreichbar: ", substring = true)
        } finally {
            StandInStore.start()
        }
    }
}
