/*
 * Maps a list position to its client's content type via the supplied function.
 */
package com.mivilin.transidentity

/** contentType for [LazyColumn] items. */
class ClientsItemContentType(
    private val contentType: (ClientAgg) -> Any?,
    private val items: List<ClientAgg>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
