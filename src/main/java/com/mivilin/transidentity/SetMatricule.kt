/*
 * String callback that stores its argument in upper case under key "matricule"; for example
 * "ab12c" is saved as "AB12C".
 */
package com.mivilin.transidentity

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SetMatricule(
    private val map: SnapshotStateMap<String, String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    map["matricule"] = it.uppercase()
  }
}
