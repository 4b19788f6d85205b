/*
 * Exercises the background update check: UpdateCheckWorker must succeed with the saved credentials
 * and after they are replaced, and ask for a retry while the store is down. UpdateCheck.updatesFor
 * must list only installed packages the catalog offers at a higher version, and notifyNew must
 * post one notification per update and nothing when called again with the same updates. A refresh
 * by StoreViewModel must rewrite the stored notified set, here leaving it empty. startAppProcess
 * runs before the store is started.
 */
package de.elrorix.appstore

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateCheckTest {
    /**
     * A getter, so each use asks ApplicationProvider for the current application instead of
     * holding one from construction.
     */
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun start() {
        startAppProcess()
        StandInStore.start()
    }

    @Test fun workerSucceedsOrRetries() {
        // Builds a fresh worker for every run and blocks until doWork returns its Result.
        fun run() = runBlocking { TestListenableWorkerBuilder.from(context, UpdateCheckWorker::class.java).build().doWork() }
        assertEquals(Result.success(), run())
        // The second run uses the replaced credentials and must still succeed.
        CredentialStore(context).save(Credentials("werkstatt", "ersetzt"))
        assertEquals(Result.success(), run())
        // With the store stopped the failed request must become a retry; the finally starts the
        // store again even when the assertion fails.
        StandInStore.stop()
        try {
            assertEquals(Result.retry(), run())
        } finally {
            StandInStore.start()
        }
    }

    @Test fun notifiesEachUpdateOnce() {
        // Notifications need this runtime permission from Android 13 on, and Robolectric leaves it
        // denied unless granted.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Weather is installed at version 11 while the catalog offers 12, so it is an update; obd
        // at version 3 is not installed and must not be listed.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "de.elrorix.weather"; longVersionCode = 11 })
        val app = TestData.signed(TestData.weather)
        val updated = TestData.signed(TestData.weather.copy(packageName = "de.elrorix.obd", versionCode = 3))
        // Both entries are signed with the test key, so the verifier accepts them while parsing.
        val catalog = Catalog.parse(TestData.catalog(TestData.json(app), TestData.json(updated)), TestData.verifier)
        val updates = UpdateCheck.updatesFor(context, catalog)
        assertEquals(listOf("de.elrorix.weather"), updates.map { it.packageName })

        val notifications = context.getSystemService(NotificationManager::class.java)!!
        UpdateCheck.notifyNew(context, updates)
        // The notification text is the app name, Wetter.
        assertEquals("Wetter", shadowOf(notifications).allNotifications.single().extras.getString(Notification.EXTRA_TEXT))
        // Clearing first shows that the second call posts nothing because the update was already
        // recorded, not because the old notification is still shown.
        notifications.cancelAll()
        UpdateCheck.notifyNew(context, updates)
        assertEquals(0, shadowOf(notifications).allNotifications.size)
    }

    @Test fun foregroundRefreshMarksTheCurrentUpdatesAsNotified() {
        // Seeds the record in the form package:version.
        StorePreferences(context).notified = setOf("de.elrorix.weather:11")
        val vm = StoreViewModel(context)
        // Blocks until loading turns false, so the refresh has finished before the preferences are
        // read.
        await { !vm.state.value.loading }
        assertEquals(emptySet<String>(), StorePreferences(context).notified)
    }
}
