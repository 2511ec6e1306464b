/*
 * String callback that keeps only the first character, upper-cased, under key "sex"; for example
 * "female" gives "F" and "m" gives "M".
 */
package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SetSex(
    private val map: SnapshotStateMap<String, String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    map["sex"] = it.take(1).uppercase()
  }
}
