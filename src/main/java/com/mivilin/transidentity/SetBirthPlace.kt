/*
 * String callback that writes its argument as given under key "bp" in the snapshot map,
 * overwriting any previous entry.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SetBirthPlace(
    private val map: SnapshotStateMap<String, String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    map["bp"] = it
  }
}
