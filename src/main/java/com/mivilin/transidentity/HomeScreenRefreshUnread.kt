/*
 * Suspends until Msg.refreshUnread finishes; its exceptions reach the caller uncaught.
 */
package com.mivilin.transidentity

internal suspend fun homeScreenRefreshUnread() { Msg.refreshUnread() }
