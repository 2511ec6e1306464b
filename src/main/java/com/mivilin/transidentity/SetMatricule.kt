package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SetMatricule(
    private val map: SnapshotStateMap<String, String>,
) : Function1<String, Unit>, Function<Unit> {
  override fun invoke(it: String) {
    // Uppercased on every input, so "ab12" is stored as "AB12".
    map["matricule"] = it.uppercase()
  }
}
