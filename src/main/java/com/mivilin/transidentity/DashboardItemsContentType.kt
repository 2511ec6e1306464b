/*
 * Looks up the item at an index and returns the content type that contentType computes for it.
 */
package com.mivilin.transidentity

internal class DashboardItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
