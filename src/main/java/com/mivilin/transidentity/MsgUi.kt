/*
 * Renders the messaging screens: a tab that lists the user's groups with a dialog to join one by
 * code, and a chat thread for one group. Each screen polls the server through Msg in a
 * LaunchedEffect loop, every 10 s for groups and every 4 s for a thread. The calls run on the IO
 * dispatcher, and their results go into remembered Compose state that drives recomposition. A
 * group load sums the unread counts into Msg.unread. A thread refresh fetches messages after the
 * last loaded id, then marks the newest one read. Failures become inline error text through
 * errText rather than exceptions. The top-level helpers repeat these loads and setters on
 * MutableState holders.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivilin.registre.core.errText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Returns an empty string when parseSql cannot read the value. A time today shows as hour:minute;
 * an older one also gets day/month in front. The date is formatted with the French locale and the
 * device's default time zone.
 */
fun msgTime(s: String?): String {
    val t = TimeUtil.parseSql(s) ?: return ""
    // Any time at or after the start of the current day counts as today, so a time later than now
    // also gets the short form.
    val pattern = if (t >= TimeUtil.startOfDay(System.currentTimeMillis())) "HH:mm" else "dd/MM HH:mm"
    return SimpleDateFormat(pattern, Locale.FRANCE).format(Date(t))
}

/** Onglet Messages : liste des groupes et rejoindre par code. */
@Composable
fun MessagesTab(nav: (Screen) -> Unit) {
    val scope = rememberCoroutineScope()
    // Null means the first load has not finished, which is how the list tells "loading" apart from
    // an empty list.
    var groups by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The dialog flag and its error are kept as MutableState objects, not only as delegates, so
    // MessagesTabItem can open the dialog or set its message by writing them.
    val joinOpenState = remember { mutableStateOf(false) }
    var joinOpen by joinOpenState
    val joinErrState = remember { mutableStateOf<String?>(null) }
    var joinErr by joinErrState
    var code by remember { mutableStateOf("") }
    var joining by remember { mutableStateOf(false) }

    // On failure, groups keeps its last value, so the previous list stays on screen under the
    // error line. On success the error is cleared and the unread badge total is recomputed; a
    // group without "unread" counts 0.
    suspend fun load() {
        try {
            val list = withContext(Dispatchers.IO) { Msg.groups() }
            groups = list
            error = null
            Msg.unread.intValue = list.sumOf { it.optInt("unread") }
        } catch (e: Exception) { error = e.errText() }
    }

    // The loop runs while the tab is in composition. delay is a cancellation point, so leaving the
    // tab stops polling there.
    LaunchedEffect(Unit) {
        while (true) {
            load()
            delay(10_000)
        }
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { MessagesTabItem(joinOpenState, joinErrState) }
        error?.let { e -> item { ErrorItem(e, tight = true) } }

        val list = groups
        if (list != null) {
            items(list, key = { it.optInt("id") }) { g -> GroupRow(g, nav) }
            if (list.isEmpty()) item { NoGroupsLabel() }
        } else if (error == null) {
            item { LoadingLabel() }
        }
    }

    if (joinOpen) {
        AlertDialog(
            onDismissRequest = { joinOpen = false },
            title = { JoinTitle() },
            text = {
                Column {
                    Text("Saisissez le code donné par l'administration.", fontSize = 13.sp)
                    AppField("Code du groupe", code, { code = it })
                    joinErr?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !joining && code.length >= 4,
                    onClick = {
                        scope.launch {
                            // joining disables the confirm button, and the button also needs at
                            // least 4 characters, so one click sends one join at a time.
                            joining = true; joinErr = null
                            try {
                                withContext(Dispatchers.IO) { Msg.join(code) }
                                // The dialog closes and the code is cleared only after the join
                                // succeeds, then load() runs at once so the new group appears
                                // without waiting for the next 10 s poll. If load() then fails,
                                // its error goes to the tab line, not to the already closed
                                // dialog.
                                code = ""; joinOpen = false
                                load()
                            } catch (e: Exception) { joinErr = e.errText() }
                            // Reached after both success and a caught failure, so the button is
                            // re-enabled either way.
                            joining = false
                        }
                    },
                ) { JoinConfirmLabel() }
            },
            dismissButton = { TextButton(onClick = { joinOpen = false }) { JoinDismissLabel() } },
        )
    }
}

// ── Petites vues de l'onglet Messages ──

