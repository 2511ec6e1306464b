/*
 * String callback that stores its argument in upper case under key "blood"; for example "ab+"
 * becomes "AB+".
 */
package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SetBlood(
    private val map: SnapshotStateMap<String, String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    map["blood"] = it.uppercase()
  }
}
