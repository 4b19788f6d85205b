package de.elrorix.appstore

/**
 * Eine App samt Stand: Katalogeintrag + installierte Version (`null`, wenn
 * das Paket fehlt) + Status.
 */
data class AppEntry(val app: CatalogApp, val installed: Long?, val status: AppStatus)
