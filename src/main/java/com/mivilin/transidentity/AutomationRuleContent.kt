/*
 * Renders the editable settings of one automation rule, identified by kind and net, inside an
 * animated visibility block. Each control reads its current value from rule and passes changes to
 * a handler object built from kind, net and the shared rules map. Sound selection is handed to
 * PickRuleSoundClick together with the picker launcher and the picking state. The preview line
 * renders the rule's say text against sample values on every recomposition.
 */
package com.mivilin.transidentity

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.AssistChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair

/** Settings of one automation rule, shown inside an animated visibility block. */
internal class AutomationRuleContent(
    private val rule: Prefs.Rule,
    private val kind: String,
    private val net: String,
    private val rules: SnapshotStateMap<String, Prefs.Rule>,
    private val context: Context,
    private val picker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val picking: MutableState<Pair<String, String>?>,
) {
    /**
     * Declared as an operator extension on AnimatedVisibilityScope, so it can only be called as
     * this() where such a scope is the receiver, such as inside AnimatedVisibility content.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Column(Modifier.padding(top = 10.dp)) {
            // remember keyed on kind and net keeps the same handler across recompositions and
            // builds a new one only when the rule's identity changes; the three toggles and the
            // text field below follow the same pattern.
            RuleSwitch("Notification", rule.notify, remember(kind, net) { RuleChangeNotify(kind, net, rules) })
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // weight(1f) gives the title column all width left over after the button, so a
                // long sound name is cut to one line rather than pushing the button off screen.
                Column(Modifier.weight(1f)) {
                    Text("Son", fontSize = 14.sp)
                    Text(soundTitle(context, rule.sound), fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                }
                // Unlike the other handlers, this click object is not remembered and is created
                // again on each recomposition.
                OutlinedButton(onClick = PickRuleSoundClick(kind, net, picker, rule, picking)) { Text("Choisir") }
            }
            // The switch shows on for any stored vibration value other than "off", not just one
            // specific mode.
            RuleSwitch("Vibration", rule.vibration != "off", remember(kind, net) { RuleChangeVibrate(kind, net, rules) })
            RuleSwitch("Voix", rule.voice, remember(kind, net) { RuleChangeVoice(kind, net, rules) })
            AppField(
                "Ce que la voix doit dire", rule.say, remember(kind, net) { RuleChangeText(kind, net, rules) },
                minLines = 2, placeholder = "Vide = texte par défaut",
            )
            // Quick-insert chips for the dynamic placeholders
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top) {
                // One chip per placeholder; p is part of the remember key so each chip keeps its
                // own handler.
                Alerts.PLACEHOLDERS.forEach { p ->
                    AssistChip(onClick = remember(kind, net, p) { PlaceholderInsert(kind, net, p, rules) },
                        label = { PlaceholderChipLabel(p) })
                }
            }
            // Live preview of the rendered message (with sample values)
            val sample = sample(kind, net)
            // Uses sample values for kind and net, not live data.
            val preview = Alerts.render(rule.say, Alerts.values(sample))
            Text("Aperçu : $preview", color = MaterialTheme.colorScheme.primary, fontSize = 12.5.sp,
                modifier = Modifier.padding(top = 6.dp))
            Spacer(Modifier.height(8.dp))
            // Also rebuilt on each recomposition, since it is not wrapped in remember.
            SecondaryButton("Tester (notification + voix)",
                TestAlertClick(context, kind, net), icon = Ic.volume)
        }
    }
}
