package com.mivilin.transidentity

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

/**
 * Champ de date JJ/MM/AAAA. Only digits are kept and the slashes are put back as they are typed,
 * so "03071990" becomes "03/07/1990".
 */
@Composable
fun DateField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    AppField(label, value, { v ->
        val d = v.filter(Char::isDigit).take(8)
        onChange(buildString { d.forEachIndexed { i, c -> if (i == 2 || i == 4) append('/'); append(c) } })
    }, modifier, keyboard = KeyboardType.Number, placeholder = "JJ/MM/AAAA")
}
