/*
 * Builds a short plain-text receipt for one operation record and opens the share chooser with it.
 */
package com.mivilin.transidentity

import android.content.Context

/** Partage le reçu d'une opération en texte brut. */
fun shareReceipt(ctx: Context, r: org.json.JSONObject) {
    val kind = if (r.optString("kind") == "deposit") "Dépôt" else "Retrait"
    val net = Voice.networkSpoken(r.optString("network"))
    // tx_time is used as it is when present, otherwise the "created" epoch milliseconds are
    // formatted.
    val date = r.optString("tx_time").ifEmpty { java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.FRANCE).format(java.util.Date(r.optLong("created"))) }
    val text = buildString {
        appendLine("Reçu Trans Identity")
        appendLine("$kind — $net")
        appendLine("Montant : ${money(r.optDouble("amount"))}")
        appendLine("Date : $date")
        appendLine("N° de transaction : ${r.optString("tx_id")}")
        // Only the "synced" state reads as recorded, and every other state shows as awaiting
        // sending.
        appendLine("Statut : ${if (r.optString("state") == "synced") "Enregistrée" else "En attente d'envoi"}")
    }
    val send = android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT, text)
    ctx.startActivity(android.content.Intent.createChooser(send, "Partager le reçu"))
}
