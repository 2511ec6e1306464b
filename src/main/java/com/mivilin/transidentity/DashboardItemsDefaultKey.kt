/*
 * Returns null as the key for every item, whatever its value.
 */
package com.mivilin.transidentity

internal object DashboardItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
