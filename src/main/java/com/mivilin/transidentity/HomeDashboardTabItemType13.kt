package com.mivilin.transidentity

@Suppress("ClassName")
internal object HomeDashboardTabItemType13 : (Any) -> Any? {
    /**
     * Every item shares one null content type, whatever the argument.
     */
    override fun invoke(it: Any): Any? = null
}
