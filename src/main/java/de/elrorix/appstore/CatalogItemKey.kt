/*
 * Maps a list index to an item key by applying the given key function to that entry.
 */
package de.elrorix.appstore

internal class CatalogItemKey(
    private val key: (AppEntry) -> Any,
    private val items: List<AppEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
