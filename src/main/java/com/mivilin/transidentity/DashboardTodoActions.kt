package com.mivilin.transidentity

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Boutons sous une opération à enregistrer. "Traiter" opens the same screen as a tap on the row
 * (its registration), so the screen TxRowActions asks for is not used here.
 */
internal fun DashboardTodoActions(nav: (JSONObject) -> Unit, tx: JSONObject, scope: CoroutineScope): @Composable ColumnScope.() -> Unit = {
    TxRowActions({ nav(tx) }, tx, scope)
}
