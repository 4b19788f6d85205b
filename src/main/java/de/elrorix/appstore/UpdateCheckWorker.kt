/*
 * Background job that loads stored credentials, fetches the catalog, finds available updates and
 * notifies, then tells the scheduler to finish or retry.
 */
package de.elrorix.appstore

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Fetches the catalog and posts a notification for the available updates.
 */
class UpdateCheckWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        return try {
            val credentials = CredentialStore(applicationContext).load()
            val catalog = StoreClient().fetchCatalog(credentials)
            val updates = UpdateCheck.updatesFor(applicationContext, catalog)
            UpdateCheck.notifyNew(applicationContext, updates)
            Result.success()
        } catch (e: AuthenticationException) {
            // Ungültige Anmeldedaten — kein erneuter Versuch.
            Result.success()
        } catch (e: Exception) {
            // Any other failure asks the scheduler to run the job again later.
            Result.retry()
        }
    }
}
