/*
 * Closes the screenshot confirmation before asking authenticate to prompt the user, so the dialog
 * is gone whatever the outcome. The preference, state and window flag change only when
 * authenticate calls the block back. That block does the same as MoreTabAllowScreenshots.
 */
package com.mivilin.transidentity

import android.view.WindowManager
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

internal class MoreTabEnableShots(
    private val authenticate: (String, () -> Unit) -> Unit,
    private val confirmShots: MutableState<Boolean>,
    private val activity: FragmentActivity?,
    private val allowShots: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        confirmShots.value = false
        authenticate("Autoriser les captures d'écran") {
            Prefs.allowScreenshots = true
            allowShots.value = true
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
