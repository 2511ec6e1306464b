package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Turns the rule's notification on or off, then saves the rule. */
internal class RuleChangeNotify(
    private val kind: String,
    private val net: String,
    private val rules: SnapshotStateMap<String, Prefs.Rule>,
) : (Boolean) -> Unit {
    override operator fun invoke(v: Boolean) {
        // The state map is written before saving, so the card recomposes at once.
        val r = (rules["${net}_$kind"] ?: Prefs.Rule()).copy(notify = v)
        rules["${net}_$kind"] = r
        Prefs.saveRule(kind, net, r)
    }
}
