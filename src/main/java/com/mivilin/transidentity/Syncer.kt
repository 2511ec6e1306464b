/*
 * Syncer sends locally stored "pending" records to the server, oldest "created" first, then
 * resends cash corrections for "synced" records flagged cash_dirty. runBlocking runs doRun under a
 * private lock, and doRun hands each record to push. push works in three stages: photo upload,
 * person creation, then the operation. It saves the record to Store after each stage, so a later
 * pass skips stages already done (file_id or person_id present). done marks a record synced and
 * deletes its photo, and the returned Outcome tells the caller whether to ask for login, retry
 * later, or treat everything as sent.
 */
package com.mivilin.transidentity

import com.mivilin.registre.core.Api
import com.mivilin.registre.core.Session
import com.mivilin.registre.core.errText
import org.json.JSONObject

/** Envoi des opérations en attente vers le serveur.
 *  Ordre strict : photo → personne → opération.
 *  Un verrou empêche deux synchronisations simultanées. */
object Syncer {
    /**
     * LOGIN means no token, an expired session or a 401. RETRY means offline, or an error that is
     * not a plain client error (5xx or 429). DONE is returned only when no such error happened.
     */
    enum class Outcome { DONE, RETRY, LOGIN }
    private val lock = Any()

    /**
     * The lock is held for the whole run, so a second caller waits instead of pushing the same
     * pending record twice.
     */
    fun runBlocking(): Outcome = synchronized(lock) { doRun() }

    private fun doRun(): Outcome {
        // This is checked before any network call, so nothing is sent without a session.
        if (Session.token == null || Session.expired.value) return Outcome.LOGIN
        var needRetry = false
        // Sorting by created sends records in capture order.
        val pending = Store.byStates("pending").sortedBy { it.getLong("created") }
        for (r in pending) {
            try {
                push(r)
            } catch (e: Api.Offline) {
                // Going offline ends the pass at once, and every record not yet sent stays
                // pending.
                return Outcome.RETRY
            } catch (e: Api.ApiError) {
                if (e.status == 401) return Outcome.LOGIN
                when {
                    // A duplicate counts as sent but gets no server_id, so the cash loop below
                    // never picks that record up.
                    e.status == 409 && e.code == "duplicate" ->
                        done(r, null, "Déjà présente sur le serveur")
                    // Other client errors except 429 move the record to "conflict", which
                    // byStates("pending") no longer returns, so it is not retried. 429 and server
                    // errors keep it pending, and the loop goes on to the next record.
                    e.status in 400..499 && e.status != 429 -> {
                        r.put("state", "conflict"); r.put("error", e.errText()); Store.put(r)
                    }
                    else -> { r.put("error", e.errText()); Store.put(r); needRetry = true }
                }
            }
        }
        // Corrections de cash postérieures à la synchronisation
        for (r in Store.byStates("synced").filter { it.optBoolean("cash_dirty") && it.has("server_id") }) {
            try {
                // The cash_dirty flag is cleared only after the POST succeeds, on the record as
                // stored now and only while its cash is still the one sent: a change stored during
                // the POST stays dirty for the next pass. Other API errors leave it set for the
                // next pass without asking for a retry.
                Api.post("/trans/${r.getLong("server_id")}/cash",
                    JSONObject().put("cash", r.optJSONObject("cash") ?: JSONObject()))
                synchronized(Store) {
                    Store.get(r.getString("id"))?.takeIf { it.optString("cash") == r.optString("cash") }
                        ?.let { it.remove("cash_dirty"); Store.put(it) }
                }
            } catch (e: Api.Offline) {
                return Outcome.RETRY
            } catch (e: Api.ApiError) {
                if (e.status == 401) return Outcome.LOGIN
            }
        }
        Bus.bump()
        // For example, three records where one gets a 500 and two succeed give RETRY.
        return if (needRetry) Outcome.RETRY else Outcome.DONE
    }

    private fun done(r: JSONObject, serverId: Long?, note: String?) {
        r.put("state", "synced"); r.remove("error")
        r.put("synced_at", System.currentTimeMillis())
        serverId?.let { r.put("server_id", it) }
        note?.let { r.put("sync_note", it) }
        Store.put(r)
        val id = r.getString("id")
        // The photo is deleted only once the record is marked synced.
        Store.deletePhoto(id)
        Bus.bump()
    }

    private fun push(r: JSONObject) {
        val id = r.getString("id")
        // 1. Photo
        if (r.optBoolean("has_photo") && !r.has("file_id")) {
            val bytes = Store.loadPhoto(id)
            if (bytes == null) {
                // has_photo is cleared and saved, so later passes stop looking for the file, and
                // the card goes out without image_file_id.
                r.put("has_photo", false)  // photo perdue : on envoie sans
            } else {
                // file_id is saved before the person step, so a failed person POST does not cause
                // a second upload on retry.
                val fid = Api.upload(bytes, "cnib").getString("id")
                r.put("file_id", fid)
            }
            Store.put(r)
        }
        // 2. Personne
        val person = r.optJSONObject("person")
        if (person != null && !r.has("person_id")) {
            val pb = JSONObject()
                .put("nip", person.optString("nip"))
                .put("last_name", person.optString("last_name"))
                .put("first_names", person.optString("first_names"))
                .put("birth_date", person.optString("birth_date"))
                .put("birth_place", person.optString("birth_place"))
                .put("sex", person.optString("sex"))
            // A card block is sent only when a serial is present.
            if (person.optString("card_serial").isNotBlank()) {
                pb.put("card", JSONObject()
                    .put("serial", person.optString("card_serial"))
                    .put("issued_at", person.optString("issued"))
                    .put("expires_at", person.optString("expires"))
                    .putOpt("image_file_id", r.optString("file_id").ifEmpty { null })
                    .putOpt("type", person.optString("card_type").ifEmpty { null })
                    .putOpt("extra", person.optJSONObject("extra")))
            }
            val pr = Api.post("/persons", pb)
            r.put("person_id", pr.getLong("id"))
            // If flags is empty, this gives ",person_conflict", which is trimmed to
            // "person_conflict". If flags is "a", it gives "a,person_conflict".
            if (pr.optBoolean("conflict")) r.put("flags", (r.optString("flags") + ",person_conflict").trim(','))
            Store.put(r)
        }
        // 3. Opération
        val body = JSONObject().put("client_uuid", id)
        if (r.optString("source") == "manual") {
            body.put("manual", JSONObject()
                .put("network", r.getString("network"))
                .put("kind", r.getString("kind"))
                .put("amount", r.getDouble("amount"))
                .put("tx_id", r.getString("tx_id"))
                .put("cp_phone", r.optString("cp_phone"))
                .put("sms_name", r.optString("sms_name"))
                .putOpt("tx_time", r.optString("tx_time").ifEmpty { null }))
        } else {
            body.put("sms_raw", r.getString("sms_raw"))
                .putOpt("sms_sender", r.optString("sender").ifEmpty { null })
                .put("source", if (r.optString("source") == "semi") "semi" else "auto")
                .put("network", r.getString("network"))
        }
        if (r.has("person_id")) body.put("person_id", r.getLong("person_id"))
        body.putOpt("presenter_name", r.optString("presenter_name").ifEmpty { null })
        body.putOpt("no_id_reason", r.optString("no_id_reason").ifEmpty { null })
        body.putOpt("note", r.optString("note").ifEmpty { null })
        r.optJSONObject("cash")?.let { body.put("cash", it) }
        val tr = Api.post("/trans", body)
        r.put("name_match", tr.optString("name_match"))
        done(r, tr.optLong("id"), null)
    }
}
