/*
 * Holds a key function that ignores its argument and returns null.
 */
package com.mivilin.transidentity

private val defaultItemKey: (Any?) -> Any? = { null }
