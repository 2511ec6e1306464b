/*
 * Returns null for any input, so no item gets a content type.
 */
package com.mivilin.transidentity

@Suppress("UNUSED_PARAMETER")
private class ChatItemsNoContentType : (Any?) -> Nothing? { override fun invoke(o: Any?): Nothing? = null }
