/*
 * Draws the Messages tab header as a lazy list item. A HeroBox holds a white title, a faded
 * subtitle and a translucent button. The button's click handler writes to two states owned by the
 * caller, which hold whether the join dialog is open and a join message.
 */
package com.mivilin.transidentity

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.MessagesTabItem(
    joinDialogState: MutableState<Boolean>,
    joinMsgState: MutableState<String?>
) {
    HeroBox {
        Text("Messages", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Text(
            "Annonces et discussions avec l'administration",
            color = Color.White.copy(alpha = .8f),
            fontSize = 12.sp
        )
        Spacer(Modifier.height(12.dp))
        // The click opens the join dialog and sets the join message back to null, so both states
        // change together.
        Surface(
            onClick = { setMessagesTabJoinDialog(joinDialogState, true); setMessagesTabJoinMsg(joinMsgState, null) },
            shape = RoundedCornerShape(50),
            color = Color.White.copy(alpha = .16f),
            content = joinGroupButtonContent
        )
        Spacer(Modifier.height(4.dp))
    }
}
