package com.mivilin.registre.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.mivilin.registre.core.Api
import com.mivilin.registre.core.Auth
import com.mivilin.registre.core.Chip
import com.mivilin.registre.core.Choice
import com.mivilin.registre.core.Field
import com.mivilin.registre.core.Header
import com.mivilin.registre.core.LogoutCard
import com.mivilin.registre.core.Notice
import com.mivilin.registre.core.Panel
import com.mivilin.registre.core.PhotoCapture
import com.mivilin.registre.core.Session
import com.mivilin.registre.core.UpdateBanner
import com.mivilin.registre.core.isLuhn
import com.mivilin.registre.core.loadState
import com.mivilin.registre.core.runApp

/**
 * Exemple d'usage de la bibliothèque : une activité passe par runApp (verrou, connexion avec
 * inscription, puis le contenu), et le contenu assemble les vues communes. Api.baseUrl est
 * réglé par celui qui la lance.
 */
class CoreExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Session.init(this)
        Api.appId = "trans"
        runApp("Registre", "Exemple de la bibliothèque", register = true) { ExampleContent() }
    }
}

@Composable
fun ExampleContent() {
    val me by loadState(Unit) { Auth.me() }
    var imei by remember { mutableStateOf("") }
    var piece by remember { mutableStateOf("cnib") }
    var photo by remember { mutableStateOf<ByteArray?>(null) }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        Header("Registre")
        UpdateBanner(currentCode = 1)
        Panel("Compte") {
            me.first?.let { Text("Connecté : ${it.optString("name")}") }
            me.second?.let { Notice(it, error = true) }
        }
        Field("IMEI (15 chiffres)", imei, { imei = it }, KeyboardType.Number)
        if (imei.isNotEmpty()) {
            if (isLuhn(imei)) Chip("IMEI valide", Color(0xFF0B5C3B)) else Chip("IMEI invalide", Color(0xFFC62828))
        }
        Choice("Pièce", listOf("cnib" to "CNIB", "passport" to "Passeport"), piece) { piece = it }
        PhotoCapture("Photo de la pièce", { photo = it })
        photo?.let { Notice("Photo reçue : ${it.size} octets") }
        LogoutCard()
    }
}
