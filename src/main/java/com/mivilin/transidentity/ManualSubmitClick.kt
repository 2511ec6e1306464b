/*
 * Validates a manually entered transaction, then stores it and opens its registration screen.
 * Checks run in order and only the first failure is written to error. On success the record is
 * built, put into Store and Bus.bump is called.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.MutableState

internal class ManualSubmitClick(
    private val back: () -> Unit,
    private val nav: (Screen) -> Unit,
    private val amount: MutableState<String>,
    private val phone: MutableState<String>,
    private val error: MutableState<String?>,
    private val txId: MutableState<String>,
    private val net: MutableState<String>,
    private val kind: MutableState<String>,
    private val name: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Spaces are dropped and a comma becomes the decimal point, so "1 500,5" parses as 1500.5.
        val a = amount.value.replace(" ", "").replace(',', '.').toDoubleOrNull()
        // Only digits are kept, so "+225 07 12" gives seven digits and fails the eight-digit
        // check.
        val digits = phone.value.filter(Char::isDigit)
        if (a == null || a <= 0.0) { error.value = "Montant invalide." }
        else if (!Regex("^[A-Za-z0-9.]{6,30}$").matches(txId.value.trim())) { error.value = "N° de transaction invalide (6 à 30 caractères)." }
        else if (digits.length < 8) { error.value = "Numéro de téléphone invalide." }
        else if (Store.findByTx(net.value, txId.value.trim()) != null) { error.value = "Cette transaction est déjà sur ce téléphone." }
        else {
            val rec = Records.manual(net.value, kind.value, a, txId.value.trim(), digits, name.value)
            Store.put(rec)
            Bus.bump()
            back(); nav(Screen.Register(rec.getString("id")))
        }
    }
}
