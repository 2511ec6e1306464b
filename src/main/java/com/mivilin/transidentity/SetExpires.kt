/*
 * String callback that puts its argument unchanged under key "expires" in the snapshot map,
 * replacing any earlier value.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SetExpires(
    private val map: SnapshotStateMap<String, String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    map["expires"] = it
  }
}
