/*
 * Click handler that sets OpsFilter.kind to the string "withdrawal".
 */
package com.mivilin.transidentity

internal object OpsKindWithdrawal : () -> Unit {
    override fun invoke() {
        OpsFilter.kind = "withdrawal"
    }
  }
