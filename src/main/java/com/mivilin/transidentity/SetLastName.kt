package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SetLastName(
    private val map: SnapshotStateMap<String, String>,
) : Function1<String, Unit>, Function<Unit> {
  override fun invoke(it: String) {
    // Stored as typed; each call replaces the whole "last" value.
    map["last"] = it
  }
}
