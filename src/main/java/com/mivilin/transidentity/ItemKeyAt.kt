/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.mivilin.transidentity

internal fun <T> itemKeyAt(key: (T) -> Any, items: List<T>): (Int) -> Any = { key(items[it]) }
