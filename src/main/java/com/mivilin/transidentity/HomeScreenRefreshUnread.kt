package com.mivilin.transidentity

/**
 * Wraps Msg.refreshUnread as a plain suspend function for callers.
 */
private suspend fun homeScreenRefreshUnread() { Msg.refreshUnread() }
