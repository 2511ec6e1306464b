/*
 * Builds the closing summary text and a CSV export from operation records (JSON objects), keeping
 * only those in the chosen period through inPeriod, and hands either one to the system share
 * sheet. closingText adds up the filtered records with totals. shareText sends any string as plain
 * text. shareCsv sorts the records by time, writes one semicolon-separated row per operation into
 * a timestamped file in the cache directory, and shares it through a FileProvider URI.
 */
package com.mivilin.transidentity

import android.content.Context
import android.content.Intent
import com.mivilin.registre.core.Session

/**
 * Génère le compte rendu de clôture (à partager).
 * Exporte les opérations en CSV, filtrées par période.
 */
object Export {

    /** Texte de la synthèse de clôture pour la période. */
    fun closingText(p: Period, recs: List<org.json.JSONObject>): String {
        val list = inPeriod(recs, p)
        val t = totals(list)
        // The "detected" and "skipped" states both count as unidentified, and the line that
        // reports them is added only when this count is above zero.
        val uncertain = list.count { it.optString("state") == "detected" || it.optString("state") == "skipped" }
        val df = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.FRANCE)
        // The agent name falls back from Session.name to Session.username, then to an empty
        // string.
        val agent = Session.name ?: Session.username ?: ""
        val sb = StringBuilder()
        sb.appendLine("Clôture — ${p.label} (${df.format(java.util.Date())})")
        sb.appendLine("Agent : $agent")
        sb.appendLine("Dépôts : ${t.depN} opération(s) — ${money(t.dep)}")
        sb.appendLine("Retraits : ${t.wdN} opération(s) — ${money(t.wd)}")
        sb.appendLine("Total échangé : ${money(t.volume)}")
        sb.appendLine("Commissions estimées : ${money(t.commission)}")
        if (uncertain > 0) sb.appendLine("Opérations non identifiées : $uncertain")
        // trim drops the trailing newline left by the last appendLine.
        return sb.toString().trim()
    }

    /**
     * The chooser makes the user pick the target app on each share.
     */
    fun shareText(ctx: Context, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        ctx.startActivity(Intent.createChooser(send, "Partager la clôture"))
    }

    /** Fichier CSV (séparateur « ; ») des opérations de la période, partagé via le FileProvider. */
    fun shareCsv(ctx: Context, p: Period, recs: List<org.json.JSONObject>) {
        val list = inPeriod(recs, p).sortedBy { recMillis(it) }
        val fd = java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.FRANCE)
        val ft = java.text.SimpleDateFormat("HH:mm", java.util.Locale.FRANCE)
        // Wraps free-text fields so that semicolons or quotes inside them stay in one cell, e.g.
        // Ali "K" becomes "Ali ""K""".
        fun q(s: String) = "\"" + s.replace("\"", "\"\"") + "\""   // entre guillemets, guillemets doublés
        // The UTF-8 BOM lets spreadsheet apps read the accented headers correctly.
        val sb = StringBuilder("\uFEFF")   // BOM UTF-8
        sb.appendLine("Date;Heure;Réseau;Type;Montant;Commission;Téléphone;Titulaire SIM;Client;N° transaction;État;Détail billets")
        for (r in list) {
            val t = recMillis(r)
            val person = r.optJSONObject("person")
            // trim removes the stray space when either name part is empty, and a missing person
            // gives an empty cell.
            val client = person?.let { "${it.optString("first_names")} ${it.optString("last_name")}".trim() } ?: ""
            // NaN marks a missing commission, which is written as an empty cell instead of 0.
            val comm = r.optDouble("commission", Double.NaN)
            // Amounts are truncated to whole units, e.g. 1500.75 becomes 1500, and any state not
            // listed, "detected" included, shows as "À enregistrer".
            sb.appendLine(listOf(
                fd.format(java.util.Date(t)),
                ft.format(java.util.Date(t)),
                networkName(r.optString("network")),
                if (r.optString("kind") == "deposit") "Dépôt" else "Retrait",
                r.optDouble("amount", 0.0).toLong().toString(),   // entier
                if (comm.isNaN()) "" else comm.toLong().toString(),
                r.optString("cp_phone"),
                q(r.optString("sms_name")),
                q(client),
                r.optString("tx_id"),
                when (r.optString("state")) {
                    "synced" -> "Enregistrée"; "pending" -> "En attente d'envoi"; "conflict" -> "À corriger"
                    "skipped" -> "Non identifiée"; else -> "À enregistrer"
                },
                q(Cash.describe(r.optJSONObject("cash"))),
            ).joinToString(";"))
        }
        // The name is precise to the minute, so two exports in the same minute write to the same
        // file.
        val file = java.io.File(ctx.cacheDir, "operations-${java.text.SimpleDateFormat("yyyyMMdd-HHmm", java.util.Locale.US).format(java.util.Date())}.csv")
        file.writeText(sb.toString())
        // The authority must match the FileProvider declared under the package name with the
        // ".files" suffix.
        val uri = androidx.core.content.FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
        // The read grant lets the receiving app open the content URI.
        val send = Intent(Intent.ACTION_SEND).setType("text/csv")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(Intent.createChooser(send, "Exporter les opérations"))
    }
}
