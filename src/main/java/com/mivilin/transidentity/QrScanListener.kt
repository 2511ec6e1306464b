/*
 * Passes the raw text of the first scanned barcode to whichever callback the state currently
 * holds.
 */
package com.mivilin.transidentity

import androidx.compose.runtime.State
import com.google.mlkit.vision.barcode.common.Barcode

private class QrScanListener(private val latest: State<(String) -> Unit>) : (List<Barcode>) -> Unit {
    override fun invoke(codes: List<Barcode>) {
        // Empty lists and first codes without raw text are dropped silently.
        codes.firstOrNull()?.rawValue?.let { latest.value.invoke(it) }
    }
}
