package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Stores the phrase read aloud, then saves the rule. */
internal class RuleChangeText(
    private val kind: String,
    private val net: String,
    private val rules: SnapshotStateMap<String, Prefs.Rule>,
) : (String) -> Unit {
    override operator fun invoke(v: String) {
        // The state map is written before saving, so the card recomposes at once.
        val r = (rules["${net}_$kind"] ?: Prefs.Rule()).copy(say = v)
        rules["${net}_$kind"] = r
        Prefs.saveRule(kind, net, r)
    }
}
