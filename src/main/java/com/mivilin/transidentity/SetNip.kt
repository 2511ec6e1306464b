package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SetNip(
    private val map: SnapshotStateMap<String, String>,
) : Function1<String, Unit>, Function<Unit> {
  override fun invoke(it: String) {
    // Stored unchanged, unlike serial and matricule, which are uppercased.
    map["nip"] = it
  }
}
