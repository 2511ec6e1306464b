/*
 * Click handler that sets OpsFilter.network to the string "all".
 */
package com.mivilin.transidentity

internal object OpsNetworkAll : () -> Unit {
    override fun invoke() {
        OpsFilter.network = "all"
    }
  }
