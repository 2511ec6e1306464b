/*
 * Renders the body of a permissions warning card inside a column: a header row with a warning icon
 * and title, an explanatory text, then two actions. The primary button passes the stored launcher
 * to RequestPermissionsClick to request the runtime permissions, while the text button uses the
 * stored Context to open the app's system settings through OpenAppSettingsClick.
 */
package com.mivilin.transidentity

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Keeps the multiple-permissions launcher and a Context so both click handlers can be built during
 * composition; the launcher's result map is handled wherever the launcher was registered, not in
 * this class.
 */
internal class PermissionsCardContent(
        private val permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        private val ctx: Context
    ) {
        /**
         * As a ColumnScope extension it must be called inside a Column, which stacks the header
         * row, text and buttons vertically.
         */
        @Composable fun ColumnScope.Content() {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // A null content description marks the icon as decorative, since the bold title
                // beside it carries the meaning.
                Icon(Icons.Default.Warning, null, tint = MaterialTheme.colorScheme.error)
                Spacer(Modifier.width(10.dp))
                Text("Autorisations nécessaires", color = MaterialTheme.colorScheme.onErrorContainer, fontWeight = FontWeight.Bold)
            }
            Text("L'application lit uniquement les SMS d'Orange Money et de Moov Money, et vous envoie des notifications. Sur Android 13 et plus, si l'option est grisée : Paramètres > Applications > Trans Identity > ⋮ > « Autoriser les paramètres restreints ».", modifier = Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 13.sp)
            PrimaryButton("Autoriser", RequestPermissionsClick(permLauncher))
            TextButton(onClick = OpenAppSettingsClick(ctx)) { Text("Ouvrir les paramètres") }
        }
    }
