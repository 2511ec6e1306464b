package com.mivilin.transidentity

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Renders v as formatted by money(), not the raw Long.
 */
@Composable internal fun MoneyText(v: Long) {
    Text(money(v))
}
