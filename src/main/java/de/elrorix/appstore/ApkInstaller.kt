/*
 * Stages one APK file into an Android PackageInstaller session and commits it, and relays install
 * outcomes to anyone collecting results. install creates a full-install session, writes the file
 * in under the name "base.apk", and commits it with a broadcast PendingIntent aimed at
 * InstallResultReceiver that carries the package name. Outcomes come back through publish, which
 * pushes each Result into a shared flow exposed as results.
 */
package de.elrorix.appstore

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object ApkInstaller {
    const val EXTRA_PACKAGE = "de.elrorix.appstore.PACKAGE"

    /** Ausgang einer Installation, gemeldet über [InstallResultReceiver]. */
    data class Result(val packageName: String, val success: Boolean, val message: String?)

    /**
     * No replay, so a Result published while nobody collects is lost; with collectors, up to 8
     * results wait for slow ones.
     */
    private val _results = MutableSharedFlow<Result>(extraBufferCapacity = 8)
    val results: SharedFlow<Result> = _results.asSharedFlow()

    /**
     * tryEmit never suspends, so this can be called outside coroutines; its false return on a full
     * buffer is ignored.
     */
    internal fun publish(result: Result) {
        _results.tryEmit(result)
    }

    fun install(context: Context, apk: File, packageName: String) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(packageName)
            setSize(apk.length())
            setInstallReason(PackageManager.INSTALL_REASON_USER)
            // From Android S on, the user must confirm each install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
            }
        }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            try {
                // Offset 0 and the file length match the size declared in setSize.
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    FileInputStream(apk).use { it.copyTo(out) }
                    // Flushes the written bytes to storage before the session is committed.
                    session.fsync(out)
                }
            } catch (e: Exception) {
                // A failed write leaves no half-staged session behind.
                session.abandon()
                // Rethrown after abandoning, so the caller still sees the failure.
                throw e
            }
            val callback = Intent(context, InstallResultReceiver::class.java)
                .putExtra(EXTRA_PACKAGE, packageName)
            // Using sessionId as the request code gives each session its own PendingIntent, and
            // FLAG_MUTABLE lets the system add status extras to it.
            val pending = PendingIntent.getBroadcast(
                context, sessionId, callback,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(pending.intentSender)
        }
    }
}
