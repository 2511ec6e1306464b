/*
 * Callback with no arguments that asks personFromClient for a person from the stored client and,
 * when one is returned, applies it through three state setters.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ConfirmLinkedPerson(
    private val client: ClientAgg,
    private val chosenState: MutableState<JSONObject?>,
    private val showLinkState: MutableState<Boolean>,
    private val linkQueryState: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    val linked = personFromClient(client)
    // A null result leaves all three states untouched. Otherwise the person goes to setChosen,
    // then the link flag is set false and the query is set empty, in that order.
    if (linked != null) {
      setChosen(chosenState, linked)
      setShowLink(showLinkState, false)
      setLinkQuery(linkQueryState, "")
    }
  }
}
