/*
 * Turns screenshots on at once, with no authentication step. It stores the preference, updates the
 * state and clears FLAG_SECURE from the window. When the activity is null, only the preference and
 * state change.
 */
package com.mivilin.transidentity

import android.view.WindowManager
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

internal class MoreTabAllowScreenshots(
    private val activity: FragmentActivity?,
    private val allowShots: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        Prefs.allowScreenshots = true
        allowShots.value = true
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
