/*
 * String callback that stores its argument as given under key "last" in the shared snapshot map,
 * overwriting earlier text.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SetLastName(
    private val map: SnapshotStateMap<String, String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    map["last"] = it
  }
}
