/*
 * Schedules the periodic update check and turns what it finds into one notification. schedule
 * follows the autoCheck preference; updatesFor keeps the catalog apps whose installed version is
 * older; notifyNew announces only releases missing from the stored notified set, keyed as
 * package:versionCode, then rewrites that set.
 */
package de.elrorix.appstore

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** The background update check: its schedule and its notification. */
object UpdateCheck {
    const val WORK_NAME = "update-check"
    private const val CHANNEL = "updates"

    /** Keeps one periodic check while auto-check is on, and cancels it when it is off. */
    fun schedule(context: Context) {
        val workManager = WorkManager.getInstance(context)
        if (!StorePreferences(context).autoCheck) {
            workManager.cancelUniqueWork(WORK_NAME)
            return
        }
        val request = PeriodicWorkRequest.Builder(UpdateCheckWorker::class.java, 6, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an unfinished existing check alone, so calling schedule again doesn't
        // restart its six-hour period; each run waits for a connected network.
        workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun updatesFor(context: Context, catalog: Catalog): List<CatalogApp> = catalog.apps.filter { app ->
        statusOf(installedVersion(context, app.packageName), app) == AppStatus.UPDATE_AVAILABLE
    }

    /** Announces the updates not announced before, then remembers all of [updates] as announced. */
    fun notifyNew(context: Context, updates: List<CatalogApp>) {
        val preferences = StorePreferences(context)
        val notified = preferences.notified
        // Example: notified holds a:12 and updates are a:12 and b:3; only b:3 is fresh and
        // announced.
        val fresh = updates.filter { "${it.packageName}:${it.versionCode}" !in notified }
        if (fresh.isNotEmpty() && canNotify(context)) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "App-Updates", NotificationManager.IMPORTANCE_DEFAULT),
            )
            val open = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_store)
                .setContentTitle(if (fresh.size == 1) "Update verfügbar" else "${fresh.size} Updates verfügbar")
                .setContentText(fresh.joinToString { it.name })
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            // Fixed id 1, so each announcement replaces the previous one instead of stacking.
            manager.notify(1, notification)
        }
        // Runs whether or not a notification went out and drops keys no longer among the updates,
        // so a release found while notifications are off is not announced later.
        preferences.notified = updates.map { "${it.packageName}:${it.versionCode}" }.toSet()
    }

    /**
     * Needs notifications enabled for the app and, from API 33, the POST_NOTIFICATIONS runtime
     * permission; older versions have no such permission to check.
     */
    fun canNotify(context: Context): Boolean =
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
}
