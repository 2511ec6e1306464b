/*
 * String callback that stores its argument unchanged under key "bd" in the shared snapshot map,
 * replacing any earlier value.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SetBirthDate(
    private val map: SnapshotStateMap<String, String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    map["bd"] = it
  }
}
