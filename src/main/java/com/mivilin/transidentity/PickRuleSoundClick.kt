package com.mivilin.transidentity

import android.content.Intent
import android.media.RingtoneManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.core.net.toUri

/**
 * Opens the system sound picker for the rule. The pair is kept first, since the picker result
 * carries no card identity; an empty sound, the phone default, is passed as no current selection.
 */
internal class PickRuleSoundClick(
    private val kind: String,
    private val net: String,
    private val picker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val rule: Prefs.Rule,
    private val picking: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        picking.value = kind to net
        picker.launch(Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, rule.sound.ifEmpty { null }?.toUri()))
    }
}
