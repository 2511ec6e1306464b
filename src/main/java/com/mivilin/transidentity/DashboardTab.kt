package com.mivilin.transidentity

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivilin.registre.core.Session
import org.json.JSONObject

/**
 * Onglet Accueil : en-tête avec l'état d'envoi, raccourcis, puis les listes « À enregistrer »
 * (détectées), « En attente d'envoi » et « À corriger ». Balances are the latest one read per
 * network.
 */
@Composable
fun DashboardTab(nav: (Screen) -> Unit, recs: List<JSONObject>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val msgState = remember { mutableStateOf<String?>(null) }
    val syncingState = remember { mutableStateOf(false) }
    fun smsGranted() = ctx.hasPerm(Manifest.permission.RECEIVE_SMS) && ctx.hasPerm(Manifest.permission.READ_SMS)
    var smsOk by remember { mutableStateOf(smsGranted()) }
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { smsOk = smsGranted() }
    val todo = recs.filter { it.optString("state") == "detected" }
    val waiting = recs.filter { it.optString("state") == "pending" }
    val bad = recs.filter { it.optString("state") == "conflict" }
    val balances = recs.filter { it.has("balance") }.groupBy { it.optString("network") }
        .map { (net, list) -> net to list.maxBy(::recMillis) }
    val openReg: (JSONObject) -> Unit = { DashboardRegisterAction(nav, it)() }
    val toDetail: (JSONObject) -> Unit = { openDetail(nav, it)() }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
        item {
            HeroBox {
                Text("Bonjour ${Session.name ?: ""}".trim(), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                Text("Vos opérations Mobile Money", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                Surface(shape = RoundedCornerShape(50), color = Color.White.copy(alpha = 0.16f)) {
                    DashboardSyncStatus(waiting.size, syncingState)()
                }
            }
        }
        item { DashboardTabItems(nav, smsOk, balances, permLauncher, ctx, msgState, syncingState, scope) }
        item { DashboardTodoTitle(todo) }
        items(todo.size, DashboardTodoItemKey({ DashboardTabIdOf(it as JSONObject) }, todo),
            DashboardTodoItemType(DashboardItemsDefaultContentType, todo)) { DashboardTodoItem(todo, openReg)(this, it) }
        if (waiting.isNotEmpty()) {
            item { WaitingSectionTitle(waiting) }
            items(waiting.size, itemKeyAt(DashboardTabIdOf, waiting),
                contentTypeAt(DashboardItemsDefaultContentType, waiting)) { DashboardWaitingItem(waiting, toDetail)(this, it) }
        }
        if (bad.isNotEmpty()) {
            item { BadSectionTitle(bad) }
            items(bad.size, DashboardBadItemKey({ itemKey(it as JSONObject) }, bad),
                DashboardBadItemType(DashboardItemsDefaultContentType, bad)) { DashboardBadItem(bad, toDetail)(this, it) }
        }
    }
}
