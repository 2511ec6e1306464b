/*
 * Click handler that sets OpsFilter.kind to the string "deposit".
 */
package com.mivilin.transidentity

internal object OpsKindDeposit : () -> Unit {
    override fun invoke() {
        OpsFilter.kind = "deposit"
    }
  }
