/*
 * Maps a list index to the key of the element at that index.
 */
package com.mivilin.transidentity

internal class DashboardTodoItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
