package com.mivilin.transidentity

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Remplissage automatique du détail des billets. */
object CashFill {
    /**
     * Replaces the detail with Cash.suggest's split of target. While the coin rows are hidden only
     * notes are used: the rest below 500 F (the smallest note) is left out and shows as missing.
     */
    fun fillDetailToTarget(counts: SnapshotStateMap<String, Int>, target: Long, coins: MutableState<Boolean>) {
        counts.clear()
        counts.putAll(Cash.suggest(if (coins.value) target else target - target % 500))
    }
}
