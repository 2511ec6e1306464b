/*
 * String callback that forwards each new text unchanged, together with the link query state, to
 * setLinkQuery.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class UpdateLinkQuery(
    private val linkQueryState: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    setLinkQuery(linkQueryState, it)
  }
}
