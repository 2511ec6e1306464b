package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * The automation card's pieces' form of AutomationScreen's update: applies [change] to the rule of
 * network + type, writes the state map first so the card recomposes at once, then saves it.
 */
internal fun updateRule(rules: SnapshotStateMap<String, Prefs.Rule>, kind: String, net: String, change: (Prefs.Rule) -> Prefs.Rule) {
    val r = change(rules["${net}_$kind"] ?: Prefs.Rule())
    rules["${net}_$kind"] = r
    Prefs.saveRule(kind, net, r)
}
