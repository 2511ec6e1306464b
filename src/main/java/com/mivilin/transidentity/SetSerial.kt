/*
 * String callback that stores the upper-cased argument under key "serial"; for example "x9k"
 * becomes "X9K".
 */
package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SetSerial(
    private val map: SnapshotStateMap<String, String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    map["serial"] = it.uppercase()
  }
}
