/*
 * Copies transactions that exist on the server but not on this device into the local Store.
 * reconcileIfNeeded needs a live session and compares the server's stats count with
 * Store.syncedCount(), then calls pullAll only when the server has more. pullAll reads /trans/sync
 * pages by a since cursor and passes each item to merge. merge finds the local record by
 * client_uuid, or else by network plus tx_id, and patches it or builds a new synced record.
 * Bus.bump runs only when something was added or updated.
 */
package com.mivilin.transidentity

import com.mivilin.registre.core.Api
import com.mivilin.registre.core.Session
import org.json.JSONObject

/** Rapatrie depuis le serveur les transactions absentes de cet appareil. */
object ServerSync {

    /**
     * serverCount is the stats count when reconcileIfNeeded skips the pull, but the number of
     * items seen when pullAll runs.
     */
    data class Result(val added: Int, val updated: Int, val serverCount: Int)

    /** Lance un pull complet si le serveur compte plus de transactions que le stockage local. */
    fun reconcileIfNeeded(): Result? {
        // Uniquement avec une session connectée et non expirée.
        if (Session.token == null || Session.expired.value) return null
        val stats = Api.get("/trans/stats") as JSONObject
        val serverCount = stats.optInt("count", 0)
        /**
         * For example, 120 local synced against a server count of 120 returns zeros without
         * paging; a missing count is read as 0, so no pull happens.
         */
        if (Store.syncedCount() >= serverCount) return Result(0, 0, serverCount)
        return pullAll()
    }

    /** Pull COMPLET paginé des transactions du compte, fusionné dans le stockage local (idempotent). */
    fun pullAll(): Result {
        var since = 0L
        var added = 0; var updated = 0; var seen = 0
        while (true) {
            val page = Api.get("/trans/sync?since=$since&limit=200") as JSONObject
            val items = page.getJSONArray("items")
            if (items.length() == 0) break
            for (i in 0 until items.length()) {
                seen++
                when (merge(items.getJSONObject(i))) { 1 -> added++; 2 -> updated++ }
            }
            val next = page.optLong("next_since", since)
            // Stops when the server reports no more pages or the cursor fails to advance, so the
            // same page is never fetched forever.
            if (page.optBoolean("more") && next > since) since = next else break
        }
        // Listeners are only notified when the Store actually changed.
        if (added + updated > 0) Bus.bump()
        return Result(added, updated, seen)
    }

    /** 1 = ajouté, 2 = mis à jour, 0 = inchangé (déjà présent et synchro). */
    private fun merge(s: JSONObject): Int {
        val network = s.getString("network")
        val txId = s.getString("tx_id")
        // client_uuid is used as the local id only at 36 characters, the length of a UUID string;
        // any other value falls back to network and tx_id.
        val cu = s.optString("client_uuid").takeIf { it.length == 36 }
        val existing = (cu?.let { Store.get(it) }) ?: Store.findByTx(network, txId)
        if (existing != null) {                                   // connu : ne garantit que l'état synchro
            var dirty = false
            if (existing.optString("state") != "synced") {
                existing.put("state", "synced"); existing.remove("error"); dirty = true
            }
            // Déjà en stockage : complète l'id serveur et la commission si absents.
            if (!existing.has("server_id")) { existing.put("server_id", s.getLong("id")); dirty = true }
            // Commission is filled in only when it is missing locally and not JSON null on the
            // server.
            if (!existing.has("commission") && !s.isNull("commission")) { existing.put("commission", s.getDouble("commission")); dirty = true }
            if (dirty) Store.put(existing)
            return if (dirty) 2 else 0
        }
        val p = s.optJSONObject("person")
        // If created_at can't be parsed, the creation time becomes the moment of the pull.
        val createdMs = TimeUtil.parseSql(s.optString("created_at")) ?: System.currentTimeMillis()
        // tx_time is normalised by replacing 'T' with a space and keeping 19 characters, so
        // "YYYY-MM-DDTHH:MM:SS.sss" becomes "YYYY-MM-DD HH:MM:SS".
        val obj = JSONObject()
            .put("id", cu ?: Store.newId())
            .put("state", "synced")                               // déjà sur le serveur
            .put("source", s.optString("source"))
            .put("server_id", s.getLong("id"))
            .put("created", createdMs)
            .put("network", network)
            .put("kind", s.getString("kind"))
            .put("amount", s.getDouble("amount"))
            .put("tx_id", txId)
            .putOpt("tx_time", s.optString("tx_time").takeIf { it.isNotEmpty() }?.replace('T', ' ')?.take(19))
            .putOpt("cp_phone", s.optString("cp_phone").takeIf { it.isNotEmpty() })
            .putOpt("sms_name", s.optString("sms_name").takeIf { it.isNotEmpty() })
            .putOpt("presenter_name", s.optString("presenter_name").takeIf { it.isNotEmpty() })
            .put("name_match", s.optString("name_match"))
            .put("sync_note", "Récupérée depuis le serveur")
        // The isNull checks keep JSON nulls from reaching getDouble, which would throw.
        if (!s.isNull("commission")) obj.put("commission", s.getDouble("commission"))
        if (!s.isNull("tax")) obj.put("tax", s.getDouble("tax"))
        if (p != null) {
            // Only the masked NIP is kept in the local person copy.
            obj.put("person_id", p.getLong("id"))
            obj.put("person", JSONObject()
                .put("last_name", p.optString("last_name"))
                .put("first_names", p.optString("first_names"))
                .put("nip", p.optString("nip_masked")))
        }
        Store.put(obj)
        return 1
    }
}
