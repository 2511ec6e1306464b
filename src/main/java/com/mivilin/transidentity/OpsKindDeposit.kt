package com.mivilin.transidentity

/**
 * Stateless singleton. Each call sets OpsFilter.kind to "deposit".
 */
internal object OpsKindDeposit : Function0<Unit> {
    override fun invoke() {
        OpsFilter.kind = "deposit"
    }
  }
