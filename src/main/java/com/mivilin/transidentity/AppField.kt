package com.mivilin.transidentity

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Champ de saisie des formulaires. Callers name the keyboard either keyboard or keyboardType. The
 * field stays on one line unless minLines asks for more.
 */
@Composable
fun AppField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    keyboard: KeyboardType = KeyboardType.Text,
    keyboardType: KeyboardType = keyboard,
    leadingIcon: ImageVector? = null,
    placeholder: String? = null,
    supporting: String? = null,
    isError: Boolean = false,
    minLines: Int = 1,
) {
    OutlinedTextField(
        value, onChange, modifier.fillMaxWidth().padding(vertical = 4.dp),
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = leadingIcon?.let { { Icon(it, null) } },
        supportingText = supporting?.let { { Text(it) } },
        isError = isError,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = minLines <= 1,
        minLines = minLines,
        shape = RoundedCornerShape(14.dp),
    )
}
