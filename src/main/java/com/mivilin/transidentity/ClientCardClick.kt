package com.mivilin.transidentity

/** Click handler of a client card, bound to its row's agg. */
internal class ClientCardClick(private val nav: (ClientAgg) -> Unit, private val agg: ClientAgg) : () -> Unit {
    override fun invoke() { nav(agg) }
}
