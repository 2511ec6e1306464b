/*
 * String callback that writes its argument unchanged under key "issued" in the snapshot map,
 * replacing any prior entry.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SetIssued(
    private val map: SnapshotStateMap<String, String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    map["issued"] = it
  }
}
