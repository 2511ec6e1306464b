package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Stores the phrase read aloud, then saves the rule. */
internal class RuleChangeText(
    private val kind: String,
    private val net: String,
    private val rules: SnapshotStateMap<String, Prefs.Rule>,
) : (String) -> Unit {
    override fun invoke(v: String) = updateRule(rules, kind, net) { it.copy(say = v) }
}
