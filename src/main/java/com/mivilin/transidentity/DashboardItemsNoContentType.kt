/*
 * Content-type lambda that gives every item the same null type.
 */
package com.mivilin.transidentity

internal object DashboardItemsNoContentType : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
