/*
 * String callback that stores its argument as typed under key "first" in the shared snapshot map,
 * overwriting the previous value.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SetFirstName(
    private val map: SnapshotStateMap<String, String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    map["first"] = it
  }
}
