/*
 * Classifies an app by comparing its installed version code with the catalog's.
 */
package de.elrorix.appstore

enum class AppStatus { NOT_INSTALLED, UPDATE_AVAILABLE, UP_TO_DATE, NEWER_INSTALLED }

fun statusOf(installed: Long?, app: CatalogApp): AppStatus = when {
    installed == null -> AppStatus.NOT_INSTALLED
    // Catalog 5: installed 4 gives UPDATE_AVAILABLE, installed 7 gives NEWER_INSTALLED.
    installed < app.versionCode -> AppStatus.UPDATE_AVAILABLE
    installed == app.versionCode -> AppStatus.UP_TO_DATE
    else -> AppStatus.NEWER_INSTALLED
}
