/*
 * Function object that ignores its argument and returns null for every app entry.
 */
package de.elrorix.appstore

internal object CatalogItemsNull : (AppEntry) -> Nothing? {
    override fun invoke(item: AppEntry): Nothing? = null
}
