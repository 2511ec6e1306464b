/*
 * Shows the update card and drives the download and install. A single check fills info, and while
 * info is null the card draws nothing. The card holds progress and err as state objects shared
 * with UpdateCardDownloadClick, which writes progress during the download and err on failure. The
 * card therefore switches between the buttons and a progress bar as those values change. The
 * browser button opens the same file address outside the app.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivilin.registre.core.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Carte « Mise à jour disponible », affichée seulement quand le serveur publie une version plus
 * récente. progress is -1 while idle (the buttons show), then 0..100 during the download.
 */
@Composable
fun UpdateCard() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var info by remember { mutableStateOf<JSONObject?>(null) }
    // This is a state object rather than a delegated var, so it can be handed to the click handler
    // and written from its coroutine. The same holds for err.
    val progress = remember { mutableIntStateOf(-1) }
    val err = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, the check runs once, when the card enters the composition, and not again on
    // recomposition.
    LaunchedEffect(Unit) {
        // Check failures are ignored and the card simply stays hidden.
        try { info = withContext(Dispatchers.IO) { updateCheck() } } catch (_: Exception) { }
    }
    // The early return comes before AppCard, so nothing is drawn until a check has succeeded.
    val v = info ?: return
    // The published url is a path under the API root.
    val fullUrl = Api.baseUrl + "/api" + v.optString("url")
    AppCard(Modifier.padding(vertical = 5.dp), color = MaterialTheme.colorScheme.primaryContainer) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(Icons.Default.Refresh)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Mise à jour disponible : version ${v.optString("name")}", fontWeight = FontWeight.Bold)
                v.optString("notes").takeIf { it.isNotEmpty() }?.let { Text(it, fontSize = 12.sp) }
            }
        }
        // The last error stays shown until the next download attempt clears it.
        err.value?.let { Text(it, Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        Spacer(Modifier.height(8.dp))
        // Any value of 0 or above means a download is running. The bar replaces both buttons, so a
        // second download cannot be started from this card.
        if (progress.intValue >= 0) {
            LinearProgressIndicator(progress = UpdateProgressFraction(progress), modifier = Modifier.fillMaxWidth())
        } else {
            PrimaryButton("Télécharger et installer", UpdateCardDownloadClick(ctx, scope, err, progress, fullUrl))
            TextButton(onClick = UpdateCardBrowserClick(ctx, fullUrl)) { Text("Ouvrir dans le navigateur") }
        }
    }
}
