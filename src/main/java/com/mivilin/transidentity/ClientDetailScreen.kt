package com.mivilin.transidentity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Fiche d'un client : sa pièce (lecture la plus récente) et ses opérations. */
@Composable
fun ClientDetailScreen(key: String, go: (Screen) -> Unit, back: () -> Unit) {
    val all = rememberRecords()
    val agg = remember(all, key) { clientsOf(all).firstOrNull { it.key == key } }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TopBar(agg?.name?.ifBlank { null } ?: "Client", back)
        if (agg == null) {
            Text("Ce client n'a plus d'opération sur ce téléphone.", Modifier.padding(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            return@Column
        }
        // recs are newest first, and every one of them holds a person.
        val p = agg.recs.first().optJSONObject("person")
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp)) {
            item {
                AppCard(Modifier.padding(16.dp)) {
                    ClientCardContent(agg)
                    listOf(
                        "Né(e) le" to p?.optString("birth_date"), "Lieu de naissance" to p?.optString("birth_place"),
                        "Sexe" to p?.optString("sex"), "N° de carte" to p?.optString("card_serial"),
                        "NIP" to p?.optString("nip"), "Expire le" to p?.optString("expires"),
                    ).forEach { (label, v) -> if (!v.isNullOrEmpty()) InfoLine(label, v) }
                }
            }
            item { SectionTitle("Opérations (${agg.n})", Modifier.padding(horizontal = 16.dp)) }
            items(agg.recs, key = { it.optString("id") }) { r ->
                Column(Modifier.padding(horizontal = 16.dp)) { TxRow(tx = r, onClick = openDetail(go, r)) }
            }
        }
    }
}
