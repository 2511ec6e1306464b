package com.mivilin.transidentity

/**
 * Returns null for every item, so all rows share one content type.
 */
@Suppress("UNUSED_PARAMETER", "SpellCheckingInspection")
private class ChatItemsNoContentType : Function1<Any?, Nothing?> { override fun invoke(o: Any?): Nothing? = null }
