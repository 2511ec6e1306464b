package com.mivilin.transidentity

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Raccourci de l'accueil : une petite carte avec son icône et son libellé. */
@Composable
fun QuickAction(label: String, icon: ImageVector, modifier: Modifier = Modifier, onClick: () -> Unit) {
    AppCard(modifier, onClick = onClick, padding = 10.dp) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { IconBadge(icon) }
        Spacer(Modifier.height(6.dp))
        Text(label, Modifier.fillMaxWidth(), fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, lineHeight = 14.sp, maxLines = 2)
    }
}
