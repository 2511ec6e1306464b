package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Appends the placeholder to the end of the rule's phrase, then saves the rule. */
internal class PlaceholderInsert(
    private val kind: String,
    private val net: String,
    private val p: String,
    private val rules: SnapshotStateMap<String, Prefs.Rule>,
) : () -> Unit {
    override fun invoke() = updateRule(rules, kind, net) { it.copy(say = it.say + p) }
}
