/*
 * String callback that stores the upper-cased argument under key "grade"; for example "b2" is
 * saved as "B2".
 */
package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SetGrade(
    private val map: SnapshotStateMap<String, String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    map["grade"] = it.uppercase()
  }
}
