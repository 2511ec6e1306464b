/*
 * String callback that writes the upper-cased argument under key "serial", the same key SetSerial
 * writes, so whichever call runs last wins.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SetSerialAgain(
    private val map: SnapshotStateMap<String, String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    map["serial"] = it.uppercase()
  }
}
