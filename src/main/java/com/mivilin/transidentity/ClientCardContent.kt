package com.mivilin.transidentity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Carte d'un client : initiales, nom, fin du n° de carte, nombre d'opérations et total. */
@Composable
internal fun ClientCardContent(agg: ClientAgg) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(44.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) { Text(initials(agg.name), color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(agg.name.ifBlank { "Client sans nom" }, fontWeight = FontWeight.Bold)
            if (agg.cnib.isNotEmpty()) Text(agg.cnib, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("${agg.n} opération(s) · dernière le ${fmtTime(agg.last)}", fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text(money(agg.total), fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.primary)
    }
}
