/*
 * Maps a list index to the content type of the element at that index.
 */
package com.mivilin.transidentity

internal class DashboardTodoItemType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
