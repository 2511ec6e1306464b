package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class UpdateLinkQuery(
    private val linkQueryState: MutableState<String>,
) : Function1<String, Unit>, Function<Unit> {
  override fun invoke(it: String) {
    // Stores the query as typed, with no trimming or case change.
    setLinkQuery(linkQueryState, it)
  }
}
