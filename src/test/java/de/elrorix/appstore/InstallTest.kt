/*
 * Runs StoreViewModel.install end to end against StandInStore with a real signed APK built once by
 * aapt, zipalign, keytool and apksigner. Robolectric can't read the downloaded archive, so
 * archiveInfo registers the package info the checks see; install waits for the download, takes the
 * new installer session and answers through InstallResultReceiver's PendingIntent as the system
 * installer would. Each test reads the outcome from the message in the state.
 */
package de.elrorix.appstore

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class InstallTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: StoreViewModel

    /** The weather app as the catalog announces the signed test APK that the stand-in store serves. */
    private val app = TestData.weather.copy(
        file = "apps/weather.apk", size = apk.length(), sha256 = sha256(apk.readBytes()), certSha256 = sha256(certificate),
    )

    /**
     * Credentials and install permission are set before launch, so the activity starts signed in
     * and install is not stopped by the permission dialog.
     */
    @Before fun launchSignedIn() {
        startAppProcess()
        StandInStore.start()
        CredentialStore(context).save(Credentials("werkstatt", StandInStore.TOKEN))
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { vm = ViewModelProvider(it)[StoreViewModel::class.java] }
    }

    @After fun close() = scenario.close()

    /** The host's answer for the downloaded APK, which Robolectric can't read itself. */
    private fun archiveInfo(signer: ByteArray = certificate) = shadowOf(context.packageManager).setPackageArchiveInfo(
        File(context.cacheDir, "apk/${app.packageName}-${app.versionCode}.apk").path,
        PackageInfo().apply {
            packageName = app.packageName
            longVersionCode = app.versionCode
            // The signer defaults to the test certificate, whose SHA-256 is the app's certSha256;
            // any other bytes fail the signer check.
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer))) }
        },
    )

    /** Installs [target] and answers as the system installer with [status]; gives the message shown. */
    private fun install(target: CatalogApp, status: Int = PackageInstaller.STATUS_SUCCESS, message: String? = null): String? {
        // Counts the sessions already open, so only one opened by this install is picked up below.
        val sessions = context.packageManager.packageInstaller.allSessions.size
        vm.install(target)
        // Waits until the download is over: its progress entry is gone, as after a hash mismatch,
        // or reads -1, which AppCard draws as an indeterminate bar.
        await { target.packageName !in vm.state.value.progress || vm.state.value.progress[target.packageName] == -1f }
        // No new session means install stopped before opening one, and the message says why.
        val session = context.packageManager.packageInstaller.allSessions.drop(sessions).singleOrNull() ?: return vm.state.value.message
        // FLAG_NO_CREATE only finds the PendingIntent already registered for this session id; the
        // sent Intent's extras fill in status and message.
        PendingIntent.getBroadcast(
            context, session.sessionId, Intent(context, InstallResultReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        ).send(context, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message))
        await { target.packageName !in vm.state.value.progress }
        return vm.state.value.message
    }

    @Test fun installsADownloadedAndCheckedApk() {
        archiveInfo()
        assertEquals("${app.packageName} installiert.", install(app))
    }

    /**
     * The store's own package opens a browser instead of a session. checkActivities(true) makes
     * Robolectric throw when nothing handles an intent, so the second attempt reports that no
     * browser is available.
     */
    @Test fun storeUpdateOpensTheBrowser() {
        val store = app.copy(packageName = context.packageName)
        vm.install(store)
        assertEquals("https://appstore.example/appstore/api/public/Store.apk", shadowOf(context).nextStartedActivity.dataString)
        shadowOf(context).checkActivities(true)
        vm.install(store)
        assertTrue(vm.state.value.message!!.startsWith("Kein Browser verfügbar."))
    }

    @Test fun refusesApksThatFailTheChecksAndReportsInstallerFailures() {
        archiveInfo()
        // A wrong hash stops before any session exists; an installer failure passes its status
        // message through; a foreign signer fails the certificate check.
        assertEquals("SHA-256-Prüfung der APK fehlgeschlagen.", install(app.copy(sha256 = "00".repeat(32))))
        assertEquals("Speicher voll", install(app, PackageInstaller.STATUS_FAILURE_STORAGE, "Speicher voll"))
        archiveInfo(signer = "fremd".toByteArray())
        assertEquals("APK ist nicht mit dem ElroRix-Schlüssel dieser App signiert.", install(app))
    }

    companion object {
        private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).toHex()
        private val work = Files.createTempDirectory("apk").toFile()

        /**
         * Runs a tool in the shared work folder and fails with the tool's name on a non-zero exit.
         */
        private fun run(vararg command: String) =
            check(ProcessBuilder(*command).directory(work).inheritIO().start().waitFor() == 0) { command.first() }

        /** A real APK of the weather app, version 12, signed with a key of this test, in the stand-in store. */
        val apk = File(StandInStore.folder, "api/apps/weather.apk").apply {
            parentFile.mkdirs()
            File(work, "AndroidManifest.xml").writeText(
                """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="de.elrorix.weather" android:versionCode="12"/>""",
            )
            run("aapt", "package", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "raw.apk")
            run("zipalign", "-f", "4", "raw.apk", "aligned.apk")
            run("keytool", "-genkeypair", "-keystore", "key.p12", "-storepass", "test-key", "-alias", "app", "-keyalg", "EC", "-dname", "CN=Test")
            // The minimum SDK is given because the manifest names none; v4 signing is off, so no
            // separate signature file is written.
            run("apksigner", "sign", "--ks", "key.p12", "--ks-pass", "pass:test-key", "--min-sdk-version", "28", "--v4-signing-enabled", "false", "--out", path, "aligned.apk")
        }
        /**
         * Reads the key keytool wrote while apk was built, so it must stay declared after apk.
         */
        val certificate: ByteArray = KeyStore.getInstance("PKCS12")
            .apply { File(work, "key.p12").inputStream().use { load(it, "test-key".toCharArray()) } }
            .getCertificate("app").encoded
    }
}