/** Contenu du bouton « Rejoindre un groupe » de l'en-tête. */
internal val joinGroupButtonContent: @Composable () -> Unit = {
    Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Add, null, Modifier.size(18.dp), tint = Color.White)
        Spacer(Modifier.width(8.dp))
        Text("Rejoindre un groupe", color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Writing value triggers recomposition wherever the flag is read, e.g. the if (joinOpen) check in
 * MessagesTab.
 */
internal fun setMessagesTabJoinDialog(s: MutableState<Boolean>, v: Boolean) { s.value = v }

internal fun setMessagesTabJoinMsg(s: MutableState<String?>, v: String?) { s.value = v }

/**
 * Same load as MessagesTab's, on states: an empty error means the last load succeeded.
 */
internal suspend fun loadGroups(groups: MutableState<List<JSONObject>>, error: MutableState<String>) {
    // Unlike MessagesTab, error holds "" after success instead of null. On failure, groups is left
    // unchanged and error holds the message text.
    try {
        val list = withContext(Dispatchers.IO) { Msg.groups() }
        groups.value = list
        error.value = ""
        Msg.unread.intValue = list.sumOf { it.optInt("unread") }
    } catch (e: Exception) { error.value = e.errText() }
}

/** tight: less space above and below, for a line inside the list. */
@Composable
private fun ErrorItem(e: String, tight: Boolean) {
    // tight uses 4 dp of vertical padding instead of 12 dp.
    Text(e, Modifier.padding(horizontal = 16.dp, vertical = if (tight) 4.dp else 12.dp),
        color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
}

/** Une carte de groupe, dessinée par MessagesTabItemContent. */
@Composable
private fun LazyItemScope.GroupRow(g: JSONObject, nav: (Screen) -> Unit) {
    // Builds a one-element list and calls the returned item content with this LazyItemScope and
    // index 0, so each keyed row draws exactly its own group.
    MessagesTabItemContent(listOf(g), nav)(this, 0)
}

@Composable
private fun NoGroupsLabel() {
    Text("Aucun groupe pour l'instant. Rejoignez-en un avec le code donné par l'administration.",
        Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}

@Composable
private fun LoadingLabel() {
    Text("Chargement…", Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}

@Composable
private fun JoinTitle() { Text("Rejoindre un groupe") }

@Composable
private fun JoinConfirmLabel() { Text("Rejoindre") }

@Composable
private fun JoinDismissLabel() { Text("Annuler") }

/** Fil d'une discussion : elle récupère périodiquement les nouveaux messages. */
@Composable
fun ChatScreen(groupId: Int, name: String, back: () -> Unit) {
    val scope = rememberCoroutineScope()
    var items by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Starts true so the input bar stays hidden until the first fetch reports whether the group
    // accepts posts.
    var readonly by remember { mutableStateOf(true) }
    var text by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    suspend fun refresh() {
        // An id of 0 means nothing is loaded yet, so the whole thread is fetched and replaces the
        // list. Otherwise only messages after the last id are requested and appended; those a
        // concurrent refresh (a send during a poll) appended meanwhile are not added twice.
        val last = items.lastOrNull()?.optLong("id") ?: 0L
        // Example: loaded ids 10, 11, 12 give last = 12. If a send's refresh already appended 13
        // and this poll fetches 13 and 14, distinctBy keeps the first 13, giving 10 to 14.
        try {
            val (ro, fetched) = withContext(Dispatchers.IO) { Msg.messages(groupId, last) }
            readonly = ro
            if (last != 0L) {
                if (fetched.isNotEmpty()) items = (items + fetched).distinctBy { it.optLong("id") }
            } else {
                items = fetched
            }
            val newLast = items.lastOrNull()?.optLong("id") ?: 0L
            // Marks read only when the newest id moved forward or on the first load. With last 12
            // and newLast 14, markRead(14) is sent; with no new messages, no request is made.
            // Failures here are swallowed, so a failed read mark never sets err or ends the
            // refresh.
            if (newLast > 0 && (newLast > last || last == 0L)) {
                withContext(Dispatchers.IO) {
                    try { Msg.markRead(groupId, newLast); Msg.refreshUnread() } catch (_: Exception) {}
                }
            }
            err = null
        } catch (e: Exception) { err = e.errText() }
    }

    // Keyed on groupId, so the polling loop restarts for a new group and is cancelled when the
    // screen leaves composition.
    LaunchedEffect(groupId) {
        while (true) {
            refresh()
            delay(4_000)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .imePadding(),
    ) {
        TopBar(name, back)
        err?.let { Text(it, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }

        // Fil de messages : on ancre en bas (reverseLayout) comme une messagerie.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            reverseLayout = true,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // reverseLayout puts the first item at the bottom, and items is ordered oldest first,
            // so the reversed view places the newest message at the bottom.
            val list = items.asReversed()
            items(list, key = { it.optLong("id") }) { m -> Bubble(m) }
            // The empty-thread label is hidden while an error is shown, so a failed load does not
            // look like an empty group.
            if (items.isEmpty() && err == null) {
                item { EmptyChatLabel() }
            }
        }

        Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 8.dp) {
            // In read-only groups the input is replaced by a notice, so send cannot be reached
            // there.
            if (readonly) {
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.Lock, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.outline)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Annonces : seule l'administration peut écrire ici.",
                        fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                Row(
                    Modifier.fillMaxWidth().padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedTextField(
                        value = text, onValueChange = { text = it },
                        placeholder = { MessagePlaceholder() },
                        maxLines = 4,
                        shape = RoundedCornerShape(22.dp),
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    // Enabled only when no send is running and the text has a non-space character.
                    FilledIconButton(
                        enabled = !sending && text.isNotBlank(),
                        onClick = {
                            scope.launch {
                                sending = true
                                // The text is copied and the field is cleared right away; on
                                // failure the copy is restored so the user does not lose the
                                // message.
                                val body = text
                                text = ""
                                try {
                                    withContext(Dispatchers.IO) { Msg.send(groupId, body) }
                                    // Refreshes right after the send so the new message shows
                                    // without waiting for the 4 s poll. refresh catches its own
                                    // errors, so the catch below only sees a failed send.
                                    refresh()
                                } catch (e: Exception) {
                                    text = body
                                    err = e.errText()
                                }
                                // Reset after both success and a caught failure, re-enabling the
                                // send button.
                                sending = false
                            }
                        },
                    ) { SendIcon() }
                }
            }
        }
    }
}

// ── Petites vues et états du fil ──

@Composable
private fun EmptyChatLabel() {
    Text("Aucun message pour l'instant.", Modifier.fillMaxWidth().padding(24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}

@Composable
private fun MessagePlaceholder() { Text("Votre message") }

@Composable
private fun SendIcon() { Icon(Icons.AutoMirrored.Filled.Send, "Envoyer") }

/**
 * These accessors read or write the state's value, so any composable reading it recomposes.
 */
internal fun chatScreenText(s: MutableState<String>): String = s.value

internal fun setChatScreenText(s: MutableState<String>, v: String) { s.value = v }

internal fun setChatScreenSending(s: MutableState<Boolean>, v: Boolean) { s.value = v }

internal fun setChatScreenError(s: MutableState<String?>, v: String?) { s.value = v }

/**
 * Same refresh as ChatScreen's, on states: appends the messages after the last id (the whole
 * thread when none is loaded) and marks them read.
 */
internal suspend fun chatScreenRefresh(
    items: MutableState<List<JSONObject>>, groupId: Int,
    readonly: MutableState<Boolean>, err: MutableState<String?>,
) {
    // Same rules as ChatScreen.refresh, except that fetched messages are appended as they are,
    // without the distinctBy on id.
    val last = items.value.lastOrNull()?.optLong("id") ?: 0L
    try {
        val (ro, fetched) = withContext(Dispatchers.IO) { Msg.messages(groupId, last) }
        readonly.value = ro
        items.value = if (last != 0L) items.value + fetched else fetched
        val newLast = items.value.lastOrNull()?.optLong("id") ?: 0L
        if (newLast > 0 && (newLast > last || last == 0L)) {
            withContext(Dispatchers.IO) {
                try { Msg.markRead(groupId, newLast); Msg.refreshUnread() } catch (_: Exception) {}
            }
        }
        err.value = null
    } catch (e: Exception) { err.value = e.errText() }
}

@Composable
internal fun Bubble(m: JSONObject) {
    // Both flags are false when the key is missing. mine is checked first, so the user's own staff
    // messages use the primary container color.
    val mine = m.optBoolean("mine")
    val staff = m.optBoolean("staff")
    val bg = when {
        mine -> MaterialTheme.colorScheme.primaryContainer
        staff -> Brand.gold.copy(alpha = 0.18f)
        else -> MaterialTheme.colorScheme.surface
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The small 4 dp corner sits at the bottom on the sender's side, at the end for own
        // messages and at the start for others. Bubbles are capped at 300 dp wide.
        Surface(
            shape = RoundedCornerShape(
                topStart = 16.dp, topEnd = 16.dp,
                bottomStart = if (mine) 16.dp else 4.dp,
                bottomEnd = if (mine) 4.dp else 16.dp,
            ),
            color = bg,
            shadowElevation = 1.dp,
            modifier = Modifier.widthIn(max = 300.dp),
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                // The sender name is shown only on others' messages; staff names use Brand.warn.
                if (!mine) {
                    Text(
                        m.optString("sender"),
                        color = if (staff) Brand.warn else MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold, fontSize = 12.sp,
                    )
                }
                Text(m.optString("body"), fontSize = 14.5.sp)
                Text(
                    msgTime(m.optString("created_at")),
                    modifier = Modifier.align(Alignment.End).padding(top = 2.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp,
                )
            }
        }
    }
}
