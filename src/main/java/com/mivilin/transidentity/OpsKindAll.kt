/*
 * Click handler that sets OpsFilter.kind to the string "all".
 */
package com.mivilin.transidentity

internal object OpsKindAll : () -> Unit {
    override fun invoke() {
        OpsFilter.kind = "all"
    }
  }
