/*
 * Gives every item, whatever its value, a null content type.
 */
package com.mivilin.transidentity

internal object DashboardItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
