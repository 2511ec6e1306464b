package com.mivilin.transidentity

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONArray
import org.json.JSONObject

/** Création des enregistrements, depuis un SMS opérateur ou une saisie manuelle. */
object Records {
    /**
     * Lit le SMS et garde l'opération (état "detected"). null si le SMS n'est pas reconnu ou si
     * la même transaction est déjà sur le téléphone.
     */
    fun ingest(ctx: Context, body: String, sender: String?, source: String): JSONObject? {
        val tx = SmsParser.parse(body, sender) ?: return null
        if (Store.findByTx(tx.network, tx.txId) != null) return null
        val r = JSONObject()
            .put("id", Store.newId())
            .put("state", "detected")
            .put("source", source)
            .put("created", System.currentTimeMillis())
            .put("network", tx.network)
            .put("kind", tx.kind)
            .put("amount", tx.amount)
            .putOpt("fee", tx.fee)
            .putOpt("commission", tx.commission)
            .putOpt("tax", tx.tax)
            .putOpt("balance", tx.agentBalance)
            .put("tx_id", tx.txId)
            .putOpt("tx_time", tx.txTime)
            .putOpt("cp_phone", tx.cpPhone)
            .putOpt("sms_name", tx.smsName)
            .put("flags", tx.flags.joinToString(","))
            .put("sms_raw", body)
            .putOpt("sender", sender)
        Store.put(r)
        Bus.bump()
        return r
    }

    /** Opération saisie à la main (source "manual"), client encore à identifier. */
    fun manual(network: String, kind: String, amount: Double, txId: String, phone: String, name: String): JSONObject =
        JSONObject()
            .put("id", Store.newId())
            .put("state", "detected")
            .put("source", "manual")
            .put("created", System.currentTimeMillis())
            .put("network", network)
            .put("kind", kind)
            .put("amount", amount)
            .put("tx_id", txId)
            .put("cp_phone", phone)
            .put("sms_name", name.trim())

    fun toArray(list: List<JSONObject>): JSONArray = JSONArray().also { a -> list.forEach { a.put(it) } }
}

/** Les enregistrements du téléphone, relus à chaque Bus.bump. */
@Composable
fun rememberRecords(): List<JSONObject> {
    val tick = Bus.tick.intValue
    return remember(tick) { Store.all() }
}
