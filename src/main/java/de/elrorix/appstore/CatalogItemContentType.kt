/*
 * Maps a list index to a content type by applying the given function to the entry at that index.
 */
package de.elrorix.appstore

internal class CatalogItemContentType(
    private val contentType: (AppEntry) -> Any?,
    private val items: List<AppEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
