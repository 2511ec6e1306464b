package com.mivilin.transidentity

/**
 * Shared no-op callback for places that need a () -> Unit.
 */
internal object EmptyAction : () -> Unit {
    override fun invoke() {}
}
