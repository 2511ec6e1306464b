/*
 * String callback that writes its argument unchanged under key "nip" in the snapshot map,
 * replacing any earlier value.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SetNip(
    private val map: SnapshotStateMap<String, String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    map["nip"] = it
  }
}
