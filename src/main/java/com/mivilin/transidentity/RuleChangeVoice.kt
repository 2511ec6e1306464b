package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Turns the rule's voice on or off, then saves the rule. */
internal class RuleChangeVoice(
    private val kind: String,
    private val net: String,
    private val rules: SnapshotStateMap<String, Prefs.Rule>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) = updateRule(rules, kind, net) { it.copy(voice = v) }
}
