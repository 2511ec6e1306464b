/*
 * Builds an index lookup that applies contentType to items[index].
 */
package com.mivilin.transidentity

internal fun <T> contentTypeAt(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? = { contentType(items[it]) }
