package com.mivilin.transidentity

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONObject

/**
 * Enregistrements gardés sur le téléphone : un objet JSON par "id", tous écrits dans un fichier
 * du stockage privé, et leurs photos à côté. Chaque lecture rend une copie : une modification ne
 * compte qu'une fois passée à put.
 * États : detected (SMS reçu, client à identifier), pending (à envoyer), synced, conflict
 * (refusé par le serveur), skipped (ignoré).
 */
object Store {
    private lateinit var file: File
    private lateinit var photos: File
    private val recs = LinkedHashMap<String, String>()
    // txKey → id, so finding an operation does not read every record.
    private val byTx = HashMap<String, String>()

    fun init(ctx: Context) = synchronized(this) {
        file = File(ctx.applicationContext.filesDir, "records.json")
        photos = File(ctx.applicationContext.filesDir, "photos").apply { mkdirs() }
        recs.clear(); byTx.clear()
        if (file.exists()) {
            val o = JSONObject(file.readText())
            o.keys().forEach { val r = o.getJSONObject(it); recs[it] = r.toString(); txKey(r)?.let { k -> byTx[k] = it } }
        }
    }

    private fun save() {
        // Written next to the file then renamed, so a crash never leaves half a file.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(recs.entries.joinToString(",", "{", "}") { JSONObject.quote(it.key) + ":" + it.value })
        tmp.renameTo(file)
    }

    fun get(id: String): JSONObject? = synchronized(this) { recs[id]?.let { JSONObject(it) } }

    fun put(r: JSONObject) = synchronized(this) {
        recs[r.getString("id")] = r.toString()
        txKey(r)?.let { byTx[it] = r.getString("id") }
        save()
    }

    /** Du plus récent au plus ancien. */
    fun all(): List<JSONObject> =
        synchronized(this) { recs.values.map { JSONObject(it) } }.sortedByDescending { it.optLong("created") }

    fun count(): Int = synchronized(this) { recs.size }

    fun byStates(vararg states: String): List<JSONObject> = all().filter { it.optString("state") in states }

    fun syncedCount(): Int = byStates("synced").size

    /** Tout ce qui n'est ni envoyé ni ignoré. */
    fun unsyncedCount(): Int = all().count { it.optString("state") != "synced" && it.optString("state") != "skipped" }

    /** Réseau + n° de transaction, ou null s'il en manque un. */
    fun txKey(r: JSONObject): String? {
        val net = r.optString("network"); val tx = r.optString("tx_id")
        return if (net.isEmpty() || tx.isEmpty()) null else "$net|$tx"
    }

    fun findByTx(network: String, txId: String): JSONObject? = synchronized(this) {
        byTx["$network|$txId"]?.let { get(it) }?.takeIf { txKey(it) == "$network|$txId" }
    }

    fun newId(): String = UUID.randomUUID().toString()

    fun loadPhoto(id: String): ByteArray? = File(photos, "$id.jpg").takeIf { it.exists() }?.readBytes()

    fun savePhoto(id: String, bytes: ByteArray) { File(photos, "$id.jpg").writeBytes(bytes) }

    fun deletePhoto(id: String) { File(photos, "$id.jpg").delete() }

    /** Efface tous les enregistrements et leurs photos (changement de compte). */
    fun wipe() = synchronized(this) {
        recs.clear(); byTx.clear(); save()
        photos.listFiles()?.forEach { it.delete() }
    }
}
