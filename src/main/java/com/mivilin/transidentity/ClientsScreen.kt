package com.mivilin.transidentity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Clients identifiés sur ce téléphone, le plus récent en premier. */
@Composable
fun ClientsScreen(go: (Screen) -> Unit, back: () -> Unit) {
    val all = rememberRecords()
    val list = remember(all) { clientsOf(all) }
    // Item slot and content type are built on the same list the LazyColumn is given.
    val content = remember(list) { ClientsItemContent(list) { go(Screen.Client(it.key)) } }
    val contentType = remember(list) { ClientsItemContentType({ "client" }, list) }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TopBar("Clients", back)
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp)) {
            item {
                Text("${list.size} client(s) identifié(s)", Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            items(list.size, key = { list[it].key }, contentType = contentType) { i -> content(this, i) }
            if (list.isEmpty()) item {
                Text("Aucun client identifié pour l'instant.", Modifier.padding(24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
