/*
 * Renders the card-details part of a form inside a Column. A row of chips picks the card type, and
 * that type decides which inputs appear and which labels carry the required asterisk. Every input
 * reads its value from the shared map f under a string key, falling back to "" when the key is
 * absent, and gets a handler built from the same map. The only other writes go to the passed
 * MutableStates: a chip sets cardTypeState, and the two buttons set editingState or scanningState
 * to true, leaving the reaction to the caller.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.CardInfoContent(
    ok: Boolean,
    cardTypeState: MutableState<String>,
    f: SnapshotStateMap<String, String>,
    hasDataState: MutableState<Boolean>,
    editingState: MutableState<Boolean>,
    scanningState: MutableState<Boolean>
) {
    Text("Informations de la carte", fontWeight = FontWeight.Bold)
    Row(
        Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // These keys are the values compared against cardTypeState below. A value matching none of
        // them, such as "", selects no chip, gets the CNIB serial label and shows the blood-group
        // field instead of NIP.
        listOf("cnib" to "CNIB", "aes" to "Carte AES", "military" to "Militaire")
            .forEach { (k, lbl) ->
                FilterChip(
                    selected = cardTypeState.value == k,
                    onClick = { cardTypeState.value = k },
                    label = { Text(lbl) }
                )
            }
    }
    Text(
        "Vérifiez chaque champ avec la carte. * : obligatoire",
        fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    Spacer(Modifier.height(6.dp))
    AppField("Nom *", f["last"] ?: "", SetLastName(f))
    AppField("Prénoms *", f["first"] ?: "", SetFirstName(f))
    // Military cards get a matricule plus serial and grade side by side. Every other type gets a
    // single serial field.
    if (cardTypeState.value == "military") {
        AppField(
            "Matricule *", f["matricule"] ?: "",
            SetMatricule(f), keyboard = KeyboardType.Number
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            AppField(
                "N° de carte (T…)", f["serial"] ?: "", SetSerial(f),
                Modifier.weight(1f)
            )
            AppField("Grade", f["grade"] ?: "", SetGrade(f), Modifier.weight(1f))
        }
    } else {
        // Only "aes" gets the large-number label; "cnib" and any other non-military value get the
        // CNIB label.
        val l = if (cardTypeState.value == "aes") {
            "N° de la carte (grand numéro) *"
        } else {
            "N° de CNIB (B…) *"
        }
        // Both branches store the serial under the same "serial" key, so a number typed before
        // switching card type stays in f.
        AppField(l, f["serial"] ?: "", SetSerialAgain(f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        DateField(
            "Né(e) le *", f["bd"] ?: "", SetBirthDate(f),
            Modifier.weight(1f)
        )
        AppField(
            "Lieu de naissance", f["bp"] ?: "", SetBirthPlace(f),
            Modifier.weight(1f)
        )
    }
    // Issue and expiry dates are optional on military cards
    val opt = if (cardTypeState.value == "military") "" else " *"
    // For example, the label reads "Délivrée le *" on a CNIB card and "Délivrée le" on a military
    // card.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        DateField("Délivrée le$opt", f["issued"] ?: "", SetIssued(f), Modifier.weight(1f))
        DateField("Expire le$opt", f["expires"] ?: "", SetExpires(f), Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // With weights 0.5 and 1, the sex field takes one third of the row.
        AppField("Sexe (M/F)", f["sex"] ?: "", SetSex(f), Modifier.weight(0.5f))
        // Only CNIB cards show the NIP. AES and military cards show the blood group, stored under
        // "blood".
        if (cardTypeState.value == "cnib") {
            AppField(
                "NIP (si présent)", f["nip"] ?: "",
                SetNip(f), Modifier.weight(1f), keyboard = KeyboardType.Number
            )
        } else {
            AppField("Groupe sanguin", f["blood"] ?: "", SetBlood(f), Modifier.weight(1f))
        }
    }

    // The edit button appears only once data exists, and stays disabled while ok is false.
    if (hasDataState.value) {
        TextButton(onClick = { editingState.value = true }, enabled = ok) {
            Text("Modifier les informations")
        }
    }

    // Rescanning is always shown and always enabled, whatever the other states hold.
    TextButton(onClick = { scanningState.value = true }) {
        Text("Rescanner la carte")
    }
}
