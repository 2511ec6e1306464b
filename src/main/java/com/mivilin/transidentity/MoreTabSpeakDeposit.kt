/*
 * Speaks a fixed French message through Voice.speak, announcing a received deposit and its amount.
 */
package com.mivilin.transidentity

internal object MoreTabSpeakDeposit : () -> Unit {
    override fun invoke() { Voice.speak("Dépôt reçu par Orange Money. Montant : 5000 francs.") }
}
